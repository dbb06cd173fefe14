/*
 * The two play orders of a playlist. The screen toggles between them and stores the chosen name.
 */
package com.caltavex.player;

enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
