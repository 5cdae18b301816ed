/*
 * Static helpers that decode images from bytes, files, resources and bitmaps, then scale, rotate,
 * crop or round them for display. Decoding picks a BitmapFactory sample size either from the
 * encoded byte length in fixed bands or from the image bounds through calculateInSampleSize. The
 * Matrix-based transforms apply any scale before any rotation and call Bitmap.createBitmap. On
 * OutOfMemoryError they return the input bitmap, so a failed transform looks like an unchanged
 * one. cutFromDragView chains banded decoding, imageCrop and the 320 px landscape scaling with a
 * 90 degree turn. The screen helpers size images from the default display or from ContextUtil
 * screen metrics.
 */
package com.raldetix.client.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.raldetix.client.android.yiyouhui.util.BitmapCache;
import com.raldetix.client.android.yiyouhui.util.CommonLib;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class ImageUtil {

	/**
	 * Decodes at full size, then the Bitmap overload scales to width w, with the height following
	 * the image's aspect ratio.
	 */
	public static Bitmap reSizeAndRotate(byte[] data , int w ,int h , int angle){
		Bitmap bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length);
		return reSizeAndRotate(bitmapOrg , w , h , angle);
	}
	
	/**
	 * Chooses a sample size from the byte length: above 2 MiB uses 8, between 1 and 2 MiB uses 5,
	 * and between 512 KiB and 1 MiB uses 4. The decoder rounds sample sizes down to a power of
	 * two, so 5 decodes like 4. Returns null when the bytes do not decode.
	 */
	public static Bitmap reSizeAndRotate(byte[] data , int wh , int angle){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Bitmap bitmap = null;
		// The bands use strict comparisons, so sizes of exactly 512 KiB, 1 MiB or 2 MiB keep the
		// default sample size of 1, as does anything up to 512 KiB.
		if(data.length > 1024 * 1024 && data.length < 2048 *1024)
			opts.inSampleSize = 5;
		else if(data.length > 2048 *1024){
			opts.inSampleSize = 8;
		}else if(data.length > 512 *1024 && data.length < 1024 * 1024){
			opts.inSampleSize = 4;
		}
		opts.inDither = false;
		bitmap = BitmapFactory
				.decodeByteArray(data, 0, data.length,opts);
		if(bitmap == null)
			return null;
		// The result then gets the 320 px landscape scaling and the 90 degree turn of
		// reSizeAndRotate(Bitmap, int).
		return reSizeAndRotate(bitmap, 90);
	}
	
	/**
	 * Counts the pixels of a full-size decode: 640 by 480 gives 307200, and bytes that do not
	 * decode give 0.
	 */
	public static int pixel(byte[] data){
		Bitmap bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length);
		if(bitmapOrg != null){
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			return width*height;
			
		}else{
			return 0;
		}
	}
	
	/**
	 * Turns the bitmap by angle degrees with filtering. createBitmap sizes the result from the
	 * turned bounds, so 90 degrees makes 400x300 into 300x400; on OutOfMemoryError the input
	 * itself comes back.
	 */
	public static Bitmap rotate(Bitmap bitmapOrg , int angle){
		Bitmap resizedBitmap ;
		try{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		resizedBitmap = Bitmap.createBitmap(
				bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(),
				matrix, true);
		}catch(OutOfMemoryError e){
			resizedBitmap = bitmapOrg;
		}
		return resizedBitmap;
	}
	
	/**
	 * Only bitmaps wider than they are tall are rotated, and the rotated bitmap is returned; square
	 * and portrait bitmaps come back as they are. On OutOfMemoryError, which is printed, the input
	 * comes back unrotated.
	 */
	public static Bitmap rotateToVertical(Bitmap bitmapOrg){
		
		Log.i("mira", "mira:   "+bitmapOrg.getWidth()+"    "+bitmapOrg.getHeight()); 
		if(bitmapOrg.getWidth() > bitmapOrg.getHeight()){
			try{
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				return Bitmap.createBitmap(
						bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(),
						matrix, true);
				
				}catch(OutOfMemoryError oome){
					oome.printStackTrace();
				}
			}
		return bitmapOrg;
	}
	
	
	public static Bitmap reSizeAndRotate(Bitmap bitmapOrg , int w ,int h , int angle){
		Bitmap resizedBitmap ;
		try{
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		int newWidth = w;
		// The height is recomputed from w so both axes share one scale: 800x600 with w 400 gives h
		// 300 and a factor of 0.5.
		h = (int)(((float)w/width)*height);
		int newHeight = h;
		
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// postRotate after postScale turns the already scaled image, so with angle 90 the 400x300
		// result becomes 300x400.
		matrix.postRotate(angle);
		resizedBitmap = Bitmap.createBitmap(
				bitmapOrg, 0, 0, width, height,
				matrix, true);
		}catch(OutOfMemoryError e){
			resizedBitmap = bitmapOrg;
		}
		return resizedBitmap;
	}
	
	/**
	 * Scales so the longer side becomes wh, keeping the aspect ratio: 1000x500 with wh 400 gives
	 * 400x200 at factor 0.4, and 500x1000 gives 200x400. A square image takes the width branch.
	 */
	public static Bitmap reSizeAndRotate(Bitmap bitmapOrg , int wh , int angle){
		Bitmap resizedBitmap ;
		try{
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		int newWidth = 0;
		int newHeight = 0;
		float scaleWidth = 0;
		float scaleHeight = 0;
		if (width >= height) {
			newWidth = wh;
			// The cast truncates, so the short side can lose a fraction of a pixel: 1000x333 at wh
			// 400 gives 133 rather than 133.2, and its scale becomes 133/333.
			newHeight = (int) (((float) newWidth / width) * height);
			scaleWidth = ((float) newWidth) / width;
			scaleHeight = ((float) newHeight) / height;
		} else {
			newHeight = wh;
			newWidth = (int) (((float) newHeight / height) * width);
			scaleWidth = ((float) newWidth) / width;
			scaleHeight = ((float) newHeight) / height;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.postRotate(angle);
		resizedBitmap = Bitmap.createBitmap(
				bitmapOrg, 0, 0, width, height,
				matrix, true);
		}catch(OutOfMemoryError e){
			resizedBitmap = bitmapOrg;
		}
		return resizedBitmap;
	}
	
	/**
	 * Scales uniformly to a fixed target width, enlarging bitmaps narrower than that width and
	 * shrinking wider ones; on OutOfMemoryError the input comes back.
	 */
	public static Bitmap reSizeForResultShow(Bitmap bitmap){
		Bitmap resizedBitmap ;
		try{
			
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int newWidth =0;
			float scaleWidth = 0;
			float scaleHeight = 0;
			Matrix matrix = new Matrix();
			// The target is a third of the screen width from ContextUtil metrics, minus
			// CommonLib.getPixByDip(10); on a 1080 px wide screen that is 360 less that offset.
			newWidth = (ContextUtil.getScreenMetrics(RaldetixApp.getApplication()).widthPixels/3-CommonLib.getPixByDip(10));
			scaleWidth =(float)newWidth/width ;
			scaleHeight = scaleWidth;
			matrix.postScale(scaleWidth, scaleHeight);
			resizedBitmap = Bitmap.createBitmap(
					bitmap, 0, 0, width, height,
					matrix, true);
		}catch(OutOfMemoryError e){
			resizedBitmap = bitmap;
		}
		return resizedBitmap;
	}
	
	/**
	 * Scales landscape bitmaps to 320 px tall, then turns every bitmap by angle: 1280x720 scales
	 * by about 0.444 to roughly 569x320, and with 90 degrees ends near 320x569.
	 */
	public static Bitmap reSizeAndRotate(Bitmap bitmapOrg ,int angle){
		Bitmap resizedBitmap ;
		try{
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		float scaleWidth = 1.0f;
		float scaleHeight = 1.0f;
		Matrix matrix = new Matrix();
		if(width > height){
			// A landscape bitmap already 320 px tall, and any square or portrait bitmap, is only
			// turned, never scaled.
			if(height != 320){
				scaleHeight = scaleWidth = 320.0f/height;
				matrix.postScale(scaleWidth, scaleHeight);
			}
		}
		matrix.postRotate(angle);
		resizedBitmap = Bitmap.createBitmap(
				bitmapOrg, 0, 0, width, height,
				matrix, true);
		}catch(OutOfMemoryError e){
			resizedBitmap = bitmapOrg;
		}
		return resizedBitmap;
	}
	
	/**
	 * Stretches to exactly w by h, so the aspect ratio can change: 800x600 to 400x400 scales by
	 * 0.5 across and about 0.667 down.
	 */
	public static Bitmap resize(Bitmap bitmapOrg , int w ,int h , int angle){

		Bitmap resizedBitmap ;
		try{
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		float scaleWidth = ((float) w) / width;
		float scaleHeight = ((float) h) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		resizedBitmap = Bitmap.createBitmap(
				bitmapOrg, 0, 0, width, height,
				matrix, true);
		}catch(OutOfMemoryError e){
			resizedBitmap = bitmapOrg;
		}
		return resizedBitmap;
	}
	public static Bitmap resize(byte[] data , int w ,int h){
		Bitmap bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length);
		return resize(bitmapOrg , w , h , 0);
	}
	
	/**
	 * Masks the bitmap with a rounded rectangle whose corner radius is round pixels, drawn on a
	 * new ARGB_8888 bitmap of the same size, so the corners come out transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int round) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = round;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// Only the mask's alpha matters: SRC_IN keeps the source's colour wherever this opaque
		// shape was drawn, so the grey never shows.
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// From here the source is drawn only where the destination already has alpha, which clips
		// it to the rounded shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);


		return output;
	}
	

	public static Bitmap getAutoReSize(String path , int w , int h ,int sampleSize){
		
		File file = new File(path); 
		BitmapFactory.Options newOpts = new BitmapFactory.Options();   
		newOpts.inJustDecodeBounds = false;   
		newOpts.inTempStorage=new byte[4 * 1024];
		// Under 256 KiB uses sampleSize as is, over 512 KiB multiplies it by 4, and 256 to 512 KiB
		// inclusive multiplies it by 2; with sampleSize 2 a 300 KiB file decodes at 4. A missing
		// file has length 0 and takes the first band.
		if(file.length()<256*1024){
			newOpts.inSampleSize = sampleSize;
		}else if(file.length()>512*1024){
			newOpts.inSampleSize = sampleSize<<2;
		}else{
			newOpts.inSampleSize = sampleSize<<1;
		}
		newOpts.inDither = false;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;   
		newOpts.outHeight = 640;
		newOpts.outWidth = (h * 480)/640;
		
		
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(path, newOpts);
	}
	
	
public static Bitmap getAutoReSize(Bitmap bit , int w , int h ,int sampleSize){
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();  
		// PNG is lossless, so the quality of 90 has no effect; the band below comes from this
		// PNG's byte length, not from how the bitmap was first encoded.
		bit.compress(Bitmap.CompressFormat.PNG, 90, out);  
		  
		BitmapFactory.Options newOpts = new BitmapFactory.Options();   
		newOpts.inJustDecodeBounds = false;   
		newOpts.inTempStorage=new byte[4 * 1024];
		if(out.toByteArray().length<256*1024){
			newOpts.inSampleSize = sampleSize;
		}else if(out.toByteArray().length>512*1024){
			newOpts.inSampleSize = sampleSize<<2;
		}else{
			newOpts.inSampleSize = sampleSize<<1;
		}
		newOpts.inDither = false;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;   
		newOpts.outHeight = 640;
		newOpts.outWidth = (h * 480)/640;
		
		
		// Decoding the PNG bytes with the sample size yields a new downsampled bitmap; the input
		// bitmap is not recycled here.
		return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.toByteArray().length ,newOpts);
	}
	
	public static Bitmap getAutoReSize(byte[] data , int w , int h ,int sampleSize){
		
		
		BitmapFactory.Options newOpts = new BitmapFactory.Options();   
		newOpts.inJustDecodeBounds = false;   
		newOpts.inTempStorage=new byte[4 * 1024];
		if(data.length<256*1024){
			newOpts.inSampleSize = sampleSize;
		}else if(data.length>512*1024){
			newOpts.inSampleSize = sampleSize<<2;
		}else{
			newOpts.inSampleSize = sampleSize<<1;
		}
		// Dithering is on here, unlike the file and bitmap versions.
		newOpts.inDither = true;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;   
		newOpts.outHeight = 640;
		newOpts.outWidth = (h * 480)/640;
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length ,newOpts);
		// Landscape results are then scaled to 320 px tall, and every result is turned 90 degrees.
		b = reSizeAndRotate(b, 90);
		return b;
	}
	
	/**
	 * Uses the same sample-size rule as reSizeAndRotate(byte[], int, int). It then crops, then
	 * applies the same 320 px landscape scaling and 90 degree rotation as reSizeAndRotate(Bitmap,
	 * int). Returns null when the bytes do not decode.
	 */
	public static Bitmap cutFromDragView(byte[] data , CutInfo cutInfo){
		 BitmapFactory.Options opts = new BitmapFactory.Options();
		 Bitmap bitmapCutFrom = null; 
		 if(data.length > 1024 * 1024 && data.length < 2048 *1024)
				opts.inSampleSize = 5;
			else if(data.length > 2048 *1024){
				opts.inSampleSize = 8;
			}else if(data.length > 512 *1024 && data.length < 1024 * 1024){
				opts.inSampleSize = 4;
			}
			opts.inDither = false;
			bitmapCutFrom = BitmapFactory
					.decodeByteArray(data, 0, data.length,opts);
			if(bitmapCutFrom == null)
				return null;
			// Writes the uncropped and cropped images as JPEG files under
			// the history photo folder.
			saveBitToSdForTest(bitmapCutFrom, "origin_crop.jpg");
			// Cropping runs on the sampled bitmap, so imageCrop maps CutInfo against the sampled
			// size, not the original pixel size.
			Bitmap bitmap =imageCrop(bitmapCutFrom, cutInfo);
			saveBitToSdForTest(bitmap, "origin_croped.jpg");
			 Bitmap resizedBitmap ;
				try{
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				float scaleWidth = 1.0f;

				float scaleHeight = 1.0f;
				Matrix matrix = new Matrix();
				if(width > height){
					if(height != 320){
						scaleHeight = scaleWidth = 320.0f/height;
						matrix.postScale(scaleWidth, scaleHeight);
					}
				}
				matrix.postRotate(90);
				resizedBitmap = Bitmap.createBitmap(
						bitmap, 0, 0, width, height,
						matrix, true);
				}catch(OutOfMemoryError e){
					resizedBitmap = bitmap;
				}
				return resizedBitmap;
	}
	
	
	/**
	 * Maps a crop rectangle given in view units onto bitmap pixels. For a portrait bitmap the axes
	 * match: 600x800 against a 300x400 view gives factors of 2, so a cut at left 50, top 100, 100
	 * wide and 150 tall becomes x 100, y 200, 200x300.
	 */
	public static Bitmap imageCrop(Bitmap bitmap, CutInfo cutInfo) {  
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight(); 
		float offsetX;
		if(w<h)
		 offsetX =  bitmap.getWidth() / cutInfo.getWidth();
		else
		 offsetX = bitmap.getHeight() / cutInfo.getWidth();
		float offsetY;
		if(w<h)
		 offsetY = bitmap.getHeight() / cutInfo.getHeight();
		else
		 offsetY = bitmap.getWidth() / cutInfo.getHeight();
		
		 // A landscape bitmap is treated as shown turned 90 degrees clockwise: view height runs
		 // along bitmap x, and view width, measured from the right edge, runs along bitmap y. With
		 // 800x600 against a 300x400 view, a cut 100 wide and 150 tall, bottom 250 from the top
		 // and right edge 200 from the left, maps to x 200, y 200, 300x200.
		 int crW = (int) (w>h?cutInfo.getCutHeight() * offsetY: cutInfo.getCutWidth() * offsetX);
		 int crH = (int) (w>h?cutInfo.getCutWidth() * offsetX:cutInfo.getCutHeight() * offsetY);
		 int retX = (int) (w>h?(int) ((cutInfo.getBottomFromTop()-cutInfo.getCutHeight())* offsetY):cutInfo.getFromLeft() * offsetX);
		 int retY = (int) (w>h?(int) ((cutInfo.getWidth()-cutInfo.getRightFromLeft())*offsetX):cutInfo.getFromTop() * offsetY);
		 // If the mapped rectangle reaches past the bitmap's edges, createBitmap throws
		 // IllegalArgumentException.
		 return Bitmap.createBitmap(bitmap, retX, retY, crW, crH, null, false);  
		 
	}
	
	/**
	 * Writes the bitmap as a JPEG named name in the history photo folder. When the file cannot be
	 * opened, nothing is written.
	 */
	private static void saveBitToSdForTest(Bitmap bit ,String name){
		File file = new File(com.raldetix.client.android.yiyouhui.util.ImageUtil.getOriginPath(RaldetixApp.getApplication()), name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		bit.compress(Bitmap.CompressFormat.JPEG, 90, out); 

	}
    /**
     * Decodes twice: first only the bounds, to choose a sample size from reqWidth and reqHeight,
     * then the pixels at that size; null data gives null.
     */
    public static Bitmap resizeImage(byte[] data, int reqWidth, int reqHeight) {

        Bitmap bm = null;
        if (data != null) {
            int inSampleSize = 1;

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
            // returned, so bm stays null until the second decode.
            bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);
            Log.d("resizeImage", "inSampleSize : " + inSampleSize);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;

            bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        return bm;

    }
    
    public static Bitmap resizeImage(Context context, int drawableId, int reqWidth,
            int reqHeight) {

        int inSampleSize = 1;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), drawableId, options);
        inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        Log.d("resizeImage", "inSampleSize : " + inSampleSize);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        return BitmapFactory.decodeResource(context.getResources(), drawableId, options);
    }
    /**
     * Returns 1 when the image fits within reqWidth by reqHeight, otherwise the smaller of the two
     * rounded ratios.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        Log.d("resizeImage", "height : " + height);
        Log.d("resizeImage", "width : " + width);
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // 2000x1500 against 500x500 gives ratios 4 and 3, so 3, which the decoder rounds down
            // to 2. A side far below its request rounds to 0, for example width 100 against 500,
            // and the decoder treats 0 like 1.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
    /**
     * Scales a cached resource bitmap to screenWidth keeping its aspect ratio, then keeps at most
     * screenHeight rows from the bottom.
     */
    public static Bitmap resizeImageToFitScreen(Context context, int resId, int screenWidth,
            int screenHeight) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BitmapCache mCache = BitmapCache.getInstance();
        Bitmap origBitmap = mCache.getBitmap(resId, context);
        float oldRatio = (float)origBitmap.getHeight() * 1.0f
                / origBitmap.getWidth(); 
        
        // A 720x1600 source on a 1080 px wide screen gives a ratio of about 2.22 and a height of
        // about 2400.
        int newHeight = (int) (screenWidth * oldRatio);
        Bitmap ret = Bitmap.createScaledBitmap(origBitmap, screenWidth, newHeight, false);
        ret.compress(Bitmap.CompressFormat.PNG, 100, baos);
        mCache.clearCache();
        
        int top = 0;
        // Only the overflow is cut from the top: with height 2400 and a 1920 px screen, top is 480
        // and rows 480 to 2399 are kept; a shorter image is kept whole.
        if (newHeight - screenHeight > 0) {
            top = newHeight - screenHeight;
        }

        Bitmap resumebBitmap = Bitmap.createBitmap(ret, 0, top, screenWidth,
                top > 0 ? screenHeight : newHeight);

        // createBitmap may return ret itself when it keeps all of it; then ret is not recycled.
        if(!ret.isRecycled() && ret != resumebBitmap)
        {
        	ret.recycle();
        }
        return resumebBitmap;
    }
    
    /**
     * Stretches a resource bitmap to the full display width and height, so its aspect ratio is not
     * kept.
     */
    public static Bitmap resizeImageByScreen(Context context,int resId) {
    	Bitmap origBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    	Bitmap returnBitmap = null;
    	Display display = getScreenDisplay(context);
    	returnBitmap = Bitmap.createScaledBitmap(origBitmap, display.getWidth(), display.getHeight(), false);
    	// createScaledBitmap returns origBitmap itself when it already has the display size.
    	if(returnBitmap != origBitmap)
		 origBitmap.recycle();
        return returnBitmap;
    }
    
    @SuppressWarnings("deprecation")
    public static Display getScreenDisplay(Context context)
    {
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	return wm.getDefaultDisplay();
    }
}
