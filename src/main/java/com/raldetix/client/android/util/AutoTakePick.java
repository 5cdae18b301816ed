/*
 * Samples camera preview frames one at a time, keeps the two most recent as bitmaps, and compares
 * them through mJni.getSism to decide when to upload a frame. autoTakePic converts a frame only
 * while the static sIsReadyForTake flag is set, then hands it to LinkedBitmap.put. put uploads
 * frames through AutoUploadAsynTask and reports every comparison score to the registered listener.
 */
package com.raldetix.client.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raldetix.client.android.camera.CameraManager;
import com.raldetix.client.android.yiyouhui.BaseActivity;
import com.raldetix.client.android.zxing.PlanarYUVLuminanceSource;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

public class AutoTakePick {

    private GetSismFromJNI mJni;
    /**
     * Static, so any code can arm the next capture; autoTakePic clears it, so each arming yields
     * at most one frame.
     */
    public static boolean sIsReadyForTake = false;
    private OnXiangSiListener mListener;

    public interface OnXiangSiListener{
        public void onXiangeSiListener(float sc);
    }

    public void setXiangeSiListener(OnXiangSiListener listener){
        mListener = listener;
    }
    private LinkedBitmap mBitmapGroup;
    private Context mContext;
    private Bitmap mBit;

    public AutoTakePick(Context context){
        mBit = null;
        mBitmapGroup = new LinkedBitmap();
        mContext = context;
        mJni = new GetSismFromJNI();
    }
    
    public void autoTakePic(Message msg){
        if(sIsReadyForTake){
            sIsReadyForTake = false;
            // msg.obj carries the raw preview bytes, and arg1 and arg2 are passed as the frame
            // dimensions.
            PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource((byte[])msg.obj,
                    msg.arg1, msg.arg2);
            mBit = source.decodeYUV420SP();
            mBitmapGroup.put(ImageUtil.reSizeAndRotate(mBit, 90));
        }
    }

    /**
     * Holds at most two bitmaps: put recycles and drops the oldest before adding when two are
     * already present.
     */
    private class LinkedBitmap extends LinkedList<Bitmap>{
        private boolean mStartSim = true;
        /**
         * Built with the no-argument constructor, so it is bound to the thread that created
         * AutoTakePick; its delayed message re-enables comparison three seconds after a comparison
         * starts.
         */
        private Handler mHandler = new Handler(){
            public void handleMessage(Message msg) {
                mStartSim = true;
            };
        };
        
        public void put(Bitmap bit){
            float sc = 0.0f;   
            if(this.size() == 2){
                if(!getFirst().isRecycled()){
                    try{
                        getFirst().recycle();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                removeFirst();
                System.gc();
            }

            add(bit);

            // Example: the first frame leaves size 1 and is uploaded directly. Each later frame
            // makes size 2 and is compared, but only if three seconds have passed since the
            // previous comparison; otherwise it is neither compared nor uploaded.
            if(this.size() == 2){
                if(mStartSim){
                    mStartSim = false;
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 3000);
                    sc = mJni.getSism(this.get(0), this.get(1), bit.getWidth(), bit.getHeight());
                    // A score below 0.87 uploads the newer frame, the one just added at index 1.
                    if(sc < 0.87f){
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        this.get(1).compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] data = bos.toByteArray();
                        uploadAutoPic(data);
                    }
                    Log.e("xiangsi", "put take    比较相似度!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!-------------------:   " + sc);
                    // A listener must be set before the first comparison, since there is no null
                    // check.
                    mListener.onXiangeSiListener(sc);
                }
            }else{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                this.get(0).compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] data = bos.toByteArray();
                uploadAutoPic(data);
            }
        }

        private void uploadAutoPic(byte[] data) {
            UploadData uploadData = new UploadData();
            uploadData.mChooseType = "2032";
            uploadData.mData = data;
            uploadData.mGuid = PreferenceHelper.getGuid(mContext);
            // This millisecond string is also the key that AutoUploadAsynTask parses with
            // Long.valueOf to update history.
            uploadData.mUploadTime = String.valueOf(System.currentTimeMillis());
            uploadData.mUserId = BaseActivity.setting.getUserData().getUserId();
            AutoUploadAsynTask upLoadasynTask = new AutoUploadAsynTask(mContext, uploadData.mUploadTime);
            upLoadasynTask.execute(uploadData);
        }
        
        
    }
}
