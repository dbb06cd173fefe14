/*
 * Receives the result of loading stream metadata for one playlist item on behalf of the activity:
 * a success forwards the metadata with that item to scheduleMetadataUpdate, while some failures
 * record the failing url in lastBad7Html.
 */
package com.caltavex.player;

/**
 * Listener for the loading of an item's stream metadata.
 */
final class Radio148084ItemListener implements LoadListener {

	final AudioItem item;
	
	final Radio148084 activity;

	/**
	 * Each listener is bound to one item, so every result is passed on together with that item.
	 */
	Radio148084ItemListener(final Radio148084 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
        // On success, the metadata is handed to the activity together with the item it was loaded
        // for.
        activity.scheduleMetadataUpdate(item, metadata);
	}

	@Override
	public final void onError(String url, int responseCode) {
		String message = ("onError: " + responseCode + " for: " + url); //$NON-NLS-1$ //$NON-NLS-2$
		
		switch (responseCode) {
            // Only ERROR_CONTENT and ERROR_UNREACHABLE store the url in lastBad7Html; every
            // other code leaves it unchanged.
            case MetadataFetchTask.ERROR_CONTENT:
            case MetadataFetchTask.ERROR_UNREACHABLE:
                activity.lastBad7Html = url;
                break;
            default:
                break;
        }
	}
}
