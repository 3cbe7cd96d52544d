package org.SolviMex.Bulemusic.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

/**
 * Looks up the album art of {artist, album} among the media store's albums off the main thread
 * and hands the picture to its listener.
 */
public class AlbumArtTask extends AsyncTask<String, Void, Bitmap> {

	public interface Listener {
		void AAT_OnBegin();

		/**
		 * bError is true when no album art could be found or read.
		 */
		void AAT_OnFinished(boolean bError);

		void AAT_OnReady(Bitmap bmp);
	}

	private Context mContext;
	private Listener mListener;

	public AlbumArtTask(Context context, Listener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mListener.AAT_OnBegin();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Cursor c = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums.ALBUM_ART },
				MediaStore.Audio.Albums.ARTIST + "=? AND " + MediaStore.Audio.Albums.ALBUM + "=?",
				new String[] { String.valueOf(params[0]), String.valueOf(params[1]) }, null);
		String art = null;
		if (c != null) {
			if (c.moveToFirst()) {
				art = c.getString(0);
			}
			c.close();
		}
		return art == null ? null : BitmapFactory.decodeFile(art);
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (bmp != null) {
			mListener.AAT_OnReady(bmp);
		}
		mListener.AAT_OnFinished(bmp == null);
	}
}
