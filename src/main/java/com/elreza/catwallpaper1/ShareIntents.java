package com.elreza.catwallpaper1;

import android.content.Context;
import android.content.Intent;

final class ShareIntents {

	private ShareIntents() {
	}

	/**
	 * A plain text share that names the app.
	 */
	static Intent createShareIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
		return intent;
	}
}
