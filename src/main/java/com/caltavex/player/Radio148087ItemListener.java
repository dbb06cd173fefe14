/*
 * Load callback for one item's stream metadata. A successful load hands the item and its metadata
 * to showMetadata on Radio148087. onError makes no UI call at all.
 */
package com.caltavex.player;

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
            // Only ERROR_CONTENT and ERROR_UNREACHABLE keep the target in lastBad7Html; all
            // other codes are ignored.
            case MetadataFetchTask.ERROR_CONTENT:
            case MetadataFetchTask.ERROR_UNREACHABLE:
                // A later error with either code overwrites the earlier target, so only the latest
                // one is kept.
                this.radio.lastBad7Html = target;
                return;
            default:
                return;
        }
    }
}
