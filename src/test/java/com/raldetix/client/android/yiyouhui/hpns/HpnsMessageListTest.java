package com.raldetix.client.android.yiyouhui.hpns;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.HostedApp;
import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.ShowADWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push message list: welcome message, read mark, delete, a push arriving, batch mode. */
@RunWith(RobolectricTestRunner.class)
public class HpnsMessageListTest {

	private HpnsDB db;

	@Before
	public void freshMessageStore() {
		// HpnsDB keeps one helper per process; each test has its own app data.
		HpnsDB.getInstance(RuntimeEnvironment.getApplication()).close();
		db = HpnsDB.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void welcomeMessageOpensAndIsMarkedRead() throws Exception {
		ActivityController<HpnsMessageList> c = Robolectric.buildActivity(HpnsMessageList.class).setup();
		ListView list = c.get().findViewById(R.id.lv_content);
		View row = row(list, 0);
		assertEquals(c.get().getString(R.string.hpns_new_msg_content_welcome), text(row));
		assertEquals(View.VISIBLE, row.findViewById(R.id.msg_new).getVisibility());

		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShowADWebActivity.class.getName(), page.getComponent().getClassName());
		String url = page.getStringExtra("url");
		assertEquals(HostedApp.server().getBaseUrl() + "/yipai/yiCoupon_news/wnews.html", url);
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

		c.pause().resume();
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.msg_new).getVisibility());
	}

	@Test
	public void longPressDeletesAMessage() {
		db.insert(7, "long-press-" + System.nanoTime());
		HpnsMessageList screen = Robolectric.buildActivity(HpnsMessageList.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_content);
		assertEquals(2, list.getCount());

		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, list.getItemIdAtPosition(0));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getCount());
		assertEquals(screen.getString(R.string.hpns_new_msg_content_welcome), text(row(list, 0)));
	}

	@Test
	public void emptyListShowsAPushWhenItArrives() {
		db.getDb(true).delete(HpnsDB.TABLE_NAME, null, null);
		ActivityController<HpnsMessageList> c = Robolectric.buildActivity(HpnsMessageList.class).setup();
		HpnsMessageList screen = c.get();
		ListView list = screen.findViewById(R.id.lv_content);
		assertEquals(0, list.getCount());

		String msg = "pushed-" + System.nanoTime();
		db.insert(8, msg);
		screen.sendBroadcast(new Intent("com.hpns.android.intent.RECEIVE"));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, list.getCount());
		assertEquals(msg, text(row(list, 0)));
		// Another push, and the user leaves before the list refreshes.
		screen.sendBroadcast(new Intent("com.hpns.android.intent.RECEIVE"));
		ShadowLooper.idleMainLooper();
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	@Test
	public void batchModeTapTogglesARowCheck() {
		db.insert(9, "batch-" + System.nanoTime());
		HpnsMessageList screen = Robolectric.buildActivity(HpnsMessageList.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_content);
		((BaseDeleteAdapter) list.getAdapter()).setBatchMode(true);
		ShadowLooper.idleMainLooper();

		row(list, 1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(((CheckBox) row(list, 1).findViewById(R.id.msg_check)).isChecked());
		assertEquals(false, ((CheckBox) row(list, 0).findViewById(R.id.msg_check)).isChecked());

		((BaseDeleteAdapter) list.getAdapter()).setBatchMode(false);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.msg_check).getVisibility());
	}

	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.msg_content)).getText().toString();
	}
}
