/*
 * Declares an ordered set of header name/value pairs, reachable by key and by index. It offers
 * add, set-if-absent, overwrite, remove and reset operations, and an iterator over KeyValue
 * entries.
 */
package com.raldetix.client.android.http;

import com.raldetix.client.android.yiyouhui.http.KeyValue;

import java.util.Iterator;

public interface Header {

	public abstract int getKey(String key);

	public abstract String getKey(int index);

	public abstract String getValue(int index);

	public abstract void add(String key, String value);

	public abstract void setIfNotSet(String key, String value);

	public abstract void set(String key, String value);

	public abstract void remove(String key);

	public abstract void reset();

	public abstract String findValue(String key);

	public abstract int size();

	public abstract Iterator<KeyValue> headersIterator();

	public abstract void set(int index, String key, String value);

}
