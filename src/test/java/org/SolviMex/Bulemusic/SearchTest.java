/*
 * Checks the search screens against the pages served for each query: listing result rows,
 * appending the next page, opening a stream from a row, Chinese keywords, an empty result, empty
 * input, a failed fetch, and the static page helpers. Flow.search drives the search screen and
 * waits until the result message is filled before any rows are read.
 */
package org.SolviMex.Bulemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** "title / artists" of each row the result list holds. */
	private static List<String> rows(SearchResultActivity results) {
		ListView list = (ListView) results.findViewById(R.id.listResult);
		List<String> rows = new ArrayList<String>();
		// Each row view is bound fresh from the adapter, so the text matches the adapter's data.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.txtName_result)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.txtArtist_result)).getText());
		}
		return rows;
	}

	@Test
	public void keywordsListMatchingSongsAndNextPageAddsTheRest() throws Exception {
		SearchResultActivity results = Flow.search("Anna Lee");
		// The first page holds three rows in this order.
		assertEquals(List.of("Blue River / Anna Lee", "Morning Light / Anna Lee", "Paper Boats / Anna Lee"), rows(results));
		TextView message = (TextView) results.findViewById(R.id.result);
		// The message is cleared so the wait below detects the next page's load, not the first
		// page's text.
		message.setText("");
		results.findViewById(R.id.nextButton).performClick();
		Host.waitFor(() -> message.length() > 0);
		// The next page is appended to the list rather than replacing it, giving four rows with
		// Stone Bridge at index 3.
		assertEquals(4, rows(results).size());
		assertEquals("Stone Bridge / Anna Lee", rows(results).get(3));

		// Tapping a row streams that row's song.
		shadowOf((ListView) results.findViewById(R.id.listResult)).performItemClick(3);
		// The started intent must carry the url, song, artist and album extras of row 3.
		Intent stream = shadowOf(results).getNextStartedActivity();
		assertEquals(NetStreamStarterActivity.class.getName(), stream.getComponent().getClassName());
		assertEquals("http://cgi.music.soso.com/mp3/3.mp3", stream.getStringExtra("url"));
		assertEquals("Stone Bridge", stream.getStringExtra("song"));
		assertEquals("Anna Lee", stream.getStringExtra("artist"));
		assertEquals("River Songs", stream.getStringExtra("album"));
	}

	@Test
	public void chineseKeywordsTravelAsGbk() throws Exception {
		assertEquals(List.of("小河 / 林小雨"), rows(Flow.search("小河")));
	}

	@Test
	public void noMatchEmptyInputAndFailedFetch() throws Exception {
		SearchResultActivity none = Flow.search("zzz");
		assertEquals(0, rows(none).size());
		assertEquals("No results.", ((TextView) none.findViewById(R.id.result)).getText().toString());

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Pressing Search with an empty field must start nothing.
		search.findViewById(R.id.btn_search).performClick();
		assertNull(shadowOf(search).getNextStartedActivity());

		// The result screen is started straight from its kw, pageNumber and urlpath extras. A host
		// that cannot resolve makes the fetch fail, and the message must read the network error.
		Intent unreachable = new Intent(Host.app(), SearchResultActivity.class).putExtra("kw", "x").putExtra("pageNumber", 1)
				.putExtra("urlpath", "http://unreachable.invalid/fcgi-bin/m.q?w=x&p=1");
		SearchResultActivity failed = Robolectric.buildActivity(SearchResultActivity.class, unreachable).setup().get();
		TextView message = (TextView) failed.findViewById(R.id.result);
		Host.waitFor(() -> message.length() > 0);
		assertEquals("Network error, please try again.", message.getText().toString());
	}

	@Test
	public void pageHelpers() throws Exception {
		File page = new File(Host.app().getFilesDir(), "page.html");
		String html = "<html><head><title>Page title</title></head><body><div>plain</div><div id='zoom'>Zoomed</div>"
				+ "<a href=\"http://a/1\">one</a><a href=\"http://a/2\">two</a></body></html>";
		Files.write(page.toPath(), html.getBytes(StandardCharsets.UTF_8));
		// getContent returns the text of the first div, and returns input without any div
		// unchanged. getSongName reads the div whose id is zoom, while the artist, album and size
		// helpers all return the page title for this page.
		assertEquals("plain", SearchActivity.getContent(html));
		assertEquals("no divs", SearchActivity.getContent("no divs"));
		assertEquals("Zoomed", SearchActivity.getSongName(page.getPath()));
		assertEquals("Page title", SearchActivity.getArtisits(page.getPath()));
		assertEquals("Page title", SearchActivity.getAlbum(page.getPath()));
		assertEquals("Page title", SearchActivity.getSize(page.getPath()));
		assertEquals(2, SearchActivity.getAllUrl(page.getPath()).size());

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertTrue(search.keyInflater("yui"));
		assertFalse(search.keyInflater("blue river"));
		((EditText) search.findViewById(R.id.edit_search)).setText("http://cgi.music.soso.com/fcgi-bin/m.q?w=night&p=1");
		// connect fetches the URL typed into the search field; the test waits until str is no
		// longer null before reading it.
		search.connect();
		Host.waitFor(() -> search.str != null);
		assertTrue(search.str.contains("Night Train"));

		// getRangeText returns the text between the start and end markers searched from the given
		// index, and null when the end marker is missing.
		assertEquals("x", SearchMusicPlayerActivity.getRangeText("a<b>x</b>", 0, "<b>", "</b>"));
		assertNull(SearchMusicPlayerActivity.getRangeText("a<b>x", 0, "<b>", "</b>"));
		// toTime formats milliseconds as mm:ss: 185,000 ms is 185 s, that is 3 min 5 s, shown as
		// 03:05.
		assertEquals("03:05", new SearchMusicPlayerActivity().toTime(185000));
	}
}
