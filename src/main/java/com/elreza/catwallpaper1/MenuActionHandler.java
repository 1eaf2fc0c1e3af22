package com.elreza.catwallpaper1;

import android.app.Activity;
import android.view.MenuItem;

/**
 * The options menu actions common to the app's screens.
 */
final class MenuActionHandler {

	private MenuActionHandler() {
	}

	/**
	 * The up button finishes the screen. Any other item is left to the caller.
	 */
	static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
