/*
 * Stand-in for the phone's media store (authority "media"), which only a device has: the audio
 * rows and the albums of any volume, kept in an in-memory SQLite database. The start and the tests
 * register it with Robolectric.setupContentProvider; it is never in the app's manifest.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {
	private static final int AUDIO = 1;
	private static final int AUDIO_ID = 2;
	private static final int ALBUMS = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Only audio rows and albums are matched, on any volume; other media store URIs, such as
		// images or playlists, throw IllegalArgumentException in table, while a device serves
		// them.
		MATCHER.addURI("media", "*/audio/media", AUDIO);
		MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
		MATCHER.addURI("media", "*/audio/albums", ALBUMS);
	}

	private SQLiteOpenHelper db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
						+ " title TEXT, artist TEXT, album TEXT, duration INTEGER, mime_type TEXT, is_music INTEGER,"
						+ " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
				// Albums fill only through direct inserts; adding audio adds no album here,
				// whereas a device derives albums from its audio.
				d.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, album_art TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case AUDIO:
		case AUDIO_ID:
			return "audio";
		case ALBUMS:
			return "albums";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The selection, narrowed to the row that a row URI names. */
	private static String where(Uri uri, String selection) {
		if (MATCHER.match(uri) != AUDIO_ID) {
			return selection;
		}
		return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
	}

	/** The selection's arguments, with the row id last for a row URI. */
	private static String[] args(Uri uri, String[] selectionArgs) {
		if (MATCHER.match(uri) != AUDIO_ID) {
			return selectionArgs;
		}
		String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[args.length - 1] = uri.getLastPathSegment();
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(uri));
		return qb.query(db.getReadableDatabase(), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.getWritableDatabase().insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return MATCHER.match(uri) == AUDIO_ID ? "vnd.android.cursor.item/audio" : "vnd.android.cursor.dir/" + table(uri);
	}
}
