/*
 * Shows the latest push message: onCreate reads the "pushdate" and "pushmsg" strings from the
 * default shared preferences, which are empty when absent. It then fills one full-screen TextView
 * with a heading followed by "[date]    message".
 */
package com.raldetix.client.andriod.yiyouhui.jpush;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView tv = new TextView(this);
		String msgdate = PreferenceManager.getDefaultSharedPreferences(this).getString("pushdate", "");
		String msg = PreferenceManager.getDefaultSharedPreferences(this).getString("pushmsg", "");
		tv.setText("最新推送消息:\n["+msgdate+"]    "+ msg);
		addContentView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
}
