/*
 * Builds the launcher list from two parallel arrays and routes each tap by row position, starting
 * the matching activity or running the store intent.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's sections, the nine playlist screens and the store link, and opens
 * the tapped one.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	/**
	 * SCREENS and SCREEN_TITLES are parallel: entry i of one must match entry i of the other, and
	 * both must keep the same length.
	 */
	private static final Class<?>[] SCREENS = {Audio307320.class, Audio307324.class, Audio307327.class,
			Audio307356.class, Audio307359.class, Audio307362.class, Audio307366.class, Audio307373.class,
			Audio307379.class};
	private static final int[] SCREEN_TITLES = {R.string.Audio307320_activity_title,
			R.string.Audio307324_activity_title, R.string.Audio307327_activity_title,
			R.string.Audio307356_activity_title, R.string.Audio307359_activity_title,
			R.string.Audio307362_activity_title, R.string.Audio307366_activity_title,
			R.string.Audio307373_activity_title, R.string.Audio307379_activity_title};

	@Override
	protected void setContentView() {
		setContentView(R.layout.home_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		// One extra row for the store link; with nine screens the list has ten rows and row 9 is
		// the store.
		String[] rows = new String[SCREENS.length + 1];
		for (int i = 0; i < SCREENS.length; i++) {
			rows[i] = getString(SCREEN_TITLES[i]);
		}
		rows[SCREENS.length] = getString(R.string.Market244777_title);
		ListView list = (ListView) findViewById(R.id.home_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 to 8 start SCREENS[position]; any later position, here only 9, runs the
		// store intent.
		if (position < SCREENS.length) {
			startActivity(new Intent(this, SCREENS[position]));
		} else {
			new Market244777().runIntent(this);
		}
	}
}
