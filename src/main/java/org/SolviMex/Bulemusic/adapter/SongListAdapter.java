/*
 * Binds a song cursor to list rows and gives each row a favorite check box backed by a local
 * database. The constructor that takes song ids reads the ids already marked loved into ids, and
 * getView marks a row selected when its entry in _ids is among them. isSelected, keyed by row
 * position, is the shared selection state: getView reads it to set the check box, and the click
 * handler flips it and passes the position to DBenjoy, which writes the change to the database.
 * _ids must line up with the cursor rows, since both are indexed by the same position.
 */
package org.SolviMex.Bulemusic.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;

import org.SolviMex.Bulemusic.R;
import org.SolviMex.Bulemusic.db.DBHelper;
import org.SolviMex.Bulemusic.util.Utils;

public class SongListAdapter extends BaseAdapter {

	private Cursor mCursor;

	private Context mContext;
	/**
	 * Static, so it is shared by every instance and holds whichever row check box was bound most
	 * recently.
	 */
	public static CheckBox chkFavorite;
	Button button1, button2, button3, button4, button5, button6;
	/**
	 * Maps each position to its checked state; both constructors fill it with false for every
	 * cursor row, and getView unboxes the entry for each position it binds.
	 */
	public HashMap<Integer, Boolean> isSelected;
	/**
	 * Maps each position to the check box last bound for it; with recycled views, one check box
	 * can be stored under several positions.
	 */
	HashMap<Integer, CheckBox> mchkFavorite;
	DBHelper dbHelper;
	DBHelper dbHelper_play;
	DBHelper dbHelper2;
	Cursor c_islove;// 全局Cursor
	int[] ids;// 全局ids数组
	int[] islove;
	int[] _loves;
	int[] _ids;
	String mPacName;

	public CheckBox getChkFavorite() {
		return chkFavorite;
	}

	public void setChkFavorite(CheckBox chkFavorite) {
		SongListAdapter.chkFavorite = chkFavorite;
	}

	/**
	 * This form leaves _ids, ids and c_islove null, so getView skips the favorite lookup and a tap
	 * on the check box stores nothing.
	 */
	public SongListAdapter(Context con, Cursor cur) {
		mContext = con;
		mCursor = cur;
		isSelected = new HashMap<Integer, Boolean>();
		// 初始化数据
		for (int i = 0; i < mCursor.getCount(); i++) {
			isSelected.put(i, false);
		}
		mchkFavorite = new HashMap<Integer, CheckBox>();

	}

	public SongListAdapter(Context con, Cursor cur, int[] _ids, String pacname) {
		mContext = con;
		mCursor = cur;
		this._ids = _ids;
		mPacName = pacname;
		isSelected = new HashMap<Integer, Boolean>();
		// 初始化数据
		for (int i = 0; i < mCursor.getCount(); i++) {
			isSelected.put(i, false);
		}
		mchkFavorite = new HashMap<Integer, CheckBox>();
		// 读取已标记为喜欢的歌曲id
		dbHelper2 = new DBHelper(mContext, mPacName + ".db", null, 2);
		c_islove = dbHelper2.queryIsLove();
		if (c_islove != null) {
			c_islove.moveToFirst();
			ids = new int[c_islove.getCount()];
			for (int i = 0; i < c_islove.getCount(); i++) {
				ids[i] = c_islove.getInt(1);
				c_islove.moveToNext();
			}
			c_islove.close();
		}
		if (dbHelper2 != null) {
			dbHelper2.close();
			dbHelper2 = null;
		}

	}

