package com.caltavex.player;

/**
 * Passes metadata load results for one item back to Radio148087.
 */
final class Radio148087ItemListener implements LoadListener {
    final AudioItem item;
    final Radio148087 radio;

    Radio148087ItemListener(Radio148087 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        this.radio.showMetadata(this.item, streamMetadata);
    }

    @Override
    public final void onError(String target, int errorCode) {
        new StringBuilder("onError: ").append(errorCode).append(" for: ").append(target);
        switch (errorCode) {
            // Only error codes -3 and -1 keep the target in lastHtml; all other codes are ignored.
            case -3:
            case -1:
                this.radio.lastHtml = target;
                return;
            default:
                return;
        }
    }
}
