package com.elreza.catwallpaper1;

/**
 * The launcher: the dashboard with the action bar and the ad banner.
 */
public class MainActivity extends DashboardActivity {

	@Override
	protected boolean shouldHideActionBar() {
		return false;
	}

	@Override
	protected boolean shouldShowAd() {
		return true;
	}
}
