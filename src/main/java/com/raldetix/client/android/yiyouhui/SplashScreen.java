/*
 * Shows a splash image for one second, then opens the pager screen when the stored "apkVersion"
 * differs from the installed version code (and saves the new code), or MainActivity when they
 * match. While it waits, a background thread sets "isNeedUpdate" on a version change and copies
 * the bundled "html/raldetix3" assets into private storage if the SD card is ready, and a location
 * lookup starts. Each resume registers the device uuid as the push alias, with tags that depend on
 * a push file.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.raldetix.client.android.viewpager.MyViewPagerActivity;
import com.raldetix.client.android.yiyouhui.service.LocationByBaidu;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashSet;
import java.util.Set;

public class SplashScreen extends Activity {

	private ImageView splashImageView;

	private Context context;
	private static final int CHANGE_ACTIVITY = 0;
	private final int DELAYTIME = 1000;
	private Handler mHandler;
	private LocationByBaidu location;

	/**
	 * Opens the splash screen from any context, such as the launcher shortcut built in
	 * createShortCut.
	 */
	public static void startSplashScreen(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, SplashScreen.class);
		context.startActivity(intent);
	}

	/**
	 * Drops the activity's references; onDestroy calls it last, after the pending screen change is
	 * removed.
	 */
	private void releaseResource() {
		if (context != null) {
			context = null;
		}

		if (mHandler != null) {
			mHandler = null;
		}

		if (splashImageView != null) {
			splashImageView = null;
		}

		if (location != null) {
			location = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		splashImageView = (ImageView) findViewById(R.id.splashImgView);
		context = this;

		location = new LocationByBaidu(this);

		// A user who is not logged in gets the device uuid saved as their guid.
		if (!CommonUtil.isLogin(context)) {
			PreferenceHelper.setGuid(this, ContextUtil.getDeviceUuid(this));
		}
		
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CHANGE_ACTIVITY:
					System.gc();
					int currentVersion = ContextUtil.getAppVersionCode(context);
					int version = PreferenceHelper.getInt(context, "apkVersion", 0);
					// The stored value defaults to 0, so a first install always takes the pager
					// branch; with version code 12 stored as 11 the pager opens and 12 is saved,
					// and the next launch finds them equal and opens MainActivity.
					if(currentVersion != version){
						Intent intent = new Intent(context, MyViewPagerActivity.class);
						startActivity(intent);
						PreferenceHelper.setInt(context, "apkVersion", currentVersion);
					}else {
					startActivity(new Intent(context, MainActivity.class));
					}
					overridePendingTransition(R.anim.fade, 0);
					break;
				default:
					break;
				}
			}

		};

		// The one-second delay is the splash duration; onBackPressed and onDestroy cancel this
		// message.
		mHandler.sendEmptyMessageDelayed(CHANGE_ACTIVITY, DELAYTIME);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int currentVersion = ContextUtil.getAppVersionCode(context);
				int version = PreferenceHelper.getInt(context, "apkVersion", 0);
				if (currentVersion != version) {
					PreferenceHelper.setBoolean(context, "isNeedUpdate", true);
				}
				// The asset copy is skipped when the SD card is not ready.
				if (FileUtil.isSDcardReady()) {
					FileUtil.copyAssetsDirectoryToSdcard(
							context,
							"html/raldetix3",
							FileUtil.getPrivateDirectory(context, "html/raldetix3").getAbsolutePath());
				}
				System.gc();
			}
		}).start();

	location.getLocation();	
	}

	@Override
	public void onBackPressed() {
		// Removing the pending message first stops the next screen from opening after the user has
		// backed out.
		mHandler.removeMessages(CHANGE_ACTIVITY);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Clearing the view here makes the next onResume call finish(), so coming back to this
		// activity after it has paused closes it instead of showing the splash again.
		splashImageView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		if (splashImageView != null) {
			splashImageView.setImageResource(R.drawable.splash);
		} else {
			finish();
		}

		String alias = ContextUtil.getDeviceUuid(context);
		Log.d("Test", "alias : " + alias);
		String[] sArray = new String[] { "expaipush" };
		// The set holds the single tag "expaipush"; LinkedHashSet keeps insertion order.
		Set<String> tagSet = new LinkedHashSet<String>();
		for (String sTagItme : sArray) {
			tagSet.add(sTagItme);
		}
		// Tags are registered only when the push file exists; otherwise only the alias is set and
		// tags are passed as null.
		if (FileUtil.isPushFileExits()) {
			JPushInterface.setAliasAndTags(context, alias, tagSet);
		} else {
			JPushInterface.setAliasAndTags(context, alias, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		location.releaseBaiduMap();
		// The delayed screen change would run after the context below is released.
		mHandler.removeMessages(CHANGE_ACTIVITY);
		releaseResource();
	}

	/**
	 * Broadcasts a launcher request for a home-screen shortcut, named after the app with its logo
	 * icon, that opens SplashScreen; "duplicate" is false.
	 */
	public void createShortCut() {
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.logo);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent intent1 = new Intent(getApplicationContext(), SplashScreen.class);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent1);
		sendBroadcast(shortcutintent);
	}
}
