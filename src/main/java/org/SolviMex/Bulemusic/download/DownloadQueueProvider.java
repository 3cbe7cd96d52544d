/*
 * Exposes one SQLite table of download entries through content URIs: the table path addresses all
 * rows, and the table path plus a numeric id addresses one row. Each data operation matches the
 * URI, opens the database through the inner helper (which creates the table on first open), and
 * notifies observers of that URI after a change. Inserts, and updates that set a control value,
 * start DownloadService. Errors in insert, query, update and delete, unknown URIs included, are
 * caught and printed there, so callers get null or 0 instead of an exception.
 */
package org.SolviMex.Bulemusic.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class DownloadQueueProvider extends ContentProvider{
	private static final int TABLE = 1;
	private static final int TABLE_ID = 2;	

	private static final String DB_NAME = "vdq.db";
	private static final String DB_TABLE = "mdq";
	/**
	 * The authority and both MIME types are built from the table name, giving the authority
	 * "org.SolviMex.Bulemusic.mdq".
	 */
	private static final String DB_URL = "org.SolviMex.Bulemusic." + DB_TABLE;
	private static final String TABLE_TYPE = "vnd.android.cursor.item/vnd." + DB_URL;
	private static final String TABLE_LIST_TYPE = "vnd.android.cursor.dir/vnd." + DB_URL;
	private static final int DB_VERSION = 1;
	private static final int DB_VERSION_NOP_UPGRADE_FROM = 1;
	private static final int DB_VERSION_NOP_UPGRADE_TO = 1;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static{
		// The path mdq matches TABLE and mdq/5 matches TABLE_ID. Because # accepts digits only,
		// the id segment can later be parsed as a number.
		sURIMatcher.addURI(DB_URL, DB_TABLE, TABLE);
		sURIMatcher.addURI(DB_URL, DB_TABLE + "/#", TABLE_ID);
	}
	
	private SQLiteOpenHelper mOpenHelper = null;
	
	/**
	 * Only builds the helper; the database file is opened or created on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public boolean onCreate(){
		boolean bSuccess = false;
		
		try{
			mOpenHelper = new DatabaseHelper();
			bSuccess = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return bSuccess;
	}
	
	/**
	 * Collection URIs get the dir MIME type and single-row URIs the item type. Unlike the data
	 * operations, an unknown URI here throws to the caller.
	 */
	public String getType(Uri uri){
		int match = sURIMatcher.match(uri);

		switch(match)
		{
		case TABLE:
			return TABLE_LIST_TYPE;
		case TABLE_ID:
			return TABLE_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}
	
	private void createTable(SQLiteDatabase db) {
		try {
				// Columns of one queue entry. With AUTOINCREMENT, SQLite does not reuse the _id
				// values of deleted rows.
				db.execSQL("CREATE TABLE " + DB_TABLE + "("
			               + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			               + "uri TEXT, "
					   	   + "method INTEGER, "
					       + "hint TEXT, "
					       + "_data TEXT, "
					       + "mimetype TEXT, "
					       + "visibility INTEGER, "
					       + "control INTEGER, "
					       + "status INTEGER, "
					       + "numfailed INTEGER, "
					       + "lastmod BIGINT, "
					       + "total_bytes INTEGER, "
					       + "current_bytes INTEGER, "
					       + "etag TEXT, "
					       + "title TEXT, "
					       + "album TEXT, "
					       + "artist TEXT, "
					       + "lyric TEXT, "
					       + "scaned BOOLEAN"
					       + ");");
			 }catch (SQLException ex) {
				Log.e("MuzicWizard", "couldn't create table in downloads database");
				// The exception is rethrown after logging, so the database open that triggered
				// table creation fails.
				throw ex;
			 }
		}

		private void dropTable(SQLiteDatabase db) {
			try {
					db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			}catch (SQLException ex) {
					Log.e("MuzicWizard", "couldn't drop table in downloads database");
					throw ex;
				}
		}		


	public Uri insert(Uri uri, ContentValues initialValues){
		long rowID = -1;
		Uri ret = null; 
		
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			
			// Only the collection URI accepts inserts. The exception thrown here is caught by this
			// method's own catch, so the caller gets null.
			if(sURIMatcher.match(uri) != TABLE) {
	    		Log.d("MuzicWizard", "calling insert on an unknown/invalid URI: " + uri);
				throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
			}			
			Context context = getContext();

			// The service is started before the insert and, on success, started again.
			context.startService(new Intent(context, DownloadService.class));

			rowID = db.insert(DB_TABLE, null, initialValues);

			if (rowID != -1) {  //insert success
    			context.startService(new Intent(context, DownloadService.class));

				// Builds the new row's URI from DownloadQueue.CONTENT_URI and the row id, so row 7
				// gives CONTENT_URI followed by "/7".
				ret = Uri.parse(DownloadQueue.CONTENT_URI + "/" + rowID);

				context.getContentResolver().notifyChange(uri, null);
	    	}
			else {  //insert fail
	    		Log.d("MuzicWizard", "couldn't insert into CommentListCache database");
			} 
		}catch(Exception e) {e.printStackTrace();}
		
		return ret;
	}
	
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder){
		Cursor ret = null;
		
		try {
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			int match = sURIMatcher.match(uri);
	
			switch(match) 
			{
			case TABLE:
				qb.setTables(DB_TABLE);
				break;
			case TABLE_ID:
				qb.setTables(DB_TABLE);
				// For a single-row URI the second path segment is the id, so mdq/5 adds _id=5 to
				// the where clause, on top of any selection the caller passes.
				qb.appendWhere("_id=");
				qb.appendWhere(uri.getPathSegments().get(1));
				break;
			default:
				Log.v("MuzicWizard", "querying unknown URI: " + uri);
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
	
			ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	
			if (ret != null) {
				// The cursor is wrapped and given this URI as its notification URI, so
				// notifyChange on the same URI from insert, update or delete reaches its
				// observers.
				ret = new CursorWrapper(ret);
			}
			if (ret != null) {
				ret.setNotificationUri(getContext().getContentResolver(), uri);
				Log.v("MuzicWizard", "created cursor " + ret);
			}
			else {
				Log.v("MuzicWizard", "query failed in downloads database");
			}
		}catch(Exception e){e.printStackTrace();}

		return ret;
	}
	
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		int count = 0;

		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			boolean startService = false;

			// An update that sets control to any value also starts the service.
			if (values.getAsInteger("control") != null) {
				startService = true;
			}
			int match = sURIMatcher.match(uri);
			switch (match) {
				case TABLE:
				case TABLE_ID:{
					// The caller's clause goes in parentheses, followed for a single row by AND
					// and the id. For example, where "status = 1" on mdq/5 gives "( status = 1 )
					// AND  ( _id = 5 ) ". With no where on the collection URI the clause stays
					// empty, and SQLiteDatabase then updates every row.
					String myWhere = "";
	
					if (where != null) {
						if (match == TABLE) {
							myWhere = "( " + where + " )";
						} else {
							myWhere = "( " + where + " ) AND ";
						}
					}
					
					if (match == TABLE_ID){
						String segment = uri.getPathSegments().get(1);
						long rowId = Long.parseLong(segment);
						myWhere += " ( _id = " + rowId + " ) ";
					}
	
					// An empty values set skips the database but still notifies observers of the
					// URI.
					if (values.size() > 0) {
						count = db.update(DB_TABLE, values, myWhere,
								whereArgs);
					} else {
						count = 0;
					}
	
					getContext().getContentResolver().notifyChange(uri, null);
	
					if (startService) {
						Context context = getContext();
						context.startService(new Intent(context,
								DownloadService.class));
					}
	
					break;
				}
	
				default: {
					Log.d("MuzicWizard", "updating unknown/invalid URI: "	+ uri);
					throw new UnsupportedOperationException("Cannot update URI: " + uri);
				}
			}
		}catch(Exception e){e.printStackTrace();}

		return count;
	}
	
	public int delete(Uri uri, String where, String[] whereArgs) {
		
		int count = 0;

		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();

			int match = sURIMatcher.match(uri);
	
			switch (match) {
				case TABLE:
				case TABLE_ID: {
					// The clause is built the same way as in update, so an empty clause on the
					// collection URI deletes every row.
					String myWhere = "";
	
					if (where != null) {
						if (match == TABLE) {
							myWhere = "( " + where + " )";
						} else {
							myWhere = "( " + where + " ) AND ";
						}
					}
	
					if (match == TABLE_ID){
						String segment = uri.getPathSegments().get(1);
						long rowId = Long.parseLong(segment);
						myWhere += " ( _id = " + rowId + " ) ";
					}
	
					count = db.delete(DB_TABLE, myWhere, whereArgs);
	
					getContext().getContentResolver().notifyChange(uri, null);
	
					break;
				}
	
				default: {
					Log.d("MuzicWizard", "deleting unknown/invalid URI: "	+ uri);
	
					throw new UnsupportedOperationException("Cannot delete URI: " + uri);
				}
			}
		}catch(Exception e){e.printStackTrace();}

		return count;
	}

	/**
	 * An inner class, so it can use the provider's context and its createTable and dropTable
	 * methods.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {


		public DatabaseHelper(){
			super(getContext(), DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV){
			// Only the version pair 1 to 1 is left alone. For any other pair, dropTable runs
			// before createTable and discards every stored row.
			if (oldV == DB_VERSION_NOP_UPGRADE_FROM && newV == DB_VERSION_NOP_UPGRADE_TO) {
				// handle database upgrades without altering this table
				return;
			}

			// any other version change recreates the table
			dropTable(db);
			createTable(db);
		}
	}
}
