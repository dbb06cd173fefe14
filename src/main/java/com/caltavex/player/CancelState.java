/*
 * Names the stages a cancellable playlist job can be in.
 */
package com.caltavex.player;

/**
 * The state of a playlist load, save or expansion that another thread may cancel.
 */
enum CancelState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
