/*
 * Shows the songs recently played through this app. The play ids stored by DBHelper are joined
 * into a comma-separated list, and MediaStore is queried for those ids to fill parallel arrays
 * (_ids, _titles, _artists, _albums, _path); the adapter and every click action index these arrays
 * by list position. Tapping a row opens a dialog to play, delete, set as ringtone, notification or
 * alarm, or edit tags; play and edit pass the arrays on by Intent. The field file is set on each
 * row click and read later by the set-as methods, so they depend on a click having happened first.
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

/*
 *
 *displays the recently played songs
 */
public class RecentActivity extends Activity {
	/**
	 * Parallel arrays rebuilt by refreshView: index i in each one describes the same MediaStore
	 * row, which is also row i of the list.
	 */
	private String[] _titles, _artists, _path,_albums;	
	private int[] _ids;
	int[] album_id, play_id;
	/**
	 * c is the MediaStore cursor handed to the adapter; cursor holds the recent-play query and is
	 * closed once idString is built.
	 */
	Cursor c, cursor=null;	
	private DBHelper dbHelper=null;
	/**
	 * ListPos is the first visible row when scrolling last stopped; refreshView scrolls back to it
	 * after rebuilding the adapter.
	 */
	int click, ListPos;
	private int pos;
	/**
	 * Set by each row click and read afterwards by the set-as methods and by the edit-tags button.
	 */
	File file;
	int islove;
	int[] clicks;
	/**
	 * Comma-separated media ids for an SQL IN clause; play_ids 5, 9 and 12 give "5,9,12".
	 */
	String idString="";
	String newIdString = "";
	private ListView listview;
	private SongListAdapter adapter;
	String mPacName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_play);

		
		mPacName = getApplicationContext().getPackageName();
		
		listview = (ListView) findViewById(R.id.lv_allplayed);
		listview.setOnScrollListener(ScrollLis);
		listview.setCacheColorHint(0);
		AdsView.createAdWhirl(this);
		
		// The database file name comes from the package name, and it is opened at schema version
		// 2.
		dbHelper = new DBHelper(this, getApplicationContext().getPackageName()
				+ ".db", null, 2);
		
		cursor=dbHelper.queryRecently();
		cursor.moveToFirst();
		
		if (cursor != null) {
			int num=cursor.getCount();
			
			// build a comma separated list of the recently played media ids
			for (int i = 0; i < num; i++) {
				play_id = new int[num];
				play_id[i] = cursor.getInt(cursor
						.getColumnIndex("play_id"));				
			
				if(i<num-1){
					
						idString = idString + play_id[i] + ",";
					}
					else{
						idString =  idString + play_id[i];
					}
				
				cursor.moveToNext();
				Log.e("play_id[i]", "" + play_id[i]);
				}// end for()
			
			// After this loop the ids live only in idString, so both the cursor and the helper can
			// be released here.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}
			
			
			// Fills the list from MediaStore using idString.
			refreshView();
			
			// The click listener is installed only after the arrays it reads have been filled.
			listview.setOnItemClickListener(new ListItemClickListener());
			
		}// end if cursor!=null		
		
	}// end onCreate()
	
	public void refreshView() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {

			// Only rows whose _ID is in idString are returned, ordered by descending _ID rather
			// than by when they were played. The previous refresh's cursor is closed first.
			if (c != null)
				c.close();
			c = RecentActivity.this.getContentResolver().query(
					android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.DURATION,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.DISPLAY_NAME,
							MediaStore.Audio.Media.ALBUM,
							MediaStore.Audio.Media.DATA,
								},
					MediaStore.Audio.Media._ID+" in ("+idString+")",
					null,
					MediaStore.Audio.Media._ID+" DESC");

			c.moveToFirst();
			// count of song
			_ids = new int[c.getCount()];
			_titles = new String[c.getCount()];			
			_artists = new String[c.getCount()];
			_albums = new String[c.getCount()];
			_path = new String[c.getCount()];						
			for (int i = 0; i < c.getCount(); i++) {
				_ids[i] = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
				_titles[i] = c.getString(c.getColumnIndex("title"));
				_artists[i] = c.getString(c.getColumnIndex("artist"));
				_albums[i] = c.getString(c.getColumnIndex("album"));
				_path[i] = c.getString(c.getColumnIndex("_data"));
				c.moveToNext();
				}			
			// The adapter takes c itself, so c is left open here; it is closed and replaced on the
			// next refresh.
			adapter = new SongListAdapter(RecentActivity.this, c, _ids, mPacName);
			listview.setAdapter(adapter);
			// Restores the scroll position saved by ScrollLis, so a refresh does not jump back to
			// the top.
			listview.setSelection(ListPos);
			adapter.notifyDataSetChanged();
			Log.e("c.getCount()", "" + c.getCount());
			Log.e("play_id", "" + play_id);
			Log.e("idString--.>", "" + idString);
		} else {
			// When external storage is not mounted, the arrays and adapter keep their previous
			// contents.
			Toast.makeText(RecentActivity.this, "sdcard is not exist,please insert.",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so on first start the MediaStore query runs twice; later
		// it refreshes the list on every return to this screen.
		refreshView();
	}
	
	/**
	 * Runs a query on the external audio table only to check that it has at least one row, and
	 * returns if it is empty; it then deletes the MediaStore row whose _ID equals _ids[pos].
	 */
	private void deleteSongItems(int pos) {

		Cursor c = getContentResolver().query( // get the Cursor
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null);

		if (c != null) {
			try {
				c.moveToFirst();
				if (c.isAfterLast())
					return;
				getContentResolver().delete(
						android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns._ID + "=" + _ids[pos], null);				
			} finally {
				// The finally block closes the check cursor on both the early return and the
				// normal path.
				c.close();				
			}
		}

	}

	/**
	 * Shares the song as a content URI built from its id; id 42 gives the external audio media URI
	 * with "/42" appended.
	 */
	private void shareSong(Cursor c, int position) {
		Intent intentShare = new Intent(Intent.ACTION_SEND);
		intentShare.setType("audio/*");
		intentShare.putExtra(Intent.EXTRA_SUBJECT, "A great Music download tool");
		intentShare.putExtra(Intent.EXTRA_STREAM,
				ContentUris.withAppendedId(
						android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						_ids[position]));
		intentShare.putExtra(Intent.EXTRA_TEXT,
				"Hi, sweetie, I am enjoying a wonderful song \"" + _titles[position]
				+ "\" from MP3 Music Download, an excellent tool worth a shot! You won't be disappointed after using it! Download Mp3 Music download and Search \""
				+ _titles[position]
				+ "\" in search former and download it totally free. Mp3 Music download Link: https://market.android.com/details?id="
				+ getApplication().getPackageName());
		try {
			// The chooser lets the user pick the target app; if no activity can take it, a toast
			// is shown instead.
			startActivity(Intent.createChooser(intentShare, "Share via"));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(RecentActivity.this, "Unable to share",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds and wires the per-row action dialog; every handler captures position and reads the
	 * shared arrays.
	 */
	class ListItemClickListener implements AdapterView.OnItemClickListener {
		private HashMap<Integer, CheckBox> map;

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			file = new File(_path[position]);
			// Whether the file still exists on disk decides which actions are offered.
			boolean fileExists = file.exists();

			View songDialog = getLayoutInflater().inflate(R.layout.song_dialog,
					null);
			final Dialog alert = new Dialog(RecentActivity.this, R.style.dialog);
			alert.setCancelable(false);
			alert.setContentView(songDialog);
			alert.show();

			TextView tv_musicTitle = (TextView) songDialog
					.findViewById(R.id.title);

			// Titles longer than 15 characters are cut to the first 12 plus "...", so a
			// 20-character title shows as 15 characters.
			if (_titles[position].length() > 15) {

				tv_musicTitle.setText(Utils.convertGBK(_titles[position].substring(0,
						12) + "..."));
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
			// Buttons 2 and 6 are always hidden here, whatever the file state.
			button6.setVisibility(View.GONE);
			button2.setVisibility(View.GONE);

			// With the file missing, Delete (button3) is the only action left visible.
			if (!fileExists) {
				/* 播放 */
				button1.setVisibility(View.GONE);
				/* 设置成 */
				button4.setVisibility(View.GONE);
				/* 编辑标签 */
				button5.setVisibility(View.GONE);
				/* 截取铃声片段 */
				button6.setVisibility(View.GONE);
			}

			// Passes the whole arrays plus the position, so the player receives the full list and
			// the index of the chosen song.
			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Log.i("LW", _ids[position]+"");

					Intent itt = new Intent(RecentActivity.this,
							MusicPlayerActivity.class);
					itt.putExtra("_ids", _ids);
					itt.putExtra("_titles", _titles);
					itt.putExtra("_artists", _artists);
					itt.putExtra("_albums", _albums);

					itt.putExtra("position", position);
					startActivity(itt);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					alert.dismiss();
					Log.e("idsss", _ids[position] + "");

				}
			});

			// Asks for confirmation; on yes it deletes the MediaStore row, then re-queries so the
			// arrays and adapter drop it.
			button3.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					AlertDialog dialog = new AlertDialog.Builder(RecentActivity.this)
							.setTitle("delete")
							.setMessage("Really want to delete!")
							.setPositiveButton(
									"yes",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {									
												deleteSongItems(position);		
												refreshView();
												adapter.notifyDataSetChanged();

										}



									}).setNegativeButton("no", null).create();

					dialog.show();
					// The row dialog closes at once while the confirmation dialog stays up.
					alert.cancel();
				}

			});

			button4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final CharSequence[] items = { "set as Ringtone",
							"set as notification",
							"set as alarm",
							"cancel" };
					AlertDialog dialog = new AlertDialog.Builder(
							RecentActivity.this).setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int item) {

									// The item index follows the order of the items array: 0
									// ringtone, 1 notification, 2 alarm, 3 cancel.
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
										Toast.makeText(RecentActivity.this, "Not set!",
												Toast.LENGTH_SHORT).show();

									default:
										break;
									}

								}

							}).create();
					dialog.show();
					alert.cancel();

				}
			});

			// Opens the tag editor only for an existing regular file, passing the File object, the
			// arrays, the position and the song's content URI as a string.
			button5.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (_path != null) {
						if (file.exists() && file.isFile()) {
							Intent sIntent = new Intent(RecentActivity.this,
									EditActivity.class);
							sIntent.putExtra("_ids", _ids);
							sIntent.putExtra("_titles", _titles);
							sIntent.putExtra("_artists", _artists);
							sIntent.putExtra("_albums", _albums);
							sIntent.putExtra("filename", file); // 音乐文件的绝对路径
							sIntent.putExtra("position", position);
							sIntent.putExtra("_fpath", _path);
							sIntent.putExtra(
									"uri",
									ContentUris.withAppendedId(
											android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											_ids[position]).toString());
							startActivity(sIntent);

						}
					}

					// The dialog is dismissed whether or not the editor was started.
					alert.dismiss();

		}
		});
			alert.setCanceledOnTouchOutside(true);
		}// end onItemClick()

		/**
		 * Like the Play button, but it also finishes this activity after starting the player.
		 */
		private void play(int position) {
			Intent intent = new Intent(RecentActivity.this,
					MusicPlayerActivity.class);
			intent.putExtra("_ids", _ids);
			intent.putExtra("_titles", _titles);
			intent.putExtra("position", position);
			intent.putExtra("_artists", _artists);
			intent.putExtra("_albums", _albums);

			startActivity(intent);
			finish();

		}

	}// end ListItemClickListener

	

	/* Set as system ringtone */
	public void setMyRingtone() {
		// Marks the file's MediaStore row as a ringtone only (all other flags false), then makes
		// the returned row URI the default ringtone.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = RecentActivity.updateRingtoneMedia(getContentResolver(),
				file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(RecentActivity.this,
				RingtoneManager.TYPE_RINGTONE, uri);
		Toast.makeText(getApplicationContext(), "Set as Ringtone Success", Toast.LENGTH_SHORT).show();
		System.out.println("setMyRingtone()-------------");
	}

	/* Set as the system notification music */
	public void setMyNotification() {

		// Same steps as setMyRingtone, with only IS_NOTIFICATION set, and the URI is made the
		// default notification sound.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = RecentActivity.updateRingtoneMedia(getContentResolver(),
				file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(RecentActivity.this,
				RingtoneManager.TYPE_NOTIFICATION, uri);
		Toast.makeText(getApplicationContext(), "Set as Notification Success", Toast.LENGTH_SHORT).show();
	}

	/* Set as the system alarm sound */
	public void setMyAlarm() {
		// Same steps as setMyRingtone, with only IS_ALARM set, and the URI is made the default
		// alarm sound.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = RecentActivity.updateRingtoneMedia(getContentResolver(),
				file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(RecentActivity.this,
				RingtoneManager.TYPE_ALARM, uri);
		Toast.makeText(getApplicationContext(), "Set as Alarm Success", Toast.LENGTH_SHORT).show();
		System.out.println("setMyNOTIFICATION-------------");
	}

	/**
	 * Finds the row whose DATA equals path in the table for that path and needs exactly one match;
	 * it updates that row by _ID and returns the table URI plus "/" plus the row id (row 17 gives
	 * ".../17"). It returns null on zero or several matches, when the update count is not 1, or on
	 * any exception.
	 */
	private static Uri updateRingtoneMedia(ContentResolver contentResolver, String path,
			ContentValues values) {

		Cursor c = null;
		try {

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
			c = contentResolver.query(uri,
					new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=?", new String[] { path },
					null);
			if (c.getCount() != 1)
				return null;
			c.moveToFirst();
			int rowID = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
			if (1 != contentResolver.update(uri, values,
					MediaStore.MediaColumns._ID + "=" + rowID, null)) {
				return null;
			}

			return Uri.parse(uri.toString() + "/" + rowID);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes the lookup cursor on every exit path, including the early null returns.
			if (c != null)
				c.close();
		}
	}

	/**
	 * Only the change to the idle state matters here; onScroll does nothing.
	 */
	private AbsListView.OnScrollListener ScrollLis = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// remember the list position once scrolling stops
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				ListPos = listview.getFirstVisiblePosition();
			}

		}
	};//end inner
}// end Activity
