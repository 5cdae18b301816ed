/*
 * Static helpers that find storage folders, write and copy files, download over HTTP, and keep a
 * set of HTML files in step across three places: the bundled assets, a private store from
 * getHtmlPathInFileStoreDir, and a target folder. checkHtmls sets the order. It first copies the
 * asset tree to the target through copyAssetsDirectoryToSdcard, which skips any name already
 * present in the store (isNeedUpdate). It then rewrites the target from every store file when a
 * preference flag is set or the sizes differ. getHtmlRaldetix3Path then serves the copied folder
 * when its bubble-navigation file exists, and otherwise the bundled asset URL. Most methods catch
 * IOException, print the trace and report only through a boolean or a null result.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.global.GlobalConstants;
import com.raldetix.client.android.yiyouhui.global.HostConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;

/**
 * @description  File utils class. 
 */
public class FileUtil{
	
	/**
	 * sdcard is available
	 * @return
	 */
	public static boolean isSDcardReady(){
		// Any state other than MEDIA_MOUNTED gives false, including a card that is mounted
		// read-only.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * get root directory for cacheing some tmp files.
	 * @param context
	 * @return File 
	 */
	public static File getCahceDir(Context context){
		File file = null;
		// When the card is mounted the external app cache is used; otherwise the internal app
		// cache is used.
		if(isSDcardReady()){
			file = context.getExternalCacheDir();
		}else{
			file = context.getCacheDir();
		}
		return file;
	}
	
	public static File getPrivateDirectory( Context context,  String name )
	{
		File target = null ;

		// A NullPointerException from getExternalFilesDir is treated like a null result. Either
		// way the code falls back to a folder of the same name directly under the external storage
		// root.
		try
		{
			target = context.getExternalFilesDir(name);
		}
		catch (NullPointerException nPE)
		{
		}

		if (target == null)
			target = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + name);

		// The result of mkdirs is not checked, so the returned File can point to a folder that was
		// never created.
		if (!target.exists())
			target.mkdirs();

		return target ;
	}
	/**
	 * 功能描述: save string to file
	 * @param filePath file path
	 * @param fileName  file name
	 * @param content   string content
	 * @param append    append content to file 
	 * @return
	 */
	public static boolean saveStringToFile( String filePath,  String fileName,  String content, boolean append){
		boolean flag = false;
		File mPath = new File(filePath);
		if (!mPath.exists()) {
			mPath.mkdirs();
		}
		File targetObj = new File(filePath, fileName);
		OutputStreamWriter output;
		try {
			// When not appending, an existing file is replaced by a new empty one. The method
			// returns true only after write, flush and close all succeed.
			if (!append && targetObj.exists()) {// delete first
				targetObj.delete();
				targetObj.createNewFile();
			}
			output = new OutputStreamWriter(new FileOutputStream(targetObj,
					append), "utf-8");
			output.write(content);
			output.flush();
			output.close();
			flag = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	
	public static byte[] getByteFromFile(String filePath){
		FileInputStream is;
		try {
			is = new FileInputStream(filePath);
			// The buffer is sized from available() and filled by a single read call. A missing
			// file or any I/O error returns null.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			return buffer;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
      /* Save remote File to local file system according to URL
	 * @param url remote server URL
	 * @param filePath file path which you want to output remote file to file path
	 * @return
	 */
    public static boolean saveRemouteFile( String url,  String filePath){
		HttpURLConnection conn = null;
		 String fileName = url.substring(url.lastIndexOf('/') + 1);
		  File mPath = new File(filePath);
		if (!mPath.exists()) {
			mPath.mkdirs();
		}
		File targetObj = new File(filePath,fileName);
		//writing remote file to local File.
		try {
			URL url2 = new URL(url);
			conn = (HttpURLConnection) url2.openConnection();
			// getResponseCode already sends the request. Any status other than 200 returns false
			// before the target file is touched.
			int statusCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == statusCode) {
				conn.connect();
				InputStream in = conn.getInputStream();
				if (targetObj.exists()) {  // delete local file first
					targetObj.delete();
					targetObj.createNewFile();
				}
				FileOutputStream out = new FileOutputStream(targetObj);
				int c;
				// Copies one byte at a time until read returns -1 at the end of the stream.
				while (true) {
					c = in.read();
					if (-1 == c) {
						break;
					}
					out.write(c);
				}
				in.close();
				out.close();
			}else{
				return false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The finally block runs on every return path, including the early false returns, so
			// the connection is released each time.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return true;
	}
	
	  /**
     * copy file to target file
     * @param sourceFile  source file
     * @param targetFile   target file
     * @return  ok
     */
	public static boolean copyFile(File sourceFile, File targetFile) {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(sourceFile).getChannel();
			outputChannel = new FileOutputStream(targetFile).getChannel();
			// transferTo copies the source's whole current size, starting at offset 0. Opening a
			// FileOutputStream creates or truncates the target. Open or transfer errors return
			// false. Errors while closing are only logged and still return true.
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (null != inputChannel) {
					inputChannel.close();
				}
				if (null != outputChannel) {
					outputChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	 /**
     * copy file to target file
     * @param source  source file path
     * @param target  target file path
     * @return  ok
     */
	public static boolean copyFile(String source,String target){
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(source).getChannel();
			outChannel = new FileOutputStream(target).getChannel();
			// Same steps as the File overload, but the source and target are given as paths.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (null != inChannel) {
					inChannel.close();
				}
				if (null != outChannel) {
					outChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
    /**
     * copy file to target file
     * @param sourceFileInputStream  source file FileInputStream
     * @param targetFileOutoutStream  target file FileOutputStream
     * @return  ok
     */
	public static boolean copyFile(FileInputStream sourceFileInputStream,FileOutputStream targetFileOutoutStream){
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = sourceFileInputStream.getChannel();
			outChannel = targetFileOutoutStream.getChannel();
			// The copy starts at offset 0 of the source no matter where the caller's stream is
			// positioned. Closing the channels here also closes the caller's streams.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (null != inChannel) {
					inChannel.close();
				}
				if (null != outChannel) {
					outChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 功能描述: 拷贝fromPath下的所有文件到toPath下  
	 * fromPath： 需要拷贝的文件的内容
	 * toPath： 带拷贝的文件目标文件夹
	 * 
	 * @return void
	 */
	public static void copyDirectory(File fromPath, File toPath) {
		// Does nothing unless fromPath is a directory. Only subfolders are created (before
		// recursing), so toPath itself must already exist for the top-level files. Failures from
		// copyFile are ignored.
		if (fromPath.isDirectory()) {
			File[] fromPaths = fromPath.listFiles();
			for (int i = 0; i < fromPaths.length; i++) {
				if (fromPaths[i].isDirectory()) {
					File childTargetDir = new File(toPath, fromPaths[i]
							.getName());
					if (!childTargetDir.exists()) {
						childTargetDir.mkdirs();
					}
					copyDirectory(fromPaths[i], childTargetDir);
				} else {
					copyFile(fromPaths[i], new File(toPath, fromPaths[i]
							.getName()));
				}
			}
		}
	}
	/**
	 * 功能描述: 拷贝项目assets下的文件或文件夹到sdCard某一个文件夹下
	 * fromPath: 需要拷贝的assets文件或文件夹
	 * toPath：带拷贝的文件目标文件夹
	 * 
	 * @return void
	 */
	public static void copyAssetsDirectoryToSdcard(Context context,String fromPath,String toPath){
		AssetManager assets = context.getAssets();
		try {
			// Entries are classed by name alone. A name containing '.' is copied as a file; any
			// other name is treated as a folder, which is created in the target and recursed into.
			String[] fileList = assets.list(fromPath);
			for(int i = 0;i < fileList.length;i++){
				if(fileList[i].contains(".")){//file
					// A file whose name is already in the private store is skipped, because
					// checkHtmls writes that file from the store afterwards.
					if(isNeedUpdate(context,fileList[i])){
						//copy file
					    InputStream is = null;
						File targetFile = new File(toPath + File.separator + fileList[i]);
						
						if(is == null){//get file from assets
							is = assets.open(fromPath + File.separator +fileList[i]);
						}
						if(targetFile.exists()){	
							//skip the file if it already has the same size
							if(targetFile.length() == is.available()){
								continue;
							}else{
						        targetFile.delete();
							}
						} 
						
						FileOutputStream fos = new FileOutputStream(targetFile);
						// The buffer is sized to the asset's available() count. The loop writes
						// each chunk until read returns 0 or -1.
						byte[] buffer = new byte[is.available()];
						int count = 0;
						while((count = is.read(buffer)) > 0){
							fos.write(buffer,0,count);
						}
						is.close();
						fos.close();
						Log.d("TestDebug", "fileName : " + toPath + File.separator + fileList[i] );
					}else{
						continue;
					}
				}else{//dir
					File targetDir = new File(toPath,fileList[i]);
					if(!targetDir.exists()){
						targetDir.mkdirs();
					}
					// The asset path is extended with File.separator, while the target is passed
					// as the absolute path of the subfolder just created.
					copyAssetsDirectoryToSdcard(context,fromPath + File.separator + fileList[i], targetDir.getAbsolutePath());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 功能描述:判断assets中的文件是否需要更新 
	 * @return boolean true 需要更新；false：不需要更新
	 */
	public static boolean isNeedUpdate(Context context,String fileName){
		// Starts at true. Only an exact match among the store's top-level names gives false; for
		// example, "index.html" present in the store returns false. If the store is not a
		// directory, the result is true.
		boolean flag = true;
		File raldetix = new File(FileUtil.getHtmlPathInFileStoreDir(context));
		if(raldetix.isDirectory()){
			String[] list = raldetix.list();
			for(int i = 0;i < list.length ;i++){
				if(fileName.equals(list[i])){//file not need update
					flag = false;
					break;
				}
			}
		}
		return flag;
	}
	
	/**
	 * 功能描述: 清除FileStore目录及旧的html目录中的文件
	 * @return void
	 */
	public static void deleteOldHtmls(Context context){
		// Both folders are cleared only if the store exists. clearDir removes files but keeps
		// every directory.
		File dataDir = new File(FileUtil.getHtmlPathInFileStoreDir(context));
		if(dataDir.isDirectory()){
			clearDir(dataDir);
			File oldData = FileUtil.getPrivateDirectory(context, GlobalConstants.TOSD_ASSERT_DIR);
			clearDir(oldData);
		}
	}
	
	/**
	 * 功能描述: 拷贝assets中的文件到目标目录，并用FileStore目录中的文件更新目标目录
	 * @return void
	 */
	public static void checkHtmls(Context context,String fromPath,String toPath){
		// Assets must be copied first so that the store files written below override them.
		copyAssetsDirectoryToSdcard(context,fromPath,toPath);
		File fileStore = new File(getHtmlPathInFileStoreDir(context));
		if(fileStore.isDirectory()){
			String[] list = fileStore.list();
			Log.d("Test", "fileNames.length : " + list.length);
			try {
				// When the flag is set, every store file is copied regardless of size. The flag is
				// reset only if the whole loop finishes without an IOException.
				boolean isNeedUpdate = PreferenceHelper.getBoolean(context, "isNeedUpdate", false);
				InputStream is = null;
				for(int i = 0;i < list.length;i++){
					File sourceFile = new File(fileStore,list[i]);
					File targetFile = new File(toPath,list[i]);
					FileInputStream fis = new FileInputStream(sourceFile);
					// Without the flag, a file is copied only when the sizes differ. For example,
					// a 1200-byte store file over a 1180-byte target is rewritten. A missing
					// target has length 0, so any non-empty store file is copied.
					if(isNeedUpdate || fis.available() != targetFile.length()){
						is = fis;
						Log.d("Test", "fileName : " + targetFile.getAbsolutePath());
						if(targetFile.exists()){
							targetFile.delete();
						}
						FileOutputStream fos = new FileOutputStream(targetFile);
						byte[] buffer = new byte[is.available()];
						int count = 0;
						while((count = is.read(buffer)) > 0){
							fos.write(buffer,0,count);
						}
						is.close();
						fos.close();
					}
				}
				if(isNeedUpdate){
					PreferenceHelper.setBoolean(context, "isNeedUpdate", false);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 功能描述: 气泡导航主流程地图
	 * @return File 气泡导航主流程地图
	 */
	public static File getBubbleNavigationFile(Context context){
		// Creates an empty file when none exists, so callers get an existing path unless creation
		// fails; that failure is only logged.
		File file =  new File(FileUtil.getHtmlPathInFileStoreDir(context),GlobalConstants.BUBBLE_NAVIGATION);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	/**
	 * 功能描述: 扫一扫详情地图
	 * @return File
	 */
	public static File getScanDetailFile(Context context){
		File file =  new File(FileUtil.getHtmlPathInFileStoreDir(context),"scan_detail.html");
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	/**
	 * 功能描述: 扩展包的根目录（/data/data/com.raldetix.client.android.yiyouhui/app_raldetix3/）
	 * @return String FileStore://app_raldetix3/中文件的根目录
	 */
	public static String getHtmlPathInFileStoreDir(Context context){
		// getDir returns the private app folder with this name, creating it if needed.
		return context.getDir(GlobalConstants.RALDETIX_HTML_FILES, Context.MODE_PRIVATE).getAbsolutePath();
	}
	
	/**
	 * 功能描述: 获取html的根目录
	 * @return String
	 */
	public static String getHtmlRaldetix3Path(Context context){
		File file = new File(FileUtil.getPrivateDirectory(context, GlobalConstants.TOSD_ASSERT_DIR) ,GlobalConstants.BUBBLE_NAVIGATION);
		// Both conditions must hold: the copied bubble-navigation file exists and the card is
		// mounted. Otherwise the bundled asset URL is returned.
		if(file.exists() && isSDcardReady()){
			return "file://" + FileUtil.getPrivateDirectory(context, GlobalConstants.TOSD_ASSERT_DIR).getAbsolutePath();
		}
		return "file:///android_asset/html/raldetix3";
	}
	/**
	 * 功能描述: 获取html的根目录
	 * @return String
	 */
	public static String getHtmlPath(Context context){
		// Returns a fixed asset URL whatever context is passed.
		return "file:///android_asset/html/";
	}
	
	public static void clearDir(File targetDir){
		// Deletes files recursively but leaves every directory, including nested ones. A null
		// argument or a non-directory does nothing.
		if(targetDir == null || !targetDir.isDirectory()){
			return;
		}
		File[] tmpFiles = targetDir.listFiles();
		for(File tmpFile : tmpFiles){
			if(tmpFile.isDirectory()){
				clearDir(tmpFile);
			}else{
				tmpFile.delete();
			}
		}
	}
	
	public static void clearCache(Context context){
		clearDir(getCahceDir(context));
	}
	
	/**
	 * Checks only whether an entry named "expaipush" exists at the external storage root. Returns
	 * false when the card is not mounted.
	 */
	public static boolean isPushFileExits(){
		if(isSDcardReady()){
			File sdCardDir = Environment.getExternalStorageDirectory();
			File targetFile = new File(sdCardDir,"expaipush");
			if(targetFile.exists()){
				return true;
			}
		}
		return false;
	}
	/**
	 * 功能描述:获取相机设备的摄像头报的错误
	 * @return boolean true：存在；false：文件不存在
	 */
	public static boolean isCameraExceptionExits(){
		// The check consumes the marker: the file is deleted, so later calls return false until it
		// is created again.
		if(isSDcardReady()){
			File sdCardDir = Environment.getExternalStorageDirectory();
			File targetFile = new File(sdCardDir,"cameraException");
			if(targetFile.exists()){
				targetFile.delete();
				return true;
			}
		}
		return false;
	}
	/**
	 * 功能描述: 从应用私有目录获取请求路劲，并设置到HostConfig中
	 * The file expaidomain lies in the app's own files folder, where other apps cannot write.
	 * @return void 
	 */
	public static void setDomain(Context context){
		File targetFile = new File(context.getFilesDir(),"expaidomain");
		Log.d("Test", "domainFile : " + targetFile.getAbsolutePath());
		if(targetFile.exists()){
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(targetFile));
				String fileContent = null;
				int i = 0;
				// Lines starting with '#' are skipped and do not advance the index. Every other
				// line fills the next slot of both HOST_WAITER arrays in order. For example, the
				// lines "#x", "a", "b" set slot 0 to "a" and slot 1 to "b". Only the second
				// array's write is guarded by its length.
				while((fileContent = br.readLine()) != null){
					Log.d("Test", "fileContent : " + fileContent);
					if(!fileContent.startsWith("#")){
						HostConfig.HOST_WAITER[i] = fileContent;
						if (i < com.raldetix.client.android.http.HostConfig.HOST_WAITER.length) {
							com.raldetix.client.android.http.HostConfig.HOST_WAITER[i] = fileContent;
						}
						i++;
					}
				}
				br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * 功能描述: 从asset目录下获取文件的InputStream。
	 * @return InputStream
	 */
	public static InputStream getInputStreamFromAssets(Context context,String fineName) {
		// Returns null when the asset cannot be opened. The caller closes the stream.
		AssetManager am = context.getAssets();
		InputStream is = null;
		try {
			is = am.open(fineName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * openFileInput reads from the app's private files folder. A missing file returns null instead
	 * of throwing.
	 */
	public static InputStream getInputStreamFromFileStorage(Context context,String fileName) {
		InputStream is = null;
		try {
			is = context.openFileInput(fileName);
		} catch (FileNotFoundException e) {
			return null;
		} 
		return is;
	}
	/**
	 * 功能描述: 从服务器保存文件
	 * @param String url 服务器文件路径； String filePath 保存路径
	 */
	public static void saveFileFromServer(String url, String filePath) {
		// Like saveRemouteFile, but it writes to exactly filePath, creates no parent folders and
		// reports no result. Catching Exception also covers runtime errors, such as the cast
		// failing for a URL that is not HTTP.
		HttpURLConnection conn = null;
		try {
			URL url2 = new URL(url);
			conn = (HttpURLConnection) url2.openConnection();
			int statusCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == statusCode) {
				conn.connect();
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(filePath);
				int c;
				while (true) {
					c = in.read();
					if (-1 == c) {
						break;
					}
					out.write(c);
				}
				in.close();
				out.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
