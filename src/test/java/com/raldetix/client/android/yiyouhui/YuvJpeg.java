package com.raldetix.client.android.yiyouhui;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Host shim: Robolectric's native graphics have no YuvImage encoder (compressToJpeg writes nothing
 * and answers false). Like the device's, this one turns the NV21 preview frame into a JPEG.
 */
@Implements(YuvImage.class)
public class YuvJpeg {

	@RealObject
	private YuvImage image;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		if (image.getYuvFormat() != ImageFormat.NV21) {
			return false;
		}
		byte[] yuv = image.getYuvData();
		int w = image.getWidth(), h = image.getHeight();
		int[] argb = new int[rect.width() * rect.height()];
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				int lum = (yuv[y * w + x] & 0xff) - 16;
				int uv = w * h + (y >> 1) * w + (x & ~1);
				int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
				int c = 1192 * Math.max(0, lum);
				int r = clamp(c + 1634 * v), g = clamp(c - 833 * v - 400 * u), b = clamp(c + 2066 * u);
				argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | r << 16 | g << 8 | b;
			}
		}
		return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(int v) {
		return Math.min(255, Math.max(0, v >> 10));
	}
}
