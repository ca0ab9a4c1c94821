/*
 * Three outcome values for adding an incoming move: new, replacing existing moves, or duplicate.
 */
package com.meldelix.wfframework.appmodel;

public enum WFAddIncomingMoveResult {
    NewMove,
    ReplacesExistingMoves,
    DuplicateMove,
}
