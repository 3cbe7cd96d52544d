package org.SolviMex.Bulemusic.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;

import org.SolviMex.Bulemusic.db.DBHelper;

/**
 * The local player: plays a list of media store songs by their ids, moves on to the next song
 * when one ends, and records every song it starts as recently played.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {
	public static MediaPlayer mediaPlayer;
	private final IBinder mBinder = new LocalBinder();
	private int[] mIds;
	private int mPosition;

	public class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
	}

	@Override
	public void onDestroy() {
		mediaPlayer.release();
		mediaPlayer = null;
		super.onDestroy();
	}

	/**
	 * Takes the list and plays it from position.
	 */
	public void open(int[] ids, int position) {
		mIds = ids;
		play(position);
	}

	public void play(int position) {
		mPosition = position;
		try {
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mIds[position]));
			mediaPlayer.prepare();
			mediaPlayer.start();
			recordPlay(mIds[position]);
		} catch (IOException e) {
			Log.e("MusicService", "cannot play song " + mIds[position], e);
		}
	}

	private void recordPlay(int id) {
		DBHelper db = new DBHelper(this, getPackageName() + ".db", null, 2);
		ContentValues values = new ContentValues();
		values.put("play_id", id);
		Cursor c = db.query(id);
		if (c.getCount() == 0) {
			values.put("music_id", id);
			db.insert(values);
		} else {
			db.update(values, id);
		}
		c.close();
		db.close();
	}

	/**
	 * After the last song the list starts again from the first.
	 */
	public void next() {
		play((mPosition + 1) % mIds.length);
	}

	/**
	 * Before the first song the list goes on from the last.
	 */
	public void prev() {
		play((mPosition + mIds.length - 1) % mIds.length);
	}

	public void onCompletion(MediaPlayer mp) {
		next();
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void seek(long pos) {
		mediaPlayer.seekTo((int) pos);
	}

	public long position() {
		return mediaPlayer.getCurrentPosition();
	}

	public long duration() {
		return mediaPlayer.getDuration();
	}

	/**
	 * The list position of the song now playing.
	 */
	public int getQueuePosition() {
		return mPosition;
	}
}
