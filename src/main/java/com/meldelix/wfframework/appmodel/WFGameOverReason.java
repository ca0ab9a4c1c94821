package com.meldelix.wfframework.appmodel;

/**
 * Game-ending reasons, seen from the local player's side. OutOfSync marks a local state that no
 * longer matches the server.
 */
public enum WFGameOverReason {
    Draw,
    YouWon,        // Local player won
    TheyWon,       // Remote player won
    YouResigned,   // Local player resigned
    TheyResigned,  // Remote player resigned
    YouDeclined,   // Local player declined
    TheyDeclined,  // Remote player declined
    OutOfSync
}
