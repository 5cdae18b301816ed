package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.client.android.CaptureActivity;
import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.stubserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.raldetix.client.android.yiyouhui.AccountTest.app;
import static com.raldetix.client.android.yiyouhui.AccountTest.askFor;
import static com.raldetix.client.android.yiyouhui.AccountTest.clickRight;
import static com.raldetix.client.android.yiyouhui.AccountTest.toast;
import static com.raldetix.client.android.yiyouhui.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other versions' screens started directly: profile, push history, photo upload, splash and guide. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensBTest {

	@Test
	public void personalSavesTheProfile() throws Exception {
		String name = "np" + System.nanoTime();
		AccountTest.signIn(name);
		NewPersonalActivity personal = Robolectric.buildActivity(NewPersonalActivity.class).setup().get();
		personal.findViewById(R.id.sex).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		personal.findViewById(R.id.signature).performClick();
		askFor(personal, NewSignatureActivity.class, sig -> {
			((EditText) sig.findViewById(R.id.content)).setText("hi");
			clickRight(sig);
		});
		personal.findViewById(R.id.email).performClick();
		askFor(personal, NewEmailActivity.class, mail -> {
			((EditText) mail.findViewById(R.id.content)).setText("np@mail.com");
			clickRight(mail);
		});
		personal.findViewById(R.id.avtar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(personal).getNextStartedActivityForResult().intent;
		Uri picture = Steps.picture(0xff3366cc);
		shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		clickRight(personal);
		waitFor(() -> app().getString(R.string.personal_info_success).equals(toast()));
		LocalServer.User user = HostedApp.server().users().get(name);
		assertEquals("1 hi np@mail.com", user.sex + " " + user.description + " " + user.email);
		assertTrue(user.avatar.length > 0);
	}

	@Test
	public void pushHistoryListsStoredPushesAndATapOpensTheCamera() throws Exception {
		SQLiteDatabase db = DBUtil.getDB(app());
		ContentValues row = new ContentValues();
		row.put("PUSHTIME", "2026-01-02 10:00:00");
		row.put("PUSHTITLE", "Offer");
		row.put("PUSHURL", "http://example.invalid/o.html");
		DBUtil.insertData(db, "PUSHHISTORY", row);
		DBUtil.closeDB(db);
		ListView list = Robolectric.buildActivity(NewPushHistoryActivity.class).setup().get()
				.findViewById(R.id.newPushHistory_pushlist);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent camera = Steps.started(CaptureActivity.class);
		assertEquals("http://example.invalid/o.html", camera.getStringExtra("jpush_url"));
	}
}
