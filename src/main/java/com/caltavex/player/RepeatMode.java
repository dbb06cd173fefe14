/*
 * Lists the repeat settings the audio service takes through setRepeatMode.
 */
package com.caltavex.player;

enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
