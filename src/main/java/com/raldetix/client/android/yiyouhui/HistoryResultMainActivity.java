/*
 * Lists camera history grouped by the DATA column: one row for each distinct DATA value with its
 * count, newest first, twenty rows per page. onCreate counts the groups into total and binds the
 * first page. loadData queries the current page and swaps the adapter's cursor. Horizontal swipes
 * change the page, and a NOTIFY_ADAPTER_ACTION broadcast resets it to the first page. Thumbnails
 * come from a memory cache or the file at COLUMN2. When neither has one, a download runs on a
 * three-thread pool and its callback refreshes the list on the handler's thread.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.MyLuraCache;
import com.raldetix.client.android.yiyouhui.view.HistoryResultSingleItem;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryResultMainActivity extends BaseActivity {

	private ListView mListView;
	private NewTitleView mNewTitleView = null;
	private Context context;
	/**
	 * Shared by thumbnail downloads started in bindView; it is shut down in onDestroy.
	 */
	private ExecutorService mService = Executors.newFixedThreadPool(3);
	private BroadcastReceiver mReceiver;
	/**
	 * total is the number of distinct DATA groups, page is a zero-based page index, and EACHITEMS
	 * is the page size.
	 */
	private long total = 0;
	private long page = 0;
	private final int EACHITEMS = 20;

	/**
	 * Touch coordinates recorded at ACTION_DOWN, used to measure a swipe at ACTION_UP.
	 */
	private float x = 0;
	private float y = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result_history_layout);
		context = this;
		HistoryUtil.checkHistoryExistInSd(getBaseContext());
		if (!FileUtil.isSDcardReady()) {
			// there is no sd card in the device
			Toast.makeText(getBaseContext(),
					getString(R.string.sdcard_disable_cant_read_photo),
					Toast.LENGTH_LONG).show();
		}

		initRes();
		// Grouping by DATA yields one row per value; bindView reads the group size from the column
		// named "count(DATA)".
		String sql = "select *, count(DATA) from camera_history group by DATA order by DATEINSTAMP desc";
		SQLiteDatabase sdb = DBUtil.getDB(HistoryResultMainActivity.this);
		Cursor cursor = DBUtil.queryBySQL(sdb, sql, null);
		// total is computed only here, so later reloads and swipe bounds use this count.
		total = cursor.getCount();
		// With fewer groups than one page, for example 15 against 20, the paging footer is hidden.
		if (cursor.getCount() == 0 || total < EACHITEMS) {
			footer.setVisibility(View.GONE);
		}
		// LIMIT offset, count: page 0 gives "LIMIT 0, 20" and page 2 gives "LIMIT 40, 20".
		sql = "select *, count(DATA) from camera_history group by DATA order by DATEINSTAMP desc LIMIT "
				+ page * EACHITEMS + ", " + EACHITEMS;
		cursor = DBUtil.queryBySQL(sdb, sql, null);
		mAdapter = new ResultMainAdapter(this, cursor);
		// Added before setAdapter and marked not selectable, so taps on the footer reach no item.
		mListView.addFooterView(footer, null, false);

		mListView.setAdapter(mAdapter);
		DBUtil.closeDB(sdb);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the adapter's cursor moved to the tapped row, so DATA is read
				// from that row.
				Cursor cursor = (Cursor) mAdapter.getItem(position);
				final String oneDay = cursor.getString(cursor
						.getColumnIndex("DATA"));
				Intent intent = new Intent(HistoryResultMainActivity.this,
						ImageHistoryActivity.class);
				intent.putExtra("history_date", oneDay);
				startActivity(intent);
			}
		});
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return onMyTouchEvent(event);
			}
		});

		/* register receive for delete action */
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				if (action.equals("NOTIFY_ADAPTER_ACTION")) {
					// adapter must be notify again
					Log.d("Test", "receive delete message");
					// Any notification restarts at the first page.
					page = 0;
					loadData();
				}
			}
		};

		/* register delete receive observer */
		IntentFilter filter = new IntentFilter();
		filter.addAction("NOTIFY_ADAPTER_ACTION");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onResume() {

		super.onResume();
		ActivityUtil.onResume(this);
		MobclickAgent.onResume(context);
	}

	@Override
	protected void onPause() {

		super.onPause();
		ActivityUtil.onPause(this);
		MobclickAgent.onPause(context);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		unregisterReceiver(mReceiver);
		if (mService != null && !mService.isShutdown()) {
			mService.shutdown();
		}
	}

	private ResultMainAdapter mAdapter;
	private View footer = null;
	private TextView textView = null;

	class ResultMainAdapter extends CursorAdapter {

		public ResultMainAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView textDate = (TextView) view.findViewById(R.id.text_date);
			TextView textCount = (TextView) view.findViewById(R.id.text_count);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			// The thumbnail is one sixth of the screen width by one eighth of its height, e.g.
			// 180x240 on a 1080x1920 screen.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ContextUtil
					.getScreenMetrics(getBaseContext()).widthPixels / 6,
					ContextUtil.getScreenMetrics(getBaseContext()).heightPixels / 8);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			image.setLayoutParams(lp);
			image.setAdjustViewBounds(false);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			long dateStamp = cursor.getLong(cursor
					.getColumnIndex("DATEINSTAMP"));

			String description = cursor.getString(cursor
					.getColumnIndex("COLUMN2"));
			String url = cursor.getString(cursor
					.getColumnIndex("COLUMN3"));
			String count = cursor.getString(cursor
					.getColumnIndex("count(DATA)"));
			final Context mContext = getBaseContext();
			Bitmap b = MyLuraCache.getInstance(getApplicationContext())
					.getBitmapFromMemCache(description);
			// The cache is keyed by the file path in COLUMN2. On a miss the file is decoded at
			// inSampleSize 5, roughly a fifth of each dimension, and cached if decoding succeeds.
			if (b == null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 5;
				b = BitmapFactory.decodeFile(description, opts);
				if (b != null) {
					// add to memory cache
					MyLuraCache.getInstance(getApplicationContext())
							.addBitmapToMemoryCache(description, b);
				}
			}
			String date = HistoryUtil.dateFormat(dateStamp, context);
			textDate.setText(date);
			textCount.setText("( " + count + " )");
			// Without a bitmap the default image is shown. Once HistoryUtil.sIsFinishSync is set,
			// the image at url is also downloaded for this path, and mOnNoty triggers a rebind.
			if (b != null) {
				image.setImageBitmap(b);
			} else {
				image.setImageBitmap(ImageUtil.getDefaultHistoryMap(mContext));
				// download picture which never downloaded
				if (HistoryUtil.sIsFinishSync) {
					HistoryUtil.downloadUploadedImage(mContext, mService, url,
							description, mOnNoty);
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

			View v = mInflater.inflate(R.layout.result_group_item, null);
			return v;
		}

		/**
		 * Posting to mHandler runs notifyDataSetChanged on the thread that built the adapter,
		 * whichever thread the download callback fires on.
		 */
		private HistoryResultSingleItem.OnNoty mOnNoty = new HistoryResultSingleItem.OnNoty() {

			@Override
			public void onNoty() {

				mHandler.post(new Runnable() {

					@Override
					public void run() {

						notifyDataSetChanged();
					}
				});

			}
		};
		private Handler mHandler = new Handler();
		private LayoutInflater mInflater;

	}

	private void initRes() {

		footer = LayoutInflater.from(context).inflate(
				R.layout.image_history_listview_footerview, null);
		textView = (TextView) footer
				.findViewById(R.id.image_history_textView);
		// The label shows a one-based page number.
		textView.setText(getString(R.string.image_history_textview_text,
				page + 1));
		mListView = (ListView) findViewById(R.id.list);
		mNewTitleView = (NewTitleView) findViewById(R.id.result_main_title);
		mNewTitleView.setLeftOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});
	}

	private void loadData() {

		String sql = "select *, count(DATA) from camera_history group by DATA order by DATEINSTAMP desc LIMIT "
				+ page * EACHITEMS + ", " + EACHITEMS;
		SQLiteDatabase sdb = DBUtil.getDB(context);
		Cursor cursor = DBUtil.queryBySQL(sdb, sql, null);
		// changeCursor replaces the adapter's cursor with the new page and closes the previous
		// one.
		mAdapter.changeCursor(cursor);
		if (cursor.getCount() == 0 || total < EACHITEMS) {
			footer.setVisibility(View.GONE);
		} else {
			footer.setVisibility(View.VISIBLE);
		}
		textView.setText(getString(R.string.image_history_textview_text,
				page + 1));
		mAdapter.notifyDataSetChanged();
		DBUtil.closeDB(sdb);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		return onMyTouchEvent(ev);
	}

	/**
	 * A swipe counts when the horizontal travel exceeds 120 px and the vertical travel stays under
	 * 120 px. A left swipe shows the next page and a right swipe the previous one.
	 */
	private boolean onMyTouchEvent(MotionEvent ev) {
		boolean bool = false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			x = ev.getX();
			y = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			// Down at x=400 and up at x=250 gives 150 > 120, so this is a next-page swipe.
			if (x - ev.getX() > 120) {
				// check y not change too much
				if (Math.abs(ev.getY() - y) < 120) {
					page++;
					// With total 45, page 2 has offset 40 < 45 and loads, while page 3 has offset
					// 60, so the increment is undone.
					if (page * EACHITEMS < total) {
						// Only a successful next-page swipe reports the event as consumed.
						bool = true;
						loadData();
					} else {
						page--;
						Toast.makeText(context, "已经加载到最后一页",
								Toast.LENGTH_SHORT).show();
					}
				}
			} else if (ev.getX() - x > 120) {
				// check y not change too much
				if (Math.abs(ev.getY() - y) < 120) {
					page--;
					// A page below zero is undone and a toast is shown instead.
					if (page >= 0)
						loadData();
					else {
						page++;
						Toast.makeText(context, "已经显示第一页",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		return bool;
	}
}
