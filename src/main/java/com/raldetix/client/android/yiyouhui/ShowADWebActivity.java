/*
 * Shows a web page in a MyWebView, taking the address from the "url" extra of the launch intent,
 * and turns some links into app actions instead of page loads. The shared WebViewClient sends
 * "yipai::" links to finishing, login or the comment screen, hands video, audio and document links
 * to other apps, and shows the loading views while a page loads. The needFresh flag links those
 * handlers to onResume: a login or comment link sets it, so the page reloads once when the user
 * comes back. The static loadWeb and getLoadIntent build the launch intent for other code.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.HttpUtil;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ShowADWebActivity extends BaseActivity {
    private MyWebView mWebView;
    /**
     * Set when a login or comment link starts another activity; onResume reloads the page once and
     * then clears it, so the page is fetched again after that activity returns.
     */
    private boolean needFresh;
    private ProgressBar mLoadingBar;
    private RelativeLayout mLoadLayout;
    /**
     * One client serves the WebView for the life of the activity; its callbacks use mWebView and
     * the loading views, which onCreate assigns before calling setWebViewClient.
     */
    WebViewClient wvc = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only failures on addresses that MyWebView.isServerUrl accepts are replaced by the
            // bundled 404 page; other failing pages keep the WebView's own error display.
            if (mWebView.isServerUrl(failingUrl)){
                view.loadUrl("file:///android_asset/html/404.html");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A yipai link is split into segments on "@@", and the first segment on "?". For
            // example
            // "yipai::comment?requestUrl=R?image=5&category=7@@detailPageUrl=D@@imageUrl=I" gives
            // customUrl ["yipai::comment", "requestUrl=R", "image=5&category=7"], with the detail
            // and image parts in allUrl[1] and allUrl[2].
            String[] allUrl = url.split("@@");
            String[] customUrl = allUrl[0].split("\\?");
            // Returning true stops the WebView from loading the yipai link itself; a page outside
            // the app's servers opens in the browser, and any other URL returns false and loads
            // normally.
            boolean ret = true;
            if (customUrl[0].equals("yipai::openCamera")) {
                //返回到拍照
                finish();
            } else if (customUrl[0].equals("yipai::login")) {
                //登录操作
                needFresh = true;
                startActivity(new Intent(ShowADWebActivity.this, LoginActivity.class));
            } else if (customUrl[0].equals("yipai::comment")) {
                // Set before the login check, so the page reloads on return whether the comment
                // screen or the login screen opens.
                needFresh = true;
                //需要登录的评论
                if (CommonUtil.isLogin(ShowADWebActivity.this)) {
                    try {
                        // The key names are never checked; only the piece after each "=" is kept,
                        // so "requestUrl=R" gives "R" and "image=5" gives "5".
                        String[] request = customUrl[1].split("\\=");
                        String[] param = customUrl[2].split("\\&");
                        String[] imageId = param[0].split("\\=");
                        String[] categoryId = param[1].split("\\=");
                        String image = imageId[1];
                        String category = categoryId[1];
                        String requestUrl = request[1];

                        // Splitting on the key itself leaves an empty first piece when the segment
                        // starts with that key, so the value is at index 1: "detailPageUrl=D"
                        // gives ["", "D"].
                        String[] detailUrl = allUrl[1].split("detailPageUrl=");
                        String[] imageLink = allUrl[2].split("imageUrl=");

                        String detailPageUrl = detailUrl[1];
                        String imageUrl = imageLink[1];

                        // The comment screen gets all five parsed values as string extras.
                        Intent i = new Intent(ShowADWebActivity.this, MessageActivity.class);
                        i.putExtra("image", image);
                        i.putExtra("category", category);
                        i.putExtra("requestUrl", requestUrl);
                        i.putExtra("detailPageUrl", detailPageUrl);
                        i.putExtra("imageUrl", imageUrl);
                        startActivity(i);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // A link that lacks one of these parts opens nothing.
                        e.printStackTrace();
                    }
                } else {
                    startActivity(new Intent(ShowADWebActivity.this, LoginActivity.class));
                }
            } else {
                ret = MyWebView.openOutside(ShowADWebActivity.this, url);
            }
            return ret;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("Test", "---onPageStarted---" + url);
            // 过滤不能打开的url
            if (Build.VERSION.SDK_INT <= 10) {
                // filterUrl below opens the one chooser or dialer.
            } else if((url.indexOf(".mp4")!=-1)||(url.indexOf(".3gp")!=-1)||(url.indexOf(".avi")!=-1)
                    ||(url.indexOf(".wav")!=-1)||(url.indexOf(".wma")!=-1)||(url.indexOf(".rmvb")!=-1)
                    ||(url.indexOf(".swf")!=-1)||(url.indexOf(".sdp")!=-1)){
                // Reached above API 10 when the URL contains a video extension anywhere, as a
                // substring test. The chooser starts, but the WebView load is not stopped on this
                // path.
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(Intent.createChooser(it, getString(R.string.choose_video_app)));
            }

            else if(url.indexOf(".mp3")!=-1){
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Uri uri = Uri.parse(url);
                it.setDataAndType(uri, "audio/*");
                startActivity(Intent.createChooser(it, getString(R.string.choose_audio_app)));
            }
            else if(url.indexOf(".apk")!=-1||url.indexOf(".jar")!=-1||url.indexOf(".doc")!=-1||url.indexOf(".txt")!=-1
                    ||url.indexOf(".zip")!=-1||url.indexOf(".rar")!=-1||url.indexOf(".docx")!=-1||url.indexOf(".xls")!=-1){
                // Links to packages, archives, text and office files go to a download chooser.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(Intent.createChooser(i, getString(R.string.download_app)));
            }

            // This uses contains on the whole URL, unlike the exact match in
            // shouldOverrideUrlLoading, so an address that holds the marker anywhere also closes
            // the activity.
            if (url.contains("yipai::openCamera")) {
                //返回到拍照
                finish();
            }

            // Only on API 10 and below, in place of the checks above: filterUrl does the same
            // matching, plus tel:, and starts the chooser or dialer; a true result stops the load.
            if(Build.VERSION.SDK_INT <= 10 && filterUrl(url))
                view.stopLoading();

            // The loading views are shown at each page start and hidden again in onPageFinished.
            mLoadingBar.setVisibility(View.VISIBLE);
            mLoadLayout.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mLoadingBar.setVisibility(View.INVISIBLE);
            mLoadLayout.setVisibility(View.INVISIBLE);
            super.onPageFinished(view, url);
            // Gives the WebView focus after each load.
            view.requestFocus();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views already exist when the base
        // class's onCreate runs.
        setContentView(R.layout.activity_show_ad_webview);

        super.onCreate(savedInstanceState);

        needFresh = false;

        mWebView = (MyWebView) findViewById(R.id.show_ad_webview);
        mLoadingBar = (ProgressBar) findViewById(R.id.progress);
        mLoadLayout = (RelativeLayout) findViewById(R.id.loadView);

        WebSettings webSettings = mWebView.getSettings();

        // support zoom
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(wvc);

        // When offline, cached pages are used even if stale, and the network is tried only on a
        // cache miss; when online the default cache mode stays.
        if (!ContextUtil.isConnected(this)) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // If the "url" extra is missing, nothing loads and only a toast appears; the activity
        // stays open on an empty WebView.
        if(url!=null){
            loadWebView(mWebView, url);
        }else{
            Toast.makeText(this, R.string.page_not_exist, Toast.LENGTH_LONG).show();
        }
    }

    //获取本地IP函数
    public String getLocalIpAddress() {
        try {
            // Returns the host address of the first non-loopback address found, in enumeration
            // order, which can be IPv4 or IPv6. Returns null when there is none or a
            // SocketException occurs.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    /**
     * Reads the MAC address of the current Wi-Fi connection from WifiManager.
     */
    public String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pause goes to analytics, to ActivityUtil, and by reflection to WebView.onPause.
        MobclickAgent.onPause(this);
        ActivityUtil.onPause(this);
        callHideWebViewMethod("onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replaces the current page with a blank one when the activity is destroyed.
        mWebView.loadUrl("about:blank");
    }

    /**
     * Calls the public no-argument WebView method with the given name by reflection. Any
     * exception, such as NoSuchMethodException, is ignored.
     */
    private void callHideWebViewMethod(String name){
        try {
            Method method = WebView.class.getMethod(name);
            method.invoke(mWebView);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Handles the launch URL with the same extension tests as onPageStarted; a tel: URL opens the
     * dialer, and only the remaining URLs load, after HttpUtil.processUrlWithSession rewrites
     * them.
     */
    private void loadWebView(WebView view, String url) {
        // 过滤不能打开的url
        if((url.indexOf(".mp4")!=-1)||(url.indexOf(".3gp")!=-1)||(url.indexOf(".avi")!=-1)
                ||(url.indexOf(".wav")!=-1)||(url.indexOf(".wma")!=-1)||(url.indexOf(".rmvb")!=-1)
                ||(url.indexOf(".swf")!=-1)||(url.indexOf(".sdp")!=-1)){
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(Intent.createChooser(it, getString(R.string.choose_video_app)));
        }else if(url.indexOf(".mp3")!=-1){
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Uri uri = Uri.parse(url);
            it.setDataAndType(uri, "audio/*");
            startActivity(Intent.createChooser(it, getString(R.string.choose_audio_app)));
        }else if(url.indexOf(".apk")!=-1||url.indexOf(".jar")!=-1||url.indexOf(".doc")!=-1||url.indexOf(".txt")!=-1
                ||url.indexOf(".zip")!=-1||url.indexOf(".rar")!=-1||url.indexOf(".docx")!=-1||url.indexOf(".xls")!=-1){
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(Intent.createChooser(i, getString(R.string.download_app)));
        }else{
            if (url.startsWith("tel:")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            } else {
                view.loadUrl(HttpUtil.processUrlWithSession(url));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        ActivityUtil.onResume(this);
        // The flag is cleared right after the reload so later resumes don't reload again.
        if (needFresh) {
            mWebView.reload();
            needFresh = false;
        }

        callHideWebViewMethod("onResume");
    }

    /**
     * Starts the activity directly; FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static void loadWeb(Context context, String url){
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url",url);
        intent.setClass(context, ShowADWebActivity.class);
        context.startActivity(intent);
    }

    /**
     * Builds the same intent as loadWeb without starting it, for callers that start it themselves.
     */
    public static Intent getLoadIntent(Context context, String url){
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, ShowADWebActivity.class);
        intent.putExtra("url",url);
        return intent;
    }
    //判断收否可以打开的url
    private Boolean filterUrl(String url) {
        Boolean ret = false;
        if((url.indexOf(".mp4")!=-1)||(url.indexOf(".3gp")!=-1)||(url.indexOf(".avi")!=-1)
                ||(url.indexOf(".wav")!=-1)||(url.indexOf(".wma")!=-1)||(url.indexOf(".rmvb")!=-1)
                ||(url.indexOf(".swf")!=-1)||(url.indexOf(".sdp")!=-1)){
            ret = true;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(Intent.createChooser(i, getString(R.string.choose_video_app)));
        }else if(url.indexOf(".mp3")!=-1){
            ret = true;
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Uri uri = Uri.parse(url);
            it.setDataAndType(uri, "audio/*");
            startActivity(Intent.createChooser(it, getString(R.string.choose_audio_app)));
        }else if(url.indexOf(".apk")!=-1||url.indexOf(".jar")!=-1||url.indexOf(".doc")!=-1||url.indexOf(".txt")!=-1
                ||url.indexOf(".zip")!=-1||url.indexOf(".rar")!=-1||url.indexOf(".docx")!=-1||url.indexOf(".xls")!=-1){
            ret = true;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(Intent.createChooser(i, getString(R.string.download_app)));
        }else{
            if (url.startsWith("tel:")) {
                ret = true;
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            }
        }
        return ret;
    }

    @Override
    public void onBackPressed(){
        // Back steps through the WebView history only while online; with no history or no
        // connection, back closes the activity.
        if(mWebView != null && mWebView.canGoBack() && ContextUtil.isConnected(this)){
            mWebView.goBackURL();
        }else{
            finish();
        }
    }
}
