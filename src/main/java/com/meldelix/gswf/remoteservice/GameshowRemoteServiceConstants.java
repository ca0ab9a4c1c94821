/*
 * Path segments that commands append to the configured server URL.
 */
package com.meldelix.gswf.remoteservice;

public class GameshowRemoteServiceConstants
{
    public static final String EXAMPLE_ENDPOINT = "example";
    public static final String WTP_ENDPOINT = "whatsthephrase";
}
