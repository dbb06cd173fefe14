/*
 * Tells the playlist whether the user or a finished track moved it on.
 */
package com.caltavex.player;

/**
 * Why the playlist moves on: the user asked for it, or the track ended.
 */
enum AdvanceMode {
    AUTOMATIC, MANUAL
}
