/*
 * Drives the account screens end to end under Robolectric against a local server reached through
 * HostedApp.server(). The tests cover registering, logging in and out, editing the profile, and
 * the messages shown for empty fields, server failures and no network. Helpers start screens from
 * the intents the app fires, type into form fields and pump the main looper while requests finish.
 * Each test makes its user name unique with System.nanoTime and checks both the server's stored
 * user and the local preferences.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import com.raldetix.client.android.yiyouhui.control.UserInfoOperate;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.HttpGetUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.raldetix.stubserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Robolectric's application for the test, the context every check reads preferences and
	 * strings from.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round idles the main looper, so that results posted back from request threads run,
		// and then sleeps 50 ms; 200 rounds make the limit.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// One last idle and assert make the test fail, rather than pass silently, when the
		// condition never holds.
		ShadowLooper.idleMainLooper();
		assertTrue(condition.getAsBoolean());
	}

	/** Builds the screen the app started last. */
	static <T extends Activity> T next(Class<T> type) {
		// Takes a started intent off Robolectric's record and checks its class; building the
		// screen from that same intent passes its extras along.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The field ids name compound views, so the EditText is found inside each one by its shared id
	 * edittext.
	 */
	static void type(Activity a, int input, String text) {
		((EditText) a.findViewById(input).findViewById(R.id.edittext)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Presses the right button in a screen's title bar, which these tests use to submit a form.
	 */
	static void clickRight(Activity a) {
		a.findViewById(R.id.title).findViewById(R.id.right).performClick();
	}

	/**
	 * Starts the screen the parent asked a result of, lets act work it, and hands the parent its
	 * result.
	 */
	static <T extends Activity> void askFor(Activity parent, Class<T> type, java.util.function.Consumer<T> act) {
		// receiveResult below hands the child's result code and data to the parent's
		// onActivityResult, as if the child had finished.
		Intent asked = shadowOf(parent).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), asked.getComponent().getClassName());
		T child = Robolectric.buildActivity(type, asked).setup().get();
		act.accept(child);
		shadowOf(parent).receiveResult(asked, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** A user the server knows, signed in on the device through the app's own register call. */
	static LocalServer.User signIn(String name) throws Exception {
		// Registers through the app's own HTTP request with a fixed password and stores the answer
		// as a login would; the server's record is returned for checks.
		UserInfoOperate.saveUserInfo(HttpGetUtil.getResponseJSON(
				RequestUrl.getRaldetixRegisterRequestUrl(name, "secret", name + "@mail.com")), app());
		return HostedApp.server().users().get(name);
	}

	@Test
	public void registerFromSettings() throws Exception {
		// Settings leads to login and login leads to register; each next call also checks that the
		// right screen opened.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_login).performClick();
		next(LoginActivity.class).findViewById(R.id.register).performClick();
		RegisterActivity register = next(RegisterActivity.class);
		// A new name on every run, so a name already registered on the server is never reused.
		String name = "reg" + System.nanoTime();
		type(register, R.id.register_username, name);
		type(register, R.id.register_email_address, name + "@mail.com");
		type(register, R.id.register_password, "secret");
		type(register, R.id.register_password_again, "secret");
		register.findViewById(R.id.register).performClick();
		// The register screen finishes once the server's answer arrives; waitFor pumps the looper
		// until then.
		waitFor(register::isFinishing);
		LocalServer.User user = HostedApp.server().users().get(name);
		assertEquals(name + "@mail.com", user.email);
		// The new user's guid is now stored, so getGUID no longer falls back to the device UUID.
		assertEquals(user.guid, PreferenceHelper.getGUID(app()));
		assertEquals(app().getString(R.string.register_success), toast());
	}

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		String name = "login" + System.nanoTime();
		LocalServer.User user = signIn(name);
		// Removing the local user logs out, while the server keeps the account for the logins
		// below.
		PreferenceHelper.clearUserInfo(app());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, "wrong");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> "Wrong password".equals(toast()));
		// A wrong password leaves no user stored.
		assertFalse(CommonUtil.isLogin(app()));
		// Sina sign-in: the SNS stand-in binds no account, so nothing changes.
		login.findViewById(R.id.sina_auth).performClick();
		assertFalse(login.isFinishing());
		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.login).performClick();
		waitFor(login::isFinishing);
		assertEquals(user.guid, PreferenceHelper.getGUID(app()));
		assertEquals(user.accessToken, PreferenceHelper.getString(app(), "access_token", null));
		assertEquals(app().getString(R.string.login_success), toast());
		// The user's history is synced from the server, which marks the time of the sync.
		waitFor(() -> PreferenceHelper.getLong(app(), user.guid, 0L) > 0);
	}

	@Test
	public void signsInPasswordAndMailReachTheServerAsTyped() throws Exception {
		String name = "sign " + System.nanoTime();
		// The space, '+', '&' and '#' would change meaning in an unencoded query string: '+' reads
		// as a space, '&' starts a new parameter and '#' ends the URL. Equal values on the server
		// show they were escaped.
		String password = "p+q&r #1";
		UserInfoOperate.saveUserInfo(HttpGetUtil.getResponseJSON(
				RequestUrl.getRaldetixRegisterRequestUrl(name, password, "a+b@mail.com")), app());
		LocalServer.User user = HostedApp.server().users().get(name);
		assertEquals(password, user.password);
		assertEquals("a+b@mail.com", user.email);
		PreferenceHelper.clearUserInfo(app());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login).performClick();
		// Logging in with the same raw values shows that the login request escapes them too.
		waitFor(login::isFinishing);
		assertEquals(user.guid, PreferenceHelper.getGUID(app()));
	}

	@Test
	public void logoutClearsTheUser() throws Exception {
		signIn("out" + System.nanoTime());
		// An empty avatar file lets the test check that logout deletes it.
		ImageUtil.makeAvtarFile(app());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Button button = settings.findViewById(R.id.setting_login);
		// While signed in, the settings button offers logout; after the click it must offer login
		// again.
		assertEquals(app().getString(R.string.setting_logout), button.getText().toString());
		button.performClick();
		assertFalse(CommonUtil.isLogin(app()));
		// The token is gone, so the null default comes back.
		assertEquals(null, PreferenceHelper.getString(app(), "access_token", null));
		assertFalse(ImageUtil.isExistsAvtarFile(app()));
		assertEquals(app().getString(R.string.setting_login), button.getText().toString());
		assertEquals(app().getString(R.string.logout_message), toast());
	}

	@Test
	public void profileEditsAreStoredByTheServer() throws Exception {
		String name = "me" + System.nanoTime();
		signIn(name);
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		personal.findViewById(R.id.sex).performClick();
		// Item 1 of the sex dialog is what the server later stores as "1".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Signature and email are edited on their own screens, whose results come back through
		// askFor.
		personal.findViewById(R.id.signature).performClick();
		askFor(personal, SignatureActivity.class, sig -> {
			((EditText) sig.findViewById(R.id.content)).setText("hello there");
			clickRight(sig);
		});
		personal.findViewById(R.id.email).performClick();
		askFor(personal, EmailActivity.class, mail -> {
			((EditText) mail.findViewById(R.id.content)).setText("new@mail.com");
			clickRight(mail);
		});
		// The avatar from the camera, then one picked from the gallery.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		personal.findViewById(R.id.avtar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 opened the camera. The test writes a JPEG where the intent's EXTRA_OUTPUT points
		// and reports RESULT_OK, as a camera would.
		Intent shot = shadowOf(personal).getNextStartedActivityForResult().intent;
		writeJpeg(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(personal).receiveResult(shot, Activity.RESULT_OK, new Intent());
		// The avatar file now has content; makeAvtarFile only returns it, since it already exists.
		assertTrue(ImageUtil.makeAvtarFile(app()).length() > 0);
		File picture = writeJpeg(new File(app().getCacheDir(), "pick.jpg"));
		personal.findViewById(R.id.avtar).performClick();
		// Item 1 opens a gallery pick, whose result carries a file URI to the picture written
		// above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(personal).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Saving sends sex, signature, email and avatar together; the server record and the local
		// preferences must then both hold the new values.
		clickRight(personal);
		waitFor(() -> app().getString(R.string.personal_info_success).equals(toast()));
		LocalServer.User user = HostedApp.server().users().get(name);
		assertEquals("1", user.sex);
		assertEquals("hello there", user.description);
		assertEquals("new@mail.com", user.email);
		assertTrue(user.avatar.length > 0);
		assertEquals("1", PreferenceHelper.getString(app(), "sex", null));
		assertEquals("hello there", PreferenceHelper.getString(app(), "description", null));
		assertEquals("new@mail.com", PreferenceHelper.getString(app(), "email", null));
	}

	/**
	 * The device's media scanner, absent under Robolectric: the file the camera writes scans as
	 * itself.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * onCreate must return true for the provider to count as loaded; the other overrides
		 * answer nothing.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Saves a blank 300 by 200 bitmap as a JPEG at quality 90; the file is returned so calls can
	 * nest.
	 */
	private static File writeJpeg(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * Native graphics mode makes Bitmap decode and encode real image data.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void formsSaySoWhenTheServerGivesNoAnswer() throws Exception {
		String name = "noanswer" + System.nanoTime();
		signIn(name);
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		// A gallery provider's stream that tells nothing of its length ahead.
		Uri gallery = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		// Because available() returns 0, the app must read the stream to its end instead of sizing
		// a buffer from available().
		shadowOf(app().getContentResolver()).registerInputStream(gallery,
				new FilterInputStream(new FileInputStream(writeJpeg(new File(app().getCacheDir(), "pipe.jpg")))) {
					@Override
					public int available() {
						return 0;
					}
				});
		personal.findViewById(R.id.avtar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(personal).getNextStartedActivityForResult().intent;
		shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gallery));
		// The picked picture is already in the avatar file before any save.
		assertTrue(ImageUtil.makeAvtarFile(app()).length() > 0);
		String host = HostConfig.HOST_WAITER[0];
		HostConfig.HOST_WAITER[0] = host + "/gone"; // every path under it answers 404
		// The finally block restores the host even if an assertion fails, so later tests still
		// reach the server.
		try {
			clickRight(personal);
			waitFor(() -> app().getString(R.string.personal_info_failed).equals(toast()));
			// Registration through the same broken host must show register_failed as well.
			RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			type(register, R.id.register_username, name + "b");
			type(register, R.id.register_email_address, "b@mail.com");
			type(register, R.id.register_password, "secret");
			type(register, R.id.register_password_again, "secret");
			register.findViewById(R.id.register).performClick();
			waitFor(() -> app().getString(R.string.register_failed).equals(toast()));
		} finally {
			HostConfig.HOST_WAITER[0] = host;
		}
		// The avatar of the failed save goes with the next one.
		clickRight(personal);
		waitFor(() -> app().getString(R.string.personal_info_success).equals(toast()));
		assertTrue(HostedApp.server().users().get(name).avatar.length > 0);
	}

	@Test
	public void emptyFieldsGiveTheCodesMessage() throws Exception {
		// Each form checks its fields before any request; login with no name gives
		// username_pwd_err.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.login).performClick();
		assertEquals(app().getString(R.string.username_pwd_err), toast());

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_email_address, "a@mail.com");
		type(register, R.id.register_password, "secret");
		type(register, R.id.register_password_again, "secret");
		register.findViewById(R.id.register).performClick();
		assertEquals(app().getString(R.string.username_pwd_err), toast());
		type(register, R.id.register_username, "someone");
		type(register, R.id.register_email_address, "");
		register.findViewById(R.id.register).performClick();
		assertEquals(app().getString(R.string.email_err), toast());
		type(register, R.id.register_email_address, "a@mail.com");
		// With a name and an email but one password left empty, register gives pwd_no_match; with
		// both passwords empty it falls back to username_pwd_err.
		type(register, R.id.register_password, "");
		register.findViewById(R.id.register).performClick();
		assertEquals(app().getString(R.string.pwd_no_match), toast());
		type(register, R.id.register_password_again, "");
		register.findViewById(R.id.register).performClick();
		assertEquals(app().getString(R.string.username_pwd_err), toast());
		// Terms not agreed; agreeing again shows them.
		register.findViewById(R.id.register_agree).performClick();
		// The agree box starts checked. The first click unchecks it and register is refused with
		// not_agree; the second click checks it again and opens the terms.
		register.findViewById(R.id.register).performClick();
		assertEquals(app().getString(R.string.not_agree), toast());
		register.findViewById(R.id.register_agree).performClick();
		Intent terms = shadowOf(app()).getNextStartedActivity();
		assertEquals("file:///android_asset/html/tiaokuan.html", terms.getStringExtra("url"));
		// Opening the asset proves that the terms page named in the intent exists; a missing file
		// throws and fails the test.
		app().getAssets().open("html/tiaokuan.html").close();

		EmailActivity email = Robolectric.buildActivity(EmailActivity.class).setup().get();
		clickRight(email);
		assertEquals(app().getString(R.string.email_err), toast());
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class).setup().get();
		clickRight(signature);
		assertEquals(app().getString(R.string.content_empty), toast());
		// A refused form stays open.
		assertFalse(email.isFinishing() || signature.isFinishing() || register.isFinishing());
	}

	@Test
	public void offlineFormsSayTheNetworkIsDown() throws Exception {
		// With no active network each form stops before sending. Register shows check_network,
		// while login and personal show network_unreachable.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, "someone");
		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.login).performClick();
		assertEquals(app().getString(R.string.network_unreachable), toast());
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_username, "someone");
		type(register, R.id.register_email_address, "a@mail.com");
		type(register, R.id.register_password, "secret");
		type(register, R.id.register_password_again, "secret");
		register.findViewById(R.id.register).performClick();
		assertEquals(app().getString(R.string.check_network), toast());
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		clickRight(personal);
		assertEquals(app().getString(R.string.network_unreachable), toast());
	}
}
