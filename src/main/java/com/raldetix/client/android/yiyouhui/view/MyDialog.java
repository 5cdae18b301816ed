/*
 * A plain Dialog built with a theme resource the caller chooses; it adds no behaviour of its own.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's dialog window in a given theme; the caller sets its content view.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}
}
