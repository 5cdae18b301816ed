/*
 * Handles messages on a decoding thread's looper: decode messages carry a preview frame plus its
 * width and height, and quit stops the loop. Each frame is first decoded as captured. If that
 * finds nothing, the frame is rotated 90 degrees and decoded again. The outcome goes to the
 * activity's handler as decode_succeeded, carrying the result and a bitmap of the frame that was
 * read, or as decode_failed. The reader is reset after every attempt, and similarity values from
 * AutoTakePick are forwarded as auto_take_pic messages.
 */
package com.raldetix.client.android.zxing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.raldetix.client.android.camera.CameraManager;
import com.raldetix.client.android.util.AutoTakePick;
import com.raldetix.client.android.yiyouhui.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

final class DecodeHandler extends Handler implements AutoTakePick.OnXiangSiListener {

  private static final String TAG = DecodeHandler.class.getSimpleName();

  private final CaptureActivity activity;

  private final MultiFormatReader multiFormatReader;

  DecodeHandler(CaptureActivity activity, Hashtable<DecodeHintType, Object> hints) {
    multiFormatReader = new MultiFormatReader();
    multiFormatReader.setHints(hints);
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      case R.id.decode:
        decode((byte[]) message.obj, message.arg1, message.arg2);
        break;
      case R.id.quit:
        Log.e(TAG,TAG+"--fs->handleMessage-->quit"+message.what);
        // Ends this thread's message loop, so later decode messages are not handled.
        Looper.myLooper().quit();
        break;
    }
  }

  private void decode(byte[] data, int width, int height) {
    Result rawResult = null;
    PlanarYUVLuminanceSource sourceori = CameraManager.get().buildLuminanceSource(data, width, height);
    BinaryBitmap bitmapori = new BinaryBitmap(new HybridBinarizer(sourceori));
    int my = bitmapori.getHeight()*bitmapori.getWidth();
    try {
      rawResult = multiFormatReader.decodeWithState(bitmapori);
    } catch (ReaderException re) {
      // continue
    } finally {
      multiFormatReader.reset();
    }

  if(rawResult == null){
    // retry with the frame rotated by 90 degrees
    byte[] rotatedData = new byte[data.length]; 
    
    for (int y = 0; y < height; y++) { 
        for (int x = 0; x < width; x++) {
         // Rotates the luminance plane clockwise: pixel (x, y) moves to row x, column height-1-y.
         // Example: width 4, height 2 sends (0,0) to index 1.
         rotatedData[x * height + height - y - 1] = data[x + y * width];
        } 
    }
    
     // The chroma data after the luminance plane is read as interleaved byte pairs at half
     // resolution, and each pair is moved as one unit with the same rotation.
     int yuv_start = width*height;
     int u_w = width/2;
     int u_h = height/2;
     for(int y = 0;y<u_h;y++){
       for(int x = 0;x<u_w;x++){
            rotatedData[(x * u_h + u_h - y - 1)*2+yuv_start]     = data[(x+y*u_w)*2+yuv_start];
            rotatedData[(x * u_h + u_h - y - 1)*2+yuv_start + 1] = data[(x+y*u_w)*2+yuv_start+1];
       }
     }
    
    // Swaps the dimensions, rounded to even values, e.g. 640x480 becomes 480x640.
    width = u_h*2;
    height =u_w*2;
    
    PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotatedData, width, height);
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
    int mmy = bitmap.getHeight()*bitmap.getWidth();
    try {
      rawResult = multiFormatReader.decodeWithState(bitmap);
    } catch (ReaderException re) {
      // continue
    } finally {
      multiFormatReader.reset();
    }
    
    if(rawResult != null){
      Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult);
      Bundle bundle = new Bundle();
      // The bitmap comes from the rotated frame, since that is the one that decoded.
      bundle.putParcelable("barcode_bitmap", source.decodeYUV420SP());
      message.setData(bundle);
      message.sendToTarget();
    }else{
      Message message = Message.obtain(activity.getHandler(), R.id.decode_failed);
      // This test is false only when the handler is null, so a failure is sent only when a handler
      // exists.
      if(activity.getHandler() instanceof Handler){
      message.sendToTarget();
      }
    }
    }else{
      Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult);
      Bundle bundle = new Bundle();
      // On a first-pass success, the bitmap comes from the unrotated frame.
      bundle.putParcelable("barcode_bitmap", sourceori.decodeYUV420SP());
      message.setData(bundle);
      message.sendToTarget();
    }

  }

@Override
public void onXiangeSiListener(float value) {
    // Boxes the similarity value so it can travel as the message object.
    Message message = Message.obtain(activity.getHandler(), R.id.auto_take_pic, Float.valueOf(value));
    message.sendToTarget();
}

}
