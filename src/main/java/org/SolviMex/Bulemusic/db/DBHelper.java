package org.SolviMex.Bulemusic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own song marks, one row per media store song (music_id): islove 1 marks a favourite,
 * and play_id holds the song's id once the local player has played it.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String TABLE = "music";

	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "music_id INTEGER, islove INTEGER, play_id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * The favourites: column 1 is music_id.
	 */
	public Cursor queryIsLove() {
		return getReadableDatabase().query(TABLE, null, "islove=?", new String[] { "1" }, null, null, null);
	}

	/**
	 * The songs played by the local player: column play_id.
	 */
	public Cursor queryRecently() {
		return getReadableDatabase().query(TABLE, null, "play_id IS NOT NULL", null, null, null, null);
	}

	public Cursor query(int musicId) {
		return getReadableDatabase().query(TABLE, null, "music_id=?", new String[] { String.valueOf(musicId) }, null, null, null);
	}

	public void insert(ContentValues values) {
		getWritableDatabase().insert(TABLE, null, values);
	}

	public void update(ContentValues values, int musicId) {
		getWritableDatabase().update(TABLE, values, "music_id=?", new String[] { String.valueOf(musicId) });
	}

	/**
	 * Unmarks the song as a favourite.
	 */
	public void updateislove(int musicId) {
		ContentValues values = new ContentValues();
		values.put("islove", 0);
		update(values, musicId);
	}
}
