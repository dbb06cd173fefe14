/*
 * Single-method callback handing over two raw Lists, resolveList and timesList, once loaded.
 */
package com.caltavex.player;

import java.util.List;

public interface ListsCallback {
	
	public void onListsLoaded(final List resolveList, List timesList);
}
