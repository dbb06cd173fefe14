package com.caltavex.player;

final class DelegatingRunner implements Runnable {
    final PlaybackHost host;

    DelegatingRunner(PlaybackHost host) {
        this.host = host;
    }

    /**
     * Always stops host.target before resetting it.
     */
    public final void run() {
        this.host.target.stop();
        this.host.target.reset();
    }
}
