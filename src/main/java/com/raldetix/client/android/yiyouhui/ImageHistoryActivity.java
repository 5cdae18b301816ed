/*
 * Shows the camera history rows of one date, passed in the history_date extra, as a list of 20
 * rows per page that the user filters with four buttons and pages through by swiping left or
 * right. A filter click stores its key in currentId, recounts total through getTotal and resets
 * page. loadData then clears the shared list, getData refills it from the camera_history table
 * with the same filter, and MyAdapter redraws it. Tapping a row opens its stored result URL, and
 * long-pressing a taken-photo row deletes its local and cloud record. After the first page is
 * loaded, onCreate asks HistoryUtil to sync the history with the cloud.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.model.ImageHistoryItem;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.BitmapCache;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.MyLuraCache;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Registered as the click listener of the four filter buttons; the title's left button gets its
 * own back listener in initSet.
 */
public class ImageHistoryActivity extends BaseActivity implements View.OnClickListener {
	private NewTitleView mNewTitleView = null;
	private Button all = null;
	private Button taked = null;
	private Button barcode = null;
	private Button dimension = null;
	
	private ListView listView = null;
	private View footer = null;
	private TextView textView = null;

	private MyAdapter mAdapter = null;
	/**
	 * Backing list shared with MyAdapter by reference; loadData clears and refills it in place, so
	 * the adapter sees the new rows after notifyDataSetChanged.
	 */
	private ArrayList<ImageHistoryItem> list = null;
	private Context context = null;
	/**
	 * Row count for the current filter and date, refreshed by getTotal whenever the filter
	 * changes; it bounds forward paging.
	 */
	private long total = 0;
	/**
	 * Zero-based page index; getData reads from offset page * EACHITEMS.
	 */
	private long page = 0;
	/**
	 * Holds a string resource id, not a view id, which getData and getTotal use as the filter key.
	 */
	private int currentId = 0;
	private final int EACHITEMS = 20;
	private String date = null;
	/**
	 * Coordinates of the last ACTION_DOWN, compared with those of ACTION_UP to detect a horizontal
	 * swipe.
	 */
	private float x = 0, y = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_history);
		context = this;
		date = getIntent().getStringExtra("history_date");
		// Without a date every query would have nothing to filter on, so the screen closes before
		// any view is set up.
		if (date == null) {
			Toast.makeText(context, "日期不能为空", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			initView();
			initSet();
			//同步云端与本地
			String tokenId = PreferenceHelper.getGUID(this);
			// The sync URL is formatted with two values: the long stored under the GUID key, or 0
			// if none, and the GUID itself.
			HistoryUtil.syncHistoryCloud(getBaseContext(), String.format(HostConfig.HOST_WAITER[0] + HostConfig.HISTORY_SYNC_HOST,
					String.valueOf(PreferenceHelper.getLong(getBaseContext(), tokenId, 0L)), tokenId));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityUtil.onResume(this);
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		ActivityUtil.onPause(this);
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the list reach the same swipe handler as touches on it.
		return onMyTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// The title is excluded so that pressing back does not change the highlighted filter.
		if (v.getId() != R.id.image_history_title) {
			changeView(v.getId());
		}
		switch(v.getId()) {
		case R.id.image_history_title:
			onBackPressed();
			break;
		case R.id.image_history_all:
			// Switching filter recounts total and returns to the first page, since the old page
			// index may lie past the new row count.
			currentId = R.string.image_history_all;
			total = getTotal();
			page = 0;
			loadData();
			break;
		case R.id.image_history_taked:
			currentId = R.string.image_history_taked;
			total = getTotal();
			page = 0;
			loadData();
			break;
		case R.id.image_history_barcode:
			currentId = R.string.image_history_barcode;
			total = getTotal();
			page = 0;
			loadData();
			break;
		case R.id.image_history_dimension:
			currentId = R.string.image_history_dimension;
			total = getTotal();
			page = 0;
			loadData();
			break;
		}
		
	}
	
	/**
	 * Only looks up views and creates the adapter; initSet must run after it to wire the listeners
	 * and load the first page.
	 */
	private void initView() {
		mNewTitleView = (NewTitleView) findViewById(R.id.image_history_title);
		all = (Button) findViewById(R.id.image_history_all);
		taked = (Button) findViewById(R.id.image_history_taked);
		barcode = (Button) findViewById(R.id.image_history_barcode);
		dimension = (Button) findViewById(R.id.image_history_dimension);
		listView = (ListView) findViewById(R.id.image_history_listView);
		list = new ArrayList<ImageHistoryItem>();
		mAdapter = new MyAdapter(list);
	}
	
	private void initSet() {
		mNewTitleView.setLeftOnClick(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}	
		});
		
		all.setOnClickListener(this);
		taked.setOnClickListener(this);
		barcode.setOnClickListener(this);
		dimension.setOnClickListener(this);
		
		footer = LayoutInflater.from(context).inflate(R.layout.image_history_listview_footerview, null);
		textView = (TextView) footer.findViewById(R.id.image_history_textView);
		// The footer shows the page number and is added as not selectable, so it is never treated
		// as a history row.
		listView.addFooterView(footer, null, false);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes list directly, because rows come first and the only footer
				// follows them.
				String url = list.get(arg2).getResultUrl();
				if (url != null) {
					String scanDetailUrl = FileUtil.getHtmlRaldetix3Path(context) + "/scan_detail.html";
					// Results whose URL contains the local scan_detail.html path reopen in
					// ImageUploadActivity with the image id; any other URL goes to the web view.
					if (url.contains(scanDetailUrl)) {
						Intent intent = new Intent(context, ImageUploadActivity.class);
						intent.putExtra("jpush_url", url);
						intent.putExtra("jpush_image_id", list.get(arg2).getImageId());
						startActivity(intent);
					} else {
						ShowADWebActivity.loadWeb(ImageHistoryActivity.this, url);
					}
				}
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Because ACTION_DOWN returns false here, the list's own scrolling and item clicks
				// keep working.
				return onMyTouchEvent(event);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				final String photoId = list.get(arg2).getPhotoId();
				if (photoId != null) {

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("是否删除？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase db = DBUtil.getDB(context);
							// The local row is matched on its photo id (COLUMN6) with quotes
							// doubled so the id stays inside its SQL literal. The cloud copy is
							// then removed, and the current page is reloaded.
							DBUtil.deleteData(db, "camera_history", "COLUMN6 = '" + photoId.replace("'", "''") + "'", null);
							DBUtil.closeDB(db);
							HistoryUtil.deleteCloudHistory(context, PreferenceHelper.getGUID(context), photoId);
							// Reloads the current page from the database, then broadcasts
							// NOTIFY_ADAPTER_ACTION so any registered receiver can refresh its own
							// view of the history.
							loadData();
							Intent intent = new Intent();
							intent.setAction("NOTIFY_ADAPTER_ACTION");
							sendBroadcast(intent);
							Log.d("Test", "send delete message");
						}
					});
					builder.setNegativeButton("取消", null);
					builder.show();
					// Consumed, so the row's click does not also open the record.
					return true;
				}
				return false;
			}
		});
		// The screen opens on the all filter at page 0.
		currentId = R.string.image_history_all;
		total = getTotal();
		loadData();
	}

	/**
	 * Rebuilds the current page from scratch: it clears list, queries from page * EACHITEMS
	 * onward, then updates the footer and notifies the adapter.
	 */
	private void loadData() {
		list.clear();
		getData(page * EACHITEMS);
		
		// The footer is hidden when the page is empty or the whole result fits in one page. For
		// example, total 15 hides it, while total 25 shows it with page + 1 as the format
		// argument: 1 on the first page, 2 after a swipe.
		if (list.size() == 0 || total < EACHITEMS) {
			footer.setVisibility(View.GONE);
		} else {
			footer.setVisibility(View.VISIBLE);
		}
		textView.setText(getString(R.string.image_history_textview_text, page + 1));
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns true only when a left swipe has loaded a new page, consuming the event; ACTION_DOWN
	 * and every other path return false.
	 */
	private boolean onMyTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			x = event.getX();
			y = event.getY();
			return false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// A left swipe of more than 120 px with less than 120 px vertical drift moves to the
			// next page. With total 25, page 1 is allowed (20 < 25) and shows rows 20 to 24. Page
			// 2 is refused (40 > 25), and page goes back to 1.
			if (x - event.getX() > 120 && Math.abs(event.getY() - y) < 120) {
				++page;
				if (page * EACHITEMS < total) {
					loadData();
					return true;
				} else {
					--page;	
					Toast.makeText(context, "已经加载到最后一页", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			// A right swipe of the same size goes back one page. From page 0 that would give -1,
			// so page is restored to 0 and a toast is shown instead.
			if (event.getX() - x > 120 && Math.abs(event.getY() - y) < 120) {
				--page;
				if (page >= 0) {
					loadData();
					return false;
				} else {
					++page;
					Toast.makeText(context, "已经显示第一页", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * Appends up to EACHITEMS rows, starting at offset start, to list. SQLite reads LIMIT start,
	 * count as offset then count, so page 2 covers offsets 40 to 59, newest DATEINSTAMP first.
	 */
	private void getData(long start) {
		SQLiteDatabase db = DBUtil.getDB(context);
		// Quotes are doubled so the date stays inside its SQL string literal
		String dateArg = date.replace("'", "''");
		String sqltext = "select * from ";
		// Each filter maps to TYPE values: all adds no TYPE condition, taked uses 1 or 4, barcode
		// uses 3 and dimension uses 2.
		switch(currentId) {
		case R.string.image_history_all:
			sqltext += "camera_history" + " where DATA = '" +
					dateArg + "'" + " order by " + "DATEINSTAMP" + " desc" + 
					" LIMIT " + start + ", " + EACHITEMS;
			break;
		case R.string.image_history_taked:
			sqltext += "camera_history" + " where (TYPE = '1' or TYPE = '4') and "
					+ "DATA = '" +
					dateArg + "'" + " order by " + "DATEINSTAMP" + " desc" + 
					" LIMIT " + start + ", " + EACHITEMS;
			break;
		case R.string.image_history_barcode:
			sqltext += "camera_history" + " where TYPE = '3' and "
					+ "DATA = '" + dateArg + "'" + " order by " +
					"DATEINSTAMP" + " desc" + 
					" LIMIT " + start + ", " + EACHITEMS;
			break;
		case R.string.image_history_dimension:
			sqltext += "camera_history" + " where TYPE = '2' and "
					+ "DATA = '" + dateArg + "'" + " order by " +
					"DATEINSTAMP" + " desc" + 
					" LIMIT " + start + ", " + EACHITEMS;
			break;
		}
		Cursor cursor = DBUtil.queryBySQL(db, sqltext, null);
		while (cursor.moveToNext()) {
			// Rows of TYPE 1 or 4 get the taked label as their type, which getView later matches
			// to show a photo thumbnail, and keep their image id and photo id from COLUMN7 and
			// COLUMN6.
			if (cursor.getInt(cursor.getColumnIndex("TYPE")) == 1
					|| cursor.getInt(cursor.getColumnIndex("TYPE")) == 4) {
				String type = getString(R.string.image_history_taked);
				String property = "未知";
				String time = cursor.getString(cursor.getColumnIndex("DATA"));
				String imageUrl = cursor.getString(cursor.getColumnIndex("COLUMN2"));
				String resultUrl = cursor.getString(cursor.getColumnIndex("COLUMN1"));
				String imageId = cursor.getString(cursor.getColumnIndex("COLUMN7"));
				ImageHistoryItem item = new ImageHistoryItem(type, property, time, imageUrl, resultUrl, imageId,
						cursor.getString(cursor.getColumnIndex("COLUMN6")));
				Log.d("Test", "imageId : " + imageId);
				list.add(item);
			} else {
				// Other rows take their label from TYPENAME and their property from COLUMN5.
				String type = cursor.getString(cursor.getColumnIndex("TYPENAME"));
				String property = "";
				if (cursor.getInt(cursor.getColumnIndex("TYPE")) == 2) {
					property = cursor.getString(cursor.getColumnIndex("COLUMN5"));
				} else {
					property = cursor.getString(cursor.getColumnIndex("COLUMN5"));
				}
				String time = cursor.getString(cursor.getColumnIndex("DATA"));
				String imageUrl = cursor.getString(cursor.getColumnIndex("COLUMN2"));
				String resultUrl = cursor.getString(cursor.getColumnIndex("COLUMN1"));
				// Only taken-photo rows carry an imageId and photo id. Because these are null,
				// long-press deletion does nothing for barcode and dimension rows.
				ImageHistoryItem item = new ImageHistoryItem(type, property, time, imageUrl, resultUrl, null, null);
				list.add(item);
			}
		}
		cursor.close();
		DBUtil.closeDB(db);
	}
	/**
	 * Inflates a fresh row view for each position, then picks the icon and property label by
	 * comparing the item's type text with the string resources.
	 */
	private class MyAdapter extends BaseAdapter {
		private ArrayList<ImageHistoryItem> itemsList = null;
		/**
		 * Keeps the activity's own list, so the refills done in loadData show up without passing a
		 * new list.
		 */
		public MyAdapter(ArrayList<ImageHistoryItem> list) {
			itemsList = list;
		}
		
		@Override
		public int getCount() {
			return itemsList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return itemsList.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageHistoryItem item = itemsList.get(position);
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.image_history_listview_item,
					null);
			ImageView imageView = (ImageView) view.findViewById(R.id.image_history_listview_item_imageview);
			BitmapCache bitmapCache = BitmapCache.getInstance();
			TextView typeView = (TextView) view.findViewById(R.id.image_history_listview_item_type);
			typeView.setText(item.getType());
			TextView propertyLabelView = (TextView) view.findViewById(R.id.image_history_listview_item_property_label);
			TextView propertyView = (TextView) view.findViewById(R.id.image_history_listview_item_property);
			if (item.getType().equals(getString(R.string.image_history_taked))) {
				
				//LruCache作图片缓存优化
				Bitmap bit = MyLuraCache.getInstance(getApplicationContext()).getBitmapFromMemCache(item.getImageUrl());
				// On a cache miss the file at the image path is decoded with inSampleSize 5, and
				// only a successful decode is cached. A missing file is therefore tried again on
				// each bind and falls back to the default history bitmap.
				if (bit == null) {
					BitmapFactory.Options opt = new BitmapFactory.Options();	
					opt.inSampleSize = 5;
					bit = BitmapFactory.decodeFile(item.getImageUrl(), opt);
					if (bit != null) {
						MyLuraCache.getInstance(getApplicationContext()).addBitmapToMemoryCache(item.getImageUrl(), bit);
					}
				}
				if (bit == null) {
					bit = ImageUtil.getDefaultHistoryMap(ImageHistoryActivity.this);
				}
				imageView.setImageBitmap(bit);
				propertyLabelView.setText(getString(R.string.image_history_listview_items_location));
			} else if (item.getType().equals(getString(R.string.image_history_dimension))) {
				propertyLabelView.setText(getString(R.string.image_history_listview_items_content));
				imageView.setImageBitmap(bitmapCache.getBitmap(R.drawable.raldetix_demision, context));
			} else {
				propertyLabelView.setText(getString(R.string.image_history_listview_items_salename));
				imageView.setImageBitmap(bitmapCache.getBitmap(R.drawable.barcode, context));
			}
			propertyView.setText(item.getProperty());
			TextView timeView = (TextView) view.findViewById(R.id.image_history_listview_item_time);
			timeView.setText(item.getTime());
			return view;
		}
		
	}
	
	/**
	 * Resets all four buttons to their normal rounded backgrounds, then marks only the pressed
	 * one; an unknown id leaves none marked.
	 */
	private void changeView(int id) {
		all.setBackgroundResource(R.drawable.corners_ten_left_normal);
		taked.setBackgroundResource(R.drawable.corners_ten_middle_normal);
		barcode.setBackgroundResource(R.drawable.corners_ten_middle_normal);
		dimension.setBackgroundResource(R.drawable.corners_ten_right_normal);
		switch(id) {
		case R.id.image_history_all:
			all.setBackgroundResource(R.drawable.corners_ten_left_click);
			break;
		case R.id.image_history_taked:
			taked.setBackgroundResource(R.drawable.corners_ten_middle_click);
			break;
		case R.id.image_history_barcode:
			barcode.setBackgroundResource(R.drawable.corners_ten_middle_click);
			break;
		case R.id.image_history_dimension:
			dimension.setBackgroundResource(R.drawable.corners_ten_right_click);
			break;
		}
	}
	
	/**
	 * Counts the rows that getData pages through for the same filter, without LIMIT. count(*)
	 * always returns exactly one row, so the single moveToNext lands on it.
	 */
	private long getTotal() {
		// Quotes are doubled so the date stays inside its SQL string literal
		String dateArg = date.replace("'", "''");
		String sqltext = "select count(*) from ";
		switch(currentId) {
		case R.string.image_history_all:
			sqltext += "camera_history" + " where DATA = '" +
					dateArg + "'" + " order by " + "DATEINSTAMP" + " desc";
			break;
		case R.string.image_history_taked:
			sqltext += "camera_history" + " where (TYPE = '1' or TYPE = '4') and "
					+ "DATA = '" +
					dateArg + "'" + " order by " + "DATEINSTAMP" + " desc";
			break;
		case R.string.image_history_barcode:
			sqltext += "camera_history" + " where TYPE = '3' and "
					+ "DATA = '" + dateArg + "'" + " order by " +
					"DATEINSTAMP" + " desc";
			break;
		case R.string.image_history_dimension:
			sqltext += "camera_history" + " where TYPE = '2' and "
					+ "DATA = '" + dateArg + "'" + " order by " +
					"DATEINSTAMP" + " desc";
			break;
		}
		SQLiteDatabase db = DBUtil.getDB(context);
		Cursor cursor = DBUtil.queryBySQL(db, sqltext, null);
		cursor.moveToNext();
		long rt = Long.parseLong(cursor.getString(0));
		DBUtil.closeDB(db);
		return rt;
	}
}
