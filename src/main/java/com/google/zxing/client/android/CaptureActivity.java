/*
 * Decodes barcodes from the camera preview: CameraActivity hands each frame to onFrame, which
 * tries at most once every DECODE_INTERVAL ms, first on the frame as it is and then rotated by 90
 * degrees. On success it stops decoding and broadcasts the result together with a saved grayscale
 * thumbnail. The decoding flag is the shared state: onCaptureResumed sets it and a successful
 * decode clears it, so one result is sent per preview resume.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.raldetix.client.android.yiyouhui.CameraActivity;
import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.global.BroadCastActions;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The back camera's scanning preview, embedded in MainActivity. Decodes preview frames with zxing
 * and sends DECODE_SUCCESS with the result; the camera handling and MainActivity's broadcasts are
 * CameraActivity's.
 */
public class CaptureActivity extends CameraActivity {
	private static final String TAG = "CaptureActivity";
	// 两次解码之间的最短间隔
	private static final long DECODE_INTERVAL = 300;
	/**
	 * One reader serves every frame; decode resets it after each attempt, whether the attempt
	 * succeeded or not.
	 */
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	/**
	 * True from a preview resume until the first successful decode; while false, onFrame drops
	 * every frame.
	 */
	private boolean decoding = false;
	/**
	 * Uptime before which frames are skipped, e.g. an attempt at 1000 ms makes every frame before
	 * 1300 ms return at once.
	 */
	private long nextDecodeTime = 0;

	@Override
	protected SurfaceView createPreview() {
		setContentView(R.layout.capture);
		return (SurfaceView) findViewById(R.id.preview_view);
	}

	@Override
	protected boolean isFrontCamera() {
		// Without the extra the back camera is used, unlike the CameraActivity default.
		return getIntent().getBooleanExtra("isFrontCamera", false);
	}

	@Override
	protected void onCaptureResumed() {
		// Re-armed each time the preview restarts, so a new scan can produce a new broadcast.
		decoding = true;
	}

	@Override
	protected void onFrame(byte[] data) {
		// uptimeMillis does not move with wall-clock changes, so the throttle cannot stall or
		// burst when the clock is set.
		long now = SystemClock.uptimeMillis();
		if (!decoding || now < nextDecodeTime) {
			return;
		}
		nextDecodeTime = now + DECODE_INTERVAL;
		int width = frameWidth, height = frameHeight;
		// Only the first width*height bytes of the NV21 frame, its luminance plane, are read, with
		// the whole frame as the crop.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result = decode(source);
		if (result == null) {
			// 竖屏时条码在预览帧中是竖的，旋转90度再试
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixel (x, y) of the width x height frame goes to row x, column height-1-y of
					// a height x width image, a clockwise turn; with width 4 and height 3, pixel
					// (0,0) lands at index 0*3+3-0-1 = 2.
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
			result = decode(source);
		}
		if (result != null) {
			// Cleared before the broadcast so the frames that follow are ignored until the next
			// resume.
			decoding = false;
			handleDecode(result, source);
		}
	}

	private Result decode(PlanarYUVLuminanceSource source) {
		try {
			// A ReaderException, meaning no barcode was found or read, becomes null, so onFrame
			// can try the rotated frame.
			return multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			return null;
		} finally {
			multiFormatReader.reset();
		}
	}

	private void handleDecode(Result result, PlanarYUVLuminanceSource source) {
		// One timestamp names the thumbnail file and fills both time extras, so they always agree.
		long now = System.currentTimeMillis();
		String format = result.getBarcodeFormat().toString();
		Intent intent = new Intent(BroadCastActions.DECODE_SUCCESS);
		intent.putExtra("resultName", format);
		intent.putExtra("resultText", result.getText());
		// codeFile is null when the thumbnail could not be written.
		intent.putExtra("codeFile", saveCodeImage(source, now));
		intent.putExtra("resultFormat", format);
		// The result text is parsed to a content kind, and that kind's name is sent as resultType.
		intent.putExtra("resultType", ResultParser.parseResult(result).getType().toString());
		intent.putExtra("resultTime", HistoryUtil.formatDate(now, this));
		intent.putExtra("resultTimeStamp", String.valueOf(now));
		sendBroadcast(intent);
		Log.d(TAG, "send : DECODE_SUCCESS " + format + " " + result.getText());
	}

	// 保存解码帧的灰度缩略图，返回路径
	private String saveCodeImage(PlanarYUVLuminanceSource source, long time) {
		int w = source.getThumbnailWidth(), h = source.getThumbnailHeight();
		// The thumbnail pixels are gray ARGB values with a row stride of w.
		Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), 0, w, w, h, Bitmap.Config.ARGB_8888);
		File file = new File(FileUtil.getPrivateDirectory(this, "/raldetix/code/"), time + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save code image", e);
			return null;
		} finally {
			// The bitmap is recycled in finally, whether or not the write succeeded; only the file
			// path is used afterwards.
			bitmap.recycle();
		}
		return file.getAbsolutePath();
	}
}
