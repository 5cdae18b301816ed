/*
 * Lets the user type a signature and hands it back to the caller. The title bar's left button
 * closes without a result; the right button returns the text as the "signature" extra with result
 * code 101, and empty text gets a toast instead.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.view.NewTitleView;

public class SignatureActivity extends Activity{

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
			String signature = mEdittText.getText().toString();
			// Only zero length is refused, so text made only of spaces is returned.
			if(signature.length() == 0){
				Toast.makeText(SignatureActivity.this,getString(R.string.content_empty), Toast.LENGTH_SHORT).show();
			} else{
				Intent i = new Intent(SignatureActivity.this,PersonalActivity.class);
				i.putExtra("signature", signature);
				// The caller must check for result code 101; the class set on this intent plays no
				// part in delivering the result.
				setResult(101, i);
				finish();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature_layout);
		init();
	}
	
	private void init(){
		mTitle = (NewTitleView)findViewById(R.id.title);
		mEdittText = (EditText)findViewById(R.id.content);
		mTitle.setLeftOnClick(leftListener);
		mTitle.setRightOnClick(rightListener);
	}
}
