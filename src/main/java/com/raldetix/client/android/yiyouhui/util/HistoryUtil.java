/*
 * Keeps the local picture history in step with the cloud and with the user's actions. Every change
 * goes to two tables: "history", reached through the content URI or RaldetixDatabaseHelper, and
 * "camera_history", opened through DBUtil, where the same record is matched by date (DATEINSTAMP)
 * or photo id (COLUMN6). syncHistoryCloud fetches the cloud list on a worker thread and fills the
 * shared static list, and updateSyncHistoryDb then deletes, inserts or updates local rows against
 * it. Other methods save, update or delete single records, download uploaded pictures into local
 * files, upload a picture, and drop rows whose local file is gone. Most writers run on their own
 * threads, and the sIsFinishSync flag and the synchronized download methods keep runs from
 * overlapping.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.raldetix.client.android.yiyouhui.R;
import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.db.RaldetixDatabaseHelper;
import com.raldetix.client.android.yiyouhui.db.SqliteWrapper;
import com.raldetix.client.android.yiyouhui.global.GlobalConstants;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants.CloudStat;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants.RecognizeStat;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.AndroidLog;
import com.raldetix.client.android.yiyouhui.http.FormFile;
import com.raldetix.client.android.yiyouhui.http.Header;
import com.raldetix.client.android.yiyouhui.http.HttpConnectionListener;
import com.raldetix.client.android.yiyouhui.http.HttpGetUtil;
import com.raldetix.client.android.yiyouhui.http.HttpSocketConnectionLoader;
import com.raldetix.client.android.yiyouhui.http.SimpleHeader;
import com.raldetix.client.android.yiyouhui.model.HistoryCloud;
import com.raldetix.client.android.yiyouhui.view.HistoryResultSingleItem;
import com.raldetix.client.android.yiyouhui.view.ResultShowItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryUtil {
	
	public static final String NOTIFY_ADAPTER_ACTION = "NOTIFY_ADAPTER_ACTION";
	
	/**
	 * True while no cloud sync is running. syncHistoryCloud clears it, and its worker sets it back
	 * on every exit: a null fetch, a JSON error or a finished reconcile.
	 */
	public  static boolean sIsFinishSync = true;
	
	/**
	 * Shared result of the last cloud sync. The sync worker clears and refills it, and
	 * updateSyncHistoryDb reads it; getCloudList returns this same list object.
	 */
	private static ArrayList<HistoryCloud> mHistoryCouldList;
	
	
	static {
		mHistoryCouldList = new ArrayList<HistoryCloud>();
	}
	
	public static ArrayList<HistoryCloud> getCloudList() {
		return mHistoryCouldList;
	}
	
	/**
	 * Starts at most one background sync at a time. The method is synchronized on the class, so
	 * the check and the clearing of sIsFinishSync happen together, and a call made while a sync
	 * runs returns at once without queuing.
	 */
	public static synchronized void syncHistoryCloud(final Context context, final String url) {
		if (!sIsFinishSync) {
			return ;
		}
		// Set before the worker starts, so a second call finds the sync running.
		sIsFinishSync = false;

		Thread download = new Thread(new Runnable() {
			
			@Override
			public synchronized void run() {
	
				// A null result means the fetch failed; the flag is reset right here because this
				// early return comes before the try, so the finally below does not run.
				String result = HttpUtil.simpleCallUrl(url);
				if (result == null) {
					sIsFinishSync = true;
					return;
				}
				try {
					insertSyncHistoryToDb(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					// Reached after success or a JSON error, so the flag is always released and
					// observers of the history URI reload even when parsing stopped part way.
					sIsFinishSync = true;
					context.getContentResolver().notifyChange(HistoryInfoConstants.CONTENT_URI, null);
				}
			}
			
			
			// Expects a JSON object with a numeric timemark and a result string that itself holds
			// a JSON array. Each element becomes a HistoryCloud in the shared list before the
			// database is reconciled and the timemark stored.
			private void insertSyncHistoryToDb(String result) throws JSONException{
				JSONObject jResult = new JSONObject(result);
				final long timeStamp = jResult.getLong("timemark");
				final String cloudResult = jResult.getString("result");
				JSONArray array = new JSONArray(cloudResult);
				
				// Emptied first so the list holds only this response; items from an earlier sync
				// would otherwise be reconciled a second time.
				if (!getCloudList().isEmpty()) {
					getCloudList().clear();
				}
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					
					HistoryCloud cloud = new HistoryCloud();
					// ec arrives as a string and is parsed to pick the case: 0 for a recognized
					// picture, 3 for an unrecognized one.
					int ec = Integer.valueOf(obj.getString("ec"));
					if (ec == 0) {
						cloud.setImageUrl(obj.getString("image"));
						cloud.setPhotoId(obj.getString("photo_id"));
						cloud.setDate(obj.getString("shootingtime"));
						// An empty url marks a picture the server has not handled yet; it gets the
						// upload_stat_unhandle text as keyword and no target url.
						if (!TextUtils.isEmpty(obj.getString("url"))) {
							cloud.setToUrl(obj.getString("url"));
							cloud.setKeyWord(obj.getString("content"));
						} else {
							cloud.setKeyWord(context.getString(R.string.upload_stat_unhandle));
						}
						// isDel of 1 marks a picture deleted in the cloud; updateSyncHistoryDb
						// uses it to remove the local rows and file.
						cloud.setDelete(obj.getInt("isDel") == 1?true:false);
						cloud.setRecognizeStat(RecognizeStat.RECOGNIZED);
						cloud.setUploadStat(CloudStat.UPLOADED);
					} else if (ec == 3) {
						cloud.setImageUrl(obj.getString("image"));
						cloud.setPhotoId(obj.getString("photo_id"));
						cloud.setDate(obj.getString("shootingtime"));
						cloud.setDelete(obj.getInt("isDel") == 1?true:false);
						cloud.setRecognizeStat(RecognizeStat.UNRECOGNIZED);
						cloud.setUploadStat(CloudStat.UPLOADED);
					}
					// Added for every ec, so an element with a code other than 0 or 3 enters the
					// list with only default fields.
					getCloudList().add(cloud);
				}
					
				// Runs only after the whole array is parsed, so a JSON error part way leaves both
				// tables untouched.
				updateSyncHistoryDb(context);
		
				// Stores the server timemark under a key that is the string read for "guid", with
				// ContextUtil.getDeviceUuid passed as the default.
				PreferenceHelper.setLong(context, PreferenceHelper.getString(context, 
						"guid",
						ContextUtil.getDeviceUuid(context)),
						timeStamp);	
				
							
			}
		});
		// Low priority so the network and database work competes less with the UI thread.
		download.setPriority(Thread.MIN_PRIORITY);
		download.start();
	}
	
	/**
	 * Reconciles the shared cloud list with the history table. Every local photo_id is first read
	 * with its original_path into a map. Then each cloud item is handled: if deleted in the cloud
	 * and present locally, its rows and file are removed; if absent locally and not deleted, it is
	 * inserted; if present and not deleted, only its keyword is refreshed in both tables. A
	 * deleted item with no local row is ignored.
	 */
	private static void updateSyncHistoryDb(Context context) {
		if (getCloudList().isEmpty()) {
			return;
		}
		
		HashMap<String, String> mDbMap = new HashMap<String, String>();
		Cursor cursor = SqliteWrapper.query(context, HistoryInfoConstants.CONTENT_URI, 
				new String[] {
				"photo_id",
				"original_path"}, 
				null, 
				null, 
				null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
		
					// Key photo_id, value original_path; the path is the file deleteHistoryById
					// removes.
					mDbMap.put(cursor.getString(0), cursor.getString(1));
					
				}	
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		
		for (int i = 0; i < getCloudList().size(); i++) {
			if (getCloudList().get(i).isDelete() && mDbMap.containsKey(getCloudList().get(i).getPhotoId())) {
				// The cloud date serves as the local record key, because saveHistoryBySync stores
				// the shooting time as the row's date.
				deleteHistoryById(context, Long.valueOf(getCloudList().get(i).getDate()), mDbMap.get(getCloudList().get(i).getPhotoId()));
			} else if (!mDbMap.containsKey(getCloudList().get(i).getPhotoId()) && !getCloudList().get(i).isDelete()) {
				// Recording the photo_id now means a later duplicate of the same id in this
				// response takes the keyword branch instead of being inserted twice.
				mDbMap.put(getCloudList().get(i).getPhotoId(), getCloudList().get(i).getImageUrl());
				// No bitmap is passed, so the local file is created empty and only the database
				// rows carry the cloud image URL.
				saveHistoryBySync(context, getCloudList().get(i), null);
				
			} else if (mDbMap.containsKey(getCloudList().get(i).getPhotoId()) && !getCloudList().get(i).isDelete()) {
				ContentValues values = new ContentValues();
				values.put("key_words", getCloudList().get(i).getKeyWord());
				// The two tables are written in separate steps: history inside a transaction, then
				// camera_history, where COLUMN6 holds the photo id.
				SQLiteDatabase db = RaldetixDatabaseHelper.getInstance(context).getWritableDatabase();
				db.beginTransaction();
				try {
					if (values != null) {
						db.update("history", values, "photo_id=?", new String[]{getCloudList().get(i).getPhotoId()});
					}
					db.setTransactionSuccessful();
				} finally{
					db.endTransaction();
				}
				
				db = DBUtil.getDB(context);
				ContentValues values1 = new ContentValues();
				values1.put("COLUMN9", getCloudList().get(i).getKeyWord());
				db.update("camera_history", values1, "COLUMN6 = ?", new String[]{getCloudList().get(i).getPhotoId()});
				DBUtil.closeDB(db);
			}	
		}		
	}
	
	/**
	 * Removes one record by its date key: the history row, then the picture file at path, then the
	 * camera_history row with the same DATEINSTAMP. It runs on the caller's thread. History
	 * observers are notified even if the delete throws, because notifyChange sits in the finally
	 * block.
	 */
	public static void deleteHistoryById(Context context, long date, String path) {
		SQLiteDatabase db = RaldetixDatabaseHelper.getInstance(context).getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("history", "date = " + date, null);
			db.setTransactionSuccessful();	
		} finally{
			db.endTransaction();
			context.getContentResolver().notifyChange(HistoryInfoConstants.CONTENT_URI, null);
		}
		
		// File.delete returns false instead of throwing when the file is absent; the catch covers
		// a null path, for which the File constructor throws.
		try {
			File file = new File(path);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		db = DBUtil.getDB(context);
		db.delete("camera_history", "DATEINSTAMP = " + date, null);
		DBUtil.closeDB(db);
	}
	
	/**
	 * Sets only the upload state of the record with this date in both tables, on a new thread, so
	 * the caller returns at once and gets no result.
	 */
	public static void updateHistoryStatByPicDate(final Context context, final long date, final int stat) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ContentValues value = new ContentValues();
				value.put("cloud_stat", stat);
				SqliteWrapper.update(context, HistoryInfoConstants.CONTENT_URI, 
						value, 
						"date = " + date, 
						null);
				
				
				ContentValues values = new ContentValues();
        		values.put("COLUMN4", stat);
        		SQLiteDatabase db = DBUtil.getDB(context);
        		db.update("camera_history", values, "DATEINSTAMP = " + date, null);
				DBUtil.closeDB(db);
			}
		}).start();
	}
	
	
	/**
	 * Copies the cloud answer for one picture into both tables, matched by its date, on a new
	 * thread. The target url is written only for a recognized picture, so an unrecognized one
	 * keeps whatever url its row already had.
	 */
	public static void updateHistoryByPicDate(final Context context, final HistoryCloud cloud) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ContentValues value = new ContentValues();
				if (cloud.getRecognizeStat() == RecognizeStat.RECOGNIZED) {
					value.put("url", cloud.getToUrl());
				}
				value.put("original_url", cloud.getImageUrl());
				value.put("photo_id", cloud.getPhotoId());
				value.put("recognize_stat", cloud.getRecognizeStat());
				value.put("key_words", cloud.getKeyWord());
				value.put("cloud_stat", cloud.getUploadStat());
				SqliteWrapper.update(context, HistoryInfoConstants.CONTENT_URI, 
						value, 
						"date = " + cloud.getDate(), 
						null);
				
				
				ContentValues values = new ContentValues();
        		values.put("COLUMN3", cloud.getImageUrl());
        		values.put("COLUMN6", cloud.getPhotoId());
        		values.put("COLUMN8", cloud.getRecognizeStat());
        		values.put("COLUMN9", cloud.getKeyWord());
        		values.put("COLUMN4", cloud.getUploadStat());
        		SQLiteDatabase db = DBUtil.getDB(context);
        		db.update("camera_history", values, "DATEINSTAMP = " + cloud.getDate(), null);
				DBUtil.closeDB(db);
			}
		}).start();
	}
	
	
	/**
	 * Runs deleteHistoryById on a new thread and returns at once.
	 */
	public static void deleteHistoryByIdUseThread(final Context context, final long date, final String path) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				deleteHistoryById(context, date, path);
			}
		}).start();
	}
	
	public static HashMap<String, String> sUploadingTask = new HashMap<String, String>();
	/**
	 * Urls whose download has started, mapped to their target path. An entry blocks a second
	 * download of the same url and is removed only when the data cannot be decoded, so a fetch
	 * that returned nothing is not retried.
	 */
	private static HashMap<String, String> sUploadedButNoImageMap = new HashMap<String, String>();
	
	/**
	 * Queues a download of an uploaded picture into the local file at path and calls mOnNoty once
	 * it is written. It skips empty urls, offline devices and urls already in
	 * sUploadedButNoImageMap; being synchronized, two callers cannot both pass that check for one
	 * url.
	 */
	public static synchronized void downloadUploadedImage(final Context context, final ExecutorService service, final String url, final String path, final HistoryResultSingleItem.OnNoty mOnNoty) {
		if (!TextUtils.isEmpty(url) && ContextUtil.isConnected(context) && !sUploadedButNoImageMap.containsKey(url)) {
			sUploadedButNoImageMap.put(url, path);
			service.submit(new Runnable() {
				
				@Override
				public void run() {
					byte[] data = HttpUtil.getBitmapStream(url);
					if (data != null) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// one sampling step per 50 KB of downloaded data
						int unit = data.length / 51200;
						// For 180 KB of data unit is 3, and that becomes inSampleSize; under 50 KB
						// unit would be 0, which is replaced by 1.
						if (unit > 0) {
							opt.inSampleSize = unit;
						} else {
							opt.inSampleSize = 1;
						}
						
						File file = new File(path);
						FileOutputStream outStream = null;
						Bitmap map = null;
						
						try {
							if(!file.exists()){
								// Its return value is discarded; the call runs before the file is
								// created.
								ImageUtil.getOriginPath(context);
								file.createNewFile();
							}
						
							outStream = new FileOutputStream(file);
								
							// Data under 100 KB (unit 0 or 1) is written byte for byte. Larger
							// data is decoded with subsampling and re-encoded as JPEG at quality
							// 100, so the stored file holds the subsampled picture.
							if (unit >= 2) {
								map = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
								if (map != null) {
									map.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
								} else {
									// A failed decode frees the url for a later attempt and
									// removes the file; mOnNoty is still called below.
									sUploadedButNoImageMap.remove(url);
									file.delete();
								}
									
							} else {
								outStream.write(data);
							}
							try {
								// A failing listener is caught here so its exception cannot reach
								// the IO handlers.
								mOnNoty.onNoty();
							} catch (Exception e) {
								e.printStackTrace();
							}

							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								outStream.close();
								if (map != null) {
									map.recycle();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							System.gc();
						}
					}
					
				}
			});
	
		}
	}
	
	/**
	 * Same steps as the HistoryResultSingleItem overload, and it shares sUploadedButNoImageMap
	 * with it, so a url queued by either one is not fetched again by the other.
	 */
	public static synchronized void downloadUploadedImage(final Context context, final ExecutorService service, final String url, final String path, final ResultShowItem.OnNoty mOnNoty) {
		if (!TextUtils.isEmpty(url) && ContextUtil.isConnected(context) && !sUploadedButNoImageMap.containsKey(url)) {
			sUploadedButNoImageMap.put(url, path);
			service.submit(new Runnable() {
				
				@Override
				public void run() {
					byte[] data = HttpUtil.getBitmapStream(url);
					if (data != null) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
	
						// one sampling step per 50 KB of downloaded data
						int unit = data.length / 51200;
						
						if (unit > 0) {
							opt.inSampleSize = unit;
						} else {
							opt.inSampleSize = 1;
						}
		
						File file = new File(path);
						FileOutputStream outStream = null;
						Bitmap map = null;
						
						try {
							if(!file.exists()){
								ImageUtil.getOriginPath(context);
								file.createNewFile();
							}
							
							outStream = new FileOutputStream(file);
								
							if (unit >= 2) {
								map = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
								if (map != null) {
									map.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
								} else {
									sUploadedButNoImageMap.remove(url);
									file.delete();
								}
									
							} else {
								outStream.write(data);
							}
							
							try {
								mOnNoty.onNoty();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								outStream.close();
								if (map != null) {
									map.recycle();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							System.gc();
						}
						
					}	
				}
			});
	
		}
	}
	

	/**
	 * Inserts a synced cloud picture as a new record in both tables and names its local file after
	 * the date. When external storage is not ready or the date is not a plain file name, nothing
	 * is written, so no rows exist for that item. When map is null, the file is created but left
	 * empty.
	 */
	public static void saveHistoryBySync(Context context, HistoryCloud cloud, Bitmap map) {
		
		if (FileUtil.isSDcardReady()) {
			// The date becomes a file name inside the originals directory, so a value holding a
			// separator or ".." is turned away before any file is touched.
			if (!isPlainFileName(cloud.getDate())) {
				return;
			}
			File originFile = new File(ImageUtil.getOriginPath(context) + "/" + cloud.getDate());
			try {
			    if(!originFile.exists()){
			        originFile.createNewFile();
			    }
			    FileOutputStream outStream = new FileOutputStream(originFile);
			    if (map != null) {
			    	map.compress(Bitmap.CompressFormat.JPEG, 100, outStream);    
				}
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			}
 
			ContentValues value = new ContentValues();
			value.put("date", cloud.getDate());
			value.put("original_path", originFile.getPath());
			value.put("original_url", cloud.getImageUrl());
			value.put("guid", 
					PreferenceHelper.getGUID(context));
			String content = cloud.getKeyWord();
			// An empty keyword or the literal text "null" gets the upload_stat_unrecognize text
			// instead.
			if (TextUtils.isEmpty(content) || content.trim().equalsIgnoreCase("null")) {
				value.put("key_words", context.getString(R.string.upload_stat_unrecognize));
			} else {
				value.put("key_words", content);
			}
			value.put("photo_id", cloud.getPhotoId());
			value.put("recognize_stat", cloud.getRecognizeStat());
			// Always UPLOADED here, whatever upload state the cloud object holds, since synced
			// items come from the server.
			value.put("cloud_stat", CloudStat.UPLOADED);
			value.put("url", cloud.getToUrl());
			value.put("group_date", formatDate(Long.valueOf(cloud.getDate()), context));
			SQLiteDatabase db = RaldetixDatabaseHelper.getInstance(context).getWritableDatabase();
			db.beginTransaction();
			try {
				db.insert("history", null, value);
				db.setTransactionSuccessful();	
			} finally{
				db.endTransaction();
				context.getContentResolver().notifyChange(HistoryInfoConstants.CONTENT_URI, null);
			}
			
			
			
			// camera_history mirrors the record with TYPE 1 and the image_history_taked name;
			// COLUMN7 here holds the formatted date, whereas saveHistoryByUser stores the image id
			// there.
			db = DBUtil.getDB(context);
			ContentValues values = new ContentValues();
			values.put("TYPE", 1);
			values.put("TYPENAME", context.getString(R.string.image_history_taked));
			values.put("DATEINSTAMP", cloud.getDate());
			values.put("DATA", formatDate(Long.valueOf(cloud.getDate()), context));
			values.put("COLUMN2", originFile.getPath());
			values.put("COLUMN3", cloud.getImageUrl());
			values.put("GUID", PreferenceHelper.getGUID(context));
			if (TextUtils.isEmpty(content) || content.trim().equalsIgnoreCase("null")) {
				values.put("COLUMN9", context.getString(R.string.upload_stat_unrecognize));
			} else {
				values.put("COLUMN9", content);
			}
			values.put("COLUMN6", cloud.getPhotoId());

			values.put("COLUMN8", cloud.getRecognizeStat());
			values.put("COLUMN4", CloudStat.UPLOADED);
			values.put("COLUMN1", cloud.getToUrl());
			values.put("COLUMN7", formatDate(Long.valueOf(cloud.getDate()), context));
			db.insert("camera_history", null, values);
			DBUtil.closeDB(db);
		
			System.gc();
		}
	}
	

	/**
	 * Accepts only a single path element: it must be non-empty, not "." or "..", contain no "/" or
	 * "\", and equal its own File.getName. A numeric date passes; "a/b" and ".." fail.
	 */
	private static boolean isPlainFileName(String name) {
		if (TextUtils.isEmpty(name) || name.equals(".") || name.equals("..")) {
			return false;
		}
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.equals(new File(name).getName());
	}

	/**
	 * Inserts a picture the user has just taken or chosen into both tables. history is written
	 * through the content provider and camera_history through DBUtil.insertData. Without image
	 * bytes the stored path is the image URL; with them, the path ImageUtil returns after saving.
	 */
	public static void saveHistoryByUser (Context context, HistoryCloud cloud) {
		// The picture is kept where the history reads pictures; the image URL stays the cloud copy.
		String path = cloud.getData() == null ? cloud.getImageUrl()
				: ImageUtil.saveImageToSD(context, cloud);
		ContentValues value = new ContentValues();
		value.put("date", cloud.getDate());
		value.put("original_path", path);
		value.put("guid", 
				PreferenceHelper.getGUID(context));
		// The description fills image_content, and history_single_item_no_content stands in when
		// it is empty or the text "null".
		String content = cloud.getDescribe();
		if (TextUtils.isEmpty(content) || content.trim().equalsIgnoreCase("null")) {
			value.put("image_content", context.getString(R.string.history_single_item_no_content));
		} else {
			value.put("image_content", content);
		}
		if (TextUtils.isEmpty(cloud.getPhotoId())) {
			value.put("cloud_stat", CloudStat.UNUPLOAD);
		} else {
			value.put("cloud_stat", CloudStat.UPLOADED);
		}
		value.put("recognize_stat", cloud.getRecognizeStat());
		value.put("key_words", cloud.getKeyWord());
		value.put("url", cloud.getToUrl());
		value.put("cloud_stat", cloud.getUploadStat());
		value.put("photo_id", cloud.getPhotoId());
		value.put("original_url", cloud.getImageUrl());
		value.put("group_date", formatDate(Long.valueOf(cloud.getDate()), context));
		
		SqliteWrapper.insert(context, HistoryInfoConstants.CONTENT_URI, value);
		
		
		SQLiteDatabase db = DBUtil.getDB(context);
		ContentValues values = new ContentValues();
		values.put("TYPE", cloud.getType());
		values.put("TYPENAME", cloud.getTypeName());
		values.put("DATEINSTAMP", cloud.getDate());
		values.put("DATA", formatDate(Long.valueOf(cloud.getDate()), context));
		values.put("COLUMN2", path);
		values.put("GUID", PreferenceHelper.getGUID(context));
		if (TextUtils.isEmpty(content) || content.trim().equalsIgnoreCase("null")) {
			values.put("COLUMN5", context.getString(R.string.history_single_item_no_content));
		} else {
			values.put("COLUMN5", content);
		}
		if (TextUtils.isEmpty(cloud.getPhotoId())) {
			values.put("COLUMN4", CloudStat.UNUPLOAD);
		} else {
			values.put("COLUMN4", CloudStat.UPLOADED);
		}
		values.put("COLUMN8", cloud.getRecognizeStat());
		values.put("COLUMN9", cloud.getKeyWord());
		values.put("COLUMN1", cloud.getToUrl());
		values.put("COLUMN4", cloud.getUploadStat());
		values.put("COLUMN6", cloud.getPhotoId());
		values.put("COLUMN3", cloud.getImageUrl());
		values.put("COLUMN7",cloud.getImageId());
		DBUtil.insertData(db, "camera_history", values);
		DBUtil.closeDB(db);
		
		
		System.gc();
	}
	
	/**
	 * Formats milliseconds with the default locale's date-only style and the default time zone, so
	 * two pictures taken on the same local day give the same string.
	 */
	public static String formatDate(long time, Context context) {
		DateFormat formatter = DateFormat.getDateInstance();
		return formatter.format(time);
	}
	
	
	/**
	 * The pattern comes from the history_util_format string resource, not from code.
	 */
	public static String dateFormat(long time, Context context) {
		SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.history_util_format));
		Date curDate = new Date(time);
		return formatter.format(curDate);
	}
	/**
	 * Applies the result of an upload to the record whose date matches, in both tables. The url is
	 * written only for a recognized picture and the keyword only for an uploaded one, so other
	 * cases keep their stored values. The upload state column is chosen by whether a photo id is
	 * present. With a plain numeric date, LIKE matches exactly that value.
	 */
	public  static void updateHistoryByUser(Context context, HistoryCloud cloud) {
		
		ContentValues value = new ContentValues(1);
		if (TextUtils.isEmpty(cloud.getPhotoId())) {
			value.put("cloud_stat", CloudStat.UNUPLOAD);
		} else {
			value.put("cloud_stat", CloudStat.UPLOADED);
		}
		if (cloud.getRecognizeStat() == RecognizeStat.RECOGNIZED) {
			value.put("url", cloud.getToUrl());
		}
		if (cloud.getUploadStat() == CloudStat.UPLOADED) {
			value.put("key_words", cloud.getKeyWord());
		}
		value.put("photo_id", cloud.getPhotoId());
		value.put("original_url", cloud.getImageUrl());
		value.put("recognize_stat", cloud.getRecognizeStat());
		SqliteWrapper.update(context, HistoryInfoConstants.CONTENT_URI,
				value,
				"date like '" + cloud.getDate() + "'",
				null);
		
		SQLiteDatabase db = DBUtil.getDB(context);
		ContentValues values = new ContentValues();
		if (TextUtils.isEmpty(cloud.getPhotoId())) {
			values.put("COLUMN4", CloudStat.UNUPLOAD);
		} else {
			values.put("COLUMN4", CloudStat.UPLOADED);
		}
		if (cloud.getRecognizeStat() == RecognizeStat.RECOGNIZED) {
			values.put("COLUMN1", cloud.getToUrl());
		}
		if (cloud.getUploadStat() == CloudStat.UPLOADED) {
			values.put("COLUMN9", cloud.getKeyWord());
		}
		values.put("COLUMN6", cloud.getPhotoId());
		values.put("COLUMN3", cloud.getImageUrl());

		
		values.put("COLUMN8", cloud.getRecognizeStat());
		db.update("camera_history", values, "DATEINSTAMP like '" + cloud.getDate() + "'", null);
		

		DBUtil.closeDB(db);	
	}
	
	/**
	 * Returns the stored upload state of the first row whose date matches. It returns UNUPLOAD
	 * when there is no such row, when the cursor is null or when reading fails.
	 */
	public static int getCaptureShowStatByDate(Context context, String date) {
		Cursor cursor = SqliteWrapper.query(context, HistoryInfoConstants.CONTENT_URI, 
				new String[] {"cloud_stat"}, 
				"date like '" + date + "'", 
				null, 
				null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
				
			}
		}
		
		return CloudStat.UNUPLOAD;
	}
	
	/**
	 * Writes one upload state to both tables for the record with this date, on the caller's
	 * thread.
	 */
	public static void changeCaputerShowStatByDate (Context context, int stat, long date) {
		ContentValues value = new ContentValues(1);
		value.put("cloud_stat", stat);
		SqliteWrapper.update(context, HistoryInfoConstants.CONTENT_URI, 
				value, 
				"date like '" + date + "'", 
				null);
		
		SQLiteDatabase db = DBUtil.getDB(context);
		ContentValues values = new ContentValues(1);
		values.put("COLUMN4", stat);
		db.update("camera_history", values, "DATEINSTAMP"
				+ " like '" + date + "'", null);
		
		
		DBUtil.closeDB(db);	
		
	}
	
	/**
	 * Uploads the picture at path on a new thread. The picture is scaled to the screen, re-encoded
	 * as JPEG and posted as the UploadFile form field, with user, guid and shooting time in the
	 * headers. The context is cast to HttpConnectionListener and handed to the loader, so it must
	 * implement that interface; a missing file sends nothing.
	 */
	public static void startPostData(final Context context, final String path, final long time) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpSocketConnectionLoader conn = new HttpSocketConnectionLoader((HttpConnectionListener) context, 
						new AndroidLog());
				File imageFile = new File(path);
				if (imageFile.exists()) {
					byte[] bitmapBuffer;
					try {
						
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Any failure while scaling or compressing ends the upload here with
						// nothing sent.
						Bitmap bit = ImageTransform.getAutoReSize(path, ContextUtil.getScreenDisplay(context).getWidth(), ContextUtil.getScreenDisplay(context).getHeight(), 2);
					
						bit.compress(Bitmap.CompressFormat.JPEG, 100, out);
						bitmapBuffer = out.toByteArray();
					} catch (Exception e) {
						e.printStackTrace();
						return ;
					}
					
					FormFile file = new FormFile().setContentType("image/jpeg")
						        .setData(bitmapBuffer)
						        .setFormName("UploadFile")
						        .setFileName(System.currentTimeMillis() + ".jpeg");
			
					final Header header = new SimpleHeader();
			
					
					header.add("type", "2010,2032");
					header.add("userid", new UserInfoUtil(context).getUserData().getUserId());
					header.add("token", "html");
					header.add("guid" , PreferenceHelper.getGUID(context));
					// shootingtime carries the time argument; the sync later reads it back as the
					// cloud item's date, which is the local record key.
					header.add("shootingtime", String.valueOf(time));
					header.add("ar", "0");
					String url = DynamicUrlItems.processUrl(context, 
							HostConfig.HOST_WAITER[0] 
							+ "/yipai" 
							+ HostConfig.UPLOAD_IMAGE_GATEWAY);
					conn.submitFormFiles(url, header, new FormFile[]{file});
					
				}
			}
		}).start();

	}
	
	/**
	 * Sets the upload state by the history row's _id on a new thread. The row's date is read back
	 * to find the camera_history row, so if the _id matches no row, neither table changes.
	 */
	public static void updateHistoryStatByPicId(final Context context, final String id, final int stat) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ContentValues value = new ContentValues();
				value.put("cloud_stat", stat);
				SqliteWrapper.update(context, HistoryInfoConstants.CONTENT_URI, 
						value, 
						"_id = " + id, 
						null);
				
				ContentValues values = new ContentValues();
				SQLiteDatabase db = DBUtil.getDB(context);
				
        		values.put("COLUMN4", stat);
				// The same record in camera_history is the one with this row's date.
				Cursor cursor = SqliteWrapper.query(context, HistoryInfoConstants.CONTENT_URI,
						new String[]{"date"}, "_id = " + id, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						db.update("camera_history", values, "DATEINSTAMP = ?", new String[]{cursor.getString(0)});
					}
					cursor.close();
				}
				DBUtil.closeDB(db);
				
						
			}
		}).start();
		
	}
	
	/**
	 * Asks the server to delete one photo for a guid through a GET with query parameters, on a new
	 * thread. The JSON answer bytes or the exception go to the context when it is an
	 * HttpConnectionListener, both tagged HTTP_LISTENER_FOR_DELETE; otherwise the result is
	 * dropped. Local rows are not touched here.
	 */
	public static void deleteCloudHistory(final Context context, final String guid, final String photo_id) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = HostConfig.HOST_WAITER[0] + "/raldetix3/delUserPhoto.json"
						+ "?" 
						+ "guid" + "=" + guid + "&"
						+ "photo_id" + "=" + photo_id;
				
				// A screen that listens for the answer (HistorySingleDayActivity) deletes its row.
				boolean listens = context instanceof HttpConnectionListener;
				try {
					byte[] answer = HttpGetUtil.getResponseJSON(url).toString().getBytes();
					if (listens) {
						((HttpConnectionListener) context).receiveFilish(answer, answer.length,
								GlobalConstants.HTTP_LISTENER_FOR_DELETE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (listens) {
						((HttpConnectionListener) context).onError(e, e.toString(), 0,
								GlobalConstants.HTTP_LISTENER_FOR_DELETE);
					}
				} 	
			}
		}).start();
	}
	
	/**
	 * Collects the photo ids of rows with cloud_stat 0 and recognize_stat 1 into a comma-separated
	 * list, appends it to the update URL, and writes each returned result into both tables by
	 * photo id. It runs on the caller's thread and sends nothing when offline or when no row
	 * qualifies.
	 */
	public static void updateUnRecognizedHistory(final Context context) {
		if (ContextUtil.isConnected(context)) {
			Cursor cursor = SqliteWrapper.query(context, HistoryInfoConstants.CONTENT_URI, 
					new String[]{"photo_id"}, 
					"cloud_stat = 0 AND recognize_stat = 1", 
					null, 
					null);
			
			StringBuilder builder = new StringBuilder();
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						builder.append(cursor.getString(0));
						// isLast keeps the trailing comma off: three rows give "id1,id2,id3".
						if (!cursor.isLast()) {
							builder.append(",");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}
			
			if (!TextUtils.isEmpty(builder.toString())) {
				String result = HttpUtil.callUrl(context, 
						HostConfig.HOST_WAITER[0] + 
						HostConfig.UPDATE_UNRECOGNIZED_HISTORY + builder.toString());
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONArray array = new JSONArray(result);
						if (array.length() != 0) {
							ArrayList<ContentValues> list = new ArrayList<ContentValues>();
							for (int i = 0; i < array.length(); i++) {
								ContentValues value = new ContentValues();
								JSONObject o = array.getJSONObject(i);
								// Same rule as the sync: an empty url gets the unhandled text and
								// no url.
								if (!TextUtils.isEmpty(o.getString("url"))) {
									value.put("url", o.getString("url"));
									value.put("key_words", o.getString("keyword"));
								} else {
									value.put("key_words", context.getString(R.string.upload_stat_unhandle));
								}
								value.put("photo_id", o.getString("photo_id"));
								value.put("recognize_stat", RecognizeStat.RECOGNIZED);
								list.add(value);
							}
							
							// The history updates share one transaction and apply together before
							// observers are notified; camera_history is updated afterwards row by
							// row without one.
							SQLiteDatabase db = RaldetixDatabaseHelper.getInstance(context).getWritableDatabase();
							db.beginTransaction();
							try {
								for (ContentValues  contentValues : list) {
									if (contentValues != null) {
										db.update("history", contentValues, "photo_id = ?", new String[]{contentValues.getAsString("photo_id")});
									}
								}
								db.setTransactionSuccessful();	
							} finally{
								db.endTransaction();
								context.getContentResolver().notifyChange(HistoryInfoConstants.CONTENT_URI, null);
							}	
							
							
							db = DBUtil.getDB(context);
							// The list is reused for the camera_history values, built from the
							// same array with that table's column names.
							list.clear();
							for (int i = 0; i < array.length(); i++) {
								ContentValues values = new ContentValues();
								JSONObject o = array.getJSONObject(i);
	
								if (!TextUtils.isEmpty(o.getString("url"))) {
									values.put("COLUMN1", o.getString("url"));
									values.put("COLUMN9", o.getString("keyword"));
								} else {
									values.put("COLUMN9", context.getString(R.string.upload_stat_unhandle));
								}
	
								values.put("COLUMN6", o.getString("photo_id"));
	
								values.put("COLUMN8", RecognizeStat.RECOGNIZED);
								
								list.add(values);
							}	
							
							for (ContentValues  contentValues : list) {
								if (contentValues != null) {
									db.update("camera_history", contentValues, "COLUMN6 = ?", new String[]{contentValues.getAsString("COLUMN6")});
								}
							}
								
							
							
							DBUtil.closeDB(db);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	
	/**
	 * On a low-priority thread, finds rows with cloud_stat other than 0 whose original_path no
	 * longer exists as a file. Those rows are deleted from history by _id and from camera_history
	 * by date. Rows with cloud_stat 0 are kept whether or not their file exists.
	 */
	public static void checkHistoryExistInSd(final Context context){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = SqliteWrapper.query(context, HistoryInfoConstants.CONTENT_URI, 
					new String[]{"_id","original_path","date"}, 
					"cloud_stat <> 0", 
					null, 
					null);
				
				ArrayList<String> ids = new ArrayList<String>();
				// The same records in camera_history, by their dates.
				ArrayList<String> dates = new ArrayList<String>();
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							String path = cursor.getString(1);
							String id = cursor.getString(0);
							// A null path throws here; the catch ends the scan, but the rows
							// collected so far are still deleted below.
							File file = new File(path);
							if(!file.exists()){
								ids.add(id);
								dates.add(cursor.getString(2));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						cursor.close();
					}
					if (!ids.isEmpty()) {
						StringBuilder builder = new StringBuilder();
						StringBuilder marks = new StringBuilder();
						// Builds "1,2,3" for the _id list and "?,?,?" with one mark per date, so
						// the marks always match the number of date arguments.
						for (int i = 0; i < ids.size(); i++) {
							builder.append(ids.get(i));
							marks.append("?");
							if (i != ids.size() - 1) {
								builder.append(",");
								marks.append(",");
							}
						}	
						SqliteWrapper.delete(context, HistoryInfoConstants.CONTENT_URI, 
								"_id in (" + builder + ")", 
								null);
						
						SQLiteDatabase db = DBUtil.getDB(context);
						
						db.delete("camera_history", 
								"DATEINSTAMP in ("  + marks + ")", 
								dates.toArray(new String[dates.size()]));
						
						DBUtil.closeDB(db);
					}
				}
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		
	}
}
