package com.elreza.catwallpaper1;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the app's screens that show a grid: a RecyclerView laid out by ColumnGridLayoutManager
 * above the ad banner place R.id.contentAdLayout.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

	private static final int COLUMN_COUNT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
	}

	/**
	 * The class names of the app's navigation entries, relative to the package.
	 */
	protected String[] getNavigationClassNames() {
		return getResources().getStringArray(R.array.navigation_class_names);
	}
}
