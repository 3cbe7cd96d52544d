package org.SolviMex.Bulemusic;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;

import stubs.Host;

/** Walks the app's screens as a user would, starting each screen that the last one asked for. */
class Flow {

	/** Starts the screen that activity asked for last, which must be of the given class. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Types the keywords into the search screen, presses Search and waits for the results. */
	static SearchResultActivity search(String keywords) throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.edit_search)).setText(keywords);
		search.findViewById(R.id.btn_search).performClick();
		SearchResultActivity results = next(search, SearchResultActivity.class);
		Host.waitFor(() -> results.findViewById(R.id.result).isShown()
				&& ((android.widget.TextView) results.findViewById(R.id.result)).length() > 0);
		return results;
	}

	/** Taps a search result and follows the buffering screen to the stream player. */
	static SearchMusicPlayerActivity stream(SearchResultActivity results, int row) throws Exception {
		ListView list = (ListView) results.findViewById(R.id.listResult);
		shadowOf(list).performItemClick(row);
		NetStreamStarterActivity starter = next(results, NetStreamStarterActivity.class);
		Host.waitFor(starter::isFinishing);
		return next(starter, SearchMusicPlayerActivity.class);
	}
}
