/*
 * Receives the result of one item's metadata fetch. A success goes to the activity's
 * showTrackInfo, paired with the item captured at construction, so each request needs its own
 * listener; a failure only records the url, and only for two of the error codes.
 */
package com.caltavex.player;

/**
 * Relays metadata fetch callbacks for one item to the Radio148085 activity. Error codes
 * ERROR_UNREACHABLE and ERROR_CONTENT also keep the url in lastBad7Html.
 */
final class Radio148085ItemListener implements LoadListener {
	/**
	 * The activity that receives the metadata or the failing url.
	 */
	final Radio148085 radio;
	/**
	 * The item the fetch was started for; onLoaded gets no item of its own, so this is what the
	 * metadata is paired with.
	 */
	final AudioItem item;
	
	Radio148085ItemListener(Radio148085 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onLoaded(StreamMetadata stream) {
        // Passes the loaded stream metadata on together with the item this listener was built for.
        radio.showTrackInfo(item, stream);
    }

    @Override
    public final void onError(String url, int code) {
        String logMsg;
        // Only ERROR_UNREACHABLE and ERROR_CONTENT store the url. ERROR_HTTP and any other code
        // leave lastBad7Html as it was.
        switch (code) {
        case MetadataFetchTask.ERROR_UNREACHABLE: {
        	logMsg = "onError: " + code + " for: " + url;
            radio.lastBad7Html = url;
            break;
        }
        case MetadataFetchTask.ERROR_HTTP: {
        	logMsg = "onError: " + code + " for: " + url;
            break;
        }
        case MetadataFetchTask.ERROR_CONTENT: {
        	logMsg = "onError: " + code + " for: " + url;
            radio.lastBad7Html = url;
            break;
        }
        default: {
        	logMsg = "onError: " + code + " for: " + url;
        	break;
        	}
        }
    }
}
