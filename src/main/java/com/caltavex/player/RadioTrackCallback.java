package com.caltavex.player;

/**
 * Track loading callback for Radio148091
 */
final class RadioTrackCallback implements LoadListener {
    final Radio148091 player;
    final AudioItem track;

    RadioTrackCallback(Radio148091 player, AudioItem track) {
        this.player = player;
        this.track = track;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // Hands over the track this callback was built with, not one read back from the player.
        this.player.postTrackInfo(this.track, metadata);
    }

    @Override
    public final void onError(String source, int code) {
        String loading = "onError: " + code + " for: " + source;
        // Only ERROR_CONTENT and ERROR_UNREACHABLE store the source in lastBad7Html; every other
        // code leaves the player unchanged.
        switch(code) {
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
