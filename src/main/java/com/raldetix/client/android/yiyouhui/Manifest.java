package com.raldetix.client.android.yiyouhui;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.raldetix.client.android.yiyouhui.permission.JPUSH_MESSAGE";
    }
}
