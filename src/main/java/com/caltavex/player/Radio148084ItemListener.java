package com.caltavex.player;

/**
 * Listener for the loading of an item's stream metadata.
 */
final class Radio148084ItemListener implements LoadListener {

	final AudioItem item;
	
	final Radio148084 activity;

	Radio148084ItemListener(final Radio148084 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata retriever) {
        // On success, the metadata is handed to the activity together with the item it was loaded
        // for.
        activity.scheduleMetadataUpdate(item, retriever);
	}

	@Override
	public final void onError(String error, int responseCode) {
		String message = ("onError: " + responseCode + " for: " + error); //$NON-NLS-1$ //$NON-NLS-2$
		
		switch (responseCode) {
            // Only codes -3 and -1 store the error text in lastBad7Html; every other code leaves
            // it unchanged.
            case -3:
            case -1:
                activity.lastBad7Html = error;
                break;
            default:
                break;
        }
	}
}
