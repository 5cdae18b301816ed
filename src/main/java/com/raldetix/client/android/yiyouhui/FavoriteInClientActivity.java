/*
 * Lists the user's favorite images from a local SQLite table and keeps that table in step with the
 * server. init builds the list, fills it with rows not marked deleted, then starts a background
 * sync. The sync first pulls the server's list when no row is marked synced and the server's check
 * answers Type "1". It inserts missing images as synced and refills the list on the main thread.
 * It then pushes local additions and deletions row by row, marking or removing each row once the
 * server answers Type "0". A logged-out user is sent to login once; the screen closes if they
 * return still logged out.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raldetix.client.android.yiyouhui.control.ImageLoader;
import com.raldetix.client.android.yiyouhui.control.LoaderAdapter;
import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.HttpGetUtil;
import com.raldetix.client.android.yiyouhui.model.FavoriteItem;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteInClientActivity extends BaseActivity {
	private NewTitleView mTitle;
	private ListView listView;
	private ArrayList<FavoriteItem> list;
	private LoaderAdapter adapter;
	private Context context;
	/**
	 * True while the login screen launched from onResume is expected to come back. The next
	 * onResume then either builds the screen or finishes it.
	 */
	private boolean isLoginActivityShow = false;
	/**
	 * Selects the query loadData runs. Only the favorite_inclient_image string id has a case.
	 */
	private int currentId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = FavoriteInClientActivity.this;
		setContentView(R.layout.activity_favorite_inclient);
		// A logged-out user gets no list here. onResume opens login and builds the list once they
		// return logged in.
		if (CommonUtil.isLogin(context)) {
			init();
			initBottomView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (CommonUtil.isLogin(context)) {
			if (isLoginActivityShow) {
				init();
				initBottomView();
				isLoginActivityShow = false;
			} else {
				// Coming back while logged in only redraws the rows; the list is not re-read from
				// the database.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			// Returning from login still logged out closes the screen instead of opening login
			// again.
			if (isLoginActivityShow) {
				finish();
			} else {
				isLoginActivityShow = true;
				startActivity(new Intent(context, LoginActivity.class));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is null when init never ran, for example if the user never logged in.
		if (adapter != null) {
			ImageLoader imageLoader = adapter.getImageLoader();
			if (imageLoader != null) {
				imageLoader.clearCache();
			}
		}
	}

	private void init() {
		mTitle = (NewTitleView) findViewById(R.id.favorite_inclient_title);
		mTitle.setLeftOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.favorite_inclient_listview);
		list = new ArrayList<FavoriteItem>();
		adapter = new LoaderAdapter(list, context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows map one to one onto list entries, so the clicked position indexes list
				// directly.
				ShowADWebActivity.loadWeb(context, list.get(position).getAnchor());
			}
		});
		listView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		currentId = R.string.favorite_inclient_image;
		loadData();
		synServerFavorites();
	}

	/**
	 * Appends to list without clearing it. A caller that refills must clear first, as the sync's
	 * main-thread runnable does.
	 */
	private void loadData() {
		SQLiteDatabase db = DBUtil.getDB(context);
		String sql = "select * from ";
		switch (currentId) {
		case R.string.favorite_inclient_image:
			// status 1 marks entries deleted locally but not yet synced
			sql = sql + "favorites where " + DBUtil.FAVORITES_COLUMNS[6] + " != 1 " + " order by "
					+ DBUtil.FAVORITES_COLUMNS[4] + " desc";
			break;
		}
		Cursor cursor = DBUtil.queryBySQL(db, sql, null);
		// Rows come newest first by column 4, which holds the raw timestamp. Column 3 holds the
		// formatted time that is shown.
		while (cursor.moveToNext()) {
			String anchor = cursor.getString(cursor.getColumnIndex(DBUtil.FAVORITES_COLUMNS[2]));
			String time = cursor.getString(cursor.getColumnIndex(DBUtil.FAVORITES_COLUMNS[3]));
			String imgSrc = cursor.getString(cursor.getColumnIndex(DBUtil.FAVORITES_COLUMNS[5]));
			FavoriteItem item = new FavoriteItem(anchor, time, imgSrc);
			list.add(item);
		}
		cursor.close();
		DBUtil.closeDB(db);
		adapter.notifyDataSetChanged();
	}

	private void synServerFavorites() {
		// Runs on a worker thread because it makes network calls. Any exception ends the whole
		// sync after printing, leaving unsent rows for the next run.
		new Thread(new Runnable() {
			public void run() {
				try {
					SQLiteDatabase db = DBUtil.getDB(context);
					// The pull runs only while the table has no synced row. After a pull has
					// stored rows, later syncs only push.
					if (isNeedUpdate()) {
						String url = HostConfig.HOST_WAITER[1] + "/favorites/getUserCollections.json"
								+ "?guid=" + PreferenceHelper.getGUID(context);
						Log.d("Test", "get favorite url : " + url);
						JSONObject jsonObject = HttpGetUtil.getResponseJSON(url);
						Log.d("Test", "get favorite response : " + jsonObject.toString());

						@SuppressWarnings("unchecked")
						Iterator<String> iterator = jsonObject.keys();
						while (iterator.hasNext()) {
							// Each key of the response, not its value, is parsed as a JSON object
							// that holds imageId and collectionTime.
							JSONObject data = new JSONObject(iterator.next());
							String sql = "select * from favorites where " + DBUtil.FAVORITES_COLUMNS[2] + " = ?";
							Cursor cursor = DBUtil.queryBySQL(db, sql,
									new String[] { URLDecoder.decode(data.getString("imageId")) });
							// An image already stored locally, in any status, is skipped. A
							// pending local deletion is therefore not undone by the pull.
							if (cursor.getCount() == 0) {
								String timeStamp = data.getString("collectionTime");
								// collectionTime must be a numeric string. A parse failure aborts
								// the sync through the outer catch.
								String time = CommonUtil.formatDate(Long.parseLong(timeStamp), context);
								ContentValues values = new ContentValues();
								values.put(DBUtil.FAVORITES_COLUMNS[1], PreferenceHelper.getGUID(context));
								values.put(DBUtil.FAVORITES_COLUMNS[2],
										URLDecoder.decode(data.getString("imageId")));
								values.put(DBUtil.FAVORITES_COLUMNS[3], time);
								values.put(DBUtil.FAVORITES_COLUMNS[4], timeStamp);
								// The decoded image id is also stored as the image source, so
								// pulled rows show that value as their image address.
								values.put(DBUtil.FAVORITES_COLUMNS[5],
										URLDecoder.decode(data.getString("imageId")));
								// Pulled rows are marked 2 so the push loop below skips them.
								values.put(DBUtil.FAVORITES_COLUMNS[6], "2");
								DBUtil.insertData(db, "favorites", values);
							}
						}
						// The list belongs to the main thread: it is refilled there.
						runOnUiThread(new Runnable() {
							public void run() {
								list.clear();
								loadData();
							}
						});
					}
					// status 0: added locally, 1: deleted locally, 2: synced with the server
					String sql = "select * from favorites where " + DBUtil.FAVORITES_COLUMNS[6] + " != "
							+ "2" + "  order by " + DBUtil.FAVORITES_COLUMNS[4] + " desc" ;
					Cursor cursor = DBUtil.queryBySQL(db, sql, null);
					while (cursor.moveToNext()) {
						String status = cursor.getString(cursor.getColumnIndex(DBUtil.FAVORITES_COLUMNS[6]));
						String anchor = cursor.getString(cursor.getColumnIndex(DBUtil.FAVORITES_COLUMNS[2]));
						String timeStamp = cursor.getString(cursor.getColumnIndex(DBUtil.FAVORITES_COLUMNS[4]));
						String imgSrc = cursor.getString(cursor.getColumnIndex(DBUtil.FAVORITES_COLUMNS[5]));
						String guid = cursor.getString(cursor.getColumnIndex(DBUtil.FAVORITES_COLUMNS[1]));
						// A status 0 row is sent with the device id, the encoded image id and
						// image URL, and its creation time. On Type "0" it becomes 2 and is not
						// sent again; any other answer leaves it 0 for the next sync.
						if (status.equals("0")) {
							String url = HostConfig.HOST_WAITER[1] + "/favorites/addCollection.json"
									+ "?guid=" + guid + "&"
									+ "deviceId=" + ContextUtil.getDeviceUuid(context)
									+ "&" + "imageId="
									+ URLEncoder.encode(anchor) + "&"
									+ "createTime=" + timeStamp + "&"
									+ "imageUrl=" + URLEncoder.encode(imgSrc);
							Log.d("Test", "add favorite url : " + url);
							JSONObject jsonObject = HttpGetUtil.getResponseJSON(url);
							Log.d("Test", "add favorite response : " + jsonObject.toString());
							if (jsonObject.getString("Type").equals("0")) {
								updateFavorites(anchor, "2");
							}
						} else if (status.equals("1")) {
							String url = HostConfig.HOST_WAITER[1] + "/favorites/removeCollection.json"
									+ "?guid=" + guid + "&"
									+ "imageId=" + anchor;
							Log.d("Test", "delete favorite url : " + url);
							JSONObject jsonObject = HttpGetUtil.getResponseJSON(url);
							Log.d("Test", "delete favorite response : " + jsonObject.toString());
							if (jsonObject.getString("Type").equals("0")) {
								deleteFavorites(anchor);
							}
						}
					}
					cursor.close();
					DBUtil.closeDB(db);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			};
		}).start();
	}

	/**
	 * Matches rows by the GUID stored in preferences and by the image id.
	 */
	public void deleteFavorites(String anchor) {
		SQLiteDatabase db = DBUtil.getDB(context);
		DBUtil.deleteData(db, "favorites", "GUID = ? and IMAGEID = ?",
				new String[] { PreferenceHelper.getGUID(context), anchor });
		DBUtil.closeDB(db);
	}

	/**
	 * Opens and closes its own database handle, separate from the one the sync loop keeps open.
	 */
	public void updateFavorites(String anchor, String status) {
		SQLiteDatabase db = DBUtil.getDB(context);
		String whereClause = "GUID = ? and IMAGEID = ?";
		ContentValues values = new ContentValues();
		values.put(DBUtil.FAVORITES_COLUMNS[6], status);
		DBUtil.updateData(db, "favorites", values, whereClause,
				new String[] { PreferenceHelper.getGUID(context), anchor });
		DBUtil.closeDB(db);
	}

	/**
	 * Returns true only when no row has status 2 and the server answers Type "1". Any other
	 * answer, or any error, gives false.
	 */
	public boolean isNeedUpdate() {
		boolean result = false;
		try {
			SQLiteDatabase db = DBUtil.getDB(context);
			String sql = "select * from favorites where " + DBUtil.FAVORITES_COLUMNS[6] + " = '"
					+ "2" + "'";
			Cursor cursor = DBUtil.queryBySQL(db, sql, null);
			// If a synced row exists, the server is not asked at all.
			if (cursor.getCount() == 0) {
				String url = HostConfig.HOST_WAITER[1] + "/favorites/getUserFavoriteIsNull.json"
						+ "?guid=" + PreferenceHelper.getGUID(context);
				Log.d("Test", "get favorite url : " + url);
				JSONObject jsonObject = HttpGetUtil.getResponseJSON(url);
				Log.d("Test", "get favorite response : " + jsonObject.toString());
				if (jsonObject.getString("Type").equals("1")) {
					return true;
				}
			}
			cursor.close();
			DBUtil.closeDB(db);
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
}
