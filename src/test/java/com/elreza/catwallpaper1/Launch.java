/*
 * Runs the launcher check as a standalone program. main hands the nested Screen class to
 * JUnitCore, which runs it under Robolectric, then prints each failure's trace and the pass and
 * fail counts. Screen builds MainActivity and prints the action bar title, each menu item, the
 * grid's column count and width and the banner text. It then draws the window's decor view into a
 * bitmap and writes that as a PNG.
 */
package com.elreza.catwallpaper1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: opens the launcher activity, prints what its screen
 * shows and saves a PNG of it (`mvn -q test-compile exec:java`).
 */
public class Launch {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Screen.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.out.println(result.getRunCount() - result.getFailureCount() + " passed, " + result.getFailureCount() + " failed");
		// Exit code 0 only when every test passed, so a build step can tell the two apart.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * NATIVE graphics mode makes draw() render real pixels, so the PNG shows the actual screen.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void openLauncher() throws Exception {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
			System.out.println("Action bar: " + actionBar.getTitle());
			Menu menu = actionBar.getMenu();
			for (int i = 0; i < menu.size(); i++) {
				System.out.println("Menu item: " + menu.getItem(i).getTitle() + (menu.getItem(i).getIcon() != null ? " (icon)" : ""));
			}
			RecyclerView grid = activity.findViewById(R.id.recyclerView);
			System.out.println("Grid: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns, " + grid.getWidth() + " px wide");
			LinearLayout ad = activity.findViewById(R.id.contentAdLayout);
			// Reads the first child as a TextView, the view type that loadBanner adds.
			System.out.println("Banner place: " + (ad.getChildCount() > 0 ? ((TextView) ad.getChildAt(0)).getText() : "empty"));

			View screen = activity.getWindow().getDecorView();
			// setup() has already laid out the decor view, so its width and height give the
			// bitmap's size.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The screenshot.dir system property picks the folder, with target/screenshots as the
			// default.
			File file = new File(System.getProperty("screenshot.dir", "target/screenshots"), "launcher.png");
			// The folder is created first, since FileOutputStream fails when its parent directory
			// does not exist.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// The quality value 100 is ignored for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file);
		}
	}
}
