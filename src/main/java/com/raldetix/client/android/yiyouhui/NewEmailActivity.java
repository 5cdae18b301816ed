/*
 * Lets the user type an email address. The title's left button closes without a result, and the
 * right button validates the text and returns it to the starting activity.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;

public class NewEmailActivity extends Activity {
	private NewTitleView mTitle;
	
	private EditText mEdittText;
	
	private View.OnClickListener leftListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
			
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String email = mEdittText.getText().toString();
			// An empty field and a malformed address each get their own toast and keep the screen
			// open.
			if(email.length() == 0){
				Toast.makeText(NewEmailActivity.this, getString(R.string.content_empty), Toast.LENGTH_SHORT).show();
			}else if(!CommonUtil.isEmail(mEdittText.getText().toString())){
				Toast.makeText(NewEmailActivity.this, getString(R.string.email_err), Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(NewEmailActivity.this, NewPersonalActivity.class);
				// The caller reads the address from the "email" extra; the target class on this
				// intent is not used to start anything.
				intent.putExtra("email", email);
				// Result code 100 is delivered to the activity that started this one for a result.
				setResult(100, intent);
				finish();
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_email_layout);
		init();
	}
	
	private void init() {
		mTitle = (NewTitleView) findViewById(R.id.title);
		mEdittText = (EditText) findViewById(R.id.content);
		// The title's buttons are wired after the views are found, so the listeners can read the
		// EditText.
		mTitle.setLeftOnClick(leftListener);
		mTitle.setRightOnClick(rightListener);
	}
}
