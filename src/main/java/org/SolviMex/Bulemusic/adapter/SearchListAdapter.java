/*
 * Feeds a list view from a list of maps, one row per map, and fills four text views from each
 * map's "title", "artists", "album" and "size" entries. Row views are recycled through a holder
 * kept in each view's tag. addNewsItem appends to the same list the adapter reads, and the list
 * view shows new rows only after the adapter is notified of the change.
 */
package org.SolviMex.Bulemusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.SolviMex.Bulemusic.R;

public class SearchListAdapter extends BaseAdapter {
	private Map<String, Object> mMusic;
	private List<Map<String, Object>> mapList;
	private Context mContext;
	int mCurrentPageNo;

	/**
	 * The list is kept by reference, so entries added through addNewsItem or by the caller show up
	 * in getCount and getView.
	 */
	public SearchListAdapter(Context mContext,List<Map<String, Object>> mapList, int CurrentPageNo) {
		this.mapList = mapList;
		this.mContext = mContext;
		this.mCurrentPageNo = CurrentPageNo;
	}

	public int getCount() {
		return mapList.size();
	}

	public Object getItem(int position) {
		// Returns the position itself rather than the row's map.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A null view means there is no recycled row, so the layout is inflated and its four text
		// views are looked up once and stored in the tag; a recycled view reuses the stored ones.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.search_list, null);
			holder.txtName_result = (TextView) view.findViewById(R.id.txtName_result);
			holder.txtArtist_result = (TextView) view.findViewById(R.id.txtArtist_result);
			holder.txtAlbum_result = (TextView) view.findViewById(R.id.txtAlbum_result);
			holder.txtSize_result = (TextView) view.findViewById(R.id.txtSize_result);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Each of the four keys must be present with a non-null value, because toString is called
		// on the value directly.
		holder.txtName_result.setText(mapList.get(position).get("title").toString());
		holder.txtArtist_result.setText(mapList.get(position).get("artists").toString());
		holder.txtAlbum_result.setText(mapList.get(position).get("album").toString());
		holder.txtSize_result.setText(mapList.get(position).get("size").toString());
		return view;
	}

	public void addNewsItem(Map<String, Object> mMusic) {
		mapList.add(mMusic);		
	}

	class ViewHolder {
		TextView txtName_result;
		TextView txtArtist_result;
		TextView txtAlbum_result;
		TextView txtSize_result;
	}
}
