package com.caltavex.player;

import android.widget.ScrollView;

/**
 * Scrolls the track info scroll view to a saved Y position
 */
final class PlayerScrollToPosition implements Runnable {
    final Radio148091 player;
    final ScrollView scrollView;

    PlayerScrollToPosition(Radio148091 player, ScrollView scrollView) {
        this.player = player;
        this.scrollView = scrollView;
    }

    public final void run() {
        // Restores only the vertical offset; x is always 0, so any horizontal scroll is reset.
        this.scrollView.scrollTo(0, this.player.trackInfoScrollY);
    }
}
