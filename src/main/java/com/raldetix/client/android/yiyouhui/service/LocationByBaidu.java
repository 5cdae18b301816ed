/*
 * Tracks one location request at a time. getLocation registers mListener with every enabled
 * provider and schedules mTimeout, and whichever runs first, the first fix or the timeout, calls
 * finish. mFinished lets the broadcast go out once per getLocation call even if both a fix and the
 * timeout arrive. The listener and the timeout both run on the main looper, so they never run at
 * the same moment.
 */
package com.raldetix.client.android.yiyouhui.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.global.BroadCastActions;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

/**
 * Finds the device's position with the platform LocationManager, stores it as the string prefs
 * "Latitude" and "Longitude", then broadcasts FINISH_SPLASH_ACTIVITY. The broadcast is also sent
 * when no position can be had (no provider, no permission, or none within TIMEOUT), so the splash
 * always gets it.
 */
public class LocationByBaidu {

	private static final String TAG = "LocationByBaidu";

	/**
	 * Ten seconds, in the milliseconds that postDelayed expects.
	 */
	private static final long TIMEOUT = 10 * 1000;

	private Context mContext;

	private LocationManager mManager;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mFinished = false;

	private LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			saveLocation(location);
			finish();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "no location within " + TIMEOUT + " ms");
			finish();
		}
	};

	public LocationByBaidu(Context context) {
		mContext = context.getApplicationContext();
		mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public void getLocation() {
		// Cleared so that a later call can broadcast again.
		mFinished = false;
		boolean requested = false;
		try {
			Location last = null;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER,
					LocationManager.NETWORK_PROVIDER }) {
				if (!mManager.isProviderEnabled(provider)) {
					continue;
				}
				Location l = mManager.getLastKnownLocation(provider);
				// Keeps the newest cached fix by getTime, so an older GPS fix loses to a fresher
				// network one.
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
				// A minimum time and distance of zero ask for every update; the first one ends the
				// wait through finish.
				mManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
				requested = true;
			}
			// A cached fix is stored at once, so the prefs hold a position even when no fresh fix
			// arrives before the timeout.
			if (last != null) {
				saveLocation(last);
			}
		} catch (SecurityException e) {
			// If permission fails partway through, providers registered before the failure leave
			// requested true, so the timeout still runs and finish unregisters them.
			Log.e(TAG, "no location permission", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "location provider missing", e);
		}
		if (requested) {
			mHandler.postDelayed(mTimeout, TIMEOUT);
		} else {
			// Posted, so a receiver registered right after this call still gets the broadcast.
			mHandler.post(mTimeout);
		}
	}

	/**
	 * Cancels the pending timeout and unregisters the listener; when the owner calls it before
	 * finish runs, no broadcast is sent for that request.
	 */
	public void releaseBaiduMap() {
		mHandler.removeCallbacks(mTimeout);
		try {
			mManager.removeUpdates(mListener);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	private void saveLocation(Location location) {
		PreferenceHelper.setString(mContext, "Latitude", String.valueOf(location.getLatitude()));
		PreferenceHelper.setString(mContext, "Longitude", String.valueOf(location.getLongitude()));
	}

	/**
	 * Reached from the listener or the timeout, both on the main looper; the flag makes any second
	 * caller return without a second broadcast.
	 */
	private void finish() {
		if (mFinished) {
			return;
		}
		mFinished = true;
		releaseBaiduMap();
		mContext.sendBroadcast(new Intent(BroadCastActions.FINISH_SPLASH_ACTIVITY));
	}
}
