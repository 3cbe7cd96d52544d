/*
 * The launcher: a list of the app's top-level screens.
 */
package org.SolviMex.Bulemusic;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class HomeActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.home_search), getString(R.string.title_files),
				getString(R.string.title_all_played), getString(R.string.title_my_favorites) }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent[] screens = { new Intent(this, SearchActivity.class), MydownloadUI.makeIntent(this),
				new Intent(this, RecentActivity.class),
				// MyFavoritiesActivity reads its extras, so the intent must carry some.
				new Intent(this, MyFavoritiesActivity.class).putExtra("_artists", "") };
		startActivity(screens[position]);
	}
}
