/*
 * Gets the result of one item's metadata fetch. A success goes to Radio148086.postTrackInfo with
 * the item saved at construction, because the callback itself carries no item. A failure only
 * records the url, and only for two error codes.
 */
package com.caltavex.player;

/**
 * Relays the stream metadata fetched for one item to the Radio148086 activity. The errors
 * ERROR_UNREACHABLE and ERROR_CONTENT also keep the url in lastBad7Html.
 */
final class Radio148086ItemListener implements LoadListener {
	/**
	 * The activity that takes the metadata or the failing url.
	 */
	final Radio148086 radio;
	/**
	 * One listener is built per item, so a result is never paired with a different request's item.
	 */
	final AudioItem item;
	
	Radio148086ItemListener(Radio148086 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onLoaded(StreamMetadata stream) {
        // Passes the loaded stream metadata on together with the item this listener was built for.
        radio.postTrackInfo(item, stream);
    }

    @Override
    public final void onError(String url, int code) {
        String logMsg;
        // Only ERROR_UNREACHABLE and ERROR_CONTENT store the url. ERROR_HTTP and any other code
        // leave lastBad7Html unchanged.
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
