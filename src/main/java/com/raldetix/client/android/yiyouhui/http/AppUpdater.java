/*
 * Checks a server for a newer app version, then downloads and installs the APK while a progress
 * dialog is shown. checkNewVersion runs the version request on a background thread and posts one
 * of three dialogs through the caller's handler: an error, an update prompt, or an up-to-date
 * notice. Choosing "update now" creates an AppUpdater and calls startUpdata. That method shows the
 * progress dialog and starts a download thread whose listener sends messages 1 (progress), 2
 * (finished) and -1 (failure) to mHandler, which updates the dialog or opens the package
 * installer. The static flags sIsUpdataFinish and sIsUpdataCancel are shared by every check in the
 * process, and a new check is skipped while sIsUpdataFinish is false.
 */
package com.raldetix.client.android.yiyouhui.http;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.global.GlobalConstants;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HttpUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.UserInfoUtil;
import com.raldetix.client.android.yiyouhui.view.MyDialog;

import org.json.JSONObject;

import java.io.File;

public class AppUpdater {
    private static final String TAG = "AppUpdater";

    /**
     * File name the APK is saved under inside the private "apks" directory, so every download
     * writes to the same path.
     */
    public static final String APP_NAME = "raldetix.apk";

    private Context mContext;

    private Handler mHandler;
    private ProgressDialog mDialog;
    private File saveFile;
    private Thread mDownloadThread;

    /**
     * Static, so each new AppUpdater overwrites the URL seen by every instance.
     */
    public static String mFileUrl = null;
    private Uri mLocalFileUri = null;
    /**
     * Set when the user backs out of the progress dialog; onDownloadFinish reads it so a cancelled
     * download never opens the installer.
     */
    private boolean mIsUpdataCancel = false;
    /**
     * False while a version check is pending, and checkNewVersion does nothing until it becomes
     * true again.
     */
    public static boolean sIsUpdataFinish = true;
    /**
     * If this is true when the version response arrives, the response is dropped and both static
     * flags are reset.
     */
    public static boolean sIsUpdataCancel = false;

