/*
 * Loads every row of the PUSHHISTORY table once in onCreate into a list of string maps, and a
 * private adapter and an item click listener both index into that list by list position. The list
 * must be filled before the adapter is created, and onResume attaches the adapter to the ListView.
 * The title's left button returns RESULT_OK to the caller and closes the screen.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the saved push history. Tapping a row that has a URL opens MainActivity with it and
 * closes this screen.
 */
public class NewPushHistoryActivity extends Activity implements
		View.OnClickListener{
	
	private ListView mPushListView;
	private MyAdapter adapter;
	
	/**
	 * Filled once in onCreate and never reloaded, so rows saved while this screen is open appear
	 * only after it is recreated. A list position is both the adapter row and the index used on
	 * click.
	 */
	private ArrayList<HashMap<String, String>> pushList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_push_history);
		NewTitleView mPushHistoryTitle = (NewTitleView)findViewById(R.id.pushHistory_title);
		mPushHistoryTitle.setLeftOnClick(this);
		
		mPushListView = (ListView)findViewById(R.id.newPushHistory_pushlist);
		pushList = getPushList();
		// The adapter reads the pushList field directly, so pushList is assigned on the line
		// before.
		adapter = new MyAdapter();
		mPushListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows whose pushUrl column was null do nothing when tapped.
				if(pushList.get(position).get(
						"pushUrl") != null){
					Intent i = new Intent(NewPushHistoryActivity.this, MainActivity.class);
					i.putExtra("jpush_url", pushList.get(position).get(
							"pushUrl"));
					// CLEAR_TOP makes an existing MainActivity in the task come forward with
					// the activities above it removed, instead of a second copy being stacked.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
			
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-attaching the same adapter on each resume redraws the rows from the in-memory list;
		// it does not query the database again.
		mPushListView.setAdapter(adapter);
	}


	/**
	 * Copies columns 1 to 4 of PUSH_HISTORY_COLUMNS, looked up by name, into maps keyed pushTime,
	 * pushTitle, pushMessage and pushUrl; column 0 is not read. An empty table gives an empty
	 * list, and both the cursor and the database are closed before returning.
	 */
	private ArrayList<HashMap<String, String>> getPushList() {

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = DBUtil.getDB(this);
		String sql = "select * from PUSHHISTORY";
		Cursor cursor = DBUtil.queryBySQL(db, sql, null);

		// A fresh cursor sits before the first row, so moveToNext visits every row and returns
		// false at once on an empty result.
		while(cursor.moveToNext()){
			String pushTime = cursor.getString(cursor.getColumnIndex(
					DBUtil.PUSH_HISTORY_COLUMNS[1]));
			String pushTitle = cursor.getString(cursor.getColumnIndex(
					DBUtil.PUSH_HISTORY_COLUMNS[2]));
			String pushMessage = cursor.getString(cursor.getColumnIndex(
					DBUtil.PUSH_HISTORY_COLUMNS[3]));
			String pushUrl = cursor.getString(cursor.getColumnIndex(
					DBUtil.PUSH_HISTORY_COLUMNS[4]));
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pushTime", pushTime);
			map.put("pushTitle", pushTitle);
			map.put("pushMessage", pushMessage);
			map.put("pushUrl", pushUrl);
			list.add(map);
		}
		cursor.close();
		DBUtil.closeDB(db);
		return list;
	}

	@Override
	public void onClick(View v) {
		// Only the title's left button registers this listener, so any call here returns RESULT_OK
		// and closes the screen.
		setResult(RESULT_OK);
		finish();
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pushList.size();
		}

		@Override
		public Object getItem(int position) {
			return pushList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the list position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(NewPushHistoryActivity.this).inflate(R.layout.push_history_listview_items, null);
			TextView pushTimeView = (TextView)view.findViewById(R.id.pushTime);
			String pushTime = pushList.get(position).get("pushTime");
			// Only the text before the first space is shown, so "a b" displays as "a"; a value
			// with no space is shown whole.
			pushTimeView.setText(pushTime.split(" ")[0]);
			TextView pushTitle = (TextView)view.findViewById(R.id.pushTitle);
			pushTitle.setText(pushList.get(position).get("pushTitle"));
			TextView pushMessageView = (TextView)view.findViewById(R.id.pushMessage);
			pushMessageView.setText(pushList.get(position).get("pushMessage"));
			return view;
		}
		
	}

}
