package org.SolviMex.Bulemusic.download;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import com.mpatric.mp3agic.Mp3File;

import org.SolviMex.Bulemusic.R;
import org.SolviMex.Bulemusic.util.Utils;

/**
 * Fetches the queued songs one after another into Music_Audio on external storage, keeps each
 * row's progress in the queue and registers every finished file in the media store.
 */
public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Cursor c = getContentResolver().query(DownloadQueue.CONTENT_URI,
				new String[] { "_id", "uri", "hint", "title", "artist", "album", "mimetype" },
				"status IS NULL OR status=?", new String[] { String.valueOf(DownloadQueue.STATUS_RUNNING) }, "_id");
		if (c == null) {
			return;
		}
		while (c.moveToNext()) {
			download(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6));
		}
		c.close();
	}

	private void download(long id, String url, String hint, String title, String artist, String album, String mimetype) {
		Uri row = ContentUris.withAppendedId(DownloadQueue.CONTENT_URI, id);
		File dir = new File(Environment.getExternalStorageDirectory(), "Music_Audio");
		Utils.ensureFileExists(dir);
		File file = new File(dir, hint.replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3");
		ContentValues values = new ContentValues();
		values.put("_data", file.getAbsolutePath());
		values.put("status", DownloadQueue.STATUS_RUNNING);
		try {
			URLConnection cn = new URL(url).openConnection();
			InputStream in = cn.getInputStream();
			int total = cn.getContentLength();
			values.put("total_bytes", total);
			update(row, values);
			OutputStream out = new FileOutputStream(file);
			int current = 0;
			try {
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					current += n;
					values.clear();
					values.put("current_bytes", current);
					update(row, values);
					notify(id, title, total > 0 ? 100L * current / total : 0);
				}
			} finally {
				in.close();
				out.close();
			}
			values.clear();
			values.put("status", DownloadQueue.STATUS_SUCCESS);
			update(row, values);
			register(file, title, artist, album, mimetype);
			values.clear();
			values.put("scaned", true);
			update(row, values);
			notify(id, title + " " + getString(R.string.notification_download_complete), 100);
		} catch (IOException e) {
			Log.e("DownloadService", "download failed: " + url, e);
			file.delete();
			values.clear();
			values.put("status", DownloadQueue.STATUS_FAILED);
			update(row, values);
			notify(id, title + " " + getString(R.string.notification_download_failed), 0);
		}
	}

	private void update(Uri row, ContentValues values) {
		values.put("lastmod", System.currentTimeMillis());
		getContentResolver().update(row, values, null, null);
	}

	private void register(File file, String title, String artist, String album, String mimetype) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
		values.put(MediaStore.Audio.Media.IS_MUSIC, true);
		try {
			values.put(MediaStore.Audio.Media.DURATION, new Mp3File(file.getPath()).getLengthInMilliseconds());
		} catch (Exception e) {
			Log.e("DownloadService", "no duration for " + file, e);
		}
		getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	private void notify(long id, String text, long percent) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notify_downloading);
		views.setTextViewText(R.id.Title, text);
		views.setProgressBar(R.id.ProgressBar, 100, (int) percent, false);
		views.setTextViewText(R.id.Percent, percent + "%");
		Notification n = new Notification();
		n.icon = R.drawable.stat_notify_musicplayer;
		n.contentView = views;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify((int) id, n);
	}
}
