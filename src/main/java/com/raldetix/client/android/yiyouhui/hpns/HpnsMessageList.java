/*
 * Lists stored push messages newest first. Tapping a row opens its URL and marks it read, and a
 * long press deletes it after a confirm dialog. onResume rebuilds the list from a fresh query,
 * attaches the item listeners and registers a receiver, which onPause unregisters, so broadcasts
 * refresh the list only while the screen is in front. Refreshes after a delete or a broadcast go
 * through the Handler, which requeries and sets a new adapter. The adapter fills each row from
 * cursor columns and keeps per-row checkbox state, keyed by the row's _id, for batch mode.
 */
package com.raldetix.client.android.yiyouhui.hpns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.ShowADWebActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 推送消息列表的 Activity
 */
public class HpnsMessageList extends Activity {

	/**
	 * Values of the type column; bindView maps each one to an icon.
	 */
	public class MsgType {
		public static final int HPNS_MSG_TYPE_TEAM = 1;
		public static final int HPNS_MSG_TYPE_NEWS = 2;
		public static final int HPNS_MSG_TYPE_ALERT = 3;
	}

	/**
	 * Static, so it is shared across instances; the Handler resets it to 0 on either message.
	 */
	private static int count;
	private static final int BACK = 5;
	public static final int CURSOR_UPDATED = 1;

	/**
	 * The adapter sets this back to true when batch mode ends.
	 */
	private static boolean sFirstFinishAnim = true;

	private HpnsDB helper = null;
	private ListView mListView;
	private ImageView mImgView;
	private MessageAdapter mAdapter;

	// 游标
	private Cursor cursor;

