/*
 * Shows the main screen: a web view with a local bubble navigation page laid over an embedded
 * scanning activity (the zxing capture screen or a front-camera screen) that runs inside this
 * activity group. The web view, the scanner and this class talk by broadcasts. Page load events
 * and decode results arrive in MyBroadcastReceiver, and this class sends resume, pause, light,
 * zoom and manual-shot actions back. Whether the home page is showing decides whether capture is
 * resumed full screen or paused. mHandler carries results from the update check and barcode lookup
 * threads back to the main thread. onCreate must run init before initSet, because initSet wires
 * the views, handler and receiver that init creates.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.global.GlobalConstants;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.model.BubbleItems;
import com.raldetix.client.android.yiyouhui.service.UpdateHtmlService;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HttpUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.google.zxing.client.android.CaptureActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MainActivity extends ActivityGroup implements View.OnClickListener {
	private final String TAG="MainActivity";
	/**
	 * Dialog id passed to showDialog from the handler and matched in onCreateDialog.
	 */
	private final int DLG_NET_ERROR=1;
	private LinearLayout captureParentLayout;
	private MyWebView mWebView=null;
	private ImageView leftImageView=null,moreImageView=null,takeImageView=null,lightImageView=null,switchiImageView=null;
	private ProgressBar loadingBar=null;
	private MyBroadcastReceiver mReceiver=null;
	private View mView=null;
	private Handler mHandler=null;
	/**
	 * Milliseconds before onResume's capture message is handled, so the message runs after
	 * onResume has returned and the freshly added scanner view is running.
	 */
	private final int DELAY_TIME=500;//延迟0.5s
	/**
	 * Codes handled by the Handler built in init; background threads send them because views may
	 * only change on the main thread.
	 */
	private final int MSG_NO_NETWORK=0,MSG_OPEN_CAPTURE=1,MSG_CLOSE_CAPTURE=2;
	/**
	 * Changed only by the light button; decides which light broadcast the next click sends and
	 * which icon shows.
	 */
	private boolean isFrontLightOn=false;
	/**
	 * Selects which embedded activity onResume and the switch button start.
	 */
	private boolean isFrontCamera=false;
	/**
	 * Back presses counted on the home page: the first shows a toast and the second finishes. It
	 * is reset only by the finishing press, so a first press followed much later by a second still
	 * exits.
	 */
	private int count=0;
	
	//双指放大缩小
	private float distance=0.0f,y0=0.0f,y1=0.0f,x0=0.0f,x1=0.0f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Test", TAG+" : onCreate");
		setContentView(R.layout.activity_main);
		// init must run first: initSet uses the views, handler and receiver it creates.
		init();
		initSet();
		checkNew();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		ActivityUtil.onResume(this);
		super.onResume();
		// The scanner view is rebuilt on every resume, because onPause removes it.
		if (isFrontCamera) {
			initFrontCamera();
		} else {
			initCapture();
		}
		// With an empty start URL or a hidden web view, no capture message is posted and capture
		// keeps whatever state it was created in.
		if(mWebView.getVisibility()==View.VISIBLE && !mWebView.getStartUrl().equals("")){
			// The home page resumes capture; any other page pauses it and hides the light and
			// switch buttons.
			if(mWebView.getStartUrl().contains("bubbleNavigation.html")){
				mHandler.sendEmptyMessageDelayed(MSG_OPEN_CAPTURE, DELAY_TIME);
			}else{
				mHandler.sendEmptyMessageDelayed(MSG_CLOSE_CAPTURE, DELAY_TIME);
			}
		}
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
		// Drops the embedded scanner view; onResume adds a new one.
		removeCapture();
		ActivityUtil.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("Test", TAG+" : onDestroy");
		// Pairs with the registration made from initSet.
		unregisterReceiver(mReceiver);
		releaseResource();
		ActivityUtil.sendExit(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.base_main_take:
			
			// On the home page, or while the web view is hidden, the shutter button asks the
			// scanner for a manual shot by broadcast; on any other page it returns to the home
			// page instead.
			if((mWebView.getVisibility()==View.INVISIBLE ||
					mWebView.getStartUrl().contains("bubbleNavigation.html"))){
				MobclickAgent.onEvent(getApplicationContext(), "takepic", "takepic_by_person");
				Intent intent=new Intent();
				intent.setAction("MANUAL_TAKE_PICTURE");
				sendBroadcast(intent);
				Log.d(TAG, "send : MANUAL_TAKE_PICTURE");
			}else{
				loadHomeUrl();
			}
			break;
		case R.id.base_main_left:
			// "7" is the upload category id that choosePic stores before opening the picker.
			choosePic("7");
			break;	
		case R.id.base_main_more:
			Intent settingIntent=new Intent(getApplicationContext(), SettingActivity.class);
			startActivity(settingIntent);
			break;
		case R.id.base_main_light:
			// The flag flips whether or not the scanner acts on the broadcast, so the icon follows
			// this local flag, not the real light state.
			if (isFrontLightOn) {
				Intent intent=new Intent();
				intent.setAction("CLOSE_FRONT_LIGHT");
				sendBroadcast(intent);
				isFrontLightOn=false;
				lightImageView.setImageResource(R.drawable.scan_flash_off);
			} else {
				Intent intent=new Intent();
				intent.setAction("OPEN_FRONT_LIGHT");
				sendBroadcast(intent);
				isFrontLightOn=true;
				lightImageView.setImageResource(R.drawable.scan_flash_on);
			}
			
			break;
		case R.id.base_main_switch_camera:
			// Flips the flag and replaces the embedded view at once; onResume later rebuilds from
			// the same flag.
			if (isFrontCamera) {
				isFrontCamera=false;
				initCapture();
			} else {
				isFrontCamera=true;
				initFrontCamera();
			}
			
			break;	
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful picks continue. The request code is the choose_pic view id that
		// choosePic used.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case R.id.choose_pic:
				try {
					Intent intent = new Intent(this,ImageUploadActivity.class);
					// If the picker returns no data, the exception is caught and printed and no
					// upload screen opens.
					intent.putExtra("imgUri", data.getData().toString());
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	private void init(){
		captureParentLayout=(LinearLayout)findViewById(R.id.captureParent);
		mWebView = (MyWebView) findViewById(R.id.main_webview);
		leftImageView = (ImageView) findViewById(R.id.base_main_left);
		moreImageView = (ImageView) findViewById(R.id.base_main_more);
		takeImageView = (ImageView) findViewById(R.id.base_main_take);
		lightImageView = (ImageView) findViewById(R.id.base_main_light);
		switchiImageView = (ImageView) findViewById(R.id.base_main_switch_camera);
		loadingBar = (ProgressBar) findViewById(R.id.main_loading);
		mReceiver = new MyBroadcastReceiver();
		// Created on the main thread in onCreate, so handleMessage runs there even when a worker
		// thread sends the message.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case MSG_NO_NETWORK:
					showDialog(DLG_NET_ERROR);
					break;
				case MSG_OPEN_CAPTURE:
					openCapture(); 
					break;
				case MSG_CLOSE_CAPTURE:
					closeCapture();
					break;
				}
			}
		};
	}
	
	private void initSet(){
		leftImageView.setOnClickListener(this);
		moreImageView.setOnClickListener(this);
		takeImageView.setOnClickListener(this);
		lightImageView.setOnClickListener(this);
		switchiImageView.setOnClickListener(this);
		// Web view touches go to the pinch detector as well; because it returns false, the web
		// view still handles them.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onMyTouchEvent(event);
			}
		});
		registerReceiver();
		mWebView.setPageName("MainActivity");
		// A URL in the launching intent's extra replaces the home page as the first page.
		String url=getIntent().getStringExtra("jpush_url");
		if(url!=null){
			mWebView.loadUrl(url);
		}else{
			loadHomeUrl();
		}
		setDomain();
	}
	
	//注册广播接收器，接收webview、相机的消息
	private void registerReceiver(){
		// Every action that MyBroadcastReceiver branches on is listed here; a new branch needs its
		// action added too, or it never fires.
		IntentFilter filter=new IntentFilter();
		filter.addAction("ACTION_LOAD_ERROR");
		filter.addAction("ACTION_LOAD_START");
		filter.addAction("ACTION_LOAD_FINISH");
		filter.addAction("ACTION_LOAD_SHOULD_OVERRIDE_URL");
		
		filter.addAction("DECODE_SUCCESS");
		filter.addAction("ACTION_SHOW_TOAST");
		filter.addAction("MAIN_LOAD_NEW_URL");
		
		filter.addAction("FRONT_LIGHT_UNSUPPORT");
		filter.addAction("FRONT_LIGHT_SUPPORT");
		
		filter.addAction("FRONT_CAMERA_UNSUPPORT");
		filter.addAction("FRONT_CAMERA_SUPPORT");
		
		// Only senders holding the app's signature permission (the app itself) reach it.
		registerReceiver(mReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
	}
	
	private void openCapture(){
		// Goes full screen, then tells the scanner to resume. The light and switch buttons
		// reappear only when the scanner later reports support.
		CommonUtil.setFullScreen(this);
		Intent intent=new Intent();
		intent.setAction("CAPTURE_RESUME");
		sendBroadcast(intent);
		Log.d(TAG, "send : CAPTURE_RESUME");
	}
	
	private void initFrontCamera(){
		// Clearing first keeps exactly one embedded decor view in the layout; the fixed id lets
		// the local activity manager reuse the same slot.
		captureParentLayout.removeAllViews();
		Intent intent=new Intent(getApplicationContext(), CameraActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		Window subWindow=getLocalActivityManager().startActivity("CameraActivity", intent);
		mView=subWindow.getDecorView();
		captureParentLayout.addView(mView);
	}
	
	private void initCapture(){
		// Same steps as initFrontCamera, but for the capture activity. It is told which camera to
		// use through the extra.
		captureParentLayout.removeAllViews();
		Intent intent=new Intent(getApplicationContext(), CaptureActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		intent.putExtra("isFrontCamera", isFrontCamera);
		Window subWindow=getLocalActivityManager().startActivity("CaptureActivity", intent);
		mView=subWindow.getDecorView();
		captureParentLayout.addView(mView);
	}
	
	private void removeCapture(){
		captureParentLayout.removeAllViews();
	}
	
	private void closeCapture(){
		// Leaves full screen and hides the light and switch buttons before telling the scanner to
		// pause.
		CommonUtil.exitFullScreen(this);
		lightImageView.setVisibility(View.GONE);
		switchiImageView.setVisibility(View.GONE);
		Intent intent=new Intent();
		intent.setAction("CAPTURE_PAUSE");
		sendBroadcast(intent);
		Log.d(TAG, "send : CAPTURE_PAUSE");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed; other keys get the default handling.
		boolean res=true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Away from home, back navigates within the web view; on the home page two presses are
			// needed to exit.
			if(!mWebView.getStartUrl().contains("bubbleNavigation.html")){
				goback();
			}else{
				if(count==0){
					count++;
					Toast.makeText(this, getString(R.string.back_message), Toast.LENGTH_SHORT).show();
				}else if(count==1){
					count=0;
					finish();
				}
			}
		}else{
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	
	private void goback() {
		if (mWebView != null) {
			// A page matching a bubble item goes straight home instead of stepping back. With no
			// history, home is loaded as well.
			if (mWebView.canGoBack()) {
				if(getLocalUrlIndex(mWebView.getStartUrl())!=-1){
					loadHomeUrl();
				}else{
					mWebView.goBackURL();
				}
			} else {
				loadHomeUrl();
			}
		}
	}
	
	private void releaseResource(){
		// Drops the layout reference and clears web view history when the activity is destroyed.
		if(captureParentLayout!=null){
			captureParentLayout=null;
		}
		mWebView.clearHistory();
	}
	
	private void loadHomeUrl(){
		// Clearing history first makes home the oldest entry, so pages opened from home can step
		// back no further than home.
		mWebView.clearHistory();
		mWebView.loadUrl(FileUtil.getHtmlRaldetix3Path(getApplicationContext())+"/bubbleNavigation.html");
	}
	
	/**
	 * 检测版本更新
	 */
	private void checkNew() {
		// Runs on a worker thread because it makes a network call. Example: the server sends
		// version 12 and the installed code is 11, so the update path runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 获取服务器版本信息
				String serverResponse = HttpUtil.getVersion(getApplicationContext());
				Log.d("versionDebug", "version in server : " + serverResponse);
				// Stays -1 if the response has no "version", so currentVersion < version is false
				// and the else branch records the installed version.
				int version = -1;
				try {
					JSONObject obj = new JSONObject(serverResponse);
					if (obj.has("version")) {
						version = Integer.parseInt(obj.getString("version"));
					}
					if(obj.has("bubbleVersion")){
						String bubbleVersion=obj.getString("bubbleVersion");
						String currentBubbleVersion=PreferenceHelper.getString(getApplicationContext(), "bubbleVersion", "");
						// Any difference, not only a newer value, starts the bubble resource
						// update service with the server's value.
						if(!bubbleVersion.equals(currentBubbleVersion)){
							// 需要跟新本地的bubble资源文件
							Intent intent=new Intent(getApplicationContext(), UpdateHtmlService.class);
							intent.setAction("ACTION_UPDATE_BUBBLE");
							intent.putExtra("bubbleVersion", bubbleVersion);
							getApplicationContext().startService(intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure skips the version comparison entirely, so no preferences
					// change.
					return;
				}
				int currentVersion = ContextUtil.getAppVersionCode(MainActivity.this);
				// Without a downloaded apk path, the settings screen opens flagged for a new
				// version; otherwise the stored apk is handed to the installer.
				if (currentVersion < version) {
					// 获取的服务器版本号比现有版本号大，需要下载新apk
					if (isUrlEmpty()) {
						// apk新版本文件为空，需要重新下载
						Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
						intent.putExtra("NewVersion", true);
						startActivity(intent);
					} else {
						updateApk();
					}
				} else {
					// 用户安装最新版，将版本信息存放到preference中
					// 用户使用的版本号
					PreferenceHelper.setString(getApplicationContext(), "apkVersionName",
							ContextUtil.getAppVersionName(getApplicationContext()));
					// 用户下载的apk新版本文件的内存存储路径
					PreferenceHelper.setString(getApplicationContext(), GlobalConstants.UPDATE_APK_LOCAL_URL_KEY, "");
				}
			}
		}).start();
	}
	
	//根据保存的域名替换服务器地址中的域名
	private void setDomain(){
		// Defaults to the first domain. If HOST_WAITER[0] already contains the current domain, no
		// host is rewritten.
		String currentDomain = PreferenceHelper.getString(getApplicationContext(), "current_domain",HostConfig.DOMAIN_RALDETIX[0]);
		Log.d("Test", "domain : "+currentDomain);
		if(!HostConfig.HOST_WAITER[0].contains(currentDomain)){
			//将前一个域名转换成现在的域名
			String oldDomain=null;
			// Treats DOMAIN_RALDETIX as a pair and swaps in the current domain for the other one.
			// Example: if current is [1], every [0] in the hosts becomes [1].
			if(currentDomain.equals(HostConfig.DOMAIN_RALDETIX[0])){
				oldDomain=HostConfig.DOMAIN_RALDETIX[1];
			}else{
				oldDomain=HostConfig.DOMAIN_RALDETIX[0];
			}
			Log.d("Test", "oldDomain : "+oldDomain);
			for(int i=0;i<HostConfig.HOST_WAITER.length;i++){
				// Changes the static HOST_WAITER array in place, so every later reader of
				// HostConfig sees the new host.
				HostConfig.HOST_WAITER[i]=HostConfig.HOST_WAITER[i].replace(oldDomain, currentDomain);
			}
		}
		FileUtil.setDomain(getApplicationContext());
		Log.d("Test", "Host : "+HostConfig.HOST_WAITER[0]);
	}
	
	/**
	 * 判断apk新版本文件是否已下载
	 * 
	 * @return
	 */
	public boolean isUrlEmpty() {
		// True when no path to a downloaded apk is stored.
		String url = PreferenceHelper.getString(getApplicationContext(), GlobalConstants.UPDATE_APK_LOCAL_URL_KEY, "");
		if (url.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * apk新版本文件更新
	 */
	public void updateApk() {
		// Passes the stored path to the package installer as a file URI, then clears it so the
		// next check does not reopen the same file.
		String mData = PreferenceHelper.getString(getApplicationContext(), GlobalConstants.UPDATE_APK_LOCAL_URL_KEY, "");
		if (!mData.equals("")) {
			Log.d("AppUpdater", mData);
			Uri uri = Uri.parse("file://" + mData);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			startActivity(intent);
			PreferenceHelper.setString(getApplicationContext(), GlobalConstants.UPDATE_APK_LOCAL_URL_KEY, "");
		}
	}
	
	/**
	 * 处理解码结果
	 * @param resultName
	 * @param resultText
	 * @param codeFileString
	 * @param resultFormat
	 * @param resultType
	 * @param resultTime
	 * @param resultTimeStamp
	 */
	private void handleDecodeInternally(String resultName,String resultText,final String codeFileString,final String resultFormat,String resultType,String resultTime,
			String resultTimeStamp) {
		MobclickAgent.onEvent(getApplicationContext(), "takepic", "takepic_by_auto");
		
		// EAN_13, EAN_8 and UPC_A codes become a local search URL without a network call; other
		// codes are resolved by a server lookup on a worker thread.
		if ("EAN_13".equalsIgnoreCase(resultName) ||
				"EAN_8".equalsIgnoreCase(resultName) ||
				"UPC_A".equalsIgnoreCase(resultName)) {
			String url = HostConfig.HOST_WAITER[0]
					+ "/raldetix3/barcodeSearch.html?bc=" + HttpUtil.encode(resultText);
			String finalUrl=DynamicUrlItems.processUrl(getApplicationContext(), url);
			// The record stores resultFormat, not resultName; saveScanResultToDB uses it to pick
			// the history type.
			saveScanResultToDB(getApplicationContext(), resultFormat,resultText,codeFileString,resultType,resultTime,resultTimeStamp,finalUrl);
			ShowADWebActivity.loadWeb(getApplicationContext(), finalUrl);
			System.gc();
			return;
		}
		
		final String bc = resultText;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The response is trimmed. Any exception is swallowed and leaves content null,
				// which counts as a failed lookup.
				String url = HostConfig.HOST_WAITER[0] 
						+ "/yipai" + "/zhongfang/barcode2.jsp?bc="+ HttpUtil.encode(bc);
				String content = null;
				try {
					content = HttpUtil.callUrl(getApplicationContext(), url).trim();
				} catch (Exception e) {
				}
				if (content != null && content.length() > 10) {
					Intent intent = new Intent(getApplicationContext(), ShowADWebActivity.class);
					String finalUrl="";
					if (content.startsWith("x-http")) {
						intent.putExtra("url", content.substring(2));
						finalUrl=content.substring(2);
					} else if (content.startsWith("http") ) {
						finalUrl=content;
						intent.putExtra("url", content);
					}
					saveScanResultToDB(getApplicationContext(), resultFormat,resultText,codeFileString,resultType,resultTime,resultTimeStamp,finalUrl);
					ShowADWebActivity.loadWeb(getApplicationContext(), finalUrl);
				} else {
					// 视图只能在主线程中修改
					MainActivity.this.mHandler.sendEmptyMessage(MSG_CLOSE_CAPTURE);
					MainActivity.this.mHandler.sendEmptyMessage(MSG_NO_NETWORK);
				}
			}
		}).start();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches the result, so this dialog is built once per activity.
		Dialog dialog=null;
		switch (id) {
		case DLG_NET_ERROR:
			dialog=new AlertDialog.Builder(this)
			.setTitle(R.string.dlg_title_net_exception)
			.setMessage(R.string.dlg_msg_net_exception)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openCapture();
				}
			}).create();
			break;
		}
		return dialog;
	}
	
	public void receiveError(String failingUrl) {
		// Errors on the home page are ignored.
		if(!failingUrl.contains("bubbleNavigation.html")){
			int index=getLocalUrlIndex(failingUrl);
			if(index!=-1){
				// A failed server copy of a bubble page falls back to the local file. Only
				// "getCouponNear" gets ".html" added; other item names are used as they are. A
				// non-server bubble URL gets no fallback.
				if(mWebView.isServerUrl(failingUrl)){
					if(BubbleItems.items[index].equals("getCouponNear")){
						mWebView.loadUrl(FileUtil.getHtmlRaldetix3Path(getApplicationContext())+"/"+BubbleItems.items[index]+".html");
					}else{
						mWebView.loadUrl(FileUtil.getHtmlRaldetix3Path(getApplicationContext())+"/"+BubbleItems.items[index]);
					}
				}
			}else{
				// URLs that match no bubble item show the local 404 page.
				mWebView.loadUrl(FileUtil.getHtmlPath(getApplicationContext())+"404.html");
			}
			
		}
	}
	
	private int getLocalUrlIndex(String failingUrl){
		int i=-1;
		// Returns the first item whose text appears in the URL, so item order matters when names
		// overlap. When nothing matches, the loop ends with i equal to the length and -1 is
		// returned.
		for(i=0;i<BubbleItems.items.length;i++){
			if(failingUrl.contains(BubbleItems.items[i])){
				break;
			}
		}
		if(i<BubbleItems.items.length){
			return i;
		}
		return -1;
	}
	
	private void shouldOverrideUrlLoaing(String url){
		// A page asking to open the camera is answered by loading home, where capture resumes on
		// load start.
		if(url.contains("yipai::openCamera")){
			loadHomeUrl();
		}
	}
	
	/**
	 * 存入数据库
	 * @param context
	 * @param resultFormat
	 * @param resultText
	 * @param codeFile
	 * @param resultType
	 * @param resultTime
	 * @param resultTimeStamp
	 * @param finalUrl
	 */
	private void saveScanResultToDB(Context context,String resultFormat,String resultText,String codeFile,String resultType,String resultTime,String resultTimeStamp,String finalUrl){
		// Called from the lookup worker thread too. It opens and closes its own database handle
		// for each insert.
		ContentValues values=new ContentValues();
		values.put("GUID", PreferenceHelper.getGUID(context));
		// QR_CODE and DATA_MATRIX are stored as type 2 and every other format as type 3.
		// resultFormat must be non-null, since equals is called on it.
		if(resultFormat.equals("QR_CODE") || resultFormat.equals("DATA_MATRIX")){
			values.put("TYPE", 2);
			values.put("TYPENAME", context.getString(R.string.image_history_dimension));
		}else{
			values.put("TYPE", 3);
			values.put("TYPENAME", context.getString(R.string.image_history_barcode));
		}
		values.put("COLUMN6", resultFormat);
		values.put("COLUMN5", resultText);
		values.put("COLUMN2", codeFile);
		values.put("COLUMN4", resultType);
		values.put("DATA", resultTime);
		values.put("DATEINSTAMP", resultTimeStamp);
		values.put("COLUMN1", finalUrl);
		SQLiteDatabase db=DBUtil.getDB(context);
		DBUtil.insertData(db, "camera_history", values);
		DBUtil.closeDB(db);
	}
	
	private void choosePic(String categoryId){
		// The category id is stored in preferences for the later upload. The picked image comes
		// back through onActivityResult under the choose_pic request code.
		if (categoryId != null && !categoryId.equals("")) {
			PreferenceHelper.setString(getApplicationContext(), "js_upload_img_category_id", categoryId);
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setType("image/*");
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, R.id.choose_pic);
		} else {
			Log.d("Test", "请设置上传分类");
			Toast.makeText(getApplicationContext(), "请设置上传分类", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// A page starting to load sets the capture state from the page being loaded and shows
			// the loading bar; finishing hides it.
			if(action.equals("ACTION_LOAD_START")){
				if(mWebView.getStartUrl().contains("bubbleNavigation.html")){
					openCapture();
				}else{
					closeCapture();
				}
				loadingBar.setVisibility(View.VISIBLE);
			}else if(action.equals("ACTION_LOAD_FINISH")){
				loadingBar.setVisibility(View.GONE);
			}else if(action.equals("ACTION_LOAD_ERROR")){
				String failingUrl=intent.getStringExtra("failingUrl");
				if(failingUrl!=null){
					receiveError(failingUrl);
				}
			}else if(action.equals("DECODE_SUCCESS")){
				String resultName = intent.getStringExtra("resultName");
				String resultText = intent.getStringExtra("resultText");
				String codeFileString=intent.getStringExtra("codeFile");
				String resultFormat = intent.getStringExtra("resultFormat"); 
				String resultType = intent.getStringExtra("resultType"); 
				String resultTime = intent.getStringExtra("resultTime");
				String resultTimeStamp = intent.getStringExtra("resultTimeStamp");
				
				String codeFile=codeFileString;
				// The decoded image is copied into the app's private directory, named by the
				// current milliseconds, and that copy's path goes into history. A null path is
				// passed on as null.
				if(codeFileString!=null){
					codeFile=FileUtil.getPrivateDirectory(context, "/raldetix/origin_code/").getAbsolutePath()+"/"+System.currentTimeMillis()+".jpg";
					FileUtil.copyFile(codeFileString, codeFile);
				}
				
				handleDecodeInternally(resultName,resultText,codeFile,resultFormat,resultType,resultTime,resultTimeStamp);
			}else if(action.equals("ACTION_LOAD_SHOULD_OVERRIDE_URL")){
				String url=intent.getStringExtra("url");
				if(url!=null){
					MainActivity.this.shouldOverrideUrlLoaing(url);
				}
			}else if(action.equals("ACTION_SHOW_TOAST")){
				String message=intent.getStringExtra("message");
				// A missing message extra yields a toast built from null.
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}else if(action.equals("MAIN_LOAD_NEW_URL")){
				String url=intent.getStringExtra("jpush_url");
				Log.d("Test", "receive url : "+url);
				if(url!=null){
					mWebView.loadUrl(url);
				}
			}else if(action.equals("FRONT_LIGHT_UNSUPPORT")){
				lightImageView.setVisibility(View.GONE);
			}else if(action.equals("FRONT_LIGHT_SUPPORT")){
				// The light and switch buttons are shown only on the home page, even when the
				// scanner reports support.
				if(isHome()){
					lightImageView.setVisibility(View.VISIBLE);
				}
			}else if(action.equals("FRONT_CAMERA_UNSUPPORT")){
				switchiImageView.setVisibility(View.GONE);
			}else if(action.equals("FRONT_CAMERA_SUPPORT")){
				if(isHome()){
					switchiImageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private boolean isHome(){
		// An empty start URL counts as home, as does a visible web view on the bubble navigation
		// page.
		return mWebView.getStartUrl().equals("") || 
				(mWebView.getVisibility()==View.VISIBLE && mWebView.getStartUrl().contains("bubbleNavigation.html"));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return onMyTouchEvent(event);
	}
	
	public boolean onMyTouchEvent(MotionEvent event){
		// Finger down clears the baseline. The first two-finger move only records positions, and
		// later moves compare against them.
		if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
			distance=0f;
		}else if(event.getActionMasked()==MotionEvent.ACTION_UP){
			
		}else if(event.getActionMasked()==MotionEvent.ACTION_MOVE){
			if(event.getPointerCount()==2){
				float x=event.getX(0)-event.getX(1);
				float y=event.getY(0)-event.getY(1);
				float distanceTmp = (float) Math.sqrt(x * x + y * y);
				if(distance==0f){
					distance=distanceTmp;
					x0 = event.getX(0);
					x1 = event.getX(1);
					y0 = event.getY(0);
					y1 = event.getY(1);
				}else{
					// The gap must shrink and some pointer must have moved more than 10 px on an
					// axis. Example: a gap of 300 becomes 280 while pointer 0's x moves 15, so
					// ZOOM_OUT is sent.
					if(distance>distanceTmp && (Math.abs(x0-event.getX(0))>10 || Math.abs(y0-event.getY(0))>10
							|| Math.abs(x1-event.getX(1))>10 || Math.abs(y1-event.getY(1))>10)){
						//缩小
						setZoomOut();
					}else if(distance<distanceTmp && (Math.abs(x0-event.getX(0))>10 || Math.abs(y0-event.getY(0))>10
							|| Math.abs(x1-event.getX(1))>10 || Math.abs(y1-event.getY(1))>10)){
						//放大
						setZoomIn();
					}
					// The baseline is updated on every two-finger move, even when nothing is sent,
					// so zoom follows step by step.
					distance=distanceTmp;
					x0 = event.getX(0);
					x1 = event.getX(1);
					y0 = event.getY(0);
					y1 = event.getY(1);
				}
			}
		}
		
		// Never consumes the event.
		return false;
	}
	
	private void setZoomIn(){
		Intent intent=new Intent();
		intent.setAction("ZOOM_IN");
		sendBroadcast(intent);
	}
	
	private void setZoomOut(){
		Intent intent=new Intent();
		intent.setAction("ZOOM_OUT");
		sendBroadcast(intent);
	}
}
