package com.raldetix.client.android.yiyouhui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.MyDialog;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.raldetix.stubserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.raldetix.client.android.yiyouhui.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another version's sign-in, register, share binding, comment, favourites and settings screens,
 * started directly.
 */
@RunWith(RobolectricTestRunner.class)
public class NewScreensATest {

	private final String base = HostedApp.server().getBaseUrl();

	@Test
	public void newLoginSignsInAgainstTheServer() throws Exception {
		String name = "nl" + System.nanoTime();
		String guid = HistoryTest.register(name);
		NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		// Weibo sign-in: the SNS stand-in binds no account, so nothing changes.
		login.findViewById(R.id.sina_auth).performClick();
		login.findViewById(R.id.tencent_auth).performClick();
		assertFalse(login.isFinishing() || CommonUtil.isLogin(app()));
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.login).performClick();
		waitFor(login::isFinishing);
		assertEquals(guid, PreferenceHelper.getGUID(app()));
		assertEquals(app().getString(R.string.login_success), toast());
		// The user's history is synced from the server, which marks the time of the sync.
		waitFor(() -> PreferenceHelper.getLong(app(), guid, 0L) > 0);
	}

	@Test
	public void newRegisterCreatesTheAccount() throws Exception {
		NewRegisterActivity register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
		String name = "nr" + System.nanoTime();
		type(register, R.id.register_username, name);
		type(register, R.id.register_email_address, name + "@mail.com");
		type(register, R.id.register_password, "secret");
		type(register, R.id.register_password_again, "secret");
		register.findViewById(R.id.register).performClick();
		waitFor(register::isFinishing);
		LocalServer.User user = HostedApp.server().users().get(name);
		assertEquals(name + "@mail.com", user.email);
		assertEquals(user.guid, PreferenceHelper.getGUID(app()));
		assertEquals(app().getString(R.string.register_success), toast());
	}

	@Test
	public void newShareSettingBindsNoAccountWithoutTheSnsService() {
		NewShareSettingActivity share = Robolectric.buildActivity(NewShareSettingActivity.class).setup().get();
		for (int id : new int[] { R.id.sina, R.id.tencent, R.id.renren }) {
			SettingItemCellView cell = share.findViewById(id);
			cell.performClick();
			assertFalse(cell.isSettingItemSelected());
		}
		assertFalse(share.isFinishing());
	}

	@Test
	public void newMessagePostsTheCommentAndOffersBinding() throws Exception {
		String guid = signIn("nm" + System.nanoTime()).guid;
		String photo = HistoryTest.upload(guid, System.currentTimeMillis());
		Intent comment = new Intent().putExtra("image", photo).putExtra("category", "5")
				.putExtra("requestUrl", base + "/raldetix3/addComment.json");
		NewMessageActivity message = Robolectric.buildActivity(NewMessageActivity.class, comment).setup().get();
		// Sharing to a platform that is not bound offers to bind it.
		message.findViewById(R.id.renren).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(NewShareSettingActivity.class.getName(),
				shadowOf(message).getNextStartedActivity().getComponent().getClassName());
		String text = "nice " + System.nanoTime();
		((EditText) message.findViewById(R.id.content)).setText(text);
		clickRight(message);
		waitFor(message::isFinishing);
		assertTrue(HostedApp.server().comments().stream().anyMatch(c -> text.equals(c.get("content"))
				&& photo.equals(c.get("imageId")) && guid.equals(c.get("guid"))));
	}

	@Test
	public void newFavoriteShowsTheUsersFavouritesAndTheirComments() throws Exception {
		String guid = signIn("nf" + System.nanoTime()).guid;
		String image = base + "/yipai/image/" + System.nanoTime() + ".jpg";
		HistoryTest.get("/favorites/addCollection.json?guid=" + guid + "&deviceId=d&imageId=p&createTime=1&imageUrl=" + image);
		NewFavoriteActivity fav = Robolectric.buildActivity(NewFavoriteActivity.class).setup().get();
		WebView web = fav.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(base + "/raldetix3/yyh/getMyCollect.html?guid=" + guid, page);
		assertTrue(Steps.get(page).contains(image));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "yipai::comment?r=" + base
				+ "/raldetix3/addComment.json?i=7&c=5@@detailPageUrl=" + base + "/d@@imageUrl=" + image));
		Intent message = shadowOf(fav).getNextStartedActivity();
		assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
		assertEquals(base + "/raldetix3/addComment.json", message.getStringExtra("requestUrl"));
		assertEquals("7", message.getStringExtra("image"));
		// A comment link that lacks its parts opens nothing; a link to another site, the browser.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "yipai::comment?r=" + base));
		assertNull(shadowOf(fav).getNextStartedActivity());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.invalid/news.html"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(fav).getNextStartedActivity().getAction());
	}

	@Test
	public void newSettingOpensTheOtherVersionsScreensChecksTheVersionAndLogsOut() throws Exception {
		NewSettingActivity setting = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
		assertEquals(app().getString(R.string.setting_login), ((Button) setting.findViewById(R.id.setting_login)).getText());
		setting.findViewById(R.id.user_info).performClick();
		assertEquals(NewLoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		signIn("ns" + System.nanoTime());
		int[] items = { R.id.user_info, R.id.share_setting, R.id.more_favourite, R.id.more_push_history, R.id.more_history,
				R.id.feed_back, R.id.app_suggest };
		Class<?>[] screens = { NewPersonalActivity.class, NewShareSettingActivity.class, NewFavoriteActivity.class,
				NewPushHistoryActivity.class, HistoryGroupActivity.class, AppSuggestActivity.class, AppSuggestActivity.class };
		for (int i = 0; i < items.length; i++) {
			setting.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		}
		// The server offers no newer version.
		setting.findViewById(R.id.check_new).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog answer = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.update_already_new),
				((TextView) answer.findViewById(R.id.dialog_app_update_content)).getText().toString());
		answer.findViewById(R.id.dialog_app_update_button_middle).performClick();
		setting.findViewById(R.id.setting_login).performClick();
		assertFalse(CommonUtil.isLogin(app()));
		assertEquals(app().getString(R.string.logout_message), toast());
	}
}
