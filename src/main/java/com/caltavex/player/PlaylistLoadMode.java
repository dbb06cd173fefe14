/*
 * Two ways a playlist may be loaded. Every builder shown here uses AUTOMATIC.
 */
package com.caltavex.player;

enum PlaylistLoadMode {
    AUTOMATIC, MANUAL
}