    /**
     * 构造器，需要告知当前升级的上下文和升级文件的Url
     * 
     * @param context
     * @param fileUrl 升级文件的Url
     */
    public AppUpdater(Context context, String fileUrl) {
        mFileUrl = fileUrl;
        mContext = context;
        // Receives messages from the download thread. context must be an Activity, because code 2
        // casts it to finish the screen after starting the installer.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // msg.obj is the boxed int from onDownloadSize, so its text form parses
                        // back to the same number.
                        int size = Integer.parseInt(msg.obj.toString());
                        mDialog.setProgress(size);
                        break;
                    case -1:
                        Toast.makeText(mContext, R.string.apk_download_failed,
                                Toast.LENGTH_SHORT).show();
                        mDialog.dismiss();
                        break;
                    case 2:
                        // A value of 0 means installing APKs from outside the market is not
                        // allowed; the local path is then stored in preferences under
                        // UPDATE_APK_LOCAL_URL_KEY, and the installer is opened anyway.
                        int enableApkDownload = Settings.Secure.getInt(
                                mContext.getContentResolver(),
                                Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
                        if (enableApkDownload == 0) {
                            PreferenceHelper.setString(mContext,
                                    GlobalConstants.UPDATE_APK_LOCAL_URL_KEY,
                                    mLocalFileUri.getPath());
                        }
                        // Opens the system package installer on the downloaded file, then finishes
                        // the current Activity.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(mLocalFileUri,
                                "application/vnd.android.package-archive");
                        mContext.startActivity(intent);
                        ((Activity) mContext).finish();
                        break;
                    default:
                        break;
                }

            }
        };
    }

    public void startUpdata() {
        Log.d(TAG, "onCreate, mFileUrl is " + mFileUrl);

        saveFile = FileUtil.getPrivateDirectory(mContext, "apks");
        String filePath = saveFile.toString() + "/" + APP_NAME;
        mLocalFileUri = Uri.parse("file://" + filePath);
        File file = new File(filePath);
        if (file.exists()) {
            Log.e(TAG, "file  exist already path:" + file.getAbsolutePath() + "length:"
                    + file.length());
        }
        Log.i(TAG, mLocalFileUri.toString());
        // The dialog must exist before download() runs, because the worker thread calls
        // mDialog.setMax right away.
        showProgressDialog();
        // AppUpdateBroadcast deletes this URL's download record once the update is installed.
        new UserInfoUtil(mContext).setUpdateUrl(mFileUrl);
        download(mFileUrl, filePath);
    }

    /**
     * Any exception from creating the loader or from downloading sends -1, which shows a failure
     * toast and closes the dialog.
     */
    private void download(final String path, final String filePath) {
        mDownloadThread = new Thread(new Runnable() {
            public void run() {
                try {
                    
                    FileDownloader loader = new FileDownloader(mContext, path, filePath, 3);
                    // The bar's maximum is the remote file size, and the sizes reported by
                    // onDownloadSize are set as progress against it.
                    mDialog.setMax(loader.getFileSize());
                    loader.download(new DownloadProgressListener() {
                        // Each size is posted as message 1 so the dialog is updated on the
                        // handler's thread, not on the worker thread.
                        public void onDownloadSize(int size) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = size;
                            mHandler.sendMessage(msg);
                        }

                        // Skipped after a cancel, so backing out never starts the install.
                        public void onDownloadFinish() {
                            if (!mIsUpdataCancel)
                                mHandler.sendEmptyMessage(2);
                        }
                    });
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(-1);
                }
            }
        });
        mDownloadThread.start();
    }

    /**
     * 
     * 显示升级的进度条Dialog
     */
    private void showProgressDialog() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setTitle(R.string.apk_updating);
        mDialog.setMessage(mContext.getText(R.string.apk_updating_content));
        mDialog.setProgress(100);
        mDialog.setIndeterminate(false);
        // Back stops the download thread, closes the dialog and marks the update cancelled.
        // Returning true consumes the key, while other keys return false and keep their default
        // handling.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // A failure to stop the thread is only printed, so the dialog is still closed
                    // and the cancel flag is still set.
                    try {
                        mDownloadThread.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cancelProgressDialog();
                    mIsUpdataCancel = true;
                    return true;
                } else
                    return false;
            }
        });
        mDialog.show();
    }

    /**
     * 
     * 删除进度条Dialog
     */
    private void cancelProgressDialog() {
        // The guard skips cancel on a dialog that is no longer showing, for example one already
        // dismissed by the failure message.
        if (mDialog.isShowing())
            mDialog.cancel();
    }

    /**
     * 
     * 向服务端发请求，判断客户端需不需升级
     */

    public static void checkNewVersion(final Context context, final Handler handler,
            final LinearLayout layout, final LayoutInflater inflater) {
        // Check-and-set of the static flag skips a second request while one is pending. Each
        // outcome branch sets the flag true again.
        if (sIsUpdataFinish == true) {
            sIsUpdataFinish = false;
            // The installed version code is read on the caller's thread and compared with the
            // server's number once the reply arrives.
            final int currentVersion = ContextUtil.getAppVersionCode(context);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Blocking network call, which is why the whole check runs on its own thread.
                    String newVersion = HttpUtil.getVersion(context);
                    if (sIsUpdataCancel) {
                        sIsUpdataFinish = true;
                        sIsUpdataCancel = false;
                    } else {
                        // Every view change goes through handler.post, so handler must run on the
                        // UI thread. The passed layout is hidden before any dialog appears.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                layout.setVisibility(View.GONE);
                            }
                        });
                        // These defaults make a missing or malformed reply count as an error.
                        // Fields are read in the order ec, version, url, and parsing stops at the
                        // first failure. A reply with ec 0 but no usable version therefore leaves
                        // version at 0 and is shown as already up to date. A null reply is caught
                        // here and then matches TextUtils.isEmpty.
                        int ec = -1;
                        int version = 0;
                        String url = "";
                        try {
                            JSONObject json = new JSONObject(newVersion);
                            ec = json.getInt("ec");
                            version = Integer.parseInt(json.getString("version"));
                            url = json.getString("url");
                        } catch (Exception e) {
                        }
                        final String updateUrl = url;
                        // The error dialog has one middle button. sIsUpdataFinish stays false
                        // until the user taps it, so no new check can start while the error is on
                        // screen.
                        if (TextUtils.isEmpty(newVersion) || ec != 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final MyDialog dialog = new MyDialog(context,
                                            R.style.Theme_CustomDialog);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    View dialogContent = inflater.inflate(
                                            R.layout.dialog_app_updater, null);
                                    TextView content = (TextView) dialogContent
                                            .findViewById(R.id.dialog_app_update_content);
                                    Button button1 = (Button) dialogContent
                                            .findViewById(R.id.dialog_app_update_button_middle);
                                    content.setText(R.string.update_error);
                                    button1.setText(R.string.ok);
                                    button1.setVisibility(View.VISIBLE);
                                    button1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sIsUpdataFinish = true;
                                                    sIsUpdataCancel = false;
                                                    dialog.cancel();
                                                }
                                            });
                                        }
                                    });
                                    dialog.setContentView(dialogContent);
                                    dialog.show();
                                }
                            });
                        } else {
                            // Example: installed code 5 and reply {"ec":0,"version":"6",...} give
                            // 5 < 6, so the update prompt appears. An equal or higher installed
                            // code shows the up-to-date dialog.
                            if (currentVersion < version) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final MyDialog dialog = new MyDialog(context,
                                                R.style.Theme_CustomDialog);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        View dialogContent = inflater.inflate(
                                                R.layout.dialog_app_updater, null);
                                        TextView content = (TextView) dialogContent
                                                .findViewById(R.id.dialog_app_update_content);
                                        content.setText(R.string.whether_update_app);
                                        Button button1 = (Button) dialogContent
                                                .findViewById(R.id.dialog_app_update_button_left);
                                        Button button2 = (Button) dialogContent
                                                .findViewById(R.id.dialog_app_update_button_right);
                                        button1.setText(R.string.update_app_now);
                                        button2.setText(R.string.update_app_later);
                                        button1.setVisibility(View.VISIBLE);
                                        button2.setVisibility(View.VISIBLE);

                                        button1.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Starts the download with the url from the same
                                                        // reply; this button does not dismiss the prompt
                                                        // dialog.
                                                        AppUpdater updater = new AppUpdater(
                                                                context, updateUrl);
                                                        updater.startUpdata();
                                                    }
                                                });
                                            }
                                        });
                                        // "Later" only dismisses the dialog. The check flag is
                                        // already reset, so a later call can ask again.
                                        button2.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View arg0) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setContentView(dialogContent);
                                        dialog.show();
                                    }

                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final MyDialog dialog = new MyDialog(context,
                                                R.style.Theme_CustomDialog);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        View dialogContent = inflater.inflate(
                                                R.layout.dialog_app_updater, null);
                                        TextView content = (TextView) dialogContent
                                                .findViewById(R.id.dialog_app_update_content);
                                        Button button1 = (Button) dialogContent
                                                .findViewById(R.id.dialog_app_update_button_middle);
                                        content.setText(R.string.update_already_new);
                                        button1.setText(R.string.ok);
                                        button1.setVisibility(View.VISIBLE);
                                        button1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.cancel();
                                                    }
                                                });
                                            }
                                        });
                                        dialog.setContentView(dialogContent);
                                        dialog.show();
                                    }
                                });

                            }
                            // Set right after posting, before the user answers either dialog,
                            // unlike the error branch, which waits for the tap.
                            sIsUpdataFinish = true;
                        }
                    }
                }
            }).start();
        }
    }
}
