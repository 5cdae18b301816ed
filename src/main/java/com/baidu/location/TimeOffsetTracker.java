/*
 * Estimates how far the timestamp returned with a location result is from the local clock, using
 * one shared, lazily created instance. Call recordStart before a request and updateOffset with the
 * reply's text; the first accepted reply sets timeOffset and synced, and both calls then do
 * nothing while synced stays true.
 */
package com.baidu.location;

import java.text.SimpleDateFormat;

/**
 * 根据定位结果中的时间与本地时间估算时间差
 */
class TimeOffsetTracker implements LocationSource, TimeListener {

	/**
	 * 单例
	 */
	private static TimeOffsetTracker instance = null;

	/**
	 * 为true时不再记录时间、不再计算时间差
	 */
	public boolean synced = false;

	/**
	 * 请求开始时的本地时间
	 */
	private long startTime = 0;

	/**
	 * 收到结果时的本地时间
	 */
	private long endTime = 0;

	/**
	 * 时间差 = 解析出的时间 + （结束本地时间 - 开始本地时间）/2 - 当前本地时间
	 */
	public long timeOffset = 0;

	private TimeOffsetTracker() {

	}

	/**
	 * 获取单例
	 * 
	 * @return 单例
	 */
	public static TimeOffsetTracker getInstance() {
		if (instance == null) {
			instance = new TimeOffsetTracker();
		}
		return instance;
	}

	/**
	 * 未同步时记录开始时间
	 */
	public void recordStart() {
		if (!synced)
			startTime = System.currentTimeMillis(); // 记录开始时间
	}

	/**
	 * 收到结果时间后计算时间差，往返时间的一半须在0到3000毫秒之间
	 */
	public void updateOffset(String timestamp) {

		if (!synced) {
			
			endTime = System.currentTimeMillis();
			// Half the round trip stands in for the one-way delay, e.g. start 1000 and end 1400
			// give 200.
			long delay = (endTime - startTime) / 2;
			// A negative delay, or a start left at 0, fails this range and leaves synced false, so
			// a later reply can retry.
			if (delay <= 3000 && delay >= 0) {
				
				long parsedTime = parseTimestamp(timestamp);
				if(parsedTime>0){
					// E.g. parsed 50000, delay 200 and now 50100 give an offset of 100.
					timeOffset = delay + parsedTime
							- System.currentTimeMillis();
					synced = true;
					BaiduLogger.log("baidu_location_service", timestamp + "diff:" + timeOffset);
				}
			}
		}
	}

	/**
	 * 解析"yyyy-MM-dd HH:mm:ss"格式的时间
	 * @param date 时间字符串
	 * @return 毫秒时间，解析失败返回-1
	 */
	public long parseTimestamp(String date) {
		long ts = -1;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ts = sdf.parse(date).getTime();
			BaiduLogger.log("baidu_location_service", date+","+(System.currentTimeMillis() - ts));
		} catch (Exception e) {
			// Any parse error yields -1, which updateOffset's positive check rejects.
			ts = -1L;
		}
		return ts;
	}
}
