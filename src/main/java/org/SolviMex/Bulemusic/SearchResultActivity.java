/*
 * The result list of an online search: SearchActivity hands over the GBK-encoded keywords (kw),
 * the page URL (urlpath) and the page number. A PageTask fetches a page off the main thread and
 * adds its songs to the list; the next button loads the following page, and tapping a song
 * streams it.
 */
package org.SolviMex.Bulemusic;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.SolviMex.Bulemusic.adapter.SearchListAdapter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;

public class SearchResultActivity extends Activity {
	private String kw;
	private int pageNumber;
	private List<Map<String, Object>> mSongs = new ArrayList<Map<String, Object>>();
	private SearchListAdapter mAdapter;
	private TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		Bundle bundle = getIntent().getExtras();
		kw = bundle.getString("kw");
		pageNumber = bundle.getInt("pageNumber");
		mMessage = (TextView) findViewById(R.id.result);
		ListView list = (ListView) findViewById(R.id.listResult);
		mAdapter = new SearchListAdapter(this, mSongs, pageNumber);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> song = mSongs.get(position);
				NetStreamStarterActivity.startActivity(SearchResultActivity.this, (String) song.get("url"),
						(String) song.get("title"), (String) song.get("artists"), (String) song.get("album"));
			}
		});
		findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pageNumber++;
				new PageTask().execute("http://cgi.music.soso.com/fcgi-bin/m.q?w=" + kw + "&p=" + pageNumber + "&source=1&t=1");
			}
		});
		new PageTask().execute(bundle.getString("urlpath"));
	}

	/**
	 * Fetches one result page, where every link is a song: its text the title, its attributes
	 * artist, album and size. The result is null when the page could not be fetched.
	 */
	public class PageTask extends AsyncTask<String, Void, List<Map<String, Object>>> {

		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			try {
				NodeList links = SearchActivity.getAllUrl(params[0]);
				List<Map<String, Object>> songs = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < links.size(); i++) {
					LinkTag link = (LinkTag) links.elementAt(i);
					Map<String, Object> song = new HashMap<String, Object>();
					song.put("url", link.getLink());
					song.put("title", link.getLinkText());
					song.put("artists", attribute(link, "artist"));
					song.put("album", attribute(link, "album"));
					song.put("size", attribute(link, "size"));
					songs.add(song);
				}
				return songs;
			} catch (Exception e) {
				Log.e("SearchResultActivity", "cannot fetch " + params[0], e);
				return null;
			}
		}

		private String attribute(LinkTag link, String name) {
			String value = link.getAttribute(name);
			return value == null ? "" : value;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> songs) {
			if (songs == null) {
				mMessage.setText("Network error, please try again.");
			} else if (songs.isEmpty()) {
				mMessage.setText("No results.");
			} else {
				mMessage.setText("Page " + pageNumber);
				for (Map<String, Object> song : songs) {
					mAdapter.addNewsItem(song);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
