package com.caltavex.player;

/**
 * Relays metadata fetch callbacks for one item to the Radio148085 activity. Error codes -1 and
 * -3 also keep the message in lastBad7Html.
 */
final class Radio148085ItemListener implements LoadListener {
	final Radio148085 radio;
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
    public final void onError(String msg, int code) {
        String logMsg;
        // Only -1 and -3 store the message. Code -2 and any other code leave lastBad7Html as it
        // was.
        switch (code) {
        case -1: {
        	logMsg = "onError: " + code + " for: " + msg;
            radio.lastBad7Html = msg;
            break;
        }
        case -2: {
        	logMsg = "onError: " + code + " for: " + msg;
            break;
        }
        case -3: {
        	logMsg = "onError: " + code + " for: " + msg;
            radio.lastBad7Html = msg;
            break;
        }
        default: {
        	logMsg = "onError: " + code + " for: " + msg;
        	break;
        	}
        }
    }
}
