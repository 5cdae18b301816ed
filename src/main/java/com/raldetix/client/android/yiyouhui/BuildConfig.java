package com.raldetix.client.android.yiyouhui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
