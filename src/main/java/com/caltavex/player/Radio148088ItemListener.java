package com.caltavex.player;

/**
 * Passes metadata load results for one item back to Radio148088.
 */
final class Radio148088ItemListener implements LoadListener {
    final AudioItem item;
    final Radio148088 radio;

    Radio148088ItemListener(Radio148088 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        this.radio.updateTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String target, int errorCode) {
        new StringBuilder("onError: ").append(errorCode).append(" for: ").append(target);
        switch (errorCode) {
            // Only error codes -3 and -1 keep the target in lastMetadataHtml; all other codes are
            // ignored.
            case -3:
            case -1:
                this.radio.lastMetadataHtml = target;
                return;
            default:
                return;
        }
    }
}
