/*
 * Lists the audio files that the media store records under a Music_Audio folder on external
 * storage, and offers a per-song menu to play, delete, set as a ringtone, notification or alarm,
 * or edit tags. refreshView queries the media store and copies each row into parallel arrays
 * indexed by list position, and every click handler reads those arrays by the clicked position.
 * The song picked last is also kept in the shared file field, which the set-as methods read later.
 * onResume queries again, and deleting a song triggers a refresh, so the list follows changes made
 * on other screens.
 */
package org.SolviMex.Bulemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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

public class MydownloadUI extends Activity {
	/**
	 * Cursor from the latest refreshView query, which the adapter reads; the next refreshView closes
	 * it before querying again.
	 */
	Cursor c;
	int[] play_id;
	/**
	 * _ids, _titles, _artists, _albums and _path are parallel arrays rebuilt on each refresh in
	 * query order (newest _ID first), so index i in each one describes list row i.
	 */
	private String[] _artists;
	private String[] _albums;
	private int[] _ids;
	private String[] _titles;
	private String[] _path;
	private SongListAdapter adapter;
	int[] album_id;
	private ListView listview;
	Cursor cursor = null;
	private DBHelper dbHelper = null;// 数据库工具类
	String idString = "";
	int click;
	int[] clicks;
	/**
	 * Set on every item click to the clicked song's file; setMyRingtone, setMyNotification and
	 * setMyAlarm read it, so they always act on the last row clicked.
	 */
	File file;
	private String artistName;
	int islove;
	private int pos;
	/**
	 * First visible row, saved when scrolling stops and restored after each refresh so the list
	 * does not jump back to the top.
	 */
	int ListPos;
	String mPacName;

	/**
	 * Builds a plain explicit intent for this screen with no extras; refreshView needs no input
	 * because it queries the media store itself.
	 */
	public static Intent makeIntent(Context ctx) {
		return new Intent(ctx, MydownloadUI.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_play);
		mPacName = this.getApplicationContext().getPackageName();
		listview = (ListView) findViewById(R.id.lv_allplayed);
		listview.setOnScrollListener(ScrollLis);// 设置滑动监听
		listview.setCacheColorHint(0);// 设置缓存的颜色为空
		
		AdsView.createAdWhirl(this);
		
		refreshView();
		
		listview.setOnItemClickListener(new ListItemClickListener());
	}

