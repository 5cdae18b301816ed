/*
 * Keeps the app's picture files in private folders got from FileUtil.getPrivateDirectory: history
 * photos go in "origin" under their date, and the avatar is one fixed file in "raldetix".
 * saveImageToSD writes a history record's bytes there and returns the path. The avatar methods all
 * go through getAvtarFile, so the existence check, create and delete always act on the same file.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.model.HistoryCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the app keeps its pictures: the history photos and the user's avatar.
 */
public class ImageUtil {

	private static final String ORIGIN_DIR = "origin";
	private static final String AVTAR_DIR = "raldetix";
	private static final String AVTAR_NAME = "avtar";

	/**
	 * The folder of the history photos, created when missing.
	 */
	public static String getOriginPath(Context context) {
		return FileUtil.getPrivateDirectory(context, ORIGIN_DIR).getAbsolutePath();
	}

	/**
	 * Writes the cloud's image bytes to the history folder under its date and returns the file
	 * path.
	 */
	public static String saveImageToSD(Context context, HistoryCloud cloud) {
		// The date string is the whole file name, so two records with the same date write to one
		// file and the later save replaces the earlier one.
		File file = new File(getOriginPath(context), cloud.getDate());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(cloud.getData());
		} catch (IOException e) {
			// On a failed open or write the error is only printed and the path below is still
			// returned; the file may then be missing or hold only part of the bytes.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * The picture shown for a history record whose photo is missing.
	 */
	public static Bitmap getDefaultHistoryMap(Context context) {
		return BitmapCache.getInstance().getBitmap(R.drawable.history_cache, context);
	}

	private static File getAvtarFile(Context context) {
		return new File(FileUtil.getPrivateDirectory(context, AVTAR_DIR), AVTAR_NAME);
	}

	public static boolean isExistsAvtarFile(Context context) {
		return getAvtarFile(context).exists();
	}

	/**
	 * Returns the avatar file, creating it empty when missing; an existing file is kept as is.
	 */
	public static File makeAvtarFile(Context context) throws IOException {
		File avtarFile = getAvtarFile(context);
		if (!avtarFile.exists()) {
			avtarFile.createNewFile();
		}
		return avtarFile;
	}

	public static void clearAvtarFile(Context context) {
		File avtarFile = getAvtarFile(context);
		if (avtarFile.exists()) {
			avtarFile.delete();
		}
	}
}
