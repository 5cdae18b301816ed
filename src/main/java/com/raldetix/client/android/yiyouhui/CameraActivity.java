/*
 * Owns one Camera and its preview. The camera opens only while the activity is resumed and the
 * preview view is attached to a window, and it is released as soon as either ends. The surface is
 * tracked apart from this, so the preview can run with no display and get one when the surface
 * appears. Every frame is kept as lastFrame and handed to onFrame. Subclasses choose the layout
 * and the facing and react to frames and resumes. A receiver registered for the activity's whole
 * life maps broadcast actions to preview pause and resume, zoom, torch, and saving the last frame
 * as a picture.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.global.BroadCastActions;
import com.raldetix.client.android.yiyouhui.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The front camera's preview, embedded in MainActivity. The camera is open while this screen is
 * resumed and its preview is shown in MainActivity; it answers MainActivity's broadcasts (take
 * picture, zoom, flash, pause/resume preview). CaptureActivity adds barcode decoding on the back
 * camera.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "CameraActivity";
	/**
	 * Non-null only between a successful openCamera and releaseCamera.
	 */
	protected Camera camera;
	private SurfaceHolder holder;
	/**
	 * resumed and attached gate openCamera; hasSurface decides whether startPreview sets a
	 * display; previewing keeps start and stop from running twice.
	 */
	private boolean hasSurface = false, resumed = false, attached = false, previewing = false;
	// 最近一帧预览数据(NV21)，拍照时交给ResizeActivity
	private byte[] lastFrame;
	/**
	 * Taken from the preview size when the camera opens; they describe the layout of lastFrame.
	 */
	protected int frameWidth, frameHeight;
	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called first so subclasses can supply their own layout and preview view; it calls
		// setContentView itself.
		SurfaceView preview = createPreview();
		holder = preview.getHolder();
		holder.addCallback(this);
		preview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				attached = true;
				// Attaching can happen before or after onResume; openCamera checks both flags, so
				// whichever event comes last opens the camera.
				openCamera();
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				attached = false;
				releaseCamera();
			}
		});
		mReceiver = new CameraReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadCastActions.CAPTURE_RESUME);
		filter.addAction(BroadCastActions.CAPTURE_PAUSE);
		filter.addAction(BroadCastActions.MANUAL_TAKE_PICTURE);
		filter.addAction(BroadCastActions.ZOOM_IN);
		filter.addAction(BroadCastActions.ZOOM_OUT);
		filter.addAction(BroadCastActions.OPEN_FRONT_LIGHT);
		filter.addAction(BroadCastActions.CLOSE_FRONT_LIGHT);
		// Registered for the activity's life, so broadcasts arrive even while paused; the receiver
		// ignores them while no camera is open.
		registerReceiver(mReceiver, filter);
	}

	protected SurfaceView createPreview() {
		setContentView(R.layout.activity_camera);
		return (SurfaceView) findViewById(R.id.camera_preview_view);
	}

	protected boolean isFrontCamera() {
		return true;
	}

	/** Called with every preview frame (NV21, frameWidth x frameHeight). */
	protected void onFrame(byte[] data) {
	}

	/** Called when the preview (re)starts for MainActivity. */
	protected void onCaptureResumed() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		openCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// The camera is released whenever the activity leaves the foreground and is opened again
		// in onResume.
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// releaseCamera does nothing when the camera is already released, so a second call after
		// onPause has no effect.
		releaseCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// A preview started before the surface existed has no display; restarting it lets
		// startPreview attach the new surface.
		if (previewing) {
			stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview is not stopped here; it keeps running without a display until surfaceCreated
		// restarts it.
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		lastFrame = data;
		onFrame(data);
	}

	// 查找指定朝向的摄像头，没有返回-1
	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Returns the first camera id with that facing.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	private void openCamera() {
		if (camera != null || !resumed || !attached) {
			return;
		}
		boolean front = isFrontCamera();
		int id = findCamera(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		// 90 is kept when no camera of the wanted facing exists; camera 0 is then opened instead.
		int orientation = 90;
		if (id != -1) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			// For the front camera the mirrored value is used, e.g. sensor 270 gives (360-270)%360
			// = 90; the back camera uses the sensor value as it is, e.g. 90.
			orientation = front ? (360 - info.orientation) % 360 : info.orientation;
		}
		try {
			// Camera.open throws a RuntimeException when the camera is busy or missing; camera
			// then stays null and the toast below is shown.
			camera = Camera.open(id == -1 ? 0 : id);
		} catch (RuntimeException e) {
			Log.e(TAG, "open camera failed", e);
		}
		if (camera == null) {
			Toast.makeText(this, R.string.msg_camera_framework_bug, Toast.LENGTH_LONG).show();
			return;
		}
		camera.setDisplayOrientation(orientation);
		// The default preview size is read and never changed, so frames always have this size.
		Camera.Size size = camera.getParameters().getPreviewSize();
		frameWidth = size.width;
		frameHeight = size.height;
		// Starts the preview and reports the capabilities right after opening.
		resumeCapture();
	}

	private void releaseCamera() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
			// The frame is dropped with the camera, so takePicture cannot save a frame from an
			// earlier session.
			lastFrame = null;
		}
	}

	private void startPreview() {
		if (camera == null || previewing) {
			return;
		}
		try {
			if (hasSurface) {
				// Without a surface the preview starts with no display. A failed setPreviewDisplay
				// is only logged, and the preview still starts.
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay", e);
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
		previewing = true;
	}

	private void stopPreview() {
		if (camera != null && previewing) {
			// The callback is removed before the preview stops, so no frame arrives afterwards.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	private void resumeCapture() {
		if (camera == null) {
			return;
		}
		// The capability broadcasts go out on every resume, including when the preview was already
		// running and startPreview did nothing.
		startPreview();
		// 告诉MainActivity是否显示闪光灯、切换摄像头按钮
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		// Torch support decides the light broadcast; the supported flash modes are null on a
		// camera without flash.
		boolean light = modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
		sendBroadcast(new Intent(light ? BroadCastActions.FRONT_LIGHT_SUPPORT : BroadCastActions.FRONT_LIGHT_UNSUPPORT));
		boolean hasFront = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) != -1;
		sendBroadcast(new Intent(hasFront ? BroadCastActions.FRONT_CAMERA_SUPPORT : BroadCastActions.FRONT_CAMERA_UNSUPPORT));
		// The subclass hook runs last, once the preview is running.
		onCaptureResumed();
	}

	private void setLight(boolean on) {
		// Only reached through the receiver, which returns while camera is null.
		Camera.Parameters p = camera.getParameters();
		List<String> modes = p.getSupportedFlashModes();
		if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);
		}
	}

	private void zoom(int step) {
		Camera.Parameters p = camera.getParameters();
		if (p.isZoomSupported()) {
			// Zoom is clamped to 0..max, e.g. at max 30 with zoom 30, ZOOM_IN stays at 30.
			p.setZoom(Math.max(0, Math.min(p.getMaxZoom(), p.getZoom() + step)));
			camera.setParameters(p);
		}
	}

	// 保存当前预览帧，交给ResizeActivity上传
	private void takePicture() {
		// Nothing is saved before the first preview frame has arrived.
		if (lastFrame == null) {
			Log.d(TAG, "no preview frame yet");
			return;
		}
		// The same file is overwritten each time with the raw NV21 bytes, which carry no header,
		// so the size goes along as extras.
		File file = new File(FileUtil.getCahceDir(this), "take_picture.yuv");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(lastFrame);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save frame", e);
			return;
		}
		Intent intent = new Intent(this, ResizeActivity.class);
		intent.putExtra("dataFile", file.getAbsolutePath());
		intent.putExtra("width", frameWidth);
		intent.putExtra("height", frameHeight);
		startActivity(intent);
	}

	private class CameraReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is ignored while no camera is open.
			if (camera == null) {
				return;
			}
			if (action.equals(BroadCastActions.CAPTURE_RESUME)) {
				resumeCapture();
			} else if (action.equals(BroadCastActions.CAPTURE_PAUSE)) {
				// Pausing only stops the preview and leaves the camera open; CAPTURE_RESUME
				// restarts it and calls onCaptureResumed again.
				stopPreview();
			} else if (action.equals(BroadCastActions.MANUAL_TAKE_PICTURE)) {
				takePicture();
			} else if (action.equals(BroadCastActions.ZOOM_IN)) {
				zoom(1);
			} else if (action.equals(BroadCastActions.ZOOM_OUT)) {
				zoom(-1);
			} else if (action.equals(BroadCastActions.OPEN_FRONT_LIGHT)) {
				setLight(true);
			} else if (action.equals(BroadCastActions.CLOSE_FRONT_LIGHT)) {
				setLight(false);
			}
		}
	}
}
