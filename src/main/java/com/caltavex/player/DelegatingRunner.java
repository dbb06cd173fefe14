package com.caltavex.player;

final class DelegatingRunner implements Runnable {
    final AudioService host;

    DelegatingRunner(AudioService host) {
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
