/*
 * An activity that only calls the default onResume.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;

public class TmpActivity extends Activity {

  @Override
  protected void onResume() {
    super.onResume();
  }
  
  
}
