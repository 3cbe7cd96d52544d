/*
 * Exercises the download queue end to end: a download started from the stream player, a failed
 * fetch queued straight through the provider, the provider's insert, query, update, delete and
 * getType calls, and My downloads without external storage. Each test runs between Host.setUp and
 * Host.tearDown. Each test reads queue rows back through the resolver taken in setUp, so the
 * assertions see what the provider stored.
 */
package org.SolviMex.Bulemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.SolviMex.Bulemusic.download.DownloadQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Resolver of the host application, taken in setUp only after Host.setUp has run; every queue
	 * query and write in these tests goes through it.
	 */
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		resolver = Host.app().getContentResolver();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/**
	 * A null selection returns every row. The cursor is moved to the first row so callers can read
	 * columns at once; on an empty result it sits past the end, so callers use it only where a row
	 * is expected or where they need just getCount.
	 */
	private Cursor queue(String selection) {
		Cursor c = resolver.query(DownloadQueue.CONTENT_URI, null, selection, null, null);
		c.moveToFirst();
		return c;
	}

	@Test
	public void downloadFromThePlayerShowsInMyDownloads() throws Exception {
		SearchMusicPlayerActivity player = Flow.stream(Flow.search("morning light"), 0);
		player.findViewById(10).performClick(); // the player gives the download button id 10
		assertEquals("[Morning Light] is being downloaded", ShadowToast.getTextOfLatestToast());
		// The queue row is read only after Host.runDownloads, so status, byte counts and the file
		// checks see the download's end state.
		Host.runDownloads();

		Cursor row = queue("title='Morning Light'");
		assertEquals(DownloadQueue.STATUS_SUCCESS, row.getInt(row.getColumnIndex("status")));
		assertEquals(1, row.getInt(row.getColumnIndex("scaned")));
		File file = new File(Environment.getExternalStorageDirectory(), "Music_Audio/Morning Light-Anna Lee.mp3");
		assertEquals(file.getPath(), row.getString(row.getColumnIndex("_data")));
		// The file must exceed 136 KB, that is 139,264 bytes. Both byte counters must equal its
		// length, which shows the transfer finished rather than stopping part way.
		assertTrue(file.length() > 136 * 1024);
		assertEquals(file.length(), row.getLong(row.getColumnIndex("total_bytes")));
		assertEquals(file.length(), row.getLong(row.getColumnIndex("current_bytes")));
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the queue row's _id, so each download's notification is
		// keyed by its row. Its remote view is inflated here to read the title text.
		View note = shadowOf(nm).getNotification(row.getInt(row.getColumnIndex("_id"))).contentView.apply(Host.app(), null);
		assertEquals("Morning Light downloaded", ((TextView) note.findViewById(R.id.Title)).getText().toString());

		// My downloads is built after the download so its list reads the finished row; the
		// duration is shown as 00:10 in the txtSize field.
		MydownloadUI downloads = Robolectric.buildActivity(MydownloadUI.class).setup().get();
		ListView list = (ListView) downloads.findViewById(R.id.lv_allplayed);
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("Morning Light", ((TextView) item.findViewById(R.id.txtName)).getText().toString());
		assertEquals("Anna Lee", ((TextView) item.findViewById(R.id.txtArtist)).getText().toString());
		assertEquals("Quiet Days", ((TextView) item.findViewById(R.id.txtAlbum)).getText().toString());
		assertEquals("00:10", ((TextView) item.findViewById(R.id.txtSize)).getText().toString());
	}

	@Test
	public void failedFetchMarksTheRowAndLeavesNoFile() {
		ContentValues values = new ContentValues();
		values.put("title", "Lost");
		values.put("uri", "http://cgi.music.soso.com/mp3/404.mp3");
		values.put("hint", "Lost-Nobody");
		// A row inserted straight into the queue is fetched like one from the player. Its hint is
		// the file name, which is why the check below looks for Lost-Nobody.mp3.
		resolver.insert(DownloadQueue.CONTENT_URI, values);
		Host.runDownloads();
		Cursor row = queue("title='Lost'");
		assertEquals(DownloadQueue.STATUS_FAILED, row.getInt(row.getColumnIndex("status")));
		// A failed fetch must leave no file under the hint's name.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Music_Audio/Lost-Nobody.mp3").exists());
	}

	@Test
	public void queueProviderCalls() {
		ContentValues values = new ContentValues();
		values.put("title", "One");
		Uri one = resolver.insert(DownloadQueue.CONTENT_URI, values);
		values.put("title", "Two");
		Uri two = resolver.insert(DownloadQueue.CONTENT_URI, values);
		// The second insert gets id 2, and the returned item URI is CONTENT_URI with that id
		// appended.
		assertEquals(DownloadQueue.CONTENT_URI + "/2", two.toString());
		assertEquals(2, queue(null).getCount());
		// An item URI alone limits the query to that one row, with no selection needed.
		Cursor c = resolver.query(one, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("One", c.getString(c.getColumnIndex("title")));
		assertEquals(1, c.getCount());

		values.put("title", "Uno");
		assertEquals(1, resolver.update(one, values, null, null));
		// An item URI plus a selection that does not match updates nothing, so the id and the
		// selection both restrict the update.
		assertEquals(0, resolver.update(one, values, "title=?", new String[] { "Two" }));
		assertEquals(1, queue("title='Uno'").getCount());
		assertEquals(1, resolver.delete(two, null, null));
		assertEquals(1, queue(null).getCount());

		assertEquals("vnd.android.cursor.dir/vnd.org.SolviMex.Bulemusic.mdq", resolver.getType(DownloadQueue.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/vnd.org.SolviMex.Bulemusic.mdq", resolver.getType(one));
		// Insert on an item URI returns null and adds no row.
		assertNull(resolver.insert(one, values));
		Uri unknown = Uri.parse("content://org.SolviMex.Bulemusic.mdq/other");
		// getType on a path the provider does not match must throw IllegalArgumentException; the
		// AssertionError fails the test if it returns instead.
		try {
			resolver.getType(unknown);
			throw new AssertionError("getType took an unknown URI");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void myDownloadsWithoutStorageSaysSo() {
		// With external storage unmounted, opening My downloads must show the toast checked below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Robolectric.buildActivity(MydownloadUI.class).setup();
		assertEquals("sdcard is not exist,please insert.", ShadowToast.getTextOfLatestToast());
	}
}
