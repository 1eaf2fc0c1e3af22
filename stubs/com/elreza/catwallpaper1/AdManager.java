package com.elreza.catwallpaper1;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not part of this app: it shows a plain placeholder banner
 * where the ad would be and loads nothing.
 */
final class AdManager {

	private AdManager() {
	}

	static void loadBanner(Activity activity, LinearLayout layout) {
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.LTGRAY);
		banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
		layout.addView(banner);
	}

	/**
	 * The ad service's hook for each created screen; the stand-in has nothing to do here.
	 */
	static void onActivityCreated() {
	}
}
