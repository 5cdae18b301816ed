/*
 * Turns string-based requests into actions around one MyWebView. These cover page navigation,
 * WeChat sharing through IWXUtil, HTTP fetches, image upload via HttpService, dialing, maps, media
 * playback, text sharing, dialogs and log files. Most methods build an Intent and start it with
 * the inherited context, while navigation methods act directly on mWebView. httpGet and
 * openConnection hold the caller until a response or an error arrives. The context, and the pool
 * used by httpGet, come from RaldetixJavaScriptBase.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.MainActivity;
import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.ShowADWebActivity;
import com.raldetix.client.android.yiyouhui.MediaActivity;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.HttpGetUtil;
import com.raldetix.client.android.yiyouhui.http.SimpleConnection;
import com.raldetix.client.android.yiyouhui.model.BubbleItems;
import com.raldetix.client.android.yiyouhui.service.HttpService;
import com.raldetix.client.android.yiyouhui.view.MyWebView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RaldetixJavaScript extends RaldetixJavaScriptBase {

	/**
	 * This is the view that navigation, reload and cache calls act on. Only goBack checks it for
	 * null.
	 */
	private MyWebView mWebView;

	public RaldetixJavaScript(Context context, MyWebView webView) {
		super(context);
		mWebView = webView;
	}

	public void clearCache() {
		mWebView.clearCache(true);
	}

	public void goBack() {
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                // When history exists but the start URL contains any BubbleItems entry, the user
                // still returns to MainActivity instead of stepping back. Other pages step back
                // through goBackURL, and having no history also leads to MainActivity.
                if (getLocalUrlIndex(mWebView.getStartUrl()) != -1) {
                    goToMain();
                } else {
                    mWebView.goBackURL();
                }
            } else {
                goToMain();
            }
        }
	}

    public void shareToIWX(String anchor, String title, String description,
            String src, boolean isTimelineCb) {

        IWXUtil iwxUtil = new IWXUtil(context);

        boolean isWXAppInstall = iwxUtil.isWXAppInstalled();

        // Neither warning toast stops the flow. shareWebPage is still called, and its result is
        // only logged.
        if (isWXAppInstall == false) {
            Toast.makeText(context, "\u4f60\u8fd8\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1\uff0c\u8bf7\u5b89\u88c5\u6700\u65b0\u7248\u5fae\u4fe1\uff01", Toast.LENGTH_SHORT)
                    .show();
        }

        if (isTimelineCb && iwxUtil.isTimeLineSupported() == false) {
            Toast.makeText(context,
                    "\u4f60\u5b89\u88c5\u7684\u5fae\u4fe1\u4e0d\u652f\u6301\u8be5\u64cd\u4f5c\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5\u6700\u65b0\u7248\u5fae\u4fe1\uff01", Toast.LENGTH_SHORT)
                    .show();
        }

        boolean res = iwxUtil.shareWebPage(anchor, title, description, src, isTimelineCb);
        Log.d("Test","share result : " + res);
    }

    public boolean isWXAppInstalled() {
        IWXUtil iwxUtil = new IWXUtil(context);
        return iwxUtil.isWXAppInstalled();
    }

    public boolean isTimeLineSupported() {
        IWXUtil iwxUtil = new IWXUtil(context);
        return iwxUtil.isTimeLineSupported();
    }
    
    public String httpGet(String url) {
    	// The end of this method shuts the pool down, so a shut-down pool found here is replaced
    	// by a fresh single-thread pool.
    	if (pool.isShutdown()) {
    		pool = Executors.newFixedThreadPool(1);
    	}

    	Future<String> f = pool.submit(new Callable<String>() {

			@Override
			public String call() throws Exception {
				String response;
				// Any failure of the fetch is caught inside the task, so the future yields null
				// instead of throwing.
				try {
					response = HttpGetUtil.getResponseString(url);
					Log.d("Test", "baidu return : " + response);

				} catch (Exception e) {
					e.printStackTrace();

					response = null;
				}
				
				return response;

			}

		});
    	
    	// shutdown refuses new submissions but lets the task already submitted finish, so f.get
    	// below still receives its value.
    	pool.shutdown();
    	
    	try {
			// Blocks the calling thread until the fetch ends. Interruption or an execution failure
			// is printed, and null is returned.
			return f.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
    	
    	return null;

    }

	public void uploadImage(String imageId, String path) {
		// Only hands the path and id to HttpService under "start_to_upload_image"; the upload
		// itself happens in that service.
		Intent intent = new Intent(context, HttpService.class);
		intent.putExtra("action", "start_to_upload_image");
		intent.putExtra("filePath", path);
		intent.putExtra("imgId", imageId);
		context.startService(intent);
	}

	public void loadUrl(String url) {
		ShowADWebActivity.loadWeb(context, url);
	}
    
    public void loadUrlByThrid(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }
	
	private int getLocalUrlIndex(String url) {
		int result = -1;
		for (int i = 0; i < BubbleItems.items.length; i++) {
			// Returns the first index whose entry is a substring of url, or -1 when none matches.
			if (url.contains(BubbleItems.items[i])) {
				result = i;
				break;
			}
		}

		return result;
	}
	
	private void goToMain() {
		// 返回到主页
		Intent intent = new Intent(context, MainActivity.class);
		// If MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the activities
		// above it, so the stack returns to MainActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public void openDial(String phonenumber) {
		Uri uri = Uri.parse("tel:" + phonenumber);
		// ACTION_CALL places the call without a dialer confirmation step and needs the CALL_PHONE
		// permission.
		Intent it = new Intent(Intent.ACTION_CALL, uri);
		context.startActivity(it);
	}
	
	/**
	 * 参数是GPS坐标
	 * 
	 * @param x
	 * @param y
	 */
	public void openMap(String x, String y) {
		// A geo URI reads its first value as latitude, so x is taken as latitude and y as
		// longitude: "39.9" and "116.4" give "geo:39.9,116.4".
		Uri uri = Uri.parse("geo:" + x + "," + y);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(it);
	}
	
	public void openVideo(String url, String path) {
		Intent intent = new Intent(context, MediaActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("path", path);
		context.startActivity(intent);
	}

    public void playVideoByThird(String url) {
        if(url.startsWith("http://") || url.startsWith("https://")){
            playVideoFromInternet(url);
        }else{
            playVideo(url);
        }
    }
	
	public void openMusic(String url) {
		Intent intent = new Intent(context, MediaActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}
	
	public void openweibo(String from, String imageUrl, String url,
			String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				context.getString(R.string.share_subject));
		// The message, link and image URL are joined with single spaces into one text body.
		intent.putExtra(Intent.EXTRA_TEXT, message + " " + url + " " + imageUrl);
		// Casts context to Activity to get the chooser title, so the context must be an Activity
		// or this throws ClassCastException.
		context.startActivity(Intent.createChooser(intent, ((Activity) context).getTitle()));
	}
	
	public String getUserid() {
		return new UserInfoUtil(context).getUserData().getUserId();
	}
	
	public void openRealURL(String url) {
		// Prefixes the first HOST_WAITER host and "/yipai", so url is expected to start with "/":
		// "/a.html" loads host + "/yipai/a.html".
		String surl = HostConfig.HOST_WAITER[0]
				+ "/yipai" + url;
		mWebView.loadUrl(surl);
	}

	
	public void openURL(String url) {
		mWebView.loadUrl(url);
	}
	
	public String openConnection(String msg, String surl) {
		// Shows an indeterminate, cancelable progress dialog around a GET that runs on the calling
		// thread.
		ProgressDialog mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(msg);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		String result = "";
		try {
			result = SimpleConnection.commitParameterWithGet(new URL(surl),
					"utf-8");
		} catch (Exception e) {
			// On failure the exception message, which may be null, is returned in place of a body.
			// Callers cannot tell it apart from a response by type.
			result = e.getMessage();
		}
		mProgressDialog.cancel();
		return result;
	}
	
	public void openCamera() {
		context.startActivity(new Intent(context, MainActivity.class));
	}
	  
	public void alert(String title, String msg) {
		new AlertDialog.Builder(context).setMessage(msg).setTitle(title).setNegativeButton(R.string.submit,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}
	
	public void reload() {
		mWebView.reload();
	}

	public void saveLog(String fileName, String str) {
		StringBuffer sb = new StringBuffer();
		// The current time is passed as decimal millisecond text because formatDate parses it back
		// with Long.parseLong.
		sb.append(CommonUtil.formatDate("yyyy-MM-dd HH:mm:ss.SSSZ", System.currentTimeMillis() + ""));
		sb.append("\t");
		sb.append(str);
		sb.append("\n");

		File logDir = FileUtil.getPrivateDirectory(context, "logs");
		// Nothing is written when fileName, once resolved, does not lie under the logs directory;
		// "../x.txt", for example, is refused.
		if (!isInsideDirectory(logDir, fileName)) {
			return;
		}
		// The final true appends to the file instead of overwriting it.
		FileUtil.saveStringToFile(logDir.getAbsolutePath(), fileName, sb.toString(), true);
		
	}

	private static boolean isInsideDirectory(File dir, String name) {
		if (dir == null || name == null) {
			return false;
		}
		try {
			String base = dir.getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links first. The added separator stops a
			// sibling such as "logs2" from passing as inside "logs".
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

    private void playVideoFromInternet(String url) {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // An extension with no known MIME type gives null, and the intent then carries the URI
        // with no type.
        String type = map.getMimeTypeFromExtension(ext);

        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
        mediaIntent.setDataAndType(Uri.parse(url), type);
        context.startActivity(mediaIntent);
    }

	private void playVideo(String filepath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String strend = "*";
		if (filepath.toLowerCase().endsWith(".mp4")) {
			strend = "mp4";
		} else if (filepath.toLowerCase().endsWith(".3gp")) {
			strend = "3gp";
		} else if (filepath.toLowerCase().endsWith(".mov")) {
			strend = "mov";
		} else if (filepath.toLowerCase().endsWith(".wmv")) {
			strend = "wmv";
		}
		intent.setDataAndType(Uri.parse(filepath), "video/" + strend);

		context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_video_app)));
	}

    public void playAudioByThird(String filepath)
	{
		Intent it = new Intent(android.content.Intent.ACTION_VIEW);
        // The type is always "audio/mp3", whatever the file's actual format.
        it.setDataAndType(Uri.parse(filepath), "audio/mp3");
		context.startActivity(it);
	}

}
