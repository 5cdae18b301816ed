/*
 * Sizes bitmaps for screens, uploads and share thumbnails, mostly by leaving decoding and sampling
 * to ImageUtil and adding a crop, a recycle or a preference write around it. Bitmaps returned here
 * belong to the caller; resizeImageForIWX instead recycles its own bitmaps and returns JPEG bytes.
 * Several methods take their target size from ContextUtil.getScreenMetrics, so results depend on
 * the device's screen.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.raldetix.client.android.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.global.GlobalConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/**
 * Bitmap scaling, cropping and compressing for display, upload and sharing. ImageUtil here is the
 * other version's com.raldetix.client.android.util.ImageUtil, which does the decoding and scaling
 * this class shares with it.
 */
public class ImageTransform {

	/** Longest side of a WeChat share thumbnail (its SDK refuses thumbnails over 32 KB). */
	private static final int IWX_THUMB_SIZE = 100;

	/**
	 * The sample size grows with file size: sampleSize under 256 KiB, sampleSize*4 above 512 KiB,
	 * otherwise sampleSize*2. decodeFile returns null if the file cannot be read or decoded.
	 */
	public static Bitmap getAutoReSize(String path, int w, int h, int sampleSize) {
		return ImageUtil.getAutoReSize(path, w, h, sampleSize);
	}

	/**
	 * Scales the resource to the screen width while keeping its ratio; when it is then taller than
	 * the screen, only the bottom screenHeight rows are kept.
	 */
	public static Bitmap resizeImageToFitScreen(Context context, int resId, int screenWidth,
			int screenHeight) {
		// The resource comes from the shared cache, and the cache is cleared right after scaling
		// so it no longer holds the full-size original.
		BitmapCache mCache = BitmapCache.getInstance();
		Bitmap origBitmap = mCache.getBitmap(resId, context);
		// Height over width: a 500x1000 resource at screenWidth 400 gives ratio 2.0 and newHeight
		// 800.
		float oldRatio = (float) origBitmap.getHeight() / origBitmap.getWidth();
		int newHeight = (int) (screenWidth * oldRatio);
		Bitmap ret = Bitmap.createScaledBitmap(origBitmap, screenWidth, newHeight, false);
		mCache.clearCache();

		int top = 0;
		// With screenHeight 700, those 800 rows give top 100, so rows 100 to 799 remain; a result
		// no taller than the screen keeps every row from 0.
		if (newHeight - screenHeight > 0) {
			top = newHeight - screenHeight;
		}
		Bitmap cropped = Bitmap.createBitmap(ret, 0, top, screenWidth,
				top > 0 ? screenHeight : newHeight);
		// createBitmap can return ret itself when nothing is cropped, and createScaledBitmap can
		// return the original when the size already matches; these checks stop a bitmap still in
		// use from being recycled.
		if (cropped != ret && ret != origBitmap && !ret.isRecycled()) {
			ret.recycle();
		}
		return cropped;
	}

	/**
	 * Paints an opaque rounded rectangle, then keeps the source pixels only inside it (SRC_IN), so
	 * the corners are transparent.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, float roundPx) {
		return ImageUtil.getRoundedCornerBitmap(bitmap, (int) roundPx);
	}

	/**
	 * Scales uniformly so the width becomes a third of the screen width minus 10 dip. On
	 * OutOfMemoryError the bitmap comes back unchanged; null stays null.
	 */
	public static Bitmap reSizeForHistory(Context context, Bitmap bitmap) {
		return bitmap == null ? null : ImageUtil.reSizeForResultShow(bitmap);
	}

	/**
	 * Decodes a captured photo sampled down to about 640 px (the upload size).
	 */
	public static Bitmap reSizeImage(byte[] data) {
		return ImageUtil.resizeImage(data, 640, 640);
	}

	/**
	 * Decodes the image sampled down to about the screen size times scale.
	 */
	public static Bitmap getZipBitmap(Context context, byte[] data, float scale) {
		// On a 1080x1920 screen with scale 0.5 the target is 540x960.
		DisplayMetrics dm = ContextUtil.getScreenMetrics(context);
		return ImageUtil.resizeImage(data, (int) (dm.widthPixels * scale),
				(int) (dm.heightPixels * scale));
	}

	/**
	 * Makes a small JPEG thumbnail (longest side 100 px) for a WeChat share.
	 */
	public static byte[] resizeImageForIWX(byte[] data) {
		// A 160x120 sample gives scale 0.625 and a 100x75 thumbnail; a sample already within 100
		// px keeps its size.
		Bitmap bitmap = ImageUtil.resizeImage(data, IWX_THUMB_SIZE, IWX_THUMB_SIZE);
		float scale = (float) IWX_THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
		Bitmap thumb = bitmap;
		if (scale < 1) {
			// Math.max(1, ...) keeps a very thin side from rounding to zero, which
			// createScaledBitmap rejects.
			thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			// The size changed, so createScaledBitmap made a new bitmap and the sampled one is no
			// longer needed.
			bitmap.recycle();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumb.recycle();
		return out.toByteArray();
	}

	/**
	 * Records the photo's size under "image_width" / "image_height".
	 */
	public static void setSize(Context context, byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Bytes that do not decode leave both dimensions at -1, and -1 is what gets stored.
		PreferenceHelper.setLong(context, "image_width", options.outWidth);
		PreferenceHelper.setLong(context, "image_height", options.outHeight);
	}

	/**
	 * The first picture in the html folder's images_splash, sampled to the screen; null when there
	 * is none.
	 */
	public static Bitmap getSplash(Context context) {
		File dir = new File(FileUtil.getPrivateDirectory(context, GlobalConstants.TOSD_ASSERT_DIR),
				GlobalConstants.RALDETIX_IMAGES_SPLASH);
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		// Sorting by path makes the first splash the alphabetically first file name, whatever
		// order listFiles returned.
		Arrays.sort(files);
		DisplayMetrics dm = ContextUtil.getScreenMetrics(context);
		for (File file : files) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			// A file that is not a decodable image leaves outWidth at zero or below and is
			// skipped.
			if (options.outWidth <= 0) {
				continue;
			}
			// The second decode reads pixels at a sample size worked out for the screen, so memory
			// stays close to what the screen can show.
			options.inSampleSize = ImageUtil.calculateInSampleSize(options, dm.widthPixels,
					dm.heightPixels);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			if (bitmap != null) {
				return bitmap;
			}
		}
		return null;
	}
}
