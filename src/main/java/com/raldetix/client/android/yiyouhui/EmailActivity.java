/*
 * Screen for entering an email address. The title bar's left button closes it with no result. The
 * right button checks the text and, if it passes, returns it to the caller with result code 100
 * and an "email" extra.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;

public class EmailActivity extends Activity {

	private NewTitleView mTitle;
	private EditText mEdittText;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_layout);
		init();
	}



	@Override
	protected void onResume() {
		super.onResume();
		ActivityUtil.onResume(this);
	}



	@Override
	protected void onPause() {
		super.onPause();
		ActivityUtil.onPause(this);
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
			String email = mEdittText.getText().toString();
			// Text that fails the email check shows an error toast and leaves the screen open so
			// the user can correct it.
			if (!CommonUtil.isEmail(mEdittText.getText().toString())) {
				Toast.makeText(EmailActivity.this, getString(R.string.email_err), Toast.LENGTH_SHORT).show();
			} else {
				if (email.length() == 0) {
					Toast.makeText(EmailActivity.this, getString(R.string.content_empty), Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(EmailActivity.this, PersonalActivity.class);
					i.putExtra("email", email);
					// The caller receives result code 100 in its onActivityResult. The intent's
					// target class is not started here; the intent only carries the extra.
					setResult(100, i);
					finish();
				}
			}

		}
	};
}
