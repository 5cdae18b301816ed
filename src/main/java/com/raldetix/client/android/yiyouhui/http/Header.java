/*
 * Ordered collection of header key/value pairs, readable by position or by key. getKey(String)
 * returns an int rather than a key.
 */
package com.raldetix.client.android.yiyouhui.http;

import java.util.Iterator;

public interface Header {
    String getKey(int i);

    int getKey(String key);

    String getValue(int i);

    String findValue(String key);

    void set(int i, String key, String value);

    void set(String key, String value);

    void add(String key, String value);

    void remove(String key);

    void reset();

    Iterator<KeyValue> headersIterator();

    int size();

    void setIfNotSet(String key, String value);
}
