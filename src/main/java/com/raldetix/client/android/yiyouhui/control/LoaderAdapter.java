/*
 * Adapts an ArrayList of FavoriteItem to list rows, inflating a row only when no recycled view is
 * given and filling in its time text and image. Images load through the adapter's own ImageLoader;
 * getImageLoader lets the owner clear its caches.
 */
package com.raldetix.client.android.yiyouhui.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.model.FavoriteItem;

import java.util.ArrayList;

/**
 * List adapter of the local favorites: each row shows the item's time and its image, loaded
 * through an ImageLoader.
 */
public class LoaderAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept by reference, not copied; changes show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<FavoriteItem> list;
	private Context context;
	private ImageLoader imageLoader;

	public LoaderAdapter(ArrayList<FavoriteItem> list, Context context) {
		this.list = list;
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both child views are looked up again on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.favorite_inclient_listview_items, parent, false);
		}
		FavoriteItem item = list.get(position);
		TextView timeView = (TextView) convertView
				.findViewById(R.id.favorite_inclient_listview_items_time);
		timeView.setText(item.getTime());
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.favorite_inclient_listview_items_imageview);
		// displayImage tags the view with this source, so an image that arrives for an earlier row
		// of a reused view is dropped.
		imageLoader.displayImage(item.getImgSrc(), imageView);
		return convertView;
	}
}
