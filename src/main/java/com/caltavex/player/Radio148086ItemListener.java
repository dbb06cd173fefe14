package com.caltavex.player;

/**
 * Relays the stream metadata fetched for one item to the Radio148086 activity. Error codes -1 and
 * -3 also keep the url in lastBad7Html.
 */
final class Radio148086ItemListener implements LoadListener {
	final Radio148086 radio;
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
        // Only -1 and -3 store the url. Code -2 and any other code leave lastBad7Html
        // unchanged.
        switch (code) {
        case -1: {
        	logMsg = "onError: " + code + " for: " + url;
            radio.lastBad7Html = url;
            break;
        }
        case -2: {
        	logMsg = "onError: " + code + " for: " + url;
            break;
        }
        case -3: {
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
