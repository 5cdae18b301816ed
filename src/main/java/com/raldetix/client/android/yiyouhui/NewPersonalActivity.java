/*
 * Edits the user's profile: it shows the avatar, nickname, sex, signature and email from stored
 * preferences and lets each be changed. A new avatar comes from the camera or the gallery, is
 * scaled to a small square and written to the avatar file. Signature and email are edited in child
 * activities whose answers arrive in onActivityResult by result code. The title's right button
 * posts the profile fields on a worker thread, along with the avatar file when a new picture was
 * picked. PersonalHandler then reports the outcome on the main thread, and the server's reply
 * updates the stored preferences.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.http.HttpPostUtil;
import com.raldetix.client.android.yiyouhui.util.CommonLib;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class NewPersonalActivity extends Activity implements View.OnClickListener {
	private SettingItemCellView mSex;
	private SettingItemCellView mSignature;
	private SettingItemCellView mEmail;
	private NewTitleView mTitle;
	private ImageView mAvtar;
	/**
	 * "0" means girl and "1" boy, as initInfo and the sex dialog use it; this value is what gets
	 * uploaded.
	 */
	private String sex;
	/** Set when a new avatar was picked; cleared once it is uploaded. */
	private static boolean needAvtar = false;
	private final static String TAG = "NewPersonalActivity";
	/**
	 * Absolute path of the temp file that takePic asks the camera to write; it is read back in
	 * onActivityResult for CODE_TAKE.
	 */
	private String fileName;
	/** 用来标识请求照相功能的activity */
	private static final int CODE_TAKE = 2;
	/** 用来标识请求gallery的activity */
	private static final int CODE_CHOOSE = 1;
	private ProgressDialog mProgressDialog;
	private PersonalHandler mHandler;
	/**
	 * what codes for PersonalHandler, distinct from the request codes 1 and 2.
	 */
	private final static int SUCCESS = 3;
	private final static int FAILED = 4;
	private TextView mUserName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_personal_layout);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initInfo();
	}

	private void init() {
		// Created here on the main thread, so its dialog and toast calls run there.
		mHandler = new PersonalHandler();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.personal_progress));
		// Read once here; afterwards only the sex dialog changes it, so the default-avatar choice
		// and the upload both use the in-memory value.
		sex = PreferenceHelper.getSex(this);
		mSex = (SettingItemCellView) this.findViewById(R.id.sex);
		mSignature = (SettingItemCellView) this.findViewById(R.id.signature);
		mEmail = (SettingItemCellView) this.findViewById(R.id.email);
		mTitle = (NewTitleView) this.findViewById(R.id.title);
		mAvtar = (ImageView) this.findViewById(R.id.avtar);
		mUserName = (TextView) this.findViewById(R.id.nickname);

		mSex.setOnClickListener(this);
		mSignature.setOnClickListener(this);
		mEmail.setOnClickListener(this);

		mTitle.setLeftOnClick(this);
		mTitle.setRightOnClick(rightListener);

		mAvtar.setOnClickListener(this);
	}

	/**
	 * Refreshes the views from stored data on each resume. A saved avatar file wins over the
	 * default; without one, sex "0" shows the girl image and anything else the boy image. An empty
	 * stored email or signature leaves that row's text as it is. A sex other than "0" or "1"
	 * leaves the sex row unchanged.
	 */
	private void initInfo() {
		if (ImageUtil.isExistsAvtarFile(NewPersonalActivity.this)) {
			FileInputStream avtarInputStream;
			try {
				avtarInputStream = new FileInputStream(ImageUtil
						.makeAvtarFile(this));
				Bitmap bitmap = BitmapFactory.decodeStream(avtarInputStream);
				mAvtar.setImageBitmap(bitmap);
			} catch (Exception e) {
				// A failed open or decode is only printed, and the current image stays.
				e.printStackTrace();
			}
		} else {
			if (sex.equals("0")) {
				mAvtar.setImageResource(R.drawable.avtar_girl);
			} else {
				mAvtar.setImageResource(R.drawable.avtar_boy);
			}
		}
		if (!PreferenceHelper.getEmail(this).equals("")) {
			mEmail.setMiddleText(PreferenceHelper.getEmail(this));
		}
		if (!PreferenceHelper.getSignature(this).equals("")) {
			mSignature.setMiddleText(PreferenceHelper.getSignature(this));
		}
		if (!PreferenceHelper.getSex(this).equals("")) {
			if (PreferenceHelper.getSex(this).equals("0")) {
				mSex.setMiddleText(getString(R.string.sex_girl));
			} else if (PreferenceHelper.getSex(this).equals("1")) {
				mSex.setMiddleText(getString(R.string.sex_boy));
			}
		}
		mUserName.setText(PreferenceHelper.getUserName(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avtar:
			AlertDialog.Builder avtarBuilder = new AlertDialog.Builder(this);
			avtarBuilder.setItems(R.array.pic_choice,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 of pic_choice starts the camera and item 1 the gallery.
							switch (which) {
							case 0:
								takePic();
								break;
							case 1:
								choosePic();
								break;

							}
						}
					}).show();
			break;
		case R.id.sex:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(R.array.sex_choice,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								mSex
										.setMiddleText(getString(R.string.sex_girl));
								sex = "0";
								// The default image follows the chosen sex only while no avatar
								// file exists, so a picked photo is not replaced.
								if (!ImageUtil.isExistsAvtarFile(NewPersonalActivity.this)) {
									mAvtar
											.setImageResource(R.drawable.avtar_girl);
								}
								break;
							case 1:
								mSex
										.setMiddleText(getString(R.string.sex_boy));
								sex = "1";
								if (!ImageUtil.isExistsAvtarFile(NewPersonalActivity.this)) {
									mAvtar
											.setImageResource(R.drawable.avtar_boy);
								}
								break;
							}
						}
					}).show();
			break;
		case R.id.signature:
			// Both child screens use request code 0; their answers are told apart by result code
			// in onActivityResult.
			this.startActivityForResult(new Intent(this,
					NewSignatureActivity.class), 0);
			break;
		case R.id.email:
			this.startActivityForResult(new Intent(this, NewEmailActivity.class), 0);
			break;
		default:
			this.finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 100 and 101 come from the email and signature screens and carry the new
		// text. Any RESULT_OK is taken as a picture result, and needAvtar is set before the
		// picture is processed, even if processing then fails.
		if (resultCode == 100) {
			mEmail.setMiddleText(data.getStringExtra("email"));
		} else if (resultCode == 101) {
			mSignature.setMiddleText(data.getStringExtra("signature"));
		} else if (resultCode == Activity.RESULT_OK) {
			NewPersonalActivity.needAvtar = true;
			switch (requestCode) {
			// Gallery pick: copies the content URI's bytes into memory 1024 at a time, scales them
			// with the byte-array getZipBitmap, and writes the result into the avatar file as a
			// quality-100 JPEG.
			case CODE_CHOOSE: {
				try {
					if (FileUtil.isSDcardReady()) {
						Uri uri = data.getData();

						ContentResolver cr = this.getContentResolver();

						File avtarFile = ImageUtil.makeAvtarFile(this);
						InputStream inputStream = cr.openInputStream(uri);
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						byte[] buff = new byte[1024];
						int length;
						while ((length = inputStream.read(buff)) != -1) {
							bout.write(buff, 0, length);
						}
						byte[] buf = bout.toByteArray();
						Log.d(TAG, "length:" + buf.length);
						FileOutputStream outputStream = new FileOutputStream(
								avtarFile);
						Bitmap bitmap = getZipBitmap(buf);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						mAvtar.setImageBitmap(bitmap);
						inputStream.close();
						outputStream.close();
					} else {
						Toast.makeText(this, R.string.sd_unavailable,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
			// Camera shot: the camera app wrote the full photo to fileName. It is decoded, scaled
			// by the Bitmap overload, which turns wide or square shots by 90 degrees, and saved as
			// the avatar. A null fileName does nothing.
			case CODE_TAKE: {
				try {
					if (FileUtil.isSDcardReady()) {
						if (fileName != null) {
							FileInputStream inputStream = new FileInputStream(
									fileName);

							Bitmap photo = BitmapFactory
									.decodeStream(inputStream);

							File avtarFile = ImageUtil.makeAvtarFile(this);

							FileOutputStream outputStream = new FileOutputStream(
									avtarFile);
							Bitmap bitmap = getZipBitmap(photo);
							bitmap
									.compress(Bitmap.CompressFormat.JPEG, 100,
											outputStream);
							outputStream.close();
							inputStream.close();
							mAvtar.setImageBitmap(bitmap);
						}
					} else {
						Toast.makeText(this, R.string.sd_unavailable,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
			}
		}
	}

	private void takePic() {
		if (FileUtil.isSDcardReady()) {
			try {
				// Clearing the cache dir first leaves only the newest temp photo there;
				// createTempFile adds a unique middle part to the avtar prefix.
				File fileDir=FileUtil.getCahceDir(this);
				FileUtil.clearDir(fileDir);
				File file = File.createTempFile("avtar",
						".jpg", fileDir);
				fileName = file.getAbsolutePath();
				Uri imageUri = Uri.fromFile(file);
				Intent intent = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				// EXTRA_OUTPUT makes the camera save the full image to this file instead of
				// returning a thumbnail in the result Intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, CODE_TAKE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, R.string.sd_unavailable, Toast.LENGTH_LONG)
					.show();
		}
	}

	private void choosePic() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, CODE_CHOOSE);

	}

	/**
	 * Scales to a square of getPixByDip(120) pixels per side, whatever the aspect ratio. For a
	 * 480x320 image and a 240-pixel target, scaleWidth is 0.5 and scaleHeight 0.75, giving
	 * 240x240. angle stays 0, so the rotation changes nothing.
	 */
	private Bitmap getZipBitmap(byte[] data) {
		// 导入要处理的位图文件
		Bitmap originBitM = BitmapFactory.decodeByteArray(data, 0, data.length);
		int w = originBitM.getWidth();
		int h = originBitM.getHeight();
		int outH = CommonLib.getPixByDip(120);
		int outW = CommonLib.getPixByDip(120);
		int angle = 0;
		float scaleWidth = (float) (outW) / w;
		float scaleHeight = (float) (outH) / h;
		Matrix matrix = new Matrix();
		// 缩放处理
		matrix.postScale(scaleWidth, scaleHeight);
		// 旋转处理
		matrix.postRotate(angle);
		Bitmap resizedBitmap = Bitmap.createBitmap(originBitM, 0, 0, w, h,
				matrix, true);
		return resizedBitmap;
	}

	/**
	 * Same scaling as the byte-array overload, plus a 90-degree turn when the image is wide or
	 * square. A 4000x3000 photo with a 240-pixel target gets scales 0.06 and 0.08, becomes 240x240
	 * and is then rotated, so the result is still square. A taller-than-wide image keeps angle 0.
	 */
	private static Bitmap getZipBitmap(Bitmap originBitM) {
		int w = originBitM.getWidth();
		int h = originBitM.getHeight();
		int outH = CommonLib.getPixByDip(120);
		int outW = CommonLib.getPixByDip(120);
		int angle = 0;
		if (w >= h) {
			angle = 90;
		}
		float scaleWidth = (float) (outW) / w;
		float scaleHeight = (float) (outH) / h;
		Matrix matrix = new Matrix();
		// 缩放处理
		matrix.postScale(scaleWidth, scaleHeight);
		// 旋转处理
		matrix.postRotate(angle);
		Bitmap resizedBitmap = Bitmap.createBitmap(originBitM, 0, 0, w, h,
				matrix, true);
		return resizedBitmap;
	}

	/**
	 * Runs on the main thread. Both outcomes close the progress dialog, and unlike the message
	 * screen this one stays open after success.
	 */
	class PersonalHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case SUCCESS:
				mProgressDialog.dismiss();
				Toast.makeText(NewPersonalActivity.this,
						getString(R.string.personal_info_success),
						Toast.LENGTH_SHORT).show();
				break;
			case FAILED:
				mProgressDialog.dismiss();
				Toast.makeText(NewPersonalActivity.this,
						getString(R.string.personal_info_failed),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Sends nothing and shows a toast when offline. Otherwise it shows the progress dialog and
	 * posts the profile on a new thread, leaving the main thread free.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (ContextUtil.isConnected(NewPersonalActivity.this)) {
				mProgressDialog.show();
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String url = RequestUrl.getRaldetixPersonalInfoUrl();
							InputStream inputStream = null;
							// The file is attached only if it exists and a new picture was picked
							// since the last success; otherwise inputStream stays null and
							// HttpPostUtil receives null.
							if (ImageUtil.isExistsAvtarFile(NewPersonalActivity.this) && needAvtar) {
								Log.d(TAG,"avtar upload");
								inputStream = new FileInputStream(ImageUtil
										.makeAvtarFile(NewPersonalActivity.this));
							}
							// Values come from preferences, the row texts and the sex field;
							// user_class and source_id are fixed literals sent with every request.
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("guid", PreferenceHelper
									.getGUID(NewPersonalActivity.this));
							params.put("access_token", PreferenceHelper
									.getAcessToken(NewPersonalActivity.this));
							params.put("email", mEmail.getMiddleText());
							params.put("description", mSignature
									.getMiddleText().toString());
							params.put("device_id", ContextUtil
									.getLocalMacAddress(NewPersonalActivity.this));
							params
									.put("third_access_token", PreferenceHelper
											.getThirdAccessToken(NewPersonalActivity.this));
							params.put("sex", sex);
							params.put("user_class","07c2d0f9f1d2");
							params.put("source_id","c47b869426d1");
							params.put("user_name", PreferenceHelper.getUserName(NewPersonalActivity.this));
							Log.e(TAG, params.keySet().toString());
							JSONObject jsonObject = HttpPostUtil
									.getResponseJSON(url, params, inputStream);
							// SUCCESS is posted when a JSON object comes back, and clears the
							// avatar flag; FAILED when none does. Non-empty description, sex and
							// email from the server overwrite the stored preferences.
							if (jsonObject!=null) {
								if (jsonObject.has("description")) {
									String s = jsonObject.getString("description");
									if (!s.equals("")) {
										PreferenceHelper.setSignature(NewPersonalActivity.this, s);
									}
								}
								if (jsonObject.has("sex")) {
									String se = jsonObject.getString("sex");
									if (!se.equals("")) {
										PreferenceHelper.setSex(NewPersonalActivity.this, se);
									}
								}
								if (jsonObject.has("email")) {
									String s = jsonObject.getString("email");
									if (!s.equals("")) {
										PreferenceHelper.setEmail(NewPersonalActivity.this, s);
									}
								}
								needAvtar = false;
								mHandler.sendEmptyMessage(SUCCESS);
							} else {
								mHandler.sendEmptyMessage(FAILED);
							}
						} catch (Exception e) {
							// On any exception needAvtar stays set, so the next save sends the
							// avatar again.
							mHandler.sendEmptyMessage(FAILED);
							e.printStackTrace();
						}
					}
				});
				thread.start();
			} else {
				Toast.makeText(NewPersonalActivity.this,
						getString(R.string.network_unreachable),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
}
