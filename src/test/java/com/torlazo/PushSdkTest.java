package com.torlazo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.HostedApp;
import com.torlazo.hpe.SDK;
import com.torlazo.hpe.Service;
import com.torlazo.hpe.jni.HpnsEngine;
import com.torlazo.richpush.Popup;
import com.torlazo.richpush.richContentTypeView;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.DbConnector;
import unnamed.HpnsStatistics;
import unnamed.HttpPostThread;
import unnamed.RichPushStats;
import unnamed.StatisticsDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push SDK fragment: its popup and page screens, its public calls and its post-response
 * receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {

	private Application app;
	private String base;

	@Before
	public void pointAtLocalServer() {
		app = RuntimeEnvironment.getApplication();
		base = HostedApp.server().getBaseUrl();
		System.setProperty("hpns.push.host", base);
		System.setProperty("hpns.stats.host", base);
		RichPushStats.reportUrl = base + "/advertisement/report.php";
	}

	@Test
	public void popupShowsEachTypeAndItsButtonRunsTheAction() throws Exception {
		Object[][] types = { { 1, "open", "http://ad.test/page" }, { 2, "download", "http://ad.test/a.apk" },
				{ 3, "call", "tel:10086" }, { 5, "open", null } };
		for (Object[] t : types) {
			int type = (Integer) t[0], adId = 7100 + type;
			Popup popup = showPopup(type, adId, (String) t[2]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("title " + type, shadowOf(dialog).getTitle());
			assertEquals("content " + type, shadowOf(dialog).getMessage());
			assertEquals(t[1], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent opened = shadowOf(popup).getNextStartedActivity();
			assertEquals(t[2], opened == null ? null : opened.getDataString());
			assertTrue(popup.isFinishing());
			if (type != 5) {
				waitFor(() -> posted("/advertisement/report.php", "events", adId + "_1_2_"));
			}
		}
		assertTrue(posted("/advertisement/report.php", "events", "7101_1_5_"));
	}

	@Test
	public void popupOfUnknownTypeShowsOkAndOpensNothing() throws Exception {
		Popup popup = showPopup(9, 7209, "http://ad.test/x");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(popup).getNextStartedActivity());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void reportsLeftUnansweredAreSentAgainWithTheNext() throws Exception {
		// The push server is down: the report gets an empty response and its event is kept.
		String down = "http://127.0.0.1:1/advertisement/report.php";
		RichPushStats.reportUrl = down;
		showPopup(9, 7301, null);
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> down.equals(i.getStringExtra("URL"))));
		ShadowLooper.idleMainLooper();
		RichPushStats.reportUrl = base + "/advertisement/report.php";
		showPopup(9, 7302, null);
		waitFor(() -> posted("/advertisement/report.php", "events", "7302_1_5_"));
		assertTrue(posted("/advertisement/report.php", "events", "7301_1_5_"));
		// The server's "success" empties the store.
		waitFor(() -> DbConnector.getInstance(app).queryMessages().getCount() == 0);
	}

	@Test
	public void receiverKeepsTheTokenIndexThePushServerGives() throws Exception {
		new HttpPostThread(app, base + "/advertisement/posttoken.php",
				Arrays.asList(new BasicNameValuePair("token", "t-7401"))).start();
		waitFor(() -> app.getSharedPreferences("hpns", Context.MODE_PRIVATE).contains("index"));
		String index = app.getSharedPreferences("hpns", Context.MODE_PRIVATE).getString("index", null);
		assertEquals("t-7401", HostedApp.server().statistics().get(Integer.parseInt(index) - 1).get("token"));
		assertEquals(1, RichPushStats.indexState);
		// The response goes to this app's receiver alone.
		assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> i.hasExtra("URL")).findFirst().get().getPackage());
	}

	@Test
	public void richContentTypeViewLoadsItsUrl() {
		String url = base + "/raldetix3/barcodeSearch.html?bc=rich7501";
		Intent intent = new Intent(app, richContentTypeView.class).putExtra("param", url).putExtra("title", "Rich 7501");
		richContentTypeView view = Robolectric.buildActivity(richContentTypeView.class, intent).setup().get();
		WebView web = (WebView) view.findViewById(view.getResources().getIdentifier("wv_url", "id", app.getPackageName()));
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		TextView title = (TextView) view.findViewById(view.getResources().getIdentifier("rp_tv_title", "id", app.getPackageName()));
		assertEquals("Rich 7501", title.getText().toString());
	}

	@Test
	public void registerAndUnregisterReachThePushService() throws Exception {
		SDK.onRegister(app);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.hpns.android.intent.REGISTER", register.getAction());
		assertEquals(1001, register.getIntExtra("appId", 0));
		assertEquals("raldetix", register.getStringExtra("accountId"));
		runService(register);
		runService(shadowOf(app).getNextStartedService()); // the push service's answer to the SDK's Service
		assertTrue(HpnsEngine.getInstance(app).nmsQueryRegIdViaAppId(1001).length() > 0);
		assertTrue(app.getSharedPreferences("hpns", Context.MODE_PRIVATE).contains("first_reg_time"));

		SDK.onUnregister(app);
		Intent unregister = shadowOf(app).getNextStartedService();
		assertEquals("com.hpns.android.intent.UNREGISTER", unregister.getAction());
		PendingIntent answer = unregister.getParcelableExtra("app");
		assertTrue(shadowOf(answer).isImmutable());
		assertEquals(app.getPackageName(), shadowOf(answer).getSavedIntent().getPackage());
		runService(unregister);
		assertEquals("", HpnsEngine.getInstance(app).nmsQueryRegIdViaAppId(1001));
	}

	@Test
	public void statisticsPostCountsAndNetErrors() throws Exception {
		SDK.appReceiveOneMsg(app, "7601");
		SDK.appReceiveOneMsg(app, "7601");
		assertEquals(2, StatisticsDb.getMsgCount("7601"));
		ServiceController<Service> service = Robolectric.buildService(Service.class).create();
		// The daily timer fires.
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		runService(shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent());
		waitFor(() -> posted("/collection/index.php", "msgCountInfo", "7601__2;"));
		HpnsStatistics.setNetErrorType(3);
		waitFor(() -> posted("/collection/net_error.php", "netErrorType", "\"errorType\":3"));
		service.destroy();
	}

	private Popup showPopup(int type, int adId, String param) {
		Intent intent = new Intent(app, Popup.class).putExtra("type", type).putExtra("adid", adId).putExtra("seq", 1)
				.putExtra("title", "title " + type).putExtra("content", "content " + type).putExtra("param", param);
		return Robolectric.buildActivity(Popup.class, intent).setup().get();
	}

	/** As the device would: the service the intent names, or the one declared for its action. */
	private void runService(Intent intent) throws Exception {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
	}

	private static boolean posted(String path, String key, String part) {
		for (Map<String, String> rec : HostedApp.server().statistics()) {
			if (path.equals(rec.get("path")) && rec.get(key) != null && rec.get(key).contains(part)) {
				return true;
			}
		}
		return false;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
