/*
 * Checks that tapping rows 0 to 3 of the home list starts the search, My downloads, Recently
 * played and My favourites screens in that order.
 */
package org.SolviMex.Bulemusic;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void launcherOpensTheFourScreens() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.getListView();
		Class<?>[] screens = { SearchActivity.class, MydownloadUI.class, RecentActivity.class, MyFavoritiesActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Flow.next takes each started intent before the next tap, so row i is matched only
			// against screens[i].
			shadowOf(list).performItemClick(i);
			Flow.next(home, screens[i].asSubclass(android.app.Activity.class));
		}
	}
}
