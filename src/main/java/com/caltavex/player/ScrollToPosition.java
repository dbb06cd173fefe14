package com.caltavex.player;

import android.widget.ScrollView;

/**
 * Scrolls the track info scroll view to the saved Y position
 */
final class ScrollToPosition implements Runnable {
    final Radio148090 player;
    final ScrollView scrollView;

    ScrollToPosition(Radio148090 player, ScrollView scrollView) {
        this.player = player;
        this.scrollView = scrollView;
    }

    public final void run() {
        // Restores only the vertical offset; x is always 0, so any horizontal scroll is reset.
        this.scrollView.scrollTo(0, this.player.trackInfoScrollY);
    }
}
