/*
 * Names the kinds of remote service poll: timer, empty DB, game and load.
 */
package com.meldelix.wfframework.datamodel;

public enum WFRemoteServicePollType {
	Timer,
	EmptyDB,
	Game,
	Load,
}
