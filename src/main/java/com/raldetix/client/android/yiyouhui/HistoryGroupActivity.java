/*
 * Hosts one of three history screens in a single container under a shared title bar, switching
 * between them in response to broadcasts. The receiver turns each broadcast action into a Handler
 * message whose what code picks the child activity. The handler starts that child through the
 * local activity manager and puts its decor view in the container. The receiver is registered in
 * onStart, which also broadcasts a switch to the main list, and is unregistered in onStop. Back
 * navigation walks up the screens using the static sCurrentShow, which child screens set.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.umeng.analytics.MobclickAgent;

@SuppressWarnings("deprecation")
public class HistoryGroupActivity extends ActivityGroup {
	private LinearLayout mContainer;
	private NewTitleView mNewTitleView;
	private LinearLayout title;
	private String mLastOneDay;
	/**
	 * Static and shared with the child screens. onBackPressed compares it with SINGLE_HISTORY and
	 * SINGLE_HISTORY_RESULT; any other value, including the initial -1, finishes the group.
	 */
	public static int sCurrentShow = -1;
	// show single day history
	public final static int SINGLE_HISTORY = 0;
	// show single result history
	public final static int SINGLE_HISTORY_RESULT = 1;
	// show main page result history 
	public final static int MAIN_HISTORY = -1;

	/**
	 * Broadcast actions that the receiver maps to the message codes above; child screens send them
	 * to ask the group for a different screen.
	 */
	public final static String SWITCH_TO_SINGE_HISTORY = "action_switch_to_singe_history";
	public final static String SWITCH_TO_SINGE_HISTORY_RESULT = "action_switch_to_singe_history_result";
	public final static String SWITCH_TO_MAIN_HISTORY = "action_switch_to_main_history";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_group);
		title = (LinearLayout) findViewById(R.id.group_title);
		mNewTitleView = (NewTitleView) findViewById(R.id.history_group_title);
		mNewTitleView.setLeftOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Built here but registered only in onStart. Each action becomes a message posted to
		// mHandler, so the view swap runs from the handler's queue instead of inside onReceive.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Message msg = new Message();
				if (action.equals(SWITCH_TO_MAIN_HISTORY)) {
					msg.what = MAIN_HISTORY;
					mHandler.sendMessage(msg);
				} else if (action.equals(SWITCH_TO_SINGE_HISTORY)) {
					msg.what = SINGLE_HISTORY;
					// The day string becomes msg.obj, and the SINGLE_HISTORY case stores it in
					// mLastOneDay.
					msg.obj = intent.getStringExtra("one_day");
					mHandler.sendMessage(msg);
				} else if (action.equals(SWITCH_TO_SINGE_HISTORY_RESULT)) {
					msg.what = SINGLE_HISTORY_RESULT;
					// A two-element array, [0] the day and [1] the url, in the order
					// HistoryShowView.launchActivity builds it.
					msg.obj = intent.getStringArrayExtra("single");
					mHandler.sendMessage(msg);
				}
			}
		};
	}

	@Override
	protected void onResume() {

		super.onResume();
		// HistoryResultMainActivity listens for this action and reloads from its first page, so
		// the list is refreshed every time the group resumes.
		Intent intent = new Intent();
		intent.setAction("NOTIFY_ADAPTER_ACTION");
		sendBroadcast(intent);
		/* sync cloud's current item if needed */
		String guid = PreferenceHelper.getGUID(this);
		// The sync URL is HOST_WAITER[0] plus HISTORY_SYNC_HOST, used as a format string. It is
		// filled with the long stored under the guid key (0 when none is stored) and then the guid
		// itself.
		HistoryUtil.syncHistoryCloud(
				getBaseContext(),
				String.format(HostConfig.HOST_WAITER[0]
						+ HostConfig.HISTORY_SYNC_HOST, String
						.valueOf(PreferenceHelper.getLong(getBaseContext(),
								guid, 0L)), guid));
		ActivityUtil.onResume(this);
		MobclickAgent.onResume(this);
	};

	@Override
	protected void onPause() {

		super.onPause();
		ActivityUtil.onPause(this);
		MobclickAgent.onPause(this);
	};

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SWITCH_TO_SINGE_HISTORY);
		filter.addAction(SWITCH_TO_SINGE_HISTORY_RESULT);
		filter.addAction(SWITCH_TO_MAIN_HISTORY);
		// Registration here is paired with unregisterReceiver in onStop, so switches are only
		// handled while the group is started.
		registerReceiver(mReceiver, filter);
		Intent intent = new Intent();
		// Every start sends this, so returning to the group always shows the main list first. This
		// also guarantees that the MAIN_HISTORY case assigns mContainer before any other case uses
		// it.
		intent.setAction(SWITCH_TO_MAIN_HISTORY);
		sendBroadcast(intent);
	}

	@Override
	protected void onStop() {

		super.onStop();
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver;
	@SuppressWarnings("deprecation")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MAIN_HISTORY:
				// mContainer is looked up only in this case; the other two cases rely on it having
				// run first.
				mContainer = (LinearLayout) findViewById(R.id.history_group_layout);
				mContainer.removeAllViews();
				// The title is added back first so it stays above the child's view after
				// removeAllViews.
				mContainer.addView(title);
				Intent intent = new Intent(HistoryGroupActivity.this,
						HistoryResultMainActivity.class);
				// 添加到最上层
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// 取得子Activity窗口，并转为View
				@SuppressWarnings("deprecation")
				Window r = getLocalActivityManager().startActivity(
						"HistoryResultMainActivity", intent);
				// The child's window decor view becomes an ordinary child of the container.
				View view = r.getDecorView();
				mContainer.addView(view);
				// The cast assumes addView gave the view LinearLayout params. Both dimensions are
				// then widened to fill the container.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view
						.getLayoutParams();
				lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
				lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
				view.setLayoutParams(lp);
				break;
			case SINGLE_HISTORY:
				mContainer.removeAllViews();
				mContainer.addView(title);
				Intent intent1 = new Intent(HistoryGroupActivity.this,
						HistorySingleDayActivity.class);
				// 添加到最上层
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// 取得子Activity窗口，并转为View
				mLastOneDay = (String) msg.obj;
				// The day is kept in mLastOneDay so that going back from the result screen can
				// return to this day.
				intent1.putExtra("one_day", mLastOneDay);
				Window r1 = getLocalActivityManager().startActivity(
						"HistorySingleDayActivity", intent1);
				View view1 = r1.getDecorView();
				mContainer.addView(view1);
				LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) view1
						.getLayoutParams();
				lp1.width = LinearLayout.LayoutParams.MATCH_PARENT;
				lp1.height = LinearLayout.LayoutParams.MATCH_PARENT;
				view1.setLayoutParams(lp1);
				break;
			case SINGLE_HISTORY_RESULT:
				mContainer.removeAllViews();
				mContainer.addView(title);
				Intent intent2 = new Intent(HistoryGroupActivity.this,
						HistoryShowView.class);
				// 添加到最上层
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// 取得子Activity窗口，并转为View
				String[] s = (String[]) msg.obj;
				// Index 1 is the url and index 0 is the day, matching the array built by
				// HistoryShowView.launchActivity.
				intent2.putExtra("url", s[1]);
				intent2.putExtra("one_day", s[0]);
				Window r2 = getLocalActivityManager().startActivity(
						"HistoryShowView", intent2);
				View view2 = r2.getDecorView();
				mContainer.addView(view2);
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) view2
						.getLayoutParams();
				lp2.width = LinearLayout.LayoutParams.MATCH_PARENT;
				lp2.height = LinearLayout.LayoutParams.MATCH_PARENT;
				view2.setLayoutParams(lp2);
				break;

			}
		};
	};

	@Override
	public void onBackPressed() {
		// Back goes from a single day to the main list and from a result to its day; from the main
		// list it finishes the group.
		if (sCurrentShow == SINGLE_HISTORY) {
			Intent intent = new Intent();
			intent.setAction(SWITCH_TO_MAIN_HISTORY);
			sendBroadcast(intent);
		} else if (sCurrentShow == SINGLE_HISTORY_RESULT) {
			Intent intent = new Intent();
			intent.setAction(SWITCH_TO_SINGE_HISTORY);
			intent.putExtra("one_day", mLastOneDay);
			sendBroadcast(intent);
		}else
			finish();
	}
}
