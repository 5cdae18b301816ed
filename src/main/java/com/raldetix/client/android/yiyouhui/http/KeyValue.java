/*
 * Holds one header name and its value, both final and stored as given, with null allowed.
 */
package com.raldetix.client.android.yiyouhui.http;

/**
 * One name/value pair of a Header, as returned by Header.headersIterator.
 */
public class KeyValue {
	private final String key;
	private final String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
