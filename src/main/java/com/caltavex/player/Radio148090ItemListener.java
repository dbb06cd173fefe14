/*
 * Gets the outcome of one track's metadata fetch for Radio148090. A success goes to postMetadata
 * with the track saved at construction. A content or unreachable failure records the source in
 * lastBad7Html.
 */
package com.caltavex.player;

/**
 * Track loading callback for Radio148090
 */
final class Radio148090ItemListener implements LoadListener {
    /**
     * The activity that receives the metadata or the failing source.
     */
    final Radio148090 player;
    final AudioItem track;

    Radio148090ItemListener(Radio148090 player, AudioItem track) {
        this.player = player;
        this.track = track;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // Hands over the track this callback was built with, not one read back from the player.
        this.player.postMetadata(this.track, metadata);
    }

    @Override
    public final void onError(String source, int code) {
        String msg = "onError: " + code + " for: " + source;
        // Only ERROR_CONTENT and ERROR_UNREACHABLE store the source in lastBad7Html; other codes
        // leave it unchanged.
        switch(code) {
            // Both cases fall through to one shared body.
            case MetadataFetchTask.ERROR_CONTENT:
            case MetadataFetchTask.ERROR_UNREACHABLE: {
                this.player.lastBad7Html = source;
                break;
            }
            default: {
                break;
            }
        }
    }
}
