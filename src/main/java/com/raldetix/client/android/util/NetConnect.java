/*
 * Reports true only when the activity's ConnectivityManager has an active network that is
 * connected; having no active network gives false.
 */
package com.raldetix.client.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetConnect {
	  public static boolean isConnect(Activity act){
	        ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = cm.getActiveNetworkInfo();
	        return(info!=null && info.isConnected());
	    }
}
