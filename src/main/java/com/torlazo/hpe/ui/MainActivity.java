/*
 * Sets up the layout resources, shows the main layout when the activity is created, and logs the
 * call.
 */
package com.torlazo.hpe.ui;

import android.app.Activity;
import android.os.Bundle;

import unnamed.LayoutResources;
import unnamed.Logger;

public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutResources.init(this);
		setContentView(LayoutResources.activity_main);

		Logger.info("TAG", "onCreate");
	}
}
