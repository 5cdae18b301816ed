/*
 * Wraps the WeChat open SDK to share a web page link into a chat or the timeline. The constructor
 * creates and registers the API client and a one-thread executor; shareWebPage runs the thumbnail
 * download and send on that executor while the calling thread waits for the outcome. Each share
 * shuts the executor down after submitting, and the next share replaces it with a fresh one. The
 * remaining methods report whether the WeChat app is installed and which API level it supports.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class IWXUtil {

    private IWXAPI api;
    private Context context;
    private final String APP_ID = "YOUR_WX_APP_ID";
    /**
     * Lowest getWXAppSupportAPI value accepted by isTimeLineSupported.
     */
    private final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    private ExecutorService pool;

    public IWXUtil(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
        pool = Executors.newFixedThreadPool(1);
    }
    
    /**
     * 分享网页
     * 
     * @param anchor
     * @param title
     * @param description
     * @param src
     * @param isTimelineCb
     * @return
     */
    public boolean shareWebPage(final String anchor, final String title, final String description, final String src,
            final boolean isTimelineCb) {
        boolean result = false;
        // An unsupported WeChat version shows a toast and returns false without starting any work.
        if (!api.isWXAppSupportAPI()) {
            Toast.makeText(context, "你安装的微信不支持该操作，请重新安装最新版微信！", Toast.LENGTH_SHORT).show();
            result = false;
        } else {
            if (pool.isShutdown()) {
                pool = Executors.newFixedThreadPool(1);
            }
            Callable<String> task = new Callable<String>() {
                @Override
                public String call() throws Exception {
                    try {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = anchor;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = title;
                        msg.description = description;
                        // The thumbnail is downloaded from src and resized inside the task, off
                        // the calling thread; any exception here, or a false from sendReq,
                        // produces "error".
                        byte[] temp = HttpUtil.getBitmapStream(src);
                        msg.thumbData = ImageTransform.resizeImageForIWX(temp);
                        Log.d("Test", "msg.thumbData.length : " + msg.thumbData.length);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        // isTimelineCb true posts to the timeline, false to a single chat session.
                        req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                        boolean flag = api.sendReq(req);
                        return flag == true ? "success" : "error";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "error";
                    }
                }
            };
            Future<String> future = pool.submit(task);
            // shutdown lets the submitted task finish but accepts no more, which is why the
            // isShutdown check above rebuilds the pool on each later call.
            pool.shutdown();
            try {
                // future.get blocks the caller until the task ends, so the method returns only
                // after sendReq; an interruption or execution failure leaves result false.
                String reString = future.get().toString();
                if (reString.equals("success")) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    public boolean isWXAppSupportAPI() {
        return api.isWXAppSupportAPI();
    }

    public boolean isTimeLineSupported() {
        return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to type, e.g. type webpage at 12345 ms gives
        // webpage12345; a null type gives only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    } 
}
