/*
 * Shows the songs marked as favorites and offers actions on each one. onCreate reads music_id
 * values from the app's DBHelper database into the comma-separated idString, and refreshView puts
 * that string into an "_ID in (...)" MediaStore query. The query fills the parallel arrays _ids,
 * _titles, _artists, _albums and _path, all indexed by list position. Tapping a row opens a dialog
 * whose buttons use those arrays at the same position to play, delete, set as ringtone,
 * notification or alarm, or edit tags. The setMy* methods read the file field, which the click
 * listener assigns before any button can be pressed.
 */
package org.SolviMex.Bulemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import org.SolviMex.Bulemusic.adapter.SongListAdapter;
import org.SolviMex.Bulemusic.ads.AdsView;
import org.SolviMex.Bulemusic.db.DBHelper;
import org.SolviMex.Bulemusic.util.Utils;

public class MyFavoritiesActivity extends Activity {
	Cursor cursor = null;
	private DBHelper dbHelper = null;
	/**
	 * Only onCreate appends to this, so the id set stays fixed for the life of the activity even
	 * though refreshView re-runs the query on every resume.
	 */
	String idString = "";
	private SongListAdapter adapter;
	private int pos;
	HashMap<Integer, Boolean> isSelected;

	private CheckBox chkFavorite;
	DBHelper dbHelper_fav;
	int isLove;

	Cursor c;
	private String[] _titles;
	private String[] _artists;
	private int[] _ids;

	private String[] _albums;
	private String[] _path;
	File file;
	/**
	 * Set when scrolling stops and restored by refreshView through setSelection, so re-querying
	 * after resume or delete keeps the user's place instead of jumping to the top.
	 */
	int ListPos;
	private ListView listview;
	int[] music_id;
	private String artistName;
	String mPacName;

	private OnScrollListener ScrollLis = new OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Only the idle state is recorded, so the saved value is the row where the user came
			// to rest, not every row passed during a fling.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				ListPos = listview.getFirstVisiblePosition();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfavorities);
		mPacName = getApplicationContext().getPackageName();
		Intent intent = getIntent();
		artistName = intent.getExtras().getString("_artists");