	/**
	 * Created on the main thread, so it runs there and initListView can touch the views.
	 */
	private Handler hander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// There is no break here, so after the list is rebuilt this case falls through and
			// also resets count.
			case CURSOR_UPDATED:
				initListView(HpnsMessageList.this);
			case BACK:
				count = 0;
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hpns_message_list);
		initRes();
		helper = HpnsDB.getInstance(this);
		// The receiver itself is registered in onResume, not here.
		mFilter = new IntentFilter("com.hpns.android.intent.RECEIVE");
	}

	private void initData() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("tang", "position:" + position + "--id" + id);
				// A cursor adapter's getItem returns the cursor moved to that position, so the URL
				// read here belongs to the tapped row.
				Cursor cursor = (Cursor) mAdapter.getItem(position);
				String url = "";
				if (cursor != null) {
					url = cursor
							.getString(cursor.getColumnIndex(HpnsDB.KEY_URL));
				}
				// A row with no URL is only marked read. Since the list isn't requeried here, its
				// new badge changes only on the next rebuild, for example onResume.
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent(HpnsMessageList.this,
							ShowADWebActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("url", url);
					startActivity(intent);
				}
				// The id is the row's _id, which a cursor adapter reports as the item id.
				helper.setRead(id);
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, final long id) {
				final Cursor cursor = (Cursor) mAdapter.getItem(position);
				mAdapter.getCursor();
				new AlertDialog.Builder(HpnsMessageList.this)
						.setTitle(R.string.hpns_msg_delete_title)
						.setMessage(R.string.hpns_msg_delete_content)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Deletes by _id, then posts CURSOR_UPDATED so the list is
										// rebuilt from a new query on the main thread.
										helper.delete(id);
										Message msg = Message.obtain();
										msg.what = CURSOR_UPDATED;
										hander.sendMessage(msg);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create().show();
				return true;
			}
		});

	}

	private void initRes() {
		mListView = (ListView) findViewById(R.id.lv_content);
		mImgView = (ImageView) findViewById(R.id.msg_imgview);
	}

	@SuppressWarnings({ "deprecation" })
	public void initListView(Context context) {
		// Each call runs a fresh query and replaces the adapter with a new one over it.
		cursor = helper.queryAll();
		mAdapter = new MessageAdapter(this, cursor);
		mListView.setAdapter(mAdapter);
		mImgView.setBackgroundResource(R.drawable.activity_top_img);
	}

	protected void onDataSetChanged() {
		initListView(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This closes the shared HpnsDB and clears its singleton, so the next onCreate opens a new
		// helper; a refresh still pending would query the closed helper.
		hander.removeMessages(CURSOR_UPDATED);
		helper.close();
		helper = null;
	}

	// 收到推送消息时刷新列表的广播接收器
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("com.hpns.android.intent.RECEIVE")) {

				Message msg = new Message();
				msg.what = CURSOR_UPDATED;
				// The list is requeried 2000 ms after the broadcast; onDestroy removes a refresh
				// that is still pending.
				hander.sendMessageDelayed(msg, 2000);

			}
		}
	};

	private IntentFilter mFilter;

	protected void onResume() {
		super.onResume();
		initListView(this);
		// Runs on every resume; each listener set here replaces the one before it.
		initData();
		registerReceiver(mReceiver, mFilter);
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume; broadcasts sent while paused are missed, but
		// onResume requeries anyway.
		unregisterReceiver(mReceiver);
		MobclickAgent.onPause(this);
	}

	private class MessageAdapter extends BaseDeleteAdapter {
		private LayoutInflater mInflater;

		public MessageAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A new holder for each bind, used only to group the views looked up here; it isn't
			// stored on the view.
			final ViewHolder holder = new ViewHolder();
			final TextView contextView = (TextView) view
					.findViewById(R.id.msg_content);
			final TextView timeView = (TextView) view.findViewById(R.id.msg_time);
			holder.cbView = (CheckBox) view.findViewById(R.id.msg_check);
			holder.iconView = (ImageView) view.findViewById(R.id.msg_icon);
			holder.newView = (ImageView) view.findViewById(R.id.msg_new);

			// The _id as text is the key into mBatchMap.
			final String msgId = cursor.getString(cursor
					.getColumnIndex(HpnsDB.KEY_ID));
			long time = cursor.getLong(cursor.getColumnIndex(HpnsDB.KEY_TIME));
			// Row time in milliseconds; a time of 0, the column default, formats as the epoch in
			// the device's time zone.
			String datetime = DateFormat
					.format("yyyy-MM-dd kk:mm", time).toString();
			String content = cursor.getString(cursor.getColumnIndex(HpnsDB.KEY_MSG));
			// Read as an int, turned into a string and parsed again below; for example, a stored 2
			// selects the news icon.
			String type = String.valueOf(cursor.getInt(cursor.getColumnIndex(HpnsDB.KEY_TYPE)));
			final String url = cursor.getString(cursor.getColumnIndex(HpnsDB.KEY_URL));
			String read = cursor.getString(cursor.getColumnIndex(HpnsDB.KEY_READ));

			contextView.setText(content);
			timeView.setText(datetime);

			// Values other than 1 to 3 leave the icon as inflated.
			if (Integer.valueOf(type) == MsgType.HPNS_MSG_TYPE_TEAM) {
				holder.iconView.setImageResource(R.drawable.hpns_type_team);
			} else if (Integer.valueOf(type) == MsgType.HPNS_MSG_TYPE_NEWS) {
				holder.iconView.setImageResource(R.drawable.hpns_type_news);
			} else if (Integer.valueOf(type) == MsgType.HPNS_MSG_TYPE_ALERT) {
				holder.iconView.setImageResource(R.drawable.hpns_type_alert);
			}

			// read is 0 or 1 from the table default and setRead; 1 hides the new badge, and any
			// other value shows it.
			if (Integer.valueOf(read) == 1) {
				holder.newView.setVisibility(View.INVISIBLE);
			} else {
				holder.newView.setVisibility(View.VISIBLE);
			}

			// In batch mode the checkbox is shown and restored from mBatchMap; outside batch mode
			// it is hidden.
			if (mIsBatchMode) {
				if (holder.cbView.getVisibility() == View.GONE) {
					holder.cbView.setVisibility(View.VISIBLE);
				}
				if (mBatchMap.containsKey(msgId)) {
					holder.cbView
							.setChecked(mBatchMap.get(msgId));
				}
			} else {
				if (holder.cbView.getVisibility() == View.VISIBLE) {
					holder.cbView.setVisibility(View.GONE);
				}
			}
			// Each bound row gets a false entry the first time, so the toggle below always finds a
			// value to unbox.
			if (!mBatchMap.containsKey(msgId)) {
				mBatchMap.put(msgId, false);
			}

			if (mIsBatchMode) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips this row's checked state and redraws, so bindView applies the new
						// state to the checkbox.
						mBatchMap.put(msgId,
								!mBatchMap.get(msgId));
						notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		protected void setBatchMode(boolean b) {
			super.setBatchMode(b);
			if (!b) {
				sFirstFinishAnim = true;
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			View view = mInflater.inflate(R.layout.message_item, null);
			return view;
		}
	}

	/**
	 * bindView fills the checkbox and image fields but keeps the two text views in local variables
	 * instead.
	 */
	class ViewHolder {
		public TextView contextView;
		public TextView timeView;
		public CheckBox cbView;
		public ImageView iconView;
		public ImageView newView;
	}

}
