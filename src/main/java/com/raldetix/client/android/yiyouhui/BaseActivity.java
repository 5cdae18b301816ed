/*
 * Wires a shared bottom bar of three image buttons into every layout set through setContentView,
 * and passes a picked image on to the upload screen. The left button stores an upload category and
 * opens the system image picker. The picker's answer comes back through onActivityResult, which
 * forwards only the image URI. The other two buttons open the settings or main screen and close
 * the current one.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

public class BaseActivity extends ActivityGroup {
	
	protected ImageView leftImageView = null;
	protected ImageView moreImageView = null;
	protected ImageView takeImageView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout must be inflated before the bar lookups below. Every layout set this way must
		// contain the three bar ids, or the listener calls fail on a null view.
		super.setContentView(layoutResID);
		
		initBottomView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker was started with R.id.choose_pic as its request code, so only its results are
		// forwarded. A cancelled pick does not return RESULT_OK and is dropped.
		if (requestCode == R.id.choose_pic && resultCode == RESULT_OK) {
			// A missing intent or URI throws inside the try and is only printed.
			try{
				Intent intent = new Intent(getApplicationContext(), ImageUploadActivity.class);
				intent.putExtra("imgUri", data.getData().toString());
				startActivity(intent);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void initBottomView() {
		leftImageView = (ImageView) findViewById(R.id.base_main_left);
		moreImageView = (ImageView) findViewById(R.id.base_main_more);
		takeImageView = (ImageView) findViewById(R.id.base_main_take);
		
		leftImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				choosePic("7");
			}
		});
		
		moreImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intents = new Intent(getApplicationContext(), SettingActivity.class);
				startActivity(intents);
				finish();
			}
		});
		
		takeImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intents = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intents);
				finish();
			}
		});
		
	}
	
	private void choosePic(String categoryId){
		if(categoryId == null || categoryId.equals("")){
			Log.d("Test", "请设置上传分类");
			Toast.makeText(getApplicationContext(), "请设置上传分类", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The category goes into preferences before the picker opens, because the picker's result
		// carries only the URI.
		PreferenceHelper.setString(getApplicationContext(), "js_upload_img_category_id", categoryId);
		
		// Pick a local image file
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, R.id.choose_pic);
	}
	
}
