/*
 * CursorAdapter whose rows are ResultShowItem views. It gives every row one shared three-thread
 * executor and a callback that merges change notifications into a single refresh.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.raldetix.client.android.yiyouhui.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*****
 * 类描述：结果展示的适配器
 *****/
public class ResultShowAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private ExecutorService mService;
	/**
	 * Created without a Looper argument, so the adapter must be built on a thread that has a
	 * Looper; refreshes then run on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
		}
		
	};
	
	public ResultShowAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mService = Executors.newFixedThreadPool(3);
	}
	private ResultShowItem.OnNoty mOnNoty = new ResultShowItem.OnNoty() {
		
		@Override
		public void onNoty() {
			// Removing the pending message before posting means notifications less than 500 ms
			// apart cause only one notifyDataSetChanged.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
	};

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ResultShowItem item = (ResultShowItem) view;
		item.setOnNoty(mOnNoty);
		item.setService(mService);
		item.bindView(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The layout root must be a ResultShowItem or this cast fails. attachToRoot is false
		// because the list attaches the row itself.
		ResultShowItem item = (ResultShowItem)	mInflater.inflate(R.layout.result_show_layout, parent, false);
		item.newView(cursor);
		return item;
	}

}
