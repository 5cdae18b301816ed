package com.raldetix.client.android.yiyouhui.http;

import java.util.Iterator;

public interface Header {
    String getKey(int paramInt);

    int getKey(String paramString);

    String getValue(int paramInt);

    String findValue(String paramString);

    void set(int paramInt, String paramString1, String paramString2);

    void set(String paramString1, String paramString2);

    void add(String paramString1, String paramString2);

    void remove(String paramString);

    void reset();

    Iterator<KeyValue> headersIterator();

    int size();

    void setIfNotSet(String paramString1, String paramString2);
}
