/*
 * Names the four states of the player, from Preparing to Paused.
 */
package com.caltavex.player;

/**
 * The names travel in broadcasts and preferences and are parsed with valueOf, so they keep their
 * case.
 */
enum PlayerState {
    Preparing, Stopped, Playing, Paused
}
