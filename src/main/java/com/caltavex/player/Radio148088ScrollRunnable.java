/*
 * Runnable that scrolls its ScrollView to the vertical offset in infoScrollY, with x kept at 0.
 * The offset is read when the runnable runs, not when it is built.
 */
package com.caltavex.player;

import android.widget.ScrollView;

final class Radio148088ScrollRunnable implements Runnable {
    final Radio148088 radio;
    final ScrollView view;

    Radio148088ScrollRunnable(Radio148088 radio, ScrollView scrollView) {
        this.radio = radio;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.radio.infoScrollY);
    }
}
