/*
 * Callbacks for a loader: an error with code, message and exception, each finished load, and the
 * end of all loads.
 */
package com.raldetix.client.android.util;

public interface LoaderStateListener<T> {
	public void onErrorOccur(int errCode, String msg, Exception e);
	public void onLoadingFinish(T param);
	public void onAllLoadingFinish(T param);
}
