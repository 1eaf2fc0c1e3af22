package com.elreza.catwallpaper1;

import android.content.Context;
import android.content.res.Resources;

final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * The display's smallest width, the width in portrait, in pixels.
	 */
	static int getSmallestWidth(Context context) {
		Resources resources = context.getResources();
		return Math.round(resources.getConfiguration().smallestScreenWidthDp * resources.getDisplayMetrics().density);
	}

	/**
	 * True when the display is now wider than its smallest width, as in landscape; a portrait
	 * screen keeps the requested column count.
	 */
	static boolean shouldAdjustColumns(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels > getSmallestWidth(context);
	}
}