	@Override
	public int getCount() {
		return mCursor.getCount();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		TextView tv_position;
		TextView tv_musicName;
		TextView tv_txtArtist;
		TextView tv_album;
		TextView tv_time;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		dbHelper = new DBHelper(mContext, mPacName + ".db", null, 2);
		dbHelper.query(position).close();
		dbHelper.close();
		// Moves the shared cursor to this row before reading column 0 as the title, 1 as the time
		// passed to toTime, 2 as the artist and 5 as the album.
		mCursor.moveToPosition(position);
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.song_item,
					null);
			holder.tv_position =(TextView) view.findViewById(R.id.txtPosition);
			holder.tv_musicName = (TextView) view.findViewById(R.id.txtName);
			holder.tv_txtArtist = (TextView) view.findViewById(R.id.txtArtist);
			holder.tv_time = (TextView) view.findViewById(R.id.txtSize);
			holder.tv_album = (TextView) view.findViewById(R.id.txtAlbum);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The check box is looked up on every bind rather than kept in the holder, and it is also
		// written to the static field.
		chkFavorite = (CheckBox) view.findViewById(R.id.chkFavorite);
		// The loved snapshot taken in the constructor marks a row only on its first binding; later
		// bindings keep the state that the click handler gave it.
		boolean firstBinding = !mchkFavorite.containsKey(position);
		mchkFavorite.put(position, chkFavorite);
		// Rows are numbered from 1, so position 0 shows "1.".
		holder.tv_position.setText(position+1+".");
		String artist = Utils.convertGBK(mCursor.getString(2));
		String album = Utils.convertGBK(mCursor.getString(5));

		// An artist or album that is null or empty after conversion is shown as "Unknown".
		if (artist == null || artist.isEmpty())
			artist = "Unknown";
		if (album == null || album.isEmpty())
			album = "Unknown";

		holder.tv_musicName.setText(Utils.convertGBK(mCursor.getString(0)));
		holder.tv_txtArtist.setText(artist);
		holder.tv_time.setText(toTime(mCursor
				.getInt(1)));
		holder.tv_album.setText(album);		
		if (ids != null && firstBinding) {
			for (int i = 0; i < ids.length; i++) {
				// Each loved id is compared in turn, so _ids needs an entry for every cursor row.
				if (_ids[position] == ids[i]) {
					isSelected.put(position, true);
				}
			}
		}
		chkFavorite.setChecked(isSelected.get(position));
		// Each bind installs a new listener, so a recycled check box acts on its current position.
		// The flag is flipped before DBenjoy runs, so DBenjoy stores the new state.
		chkFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSelected.put(position, !isSelected.get(position));
				DBenjoy(position);
			}
		});		
		return view;		
		
	}

	/**
	 * Converts milliseconds to "mm:ss", for example 185000 gives "03:05"; from one hour on it is
	 * "h:mm:ss", so 3900000 gives "1:05:00".
	 */
	public String toTime(int time) {
		int seconds = time / 1000;
		int minutes = seconds / 60;
		int hours = minutes / 60;

		seconds %= 60;
		minutes %= 60;

		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%02d:%02d", minutes, seconds);
	}

	// 添加/删除歌曲喜欢或不喜欢操作方法
	public void DBenjoy(int pos) {

		// With no row for the song, checking it inserts music_id with islove 1. With an existing
		// row, checking it updates that row. Unchecking calls updateislove either way. A list built
		// without ids has no song to mark.
		if (_ids == null)
			return;
		dbHelper = new DBHelper(mContext, mPacName + ".db", null, 2);

		// Looks up the song by its id; a null or empty cursor means the song has no row yet.
		Cursor c = dbHelper.query(_ids[pos]);

		if (c == null || c.getCount() == 0) {
			ContentValues values = new ContentValues();

			if (!isSelected.get(pos)) {
				dbHelper.updateislove(_ids[pos]);

			} else {

				values.put("music_id", _ids[pos]);
				values.put("islove", 1);

			}
			dbHelper.insert(values);
		} else {
			// Moves from before the first row onto the first row.
			c.moveToNext();
			ContentValues values = new ContentValues();
			// 对选中和未选中状态进行处理
			if (!isSelected.get(pos)) {
				dbHelper.updateislove(_ids[pos]);

			} else {
				values.put("music_id", _ids[pos]);
				values.put("islove", 1);
				dbHelper.update(values, _ids[pos]);
			}

		}
		// Once past the _ids check, the cursor and helper are closed on both branches, and the
		// dbHelper field that getView also reuses is cleared.
		if (c != null)
			c.close();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

	}

	// 得到可选框集合
	public HashMap<Integer, CheckBox> getMap() {
		return mchkFavorite;
	}

	// 得到选中状态集合
	public HashMap<Integer, Boolean> getSelected() {
		// Returns the live map, so callers see and change the adapter's own selection state.
		return isSelected;
	}

}
