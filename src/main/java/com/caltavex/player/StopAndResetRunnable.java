/*
 * Stops the host AudioService's media player and then resets it, in that order, each time it runs.
 */
package com.caltavex.player;

final class StopAndResetRunnable implements Runnable {
    final AudioService host;

    StopAndResetRunnable(AudioService host) {
        this.host = host;
    }

    /**
     * Always stops host.mediaPlayer before resetting it.
     */
    public final void run() {
        this.host.mediaPlayer.stop();
        this.host.mediaPlayer.reset();
    }
}
