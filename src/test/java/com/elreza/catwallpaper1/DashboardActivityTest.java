/*
 * Robolectric tests of the dashboard screen that MainActivity extends. Each test builds an
 * activity through setup(), then checks the action bar, navIndex, the banner place, the options
 * menu or the grid's span count. HiddenBarActivity turns both overridable hooks the other way, so
 * the hidden-bar and no-ad paths run on the same base class. Menu actions are driven through the
 * Toolbar's Menu, and the intents they start are read back from the activity's shadow.
 */
package com.elreza.catwallpaper1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	public static class HiddenBarActivity extends DashboardActivity {
		@Override
		protected boolean shouldHideActionBar() {
			return true;
		}

		@Override
		protected boolean shouldShowAd() {
			return false;
		}
	}

	/**
	 * setup() takes the activity through create, start and resume and makes it visible, so the
	 * menu is filled and views have sizes (470 px for the landscape grid) before any assertion.
	 */
	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Menu optionsMenu(MainActivity activity) {
		// The action bar is a Toolbar under the appcompat action_bar id, so the options menu is
		// read from that Toolbar.
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	@Test
	public void launcherShowsActionBarNavIndexAndBanner() {
		MainActivity activity = launch();
		Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		assertTrue(activity.getSupportActionBar().isShowing());
		// navIndex is 0 when the bar shows; the hidden-bar test below expects -1.
		assertEquals(0, activity.navIndex);
		// One child: the banner view that loadBanner adds into contentAdLayout when ads are shown.
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	@Test
	public void hiddenActionBarSkipsNavIndexAndNoAdLeavesBannerPlaceEmpty() {
		HiddenBarActivity activity = Robolectric.buildActivity(HiddenBarActivity.class).setup().get();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(-1, activity.navIndex);
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	@Test
	public void optionsMenuHasShareActionWithIcon() {
		MenuItem share = optionsMenu(launch()).findItem(R.id.share);
		assertEquals("Share", share.getTitle().toString());
		assertNotNull(share.getIcon());
	}

	@Test
	public void shareStartsShareIntentAndHomeFinishes() {
		MainActivity activity = launch();
		// Returns true when the share item was handled; the intent it started is then the next one
		// on the shadow's queue.
		assertTrue(optionsMenu(activity).performIdentifierAction(R.id.share, 0));
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Cat Wallpaper", shared.getStringExtra(Intent.EXTRA_TEXT));

		// An id that is not a menu action falls through: false is returned and no activity is
		// started.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.contentAdLayout)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The home (up) id is handled and finishes the activity.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeGridGetsSpanCountOnceLaidOut() {
		// Smallest width 320 px with 2 requested gives a 160 px target; at 470 px wide, 3 columns
		// of 156 px come closest.
		RecyclerView grid = launch().findViewById(R.id.recyclerView);
		assertEquals(470, grid.getWidth());
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

		// Attached again, the span is computed from the requested 2 again, not from the 3 applied.
		ViewGroup parent = (ViewGroup) grid.getParent();
		parent.removeView(grid);
		parent.addView(grid, 0);
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void portraitGridKeepsRequestedSpanCount() {
		RecyclerView grid = launch().findViewById(R.id.recyclerView);
		// In the default portrait configuration the span stays at the requested 2.
		assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}
}