		listview = (ListView) findViewById(R.id.lv_favorite);
		listview.setOnScrollListener(ScrollLis);
		listview.setCacheColorHint(0);
		AdsView.createAdWhirl(this);
		dbHelper = new DBHelper(this, getApplicationContext().getPackageName()
				+ ".db", null, 2);
		cursor = dbHelper.queryIsLove();
		cursor.moveToFirst();
		if (cursor != null) {

			int num = cursor.getCount();
			// Joins the ids with commas and leaves no trailing comma after the last one, so ids 7,
			// 12 and 30 become "7,12,30". If the query returns no rows, idString stays empty.
			for (int i = 0; i < num; i++) {
				music_id = new int[num];
				music_id[i] = cursor.getInt(cursor
						.getColumnIndex("music_id"));
				if (i < num - 1) {
					idString += music_id[i] + ",";
				} else {

					idString += music_id[i];
				}
				cursor.moveToNext();
				Log.e("music_id[i]", "" + music_id[i]);
			}
			// The favorites cursor and helper are closed before refreshView runs, because
			// refreshView reads only idString and MediaStore, not this database.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}

			refreshView();
			listview.setOnItemClickListener(new ListItemClickListener());
		}
	}

	public void refreshView() {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Only favorites whose ids still exist in MediaStore come back, newest _ID first, so
			// the list order follows media ids and not the order of the favorites table. Every
			// array is sized by this cursor's count so that all of them share one index. The
			// previous refresh's cursor is closed first.
			if (c != null)
				c.close();
			c = getContentResolver()
					.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Audio.Media.TITLE,
									MediaStore.Audio.Media.DURATION,
									MediaStore.Audio.Media.ARTIST,
									MediaStore.Audio.Media._ID,
									MediaStore.Audio.Media.DISPLAY_NAME,
									MediaStore.Audio.Media.ALBUM,
									MediaStore.Audio.Media.DATA },
							MediaStore.Audio.Media._ID + " in (" + idString
									+ ")", null,
							MediaStore.Audio.Media._ID + " DESC");
			c.moveToFirst();
			_ids = new int[c.getCount()];
			_titles = new String[c.getCount()];
			_artists = new String[c.getCount()];
			_albums = new String[c.getCount()];
			_path = new String[c.getCount()];
			// The numeric column indexes follow the projection order above: 0 title, 2 artist, 3
			// _ID, 5 album, 6 data. Reordering the projection means changing these indexes as
			// well.
			for (int i = 0; i < c.getCount(); i++) {

				_ids[i] = c.getInt(3);
				_titles[i] = c.getString(0);
				_artists[i] = c.getString(2);
				_albums[i] = c.getString(5);
				_path[i] = c.getString(6);
				c.moveToNext();
			}

			// The cursor is passed to the adapter and kept open until the next refresh. It is left
			// past its last row by the loop above.
			adapter = new SongListAdapter(this, c, _ids, mPacName);
			listview.setAdapter(adapter);
			listview.setSelection(ListPos);
			Log.e("c.getCount()", "" + c.getCount());
			Log.e("idString", "" + idString);
			adapter.notifyDataSetChanged();

		} else {
			// The arrays keep their previous contents when storage is not mounted.
			Toast.makeText(this, "sdcard is not exist,please insert.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate already called refreshView, and onResume follows it, so the list is queried
		// twice on first launch and again whenever the activity returns to the foreground.
		refreshView();
	}

	/**
	 * Opens its own helper and looks up a row with query(pos). If no row is found, it calls
	 * updateislove for _ids[pos] when the entry in isSelected is false, or fills values with
	 * music_id and islove=1 when it is true, and then inserts values. Otherwise it updates the row
	 * for _ids[pos] with the same values. The helper is closed and cleared at the end.
	 */
	public void DBenjoy(int pos) {
		dbHelper_fav = new DBHelper(this, getApplicationContext()
				.getPackageName()
				+ ".db", null, 2);
		Cursor c = dbHelper_fav.query(pos);
		if (c == null || c.getCount() == 0) {
			ContentValues values = new ContentValues();
			if (isSelected.get(pos) == false) {
				dbHelper_fav.updateislove(_ids[pos]);
			}
			if (isSelected.get(pos) == true) {

				values.put("music_id", _ids[pos]);
				values.put("islove", 1);
			}
			dbHelper_fav.insert(values);

		} else {
			c.moveToNext();
			ContentValues values = new ContentValues();
			if (isSelected.get(pos) == false) {
				dbHelper_fav.updateislove(_ids[pos]);
			}
			if (isSelected.get(pos) == true) {
				values.put("music_id", _ids[pos]);
				values.put("islove", 1);
			}
			dbHelper_fav.update(values, _ids[pos]);
		}
		if (c != null) {
			c.close();
		}

		if (dbHelper_fav != null) {
			dbHelper_fav.close();
			dbHelper_fav = null;
		}
	}

	/**
	 * Queries every external audio row only to learn whether at least one exists. The loop body
	 * runs at most once because of the break. It deletes the file at _path[pos], falling back to
	 * deleteOnExit if the immediate delete fails, and then removes the MediaStore row whose _ID is
	 * _ids[pos]. With no rows, isAfterLast is true at once and nothing is deleted.
	 */
	private void deleteSongItems(int pos) {

		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);

		if (c != null) {
			try {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String filePath = _path[pos];
					File f = new File(filePath);
					if (f.exists() && f.isFile()) {
						if (!f.delete()) {
							f.deleteOnExit();
						}
					}
					getContentResolver().delete(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Audio.Media._ID + "=" + _ids[pos], null);
					break;
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Sends a content URI built from _ids[position] as the stream, and a message that includes the
	 * song title twice. The chooser is used, and a toast appears when no activity can take the
	 * intent.
	 */
	private void shareSong(Cursor c, int position) {

		Intent intentShare = new Intent(Intent.ACTION_SEND);
		intentShare.setType("audio/*");
		intentShare.putExtra(Intent.EXTRA_SUBJECT,
				"A great Music download tool");
		intentShare.putExtra(
				Intent.EXTRA_STREAM,
				ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						_ids[position]));
		intentShare
				.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"Hi, sweetie, I am enjoying a wonderful song \""
								+ _titles[position]
								+ "\" from MP3 Music Download, an excellent tool worth a shot! You won't be disappointed after using it! Download Mp3 Music download and Search \""
								+ _titles[position]
								+ "\" in search former and download it totally free. Mp3 Music download Link: https://market.android.com/details?id="
								+ getApplication().getPackageName());
		try {

			startActivity(Intent.createChooser(intentShare, "Share via"));

		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Unable to share", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Marks the MediaStore row for file as a ringtone only and makes it the default ringtone. When
	 * updateRingtoneMedia gives no uri, the default stays as it was and "Not set!" is shown.
	 */
	public void setMyRingtone() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = updateRingtoneMedia(getContentResolver(),
				file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_RINGTONE, uri);
		Toast.makeText(getApplicationContext(), "Set as Ringtone Success",
				Toast.LENGTH_SHORT).show();
		System.out.println("setMyRingtone()-------------");

	}

	/**
	 * Same as setMyRingtone, but flags the row as a notification sound and sets the default
	 * notification.
	 */
	public void setMyNotification() {

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = updateRingtoneMedia(getContentResolver(),
				file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_NOTIFICATION, uri);
		Toast.makeText(getApplicationContext(), "Set as Notification Success",
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * Same pattern as the other setters, with only IS_ALARM true, and sets the default alarm
	 * sound.
	 */
	public void setMyAlarm() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = updateRingtoneMedia(getContentResolver(),
				file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_ALARM, uri);
		Toast.makeText(getApplicationContext(), "Set as Alarm Success",
				Toast.LENGTH_SHORT).show();
		System.out.println("setMyNOTIFICATION-------------");

	}

	/**
	 * Finds the content URI for the volume of the path and looks for the row whose DATA equals the
	 * path. Exactly one match is required, otherwise it returns null. It then updates that row by
	 * _ID and returns uri plus "/" plus rowID only when exactly one row changed, so row 42 gives
	 * ".../42". Any exception also gives null, and the cursor is always closed in finally.
	 */
	private static Uri updateRingtoneMedia(ContentResolver contentResolver,
			String fileAbsolutePath, ContentValues values) {
		Cursor c = null;
		try {
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileAbsolutePath);
			c = contentResolver.query(uri,
					new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { fileAbsolutePath }, null);
			if (c.getCount() != 1) {
				return null;
			}
			c.moveToFirst();
			int rowID = c.getInt(c
					.getColumnIndex(MediaStore.MediaColumns._ID));
			if (1 == contentResolver.update(uri, values,
					MediaStore.MediaColumns._ID + "=" + rowID, null)) {
				return Uri.parse(uri.toString() + "/" + rowID);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {

			if (c != null)
				c.close();

		}
	}

	class ListItemClickListener implements OnItemClickListener {

		private HashMap<Integer, CheckBox> map;

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Assigned before the dialog is built, because the set-as callbacks and the edit
			// button later read this field rather than a position.
			file = new File(_path[position]);
			LayoutInflater factory = getLayoutInflater();
			final View songDialog = factory.inflate(R.layout.song_dialog,
					null);
			final Dialog alert = new Dialog(MyFavoritiesActivity.this,
					R.style.dialog);
			// The back key cannot close the dialog, but setCanceledOnTouchOutside(true) at the end
			// still lets a tap outside close it.
			alert.setCancelable(false);
			alert.setContentView(songDialog);
			alert.show();
			TextView tv_musicTitle = (TextView) songDialog
					.findViewById(R.id.title);
			// Titles longer than 15 characters are cut to 12 plus "...", so a 20-character title
			// is shown as 15 characters.
			if (_titles[position].length() > 15) {
				tv_musicTitle.setText(Utils.convertGBK(_titles[position]
						.substring(0, 12) + "..."));
			} else {
				tv_musicTitle.setText(Utils.convertGBK(_titles[position]));
			}
			Button button1 = (Button) songDialog.findViewById(R.id.button1);
			Button button2 = (Button) songDialog.findViewById(R.id.button2);

			Button button3 = (Button) songDialog.findViewById(R.id.button3);
			Button button4 = (Button) songDialog.findViewById(R.id.button4);
			Button button5 = (Button) songDialog.findViewById(R.id.button5);
			Button button6 = (Button) songDialog.findViewById(R.id.button6);

			button1.setText("Play now");
			button3.setText("Delete");
			button4.setText("Set as");
			button5.setText("Edit tags");
			button6.setText("Make a Ring");
			// button2 and button6 are always hidden. When the file is missing, play, set as and
			// edit tags are hidden too, which leaves only Delete.
			button6.setVisibility(View.GONE);
			button2.setVisibility(View.GONE);
			if (!file.exists()) {
				button1.setVisibility(View.GONE);
				button4.setVisibility(View.GONE);
				button5.setVisibility(View.GONE);
				button6.setVisibility(View.GONE);
			}

			button1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("LW", "" + _ids[position]);
					Intent it = new Intent(MyFavoritiesActivity.this,
							MusicPlayerActivity.class);
					// The whole arrays go along with the position, so the player receives the full
					// favorites list in the same order as this screen.
					it.putExtra("_ids", _ids);
					it.putExtra("_titles", _titles);
					it.putExtra("_artists", _artists);
					it.putExtra("_albums", _albums);
					it.putExtra("position", position);
					startActivity(it);
					MyFavoritiesActivity.this.overridePendingTransition(
							R.anim.fade_in, R.anim.fade_out);
					alert.dismiss();
					Log.e("myfavoriteIds", _ids[position] + "");
				}
			});
			button3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialog dialog = new AlertDialog.Builder(
							MyFavoritiesActivity.this)
							.setTitle("delete")
							.setMessage("Really want to delete!")
							.setPositiveButton(
									"yes",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											// After deletion the list is queried again. idString
											// still holds the removed id, but that id no longer
											// matches any MediaStore row, so it drops out of the
											// list.
											deleteSongItems(position);
											refreshView();
										}
									}).setNegativeButton("no", null).create();
					dialog.show();
					// The item dialog closes at once while the confirmation stays open. The
					// yes-handler still uses the position captured from the tapped row.
					alert.cancel();
				}
			});
			button4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					final CharSequence[] items = { "set as Ringtone",
							"set as notification", "set as alarm", "cancel" };

					Dialog dialog = new AlertDialog.Builder(
							MyFavoritiesActivity.this).setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {

									// The indexes follow the order of the items array. Index 3
									// ("cancel") only shows a toast and changes nothing.
									switch (item) {
									case 0:
										setMyRingtone();
										break;
									case 1:
										setMyNotification();
										break;
									case 2:
										setMyAlarm();
										break;
									case 3:
										Toast.makeText(
												MyFavoritiesActivity.this,
												"Not set!", Toast.LENGTH_SHORT).show();
										break;

									}
								}
							}).create();
					dialog.show();
					alert.cancel();
				}
			});

			button5.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The file is checked again at click time, since it may have been removed
					// after the dialog opened. The dialog is dismissed either way.
					if (_path != null) {
						if (file.exists() && file.isFile()) {

							Intent intent = new Intent(
									MyFavoritiesActivity.this,
									EditActivity.class);
							intent.putExtra("_ids", _ids);
							intent.putExtra("_titles", _titles);
							intent.putExtra("_artists", _artists);
							intent.putExtra("_albums", _albums);
							intent.putExtra("filename", file);
							intent.putExtra("position", position);
							intent.putExtra("_fpath", _path);
							intent.putExtra(
									"uri",
									ContentUris.withAppendedId(
											MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											_ids[position]).toString());

							startActivity(intent);
						}
					}
					alert.dismiss();
				}
			});

			alert.setCanceledOnTouchOutside(true);

		}

		/**
		 * Starts the player with the same arrays as button1, without _path, and then finishes this
		 * activity so back does not return to it.
		 */
		private void play(int position) {
			Intent intent = new Intent(MyFavoritiesActivity.this,
					MusicPlayerActivity.class);
			intent.putExtra("_ids", _ids);
			intent.putExtra("_titles", _titles);
			intent.putExtra("position", position);
			intent.putExtra("_artists", _artists);
			intent.putExtra("_albums", _albums);
			startActivity(intent);
			finish();
		}
	}
}