	/**
	 * Rebuilds the arrays and adapter from scratch each call; when no external storage is mounted
	 * it only shows a toast and leaves the previous arrays and adapter in place.
	 */
	public void refreshView() {// 布局类
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 检测sdcard是否存在
			String selection = MediaStore.Audio.Media.DATA + " like ? escape '\\'";
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Music_Audio";// 获取文件路径
			// The trailing /% makes LIKE a prefix match on the folder, so a path such as
			// <root>/Music_Audio/song.mp3 is selected while files elsewhere on the card, such as
			// <root>/Music_Audio2/song.mp3, are not; the escaped _ matches only itself.
			String[] selectionArgs = { path.replace("_", "\\_") + "/%" };
			if (c != null)
				c.close();
			c = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.DURATION,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.DISPLAY_NAME,
							MediaStore.Audio.Media.ALBUM,
							MediaStore.Audio.Media.DATA }, selection,
					selectionArgs, MediaStore.Audio.Media._ID + " DESC");
			// The cursor starts before the first row, so it must be moved first; each pass then
			// reads the current row and steps forward once, giving one array slot per row.
			c.moveToFirst();
			_ids = new int[c.getCount()];// 获取相应的数据
			_titles = new String[c.getCount()];
			_artists = new String[c.getCount()];
			_albums = new String[c.getCount()];
			_path = new String[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {
				// Indexes follow the projection order above: 0 title, 2 artist, 3 _ID, 5 album, 6
				// data (file path); duration and display name are fetched but not copied.
				_ids[i] = c.getInt(3);
				_titles[i] = c.getString(0);
				_artists[i] = c.getString(2);
				_albums[i] = c.getString(5);
				_path[i] = c.getString(6);
				c.moveToNext();
			}

			// The adapter is given the cursor together with the ids, so the rows it draws line up
			// with the array indexes the click handlers use.
			adapter = new SongListAdapter(this, c, _ids, mPacName);

			listview.setAdapter(adapter);
			// ListPos comes from the scroll listener; on the first call it is 0 and the list
			// starts at the top.
			listview.setSelection(ListPos);// 动态回到离开前点击的位置
			adapter.notifyDataSetChanged();
			Log.e("c.getCount()", c.getCount() + "");
			Log.e("play_id", play_id + "");
			Log.e("idString", idString + "");

		} else {
			Toast.makeText(this, "sdcard is not exist,please insert.",
					Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying again on every resume picks up files added, removed or retagged while another
		// screen was in front.
		refreshView();
	}

	/**
	 * 滑动监听
	 */
	private OnScrollListener ScrollLis = new OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the idle state is recorded, so the position is read once after a fling settles
			// rather than on every scroll step.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				ListPos = listview.getFirstVisiblePosition();// 获取当前选中项

			}
		}
	};// 结束滑动

	/**
	 * 列表点击监听器
	 */
	class ListItemClickListener implements OnItemClickListener {
		private HashMap<Integer, CheckBox> map;

		/**
		 * ListView中某项被选中后的回调方法
		 */

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Holds the clicked song's file in the activity field so the set-as actions, which run
			// after this menu closes, still know which file to use.
			file = new File(_path[position]);
			LayoutInflater inflater = getLayoutInflater();
			View songDialog = inflater.inflate(R.layout.song_dialog, null);

			final Dialog alert = new Dialog(MydownloadUI.this, R.style.dialog);
			alert.setCancelable(false);
			alert.setContentView(songDialog);
			alert.show();
			TextView tv_musicTitle = (TextView) songDialog.findViewById(R.id.title);
			// Long titles are cut to their first 12 characters plus an ellipsis; a 20-character
			// title shows 15 characters, while a title of exactly 15 is shown whole.
			if(_titles[position].length()>15){
				tv_musicTitle.setText(Utils.convertGBK(_titles[position].substring(0, 12)+"..."));
			}else{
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
			// Buttons 2 and 6 are always hidden, so the menu offers at most Play, Delete, Set as
			// and Edit tags.
			button2.setVisibility(View.GONE);
			button6.setVisibility(View.GONE);
			// When the file is gone from storage but the media store still lists it, only Delete
			// stays visible, which lets the stale entry be removed.
			if (!file.exists()) {
				button1.setVisibility(View.GONE);
				button4.setVisibility(View.GONE);
				button5.setVisibility(View.GONE);
				button6.setVisibility(View.GONE);
			}

			// 播放
			button1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The player receives the whole set of arrays plus the clicked index rather
					// than one song, so it has the full list and its starting point.
					Log.i("LW", _ids[position] + "");
					Intent intent = new Intent(MydownloadUI.this,
							MusicPlayerActivity.class);

					intent.putExtra("_ids", _ids);
					intent.putExtra("_titles", _titles);
					intent.putExtra("_artists", _artists);
					intent.putExtra("_albums", _albums);
					intent.putExtra("position", position);

					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

					alert.dismiss();
					Log.e("idsss", _ids[position] + "");
				}
			});

			// 删除
			button3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Deletion waits for a confirmation dialog; choosing no simply closes it and
					// keeps the file.
					Dialog dialog = new AlertDialog.Builder(MydownloadUI.this)
							.setTitle("delete")
							.setMessage("Really want to delete!")
							.setPositiveButton("yes",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// The file and its row are removed first, then the
											// arrays are rebuilt, so positions stay in step with
											// the new list.
											deleteSongItems(position);// 删除文件和数据库中的记录
											refreshView();// 刷新布局
											adapter.notifyDataSetChanged();// 更新适配器
										}
									})
							.setNegativeButton("no", null).create();
					dialog.show();
					// The song menu closes as soon as the confirmation opens; the position used by
					// the confirmation is the one captured when the menu was built.
					alert.cancel();
				}
			});

			// 设置为...
			button4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The index of the chosen entry picks the action: 0 ringtone, 1 notification,
					// 2 alarm, 3 just shows a toast and changes nothing.
					final CharSequence[] item = { "set as Ringtone",
							"set as notification", "set as alarm", "cancel" };

					Dialog dialog = new AlertDialog.Builder(MydownloadUI.this)
							.setItems(item, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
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
										Toast.makeText(MydownloadUI.this,
												"Not set!",
												Toast.LENGTH_SHORT).show();
										break;

									}
								}
							}).create();
					dialog.show();
					alert.cancel();

				}

			});

			// 编辑标签
			button5.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The tag editor opens only for an existing regular file; otherwise the menu
					// just closes.
					if (_path == null || !file.exists() || !file.isFile()) {

					} else {

						Intent intent = new Intent(MydownloadUI.this,
								EditActivity.class);

						intent.putExtra("_ids", _ids);
						intent.putExtra("_titles", _titles);
						intent.putExtra("_artists", _artists);
						intent.putExtra("_albums", _albums);
						intent.putExtra("filename", file);
						intent.putExtra("position", position);
						intent.putExtra("_fpath", _path);

						// Passes the song's media store content URI as a string, built by
						// appending its _ID to the external audio URI.
						intent.putExtra(
								"uri",
								ContentUris
										.withAppendedId(
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												_ids[position]).toString());
						startActivity(intent);

					}
					alert.dismiss();

				}
			});

			// The menu is made non-cancelable by the back key earlier, but tapping outside it
			// still closes it.
			alert.setCanceledOnTouchOutside(true);

		}

		/**
		 * Launches the player with the same arrays and index as Play now, then finishes this
		 * screen so it is not left on the back stack.
		 */
		private void play(int position) {
			Intent intent = new Intent(MydownloadUI.this,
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

	// 删除文件
	private void deleteSongItems(int position) {
		// Runs a query over all audio rows; the file and row are deleted only when that cursor is
		// non-null and has at least one row.
		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);

		if (c != null) {
			try {
				c.moveToFirst();
				// The break means the body runs at most once; the loop only serves to skip the
				// delete when the cursor is empty.
				while (!c.isAfterLast()) {
					String filePath = _path[position];
					File file = new File(filePath);
					if (file.exists() && file.isFile()) {
						// If the file cannot be deleted now, it is marked for deletion when the
						// virtual machine exits instead.
						if (!file.delete()) {
							file.deleteOnExit();
						}
					}
					// Removes the media store row by _ID, so the next refresh no longer lists the
					// song even if the file still exists.
					getContentResolver().delete(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							MediaStore.MediaColumns._ID + "=" + _ids[position],
							null);
					break;
				}
			} finally {
				c.close();
			}
		}
	}

	// 欲让朋友分享
	private void shareSong(Cursor c, int position) {
		// Shares the audio through its content URI, built from its _ID, with a text message naming
		// the song; the cursor argument is not read.
		Intent intentShare = new Intent(Intent.ACTION_SEND);
		intentShare.setType("audio/*");
		intentShare.putExtra(Intent.EXTRA_SUBJECT, "A great Music download tool");// 文本题目
		intentShare.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _ids[position]));
		intentShare.putExtra(Intent.EXTRA_TEXT, "Hi, sweetie, I am enjoying a wonderful song \""
						+ _titles[position]
						+ "\" from MP3 Music Download, an excellent tool worth a shot! You won't be disappointed after using it! Download Mp3 Music download and Search \""
						+ _titles[position]
						+ "\" in search former and download it totally free. "+"Mp3 Music download Link: https://market.android.com/details?id="+getApplication().getPackageName());
		try {
			// The chooser lists every app that handles the send; if none can, the
			// ActivityNotFoundException is caught and a toast is shown.
			startActivity(Intent.createChooser(intentShare, "Share via"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Unable to share", Toast.LENGTH_SHORT).show();
		}
	}

	// 以下为设置铃声
	public void setMyRingtone() {
		// Flags the file as a ringtone only, then makes it the default ringtone through the URI
		// that updateRingtoneMedia returns.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// The returned URI is null when the lookup or update did not match exactly one row; then the
		// default stays as it was and "Not set!" is shown.
		Uri uri = updateRingtoneMedia(this.getContentResolver(),file.getAbsolutePath() , values);
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_RINGTONE, uri);
		Toast.makeText(this.getApplicationContext(), "Set as Ringtone Success",
				Toast.LENGTH_SHORT).show();
		System.out.println("setMyRingtone()-------------");

	}

	// 以下为设置短信
	public void setMyNotification() {
		// Same steps as setMyRingtone, but with only the notification flag set and the
		// notification default changed.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = updateRingtoneMedia(this.getContentResolver(), file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_NOTIFICATION, uri);
		Toast.makeText(this.getApplicationContext(),
				"Set as Notification Success", Toast.LENGTH_SHORT).show();

	}

	// 以下为设置闹铃

	public void setMyAlarm() {
		// Same steps as setMyRingtone, but with only the alarm flag set and the alarm default
		// changed.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = updateRingtoneMedia(this.getContentResolver(), file.getAbsolutePath(), values);
		if (uri == null) {
			Toast.makeText(getApplicationContext(), "Not set!", Toast.LENGTH_SHORT).show();
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_ALARM, uri);
		Toast.makeText(this.getApplicationContext(), "Set as Alarm Success",
				Toast.LENGTH_SHORT).show();
		System.out.println("setMyNOTIFICATION-------------");
	}

	// 通过URI查询更新
	private static Uri updateRingtoneMedia(ContentResolver contentResolver, String path, ContentValues values) {
		// Finds the media store row whose DATA equals the path, writes the given values to that
		// row only, and returns the row's content URI, or null on any failure.
		Cursor c = null;
		try {
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
			c = contentResolver.query(uri,
					new String[] { MediaStore.Audio.Media._ID },
					MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
			// Zero or several rows with this path are both treated as failure, so the update never
			// touches an unintended row.
			if (c.getCount() != 1) {
				return null;
			}

			c.moveToFirst();
			int rowID = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
			// The update must change exactly one row; otherwise null is returned rather than a URI
			// whose flags were not applied.
			if (1 != contentResolver.update(uri, values, MediaStore.Audio.Media._ID + "="
					+ rowID, null)) {
				return null;
			}

			// Appends the row id to the base URI; with rowID 42 the result is the path's audio
			// content URI followed by /42.
			return Uri.parse(uri.toString() + "/" + rowID);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
