/*
 * Checks for a newer app version and installs it. checkNewVersion fetches version JSON on a worker
 * thread and posts dialogs through the caller's handler. Accepting an update builds an AppUpdater,
 * whose startUpdata shows a progress dialog and downloads the APK into the app's files directory
 * on another thread. That thread reports to mHandler: -1 for failure, 1 for progress, 2 for
 * finished. Finishing opens the package installer and finishes the calling Activity. Static flags
 * keep only one check running and let a running check be discarded.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raldetix.client.android.util.DynamicItemsLoader;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.http.DownloadProgressListener;
import com.raldetix.client.android.yiyouhui.http.FileDownloader;

import org.json.JSONObject;

import java.io.File;

public class AppUpdater {

	private static final String TAG = "AppUpdater";
	private Handler mHandler;
	private File saveFile;
	private Thread mDownloadThread;
	/**
	 * Static, so each new updater overwrites the URL seen by all instances.
	 */
	public static String mFileUrl = null; 
	private Context mContext;
	public static final String APP_NAME = "raldetix.apk"; //apk名字
	private ProgressDialog mDialog;
	private Uri mLocalFileUri = null;
	/**
	 * Set when Back closes the progress dialog; it stops a finished download from starting the
	 * install.
	 */
	private boolean mIsUpdataCancel = false;
	
	/**
	 * 判定应用是否处于升级中，保证只能点击一个升级请求
	 */
	public static boolean sIsUpdataFinish = true;
	public static boolean sIsUpdataCancel = false;
	public AppUpdater(Context context, String fileUrl){
		mFileUrl = fileUrl;
		mContext = context;
	
		// The handler binds to the thread that constructs the updater, which is why construction
		// happens inside runOnUiThread below.
		mHandler = new Handler(){
			 @Override
	            public void handleMessage(Message msg){
	                switch(msg.what){
	                	case -1:
	        				Toast.makeText(mContext, R.string.apk_download_failed, Toast.LENGTH_SHORT).show();	
	        				mDialog.dismiss();
	        				break;
	                	case 1:
	                        Object objSize = msg.obj;
	                        // The reported size is used directly as progress against the maximum,
	                        // which is set from the file size.
	                        mDialog.setProgress(Integer.parseInt(objSize.toString()));
	                        break;
	                    case 2:
	                    	
	                        int result = Settings.Secure.getInt(mContext.getContentResolver(), 
	                                Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
	                        // When installs from unknown sources are off, the local APK path is
	                        // saved under "local_apk_url" so the file can be found later.
	                        if(result == 0){
	                            PreferenceHelper.setString(mContext, "local_apk_url",
	                                    mLocalFileUri.getPath());
	                        }
	                        
	                        Intent intent = new Intent(Intent.ACTION_VIEW);
	                        intent.setDataAndType(mLocalFileUri, "application/vnd.android.package-archive");
	                        mContext.startActivity(intent);
	                        ((Activity)mContext).finish();
	                }
	            }
		};
	}
	
	public void startUpdata(){
		Log.d(TAG, "onCreate, mFileUrl is " + mFileUrl);
		
        saveFile = mContext.getFilesDir();
        // The APK always goes to the same path in the files directory; an existing file is only
        // logged and is handed to the downloader unchanged.
        String localPath = saveFile.toString() + "/" + APP_NAME;
        mLocalFileUri = Uri.parse("file://" + localPath);
        File f = new File(localPath);
        if(f.exists()){
    		Log.e(TAG, "file  exist already path:"+f.getAbsolutePath() +"length:" + f.length());
    	}
        Log.i(TAG, mLocalFileUri.toString());
        // The dialog must exist before the download thread starts, because that thread sets its
        // maximum.
        showProgressDialog();
		download(mFileUrl, localPath);
	}
	
    private void download(final String path, final String filePath) {    	
        mDownloadThread = new Thread(new Runnable() {            
            public void run() {
                try {
                    FileDownloader loader = new FileDownloader(mContext, path, filePath, 3);                    
                    mDialog.setMax(loader.getFileSize());
                    loader.download(new DownloadProgressListener() {
                        public void onDownloadSize(int size) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = size;
                            mHandler.sendMessage(msg);
                        }

						@Override
						public void onDownloadFinish() {
							if(!mIsUpdataCancel)
								mHandler.sendEmptyMessage(2);
						}

                    });
                } catch (Exception e) {
                    // Any failure while creating the downloader or downloading becomes message -1,
                    // which shows a toast and dismisses the dialog.
                    mHandler.sendEmptyMessage(-1);
                }
            }
        });
        mDownloadThread.start();
    }
    
    private void showProgressDialog(){
    	mDialog = new ProgressDialog(mContext);
    	mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mDialog.setTitle(R.string.apk_updating);
    	mDialog.setMessage(mContext.getText(R.string.apk_updating_content));
    	mDialog.setProgress(100);
    	mDialog.setIndeterminate(false);
    	mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if(keyCode == KeyEvent.KEYCODE_BACK){
					try{
						mDownloadThread.stop();
					}catch(Exception e){
						e.printStackTrace();
					}
					cancelProgressDialog();
					// Marks the update as cancelled so that a later finish callback does not post
					// the install message.
					mIsUpdataCancel = true;
					// Consuming the Back key keeps the dialog from handling it again.
					ret = true;
				}
				return ret;
			}
		});
    	mDialog.show();
    }
    
    private void cancelProgressDialog(){
    	if(mDialog.isShowing())
    		mDialog.cancel();
    }
	public static void checkNewVersion(final Context startingContext,final Handler handler,final LinearLayout layout) {
		// While a check is running the flag is false, so further calls do nothing.
		if (sIsUpdataFinish) {
			sIsUpdataFinish = false;
			final int currentVersion = ContextUtil
					.getAppVersionCode(startingContext);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String newVersion = DynamicItemsLoader.getVersion();
					// A caller may set sIsUpdataCancel during the fetch; the result is then
					// dropped and both flags reset for the next check.
					if(sIsUpdataCancel){
						sIsUpdataFinish = true;
						sIsUpdataCancel = false;
					}else{
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								layout.setVisibility(View.GONE);
							}
						});
						// These defaults survive when parsing fails. For example, empty or
						// malformed JSON leaves ec at -1, which leads to the error dialog.
						int ec = -1;
						int version = 0;
						String url = "";
						try {
							JSONObject obj = new JSONObject(newVersion);
							ec = obj.getInt("ec");
							version = Integer.parseInt(obj.getString("version"));
							url = obj.getString("url");
						} catch (Exception e) {
						}
						final String updateUrl = url;
						if (TextUtils.isEmpty(newVersion) || ec != 0) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									new AlertDialog.Builder(startingContext)
									.setIcon(R.drawable.alert_dialog_icon)
									.setTitle(startingContext.getString(R.string.dialog_hint))
									.setMessage(R.string.update_error)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.cancel();
												}
											}).create().show();
								}
							});
							sIsUpdataFinish = true;
						} else {

							// Only a strictly higher server version prompts, for example 12
							// against an installed 10. Equal or lower versions show the
							// already-latest dialog.
							if (currentVersion < version) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										AlertDialog.Builder updateBuilder = new AlertDialog.Builder(
												startingContext);
										updateBuilder
												.setIcon(
														R.drawable.alert_dialog_icon)
												.setTitle(
														startingContext
																.getString(R.string.dialog_hint))
												.setMessage(
														R.string.whether_update_app)
												.setPositiveButton(
														R.string.update_app_now,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																((Activity) startingContext)
																		.runOnUiThread(new Runnable() {
																			// Creating the updater here puts its Handler on the
																			// main thread.
																			public void run() {
																				AppUpdater appUpdater = new AppUpdater(
																						startingContext,
																						updateUrl);
																				appUpdater
																						.startUpdata();
																			}
																		});
															}
														})
												.setNegativeButton(
														R.string.update_app_later,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																dialog.cancel();
																// Choosing later stores false through setCheckNew.
																PreferenceHelper
																		.setCheckNew(startingContext, false);
															}
														}).create().show();
									}
								});
							} else {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										new AlertDialog.Builder(startingContext)
										.setIcon(R.drawable.alert_dialog_icon)
										.setTitle(startingContext.getString(R.string.dialog_hint))
										.setMessage(R.string.update_already_new)
										.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.cancel();
													}
												}).create().show();
									}
								});
							}
							// The flag is reset once the dialog is posted, not when the user
							// answers it.
							sIsUpdataFinish = true;
						}
					}
				}
			}).start();

		}
	
	}
}
