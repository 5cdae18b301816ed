/*
 * Static file helpers for the Android client: writing text, downloading a URL to disk, copying
 * files and directory trees, mirroring an asset folder onto storage, and emptying folders.
 * getCahceDir and getPrivateDirectory pick storage locations, choosing between external, internal
 * or fallback directories. clearCache combines getCahceDir with clearDir.
 * copyAssetsDirectoryToSdcard checks the isNeedUpdate preference before copying. Most failures are
 * printed and turned into a false result, or swallowed by the void methods.
 */
package com.raldetix.client.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;

public class FileUtil {
	/**
	 * 将字符串写入到文本文件中
	 * 
	 * @param filePath
	 * @param fileName
	 * @param content
	 * @return 写入成功返回true
	 */
	public static boolean saveStringToFile(String filePath, String fileName, String content) {
		// 生成文件夹之后，再生成文件
		File file = null;
		// The whole directory chain is created first so the stream below has a parent folder to
		// write into.
		File makeFile = new File(filePath);
		if (!makeFile.exists()) {
			makeFile.mkdirs();
		}
		file = new File(filePath, fileName);
		try {
			// An existing file is removed and recreated, so earlier content is replaced rather
			// than appended to.
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			// 字符流
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
			// The content is encoded as UTF-8, and an IOException anywhere in this block makes the
			// method return false.
			outputStreamWriter.write(content);
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean saveRemouteFile(String path, String dir) {
		// The file name is everything after the last '/'. A path ending in images/logo.png saves
		// as logo.png in dir, and any query string after that slash stays in the name.
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		File makeFile = new File(dir);
		if (!makeFile.exists()) {
			makeFile.mkdirs();
		}
		File file = new File(dir, fileName);

		HttpURLConnection conn = null;
		try {
			URL url = new URL(path);

			conn = (HttpURLConnection) url.openConnection();
			// getResponseCode sends the request, and the body is copied only when the status is
			// exactly 200.
			int code = conn.getResponseCode();
			if (200 == code) {
				conn.connect();
				InputStream in = conn.getInputStream();
				if (file.exists()) {
					file.delete();
					file.createNewFile();
				}
				FileOutputStream out = new FileOutputStream(file);
				while (true) {
					int n = in.read();
					if (n != -1) {
						out.write(n);
					} else {
						break;
					}
				}
				in.close();
				out.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The connection is released on every path, including after an exception.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return true;
	}

	/**
	 * 
	 * @param context 上下文
	 */
	public static File getCahceDir(Context context) {
		// Uses the external cache when CommonUtil.isSDcardReady() returns true, and the internal
		// cache otherwise.
		if (CommonUtil.isSDcardReady()) {
			return context.getExternalCacheDir();
		} else {
			return context.getCacheDir();
		}
	}

	/**
	 * file 复制到path
	 * 
	 * @param file
	 * @param path
	 */
	public static boolean copyFile(File file, File path) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(file).getChannel();
			outChannel = new FileOutputStream(path).getChannel();
			// Sends the whole source, from position 0 up to its current size, in one transferTo
			// call. The target is created or truncated by its FileOutputStream.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * filePath 复制到pathStr
	 * 
	 * @param filePath
	 * @param pathStr
	 */
	public static boolean copyFile(String filePath, String pathStr) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(filePath).getChannel();
			outChannel = new FileOutputStream(pathStr).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (null != inChannel)
					inChannel.close();
				if (null != outChannel)
					outChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * fileInputStream 复制到fileOutputStream
	 * 
	 * @param fileInputStream
	 * @param fileOutputStream
	 */
	public static boolean copyFile(FileInputStream fileInputStream, FileOutputStream fileOutputStream) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			// Closing these channels in the finally block also closes the streams passed in, so
			// the caller cannot reuse them afterwards.
			inChannel = fileInputStream.getChannel();
			outChannel = fileOutputStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (null != inChannel)
					inChannel.close();
				if (null != outChannel)
					outChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/*
	 * 递归copy
	 */
	public static void copyDirectory(File fromPath, File toPath) {
		// Does nothing unless fromPath is a directory. toPath must already exist, because only the
		// subfolders beneath it are created here.
		if (fromPath.isDirectory()) {
			File[] files = fromPath.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					File path = new File(toPath, files[i].getName());
					if (!path.exists()) {
						path.mkdirs();
					}
					copyDirectory(files[i], path);
				} else {
					copyFile(files[i], new File(toPath, files[i].getName()));
					Log.d("copyFile", "copiyed file : " + files[i].getName());
				}
			}
		}
	}

	/**
	 * 获取应用私有外部目录下的 pathStr 目录；
	 * 取不到时使用外部存储下的 raldetix/pathStr 目录。目录不存在时创建。
	 * 
	 * @param context
	 * @param pathStr
	 * @return
	 */
	public static File getPrivateDirectory(Context context, String pathStr) {
		File extenaDir = null;
		try {
			// getExternalFilesDir can return null when shared storage is unavailable. A
			// NullPointerException from the call is treated the same way.
			extenaDir = context.getExternalFilesDir(pathStr);
		} catch (NullPointerException e) {
		}
		if (null == extenaDir) {
			// Fallback example: pathStr "html/raldetix3" gives <external storage>/raldetix/html/raldetix3.
			extenaDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/raldetix"
					+ File.separator + pathStr);
		}
		// 创建目录
		if (!extenaDir.exists()) {
			// The directory is created on first request, so callers can write into it directly.
			extenaDir.mkdirs();
		}
		return extenaDir;
	}

	/**
	 * 复制assets中的文件夹到sdcard
	 * 
	 * @param context
	 * @param srcPath
	 * @param dstPath
	 */
	public static void copyAssetsDirectoryToSdcard(Context context, String srcPath, String dstPath) {

		// 需要更新时先清空目标目录
		if (PreferenceHelper.getBoolean(context, "isNeedUpdate", false)) {
			// When isNeedUpdate is true, the target's files are deleted (its folders are kept) and
			// the flag is cleared, so the wipe runs once each time the flag is set.
			File dstFile = new File(dstPath);
			clearDir(dstFile);
			PreferenceHelper.setBoolean(context, "isNeedUpdate", false);
		}

		AssetManager assetManager = context.getAssets();
		InputStream in = null;
		FileOutputStream output = null;
		File file, curfile;
		try {
			String fileNames[] = assetManager.list(srcPath);
			for (int i = 0; i < fileNames.length; i++) {
				// Any name containing a dot is taken as a file and any other name as a folder. For
				// example, css is recursed into while index.html is copied.
				if (fileNames[i].contains(".")) {
					// 是文件
					in = null;
					file = new File(dstPath + File.separator + fileNames[i]);
					// For bubbleNavigation.html, a copy in the app's private files is used as the
					// source if one exists. It is skipped when its available byte count equals the
					// target's length.
					if (fileNames[i].equals("bubbleNavigation.html")) {
						try {
							in = context.openFileInput(fileNames[i]);
							if (in.available() == file.length()) {
								continue;
							}
							Log.d("TestWebView", "finish updateHtml");
						} catch (FileNotFoundException e1) {
							in = null;
						}
					}
					if (in == null) {
						in = assetManager.open(srcPath + File.separator + fileNames[i]);
					}
					// A target whose length equals the source's available byte count is treated as
					// up to date. Otherwise it is deleted and rewritten.
					if (file.exists()) {
						if (file.length() == in.available()) {
							continue;
						} else {
							file.delete();
						}
					}
					output = new FileOutputStream(file);
					byte[] buffer = new byte[in.available()];
					int length = -1;
					while ((length = in.read(buffer)) > 0) {
						output.write(buffer, 0, length);
					}
					in.close();
					output.close();
				} else {
					// 是文件夹
					curfile = new File(dstPath, fileNames[i]);
					if (!curfile.exists()) {
						curfile.mkdirs();
					}
					// Recurses with the asset-relative path and the absolute path of the matching
					// destination folder created above.
					copyAssetsDirectoryToSdcard(context, srcPath + File.separator + fileNames[i],
							curfile.getAbsolutePath());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getHtmlRaldetix3Path(Context context) {
		String path = null;
		if (CommonUtil.isSDcardReady()) {
			path = "file://" + getPrivateDirectory(context, "html/raldetix3").getAbsolutePath() + File.separator;
		} else {
			path = "file:///android_asset/html/raldetix3/";
		}
		return path;
	}

	public static String getHtmlPath(Context context) {
		return "file:///android_asset/html/";
	}

	/**
	 * 清空文件夹，保留文件夹
	 * 
	 * @param file
	 */
	public static void clearDir(File file) {
		if (file != null && file.isDirectory()) {
			// Files are deleted at every depth, while this folder and all its subfolders remain,
			// now empty.
			for (File f : file.listFiles()) {
				if (f.isDirectory()) {
					clearDir(f);
				} else {
					f.delete();
				}
			}
		}
	}

	/**
	 * 清除缓存
	 * 
	 * @param context 上下文
	 */
	public static void clearCache(Context context) {
		clearDir(getCahceDir(context));
	}

}
