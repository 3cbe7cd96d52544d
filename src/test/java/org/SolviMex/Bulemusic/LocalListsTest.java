/*
 * Drives the three local song lists over two songs that setUp queues and downloads. The tests
 * cover favourite marking, the row menu's play, delete, set-as and edit actions, and the record of
 * recent plays. Each test builds fresh activities so every list is read again from storage. The
 * row menu is a dialog whose buttons are found by id: button1 plays, button3 deletes after a
 * confirming alert, button4 opens the set-as choices and button5 opens the tag editor.
 */
package org.SolviMex.Bulemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.mpatric.mp3agic.Mp3File;

import org.SolviMex.Bulemusic.adapter.SongListAdapter;
import org.SolviMex.Bulemusic.download.DownloadQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import stubs.Host;

/** My downloads, My favourites and Recently played with two downloaded songs: Morning Light, then Blue River. */
@RunWith(RobolectricTestRunner.class)
public class LocalListsTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Row "0" is Blue River, saved as song0, and row "1" is Morning Light, saved as song1. The
		// tests expect Morning Light at row 0 of My downloads, so the list is not in insert order.
		for (String n : new String[] { "0", "1" }) {
			ContentValues song = new ContentValues();
			song.put("uri", "http://cgi.music.soso.com/mp3/" + n + ".mp3");
			song.put("title", n.equals("0") ? "Blue River" : "Morning Light");
			song.put("artist", "Anna Lee");
			song.put("album", "Quiet Days");
			song.put("hint", "song" + n);
			Host.app().getContentResolver().insert(DownloadQueue.CONTENT_URI, song);
		}
		// Downloads run once here, so each test starts with both files and their media rows in
		// place.
		Host.runDownloads();
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/**
	 * Binds a fresh view for every adapter position and reads its txtName, so the result follows
	 * the adapter's current data and not views already on screen.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtName)).getText().toString());
		}
		return titles;
	}

	private static MydownloadUI downloads() {
		return Robolectric.buildActivity(MydownloadUI.class).setup().get();
	}

	/** Taps the row of My downloads and then the song menu's button. */
	private static MydownloadUI menu(int row, int button) {
		// A fresh My downloads is built on each call, so a menu action works on the list as it
		// stands now. The activity is returned so callers can follow what it starts or inspect its
		// cursor.
		MydownloadUI downloads = downloads();
		shadowOf(list(downloads, R.id.lv_allplayed)).performItemClick(row);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return downloads;
	}

	/**
	 * Looks a song up in MediaStore by title. Callers use getCount to see whether the media row
	 * still exists, or read its columns, since the cursor is already on the first row.
	 */
	private static Cursor song(String title) {
		Cursor c = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "title=?", new String[] { title }, null);
		c.moveToFirst();
		return c;
	}

	@Test
	public void favouriteBoxMarksAndUnmarks() {
		ListView list = list(downloads(), R.id.lv_allplayed);
		// Row 1 is Blue River; clicking its box makes it the only favourite, which the favourites
		// screen built below must show, checked.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.chkFavorite).performClick();
		// The favourites screen is always opened here with an empty _artists extra.
		Intent favourites = new Intent(Host.app(), MyFavoritiesActivity.class).putExtra("_artists", "");
		ListView favs = list(Robolectric.buildActivity(MyFavoritiesActivity.class, favourites).setup().get(), R.id.lv_favorite);
		assertEquals(List.of("Blue River"), titles(favs));
		assertTrue(((android.widget.CheckBox) favs.getAdapter().getView(0, null, favs).findViewById(R.id.chkFavorite)).isChecked());

		// Clicking the same box again removes the song, so a freshly built favourites list is
		// empty.
		row.findViewById(R.id.chkFavorite).performClick();
		favs = list(Robolectric.buildActivity(MyFavoritiesActivity.class, favourites).setup().get(), R.id.lv_favorite);
		assertEquals(0, favs.getAdapter().getCount());

		// A song loved when the list opened stays unchecked once unchecked, when its row is bound again.
		list.getAdapter().getView(0, null, list).findViewById(R.id.chkFavorite).performClick();
		// The list is rebuilt after Morning Light is marked, so it opens with that song already
		// loved; one click on the new list must then leave the box unchecked when the row is bound
		// again.
		ListView again = list(downloads(), R.id.lv_allplayed);
		again.getAdapter().getView(0, null, again).findViewById(R.id.chkFavorite).performClick();
		assertFalse(((CheckBox) again.getAdapter().getView(0, null, again).findViewById(R.id.chkFavorite)).isChecked());

		// A list built without song ids only flips the box.
		MatrixCursor songs = new MatrixCursor(new String[] { "title", "duration", "artist", "_id", "_display_name", "album" });
		songs.addRow(new Object[] { "Blue River", 180000, "Anna Lee", 1, "song0.mp3", "Quiet Days" });
		// The adapter is built straight from the cursor, outside any activity, and only the box's
		// own checked state is asserted after the click.
		CheckBox box = (CheckBox) new SongListAdapter(Host.app(), songs).getView(0, null, list).findViewById(R.id.chkFavorite);
		box.performClick();
		assertTrue(box.isChecked());
	}

	@Test
	public void favouritesAndRecentMenusPlayAndDelete() throws Exception {
		ListView list = list(downloads(), R.id.lv_allplayed);
		// Row 0 is Morning Light, so it becomes the only favourite and row 0 of the favourites
		// list.
		list.getAdapter().getView(0, null, list).findViewById(R.id.chkFavorite).performClick();
		Intent favourites = new Intent(Host.app(), MyFavoritiesActivity.class).putExtra("_artists", "");
		MyFavoritiesActivity favs = Robolectric.buildActivity(MyFavoritiesActivity.class, favourites).setup().get();
		shadowOf(list(favs, R.id.lv_favorite)).performItemClick(0);
		// button1 plays. The started MusicPlayerActivity is followed and the looper idled before
		// isPlaying is checked.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		Flow.next(favs, MusicPlayerActivity.class);
		Host.idle();
		assertTrue(Host.music.isPlaying());

		RecentActivity recent = Robolectric.buildActivity(RecentActivity.class).setup().get();
		// Playing from favourites is what puts Morning Light into Recently played, where it is the
		// only entry.
		assertEquals(List.of("Morning Light"), titles(list(recent, R.id.lv_allplayed)));
		shadowOf(list(recent, R.id.lv_allplayed)).performItemClick(0);
		// button3 and then the alert's positive button delete the song. Afterwards the recent
		// activity, still the same instance, shows no rows, so the open list is refreshed after a
		// delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(0, song("Morning Light").getCount());
		assertEquals(0, list(recent, R.id.lv_allplayed).getAdapter().getCount());
	}

	@Test
	public void playNowPlaysTheListAndRecordsRecentPlays() throws Exception {
		// Play now from row 0 starts on Morning Light with the list behind it, so next moves to
		// Blue River and prev returns to Morning Light.
		MusicPlayerActivity player = Flow.next(menu(0, R.id.button1), MusicPlayerActivity.class);
		Host.idle();
		assertTrue(Host.music.isPlaying());
		assertEquals("Morning Light", ((TextView) player.findViewById(R.id.tvSongName)).getText().toString());
		assertEquals("3:00", ((TextView) player.findViewById(R.id.TotalTime)).getText().toString());
		player.findViewById(R.id.btn_pause).performClick();
		assertFalse(Host.music.isPlaying());
		player.findViewById(R.id.btn_next).performClick();
		assertTrue(Host.music.isPlaying());
		assertEquals("Blue River", ((TextView) player.findViewById(R.id.tvSongName)).getText().toString());
		player.findViewById(R.id.btn_prev).performClick();
		assertEquals("Morning Light", ((TextView) player.findViewById(R.id.tvSongName)).getText().toString());

		android.widget.SeekBar bar = (android.widget.SeekBar) player.findViewById(R.id.SeekBar);
		// A user-made progress change to 500 must seek the player; after idling its position must
		// be at least 90,000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		Host.idle();
		assertTrue(Host.music.position() >= 90000);

		ListView recent = list(Robolectric.buildActivity(RecentActivity.class).setup().get(), R.id.lv_allplayed);
		// Morning Light was played, then Blue River, then Morning Light again. The list puts the
		// latest play first and shows each song once.
		assertEquals(List.of("Morning Light", "Blue River"), titles(recent));
	}

	@Test
	public void deleteAsksFirst() {
		File file = new File(Environment.getExternalStorageDirectory(), "Music_Audio/song1.mp3");
		// Row 0 is Morning Light, whose file is song1.mp3; the negative answer must keep the file.
		menu(0, R.id.button3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(file.exists());
		// The second menu's activity is kept so its cursor c can be checked after the delete.
		MydownloadUI downloads = menu(0, R.id.button3);
		Cursor shown = downloads.c;
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(shown.isClosed()); // the list read again closes the cursor it showed
		assertFalse(file.exists());
		// The delete removes the file and the media row, and the list then holds only Blue River.
		assertEquals(0, song("Morning Light").getCount());
		assertEquals(List.of("Blue River"), titles(list(downloads, R.id.lv_allplayed)));
	}

	@Test
	public void setAsRingtoneNotificationOrAlarm() {
		String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		menu(0, R.id.button4);
		// Item 3 lies past the three sound types, so choosing it shows "Not set!" and the default
		// ringtone stays unset.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("Not set!", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
		// Items 0 to 2 map to ringtone, notification and alarm. Each must set the matching is_
		// flag on the media row and point that type's default at the row, built from the volume
		// URI for its _data path plus its _id.
		for (int i = 0; i < 3; i++) {
			menu(0, R.id.button4);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Cursor c = song("song1.mp3"); // the title becomes the file name
			assertEquals(1, c.getInt(c.getColumnIndex(flags[i])));
			Uri volume = MediaStore.Audio.Media.getContentUriForPath(c.getString(c.getColumnIndex("_data")));
			assertEquals(Uri.withAppendedPath(volume, c.getString(c.getColumnIndex("_id"))),
					RingtoneManager.getActualDefaultRingtoneUri(Host.app(), types[i]));
		}
	}

	@Test
	public void setAsWithoutItsMediaRowKeepsTheDefault() throws Exception {
		ListView list = list(downloads(), R.id.lv_allplayed);
		// Morning Light is made a favourite and played so it shows in all three lists.
		list.getAdapter().getView(0, null, list).findViewById(R.id.chkFavorite).performClick();
		Flow.next(menu(0, R.id.button1), MusicPlayerActivity.class);
		Host.idle();
		Intent favourites = new Intent(Host.app(), MyFavoritiesActivity.class).putExtra("_artists", "");
		Activity[] screens = { downloads(), Robolectric.buildActivity(MyFavoritiesActivity.class, favourites).setup().get(),
				Robolectric.buildActivity(RecentActivity.class).setup().get() };
		int[] lists = { R.id.lv_allplayed, R.id.lv_favorite, R.id.lv_allplayed };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Each type's default is set to this URI before the try, so the test can see it left
		// unchanged.
		Uri before = Uri.parse("content://media/internal/audio/media/7");
		// Morning Light's media row goes away while the three lists still show it.
		Host.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title=?", new String[] { "Morning Light" });
		// One index picks the screen, its list id and the set-as item, so My downloads tries
		// ringtone, favourites tries notification and recent tries alarm. With the media row gone,
		// each must report "Not set!" and keep the earlier default.
		for (int s = 0; s < 3; s++) {
			RingtoneManager.setActualDefaultRingtoneUri(Host.app(), types[s], before);
			shadowOf(list(screens[s], lists[s])).performItemClick(0);
			ShadowDialog.getLatestDialog().findViewById(R.id.button4).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(s);
			assertEquals("Not set!", ShadowToast.getTextOfLatestToast());
			assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(Host.app(), types[s]));
		}
	}

	@Test
	public void missingFileLeavesOnlyDelete() {
		// Deleting song1.mp3, the file of row 0, leaves the row listed. Its menu must then hide
		// every action except delete.
		new File(Environment.getExternalStorageDirectory(), "Music_Audio/song1.mp3").delete();
		MydownloadUI downloads = downloads();
		shadowOf(list(downloads, R.id.lv_allplayed)).performItemClick(0);
		Dialog menu = ShadowDialog.getLatestDialog();
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button4, R.id.button5, R.id.button6 }) {
			assertEquals(View.GONE, menu.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, menu.findViewById(R.id.button3).getVisibility());
	}

	@Test
	public void editTagsWritesFileAndRow() throws Exception {
		// button5 opens EditActivity for row 0, which shows the file name song1.mp3 and the old
		// title before editing.
		EditActivity edit = Flow.next(menu(0, R.id.button5), EditActivity.class);
		assertEquals("song1.mp3", ((TextView) edit.findViewById(R.id.id3_old_filename)).getText().toString());
		assertEquals("Morning Light", ((TextView) edit.findViewById(R.id.id3_old_title)).getText().toString());
		((EditText) edit.findViewById(R.id.et_title)).setText("New Title");
		((EditText) edit.findViewById(R.id.et_artist)).setText("New Artist");
		((EditText) edit.findViewById(R.id.et_genre)).setText("Jazz");
		// Save must write the ID3v2 title, artist and genre into the file, which mp3agic reads
		// back. It must also update the stored row, so a fresh My downloads shows the new title
		// and artist.
		edit.findViewById(R.id.btn_save).performClick();
		Mp3File mp3 = new Mp3File(new File(Environment.getExternalStorageDirectory(), "Music_Audio/song1.mp3").getPath());
		assertEquals("New Title", mp3.getId3v2Tag().getTitle());
		assertEquals("New Artist", mp3.getId3v2Tag().getArtist());
		assertEquals("Jazz", mp3.getId3v2Tag().getGenreDescription());
		ListView list = list(downloads(), R.id.lv_allplayed);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("New Title", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
		assertEquals("New Artist", ((TextView) row.findViewById(R.id.txtArtist)).getText().toString());
	}
}
