/*
 * Base for dashboard activities: on creation it either hides the action bar or finds this
 * activity's position in the navigation class list, and it loads a banner ad when the subclass
 * asks for one. It adds an always-visible share action to the options menu and sends other menu
 * selections to MenuActionHandler before the default handling. Subclasses supply the action bar
 * and ad choices through the two abstract methods.
 */
package com.elreza.catwallpaper1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

	private ImageView headerImage;
	/**
	 * Position of this activity among the navigation class names, or -1 when not found; onCreate
	 * searches only while it is still -1, so a value set earlier is kept.
	 */
	int navIndex = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean hideActionBar = shouldHideActionBar();
		if (hideActionBar) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} else if (navIndex == -1) {
			int srcIdx = -1;
			String[] navClassNames = getNavigationClassNames();
			String srcName = getClass().getName();
			String prefix = getPackageName() + ".";
			idxSearch: for (int i = 0, n = navClassNames.length; i < n; ++i) {
				// Entries are class names relative to the package, so an entry X matches the class
				// com.elreza.catwallpaper1.X.
				if (srcName.equals(prefix + navClassNames[i])) {
					srcIdx = i;
					break idxSearch;
				}
			}
			navIndex = srcIdx;
		}
		if (shouldShowAd()) {
			AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
		}
		// Called whether or not a banner is shown.
		AdManager.onActivityCreated();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// Added in code after the inflated menu resource, and always shown in the action bar.
		MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (headerImage != null) {
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.share) {
			Intent shareIntent = ShareIntents.createShareIntent(this);
			startActivity(shareIntent);
			return true;
		}
		// Short-circuits, so the default handling runs only when MenuActionHandler does not
		// consume the item.
		return MenuActionHandler.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}

	protected abstract boolean shouldHideActionBar();

	protected abstract boolean shouldShowAd();

}
