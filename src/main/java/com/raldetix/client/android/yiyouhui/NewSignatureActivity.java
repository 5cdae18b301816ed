/*
 * Edits a signature: the title's left button closes with no result, and the right button hands the
 * typed text back to the caller under the extra key "signature" with result code 101.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.view.NewTitleView;

public class NewSignatureActivity extends Activity {

	private NewTitleView mTitle;
	private EditText mEdittText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_signature_layout);
		init();
	}

	private void init() {
		mTitle = (NewTitleView) findViewById(R.id.title);
		mEdittText = (EditText) findViewById(R.id.content);

		mTitle.setLeftOnClick(leftListener);
		mTitle.setRightOnClick(rightListener);
	}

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
			// Only a zero-length string is refused, so text made of spaces passes; on refusal the
			// screen stays open.
			if (signature.length() == 0)
				Toast.makeText(NewSignatureActivity.this,
						getString(R.string.content_empty), Toast.LENGTH_SHORT)
						.show();
			else {
				Intent intent = new Intent(NewSignatureActivity.this,
						NewPersonalActivity.class);
				intent.putExtra("signature", signature);
				// The result goes to the activity that started this one for a result; the class
				// set on the intent does not route it.
				setResult(101, intent);
				finish();
			}
		}
	};

}
