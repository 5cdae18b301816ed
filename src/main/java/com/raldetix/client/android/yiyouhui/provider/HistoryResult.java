/*
 * Defines the contract for the history content provider: the table name, the authority and its
 * content URI, and the column names used by RaldetixDatabaseHelper to build the table. CloudStat
 * and RecognizeStat hold the integer codes written to the cloud_stat and recognize_stat columns,
 * which are declared as TEXT.
 */
package com.raldetix.client.android.yiyouhui.provider;

import android.net.Uri;

public final class HistoryResult {

	public static final String TABLE_NAME = "history";
	public static final String AUTHORITY = "com.raldetix.client.android.yiyouhui.provider.historyprovider";

	/**
	 * Built from the authority alone, with no table path segment.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * Codes for a row's upload and recognition progress, stored in CLOUD_STAT.
	 */
	public static final class CloudStat{
	    public static final int UPLOADED           = 0;
        public static final int UNUPLOAD          = 1;
        public static final int UPLOADGING        = 2;
        public static final int UPLOAD_PRE           = 3;
        public static final int RECOGNIZING         = 4;        
	}
    
    /**
     * Codes stored in RECOGNIZE_STAT; the schema upgrade marks every existing row with 0, the same
     * value as RECOGNIZED.
     */
    public static final class RecognizeStat{
        public static final int RECOGNIZED = 0;
        public static final int UNRECOGNIZED= 1;       
    }
	
	public static final String _ID = "_id";
	public static final String GUID = "guid";
	public static final String RESULT_URL = "url";
	public static final String ORIGINAL_IMAGE_PATH = "original_path";
	public static final String ORIGINAL_IMAGE_URL = "original_url";
	public static final String CLOUD_STAT = "cloud_stat";
	public static final String IMAGE_CONTENT = "image_content";
	public static final String PHOTO_ID = "photo_id";
	public static final String GROUP_DATE = "group_date";
	public static final String RECOGNIZE_STAT = "recognize_stat";
	public static final String KEY_WORDS = "key_words";
	public static final String DATE = "date";
	/**
	 * An SQL aggregate expression rather than a real column, meant for use in a projection
	 * alongside a GROUP BY on group_date.
	 */
	public static final String GROUP_COUNT = "count(group_date)";
}
