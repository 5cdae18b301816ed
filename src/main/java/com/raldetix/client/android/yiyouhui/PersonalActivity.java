/*
 * Shows and edits the user's avatar, sex, signature and email, and posts them to the server. On
 * create it fills the views from stored preferences and the avatar file; later edits change only
 * the views and the fields sex, fileName and the static needAvtar. Signature and email come back
 * from child activities through result codes 100 and 101, while gallery or camera images are
 * scaled and written to the avatar file in onActivityResult. The save button runs the upload on a
 * worker thread, copies the values the server returns into preferences, and reports back through
 * PersonalHandler on the main thread.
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
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.CommonLib;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * @Title:PersonalActivity
 * @Description: 个人界面，实现头像的选择，性别，个性签名，email，保存的的功能
 * @Package com.raldetix.client.android.yiyouhui
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 调试Tag
	 */
	private static final String TAG = "NewPersonalActivity";
	/**
	 * 是否需要上传头像
	 */
	private static boolean needAvtar = false;
	/**
	 * 性别单选按钮
	 */
	private  SettingItemCellView mSex;
	/**
	 * 自我介绍按钮
	 */
	private  SettingItemCellView mSignature;
	/**
	 * 邮箱按钮
	 */
	private  SettingItemCellView mEmail;
	/**
	 * 显示的头像
	 */
	private ImageView mAvtar;
	/**
	 * 标题
	 */
	private NewTitleView mTitle;
	/**
	 * 用户挖名
	 */
	private TextView mUserName;
	/**
	 * 上传进度条
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * 主线程handler
	 */
	private PersonalHandler mHandler;
	/**
	 * 性别
	 */
	private String sex;

	/**
	 * The first two are request codes for gallery and camera results; SUCCESS and FAILED are
	 * message codes for PersonalHandler. Signature and email are started with request code 0 and
	 * told apart by result code instead.
	 */
	private static final int CODE_CHOOSE = 1;
	private static final int CODE_TAKE = 2;
	private static final int SUCCESS = 3;
	private static final int FAILED = 4;
	
	//================================拍摄所需要的变量=======================//
	/**
	 * 拍摄文件名
	 */
	private String fileName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_layout);
		// init must run before initInfo, which writes into the views it finds and reads the sex
		// field it loads.
		init();
		initInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityUtil.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityUtil.onPause(this);
		MobclickAgent.onPause(this);
	}

	/**
	 * @Title: init
	 * @Description: 初始化
	 * @param
	 * @return void
	 */
	private void init() {
		// Created on the main thread, so messages sent from the upload thread are handled there.
		mHandler = new PersonalHandler();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(this.getString(R.string.personal_progress));
		// "0" selects the girl avatar and label and "1" the boy ones; a missing preference
		// defaults to "0".
		sex = PreferenceHelper.getString(this, "sex", "0");
		mSex = (SettingItemCellView) findViewById(R.id.sex);
		mSignature = (SettingItemCellView) findViewById(R.id.signature);
		mEmail = (SettingItemCellView) findViewById(R.id.email);
		mTitle = (NewTitleView) findViewById(R.id.title);
		mAvtar = (ImageView) findViewById(R.id.avtar);
		mUserName = (TextView) findViewById(R.id.nickname);
		mSex.setOnClickListener(this);
		mSignature.setOnClickListener(this);
		mEmail.setOnClickListener(this);
		// The left title action goes to onClick, where any id outside its cases finishes the
		// activity.
		mTitle.setLeftOnClick(this);
		mTitle.setRightOnClick(rightListener);
		mAvtar.setOnClickListener(this);
	}

	/**
	 * @Title: initInfo
	 * @Description: 读取配置文件，展示个性签名，email，性别,avtar图片 文本内容：
	 *               "email":String "description"：String "sex":String
	 * @param
	 * @return void
	 */
	private void initInfo() {
		Bitmap bitmap;
		// A stored avatar file takes precedence over the sex-based default; if reading it throws,
		// the avatar view keeps what the layout set.
		if (ImageUtil.isExistsAvtarFile(this.getBaseContext())) {
			FileInputStream avtarInputStream;
			try {
				avtarInputStream = new FileInputStream(ImageUtil.makeAvtarFile(this.getBaseContext()));
				bitmap = BitmapFactory.decodeStream(avtarInputStream);
				mAvtar.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (sex.equals("0")) {
			mAvtar.setImageResource(R.drawable.avtar_girl);
		} else {
			mAvtar.setImageResource(R.drawable.avtar_boy);
		}
		if (!PreferenceHelper.getString(this, "email", "").equals("")) {
			mEmail.setMiddleText(PreferenceHelper.getString(this, "email", ""));
		}
		if (!PreferenceHelper.getString(this, "description", "").equals("")) {
			mSignature.setMiddleText(PreferenceHelper.getString(this,
					"description", ""));
		}
		// The label reads the preference with an empty default, unlike the field: with no stored
		// sex the avatar shows the girl image but the label is left untouched, and values other
		// than "0" or "1" also leave it untouched.
		if (!PreferenceHelper.getString(this, "sex", "").equals("")) {
			if (PreferenceHelper.getString(this, "sex", "").equals("0")) {
				mSex.setMiddleText(this.getString(R.string.sex_girl));
			} else if (PreferenceHelper.getString(this, "sex", "").equals("1")) {
				mSex.setMiddleText(this.getString(R.string.sex_boy));
			}
		}
		mUserName.setText(PreferenceHelper.getString(this, "username", ""));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avtar:
			// The item index follows the order of R.array.pic_choice: 0 takes a photo and 1 picks
			// one from the gallery.
			AlertDialog.Builder avtarBuilder = new AlertDialog.Builder(this);
			avtarBuilder.setItems(R.array.pic_choice,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								takePic();
								break;
							case 1:
								choosePic();
								break;
							default:
								break;
							}
						}
					}).show();
			break;
		case R.id.sex:
			// Changes only the view and the sex field; the preference gets the new sex only when a
			// save succeeds and the server returns it. The default avatar is swapped only while no
			// avatar file exists.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(R.array.sex_choice,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								mSex.setMiddleText(getString(R.string.sex_girl));
								sex = "0";
								if (!ImageUtil.isExistsAvtarFile(getBaseContext())) {
									mAvtar.setImageResource(R.drawable.avtar_girl);
								}
								
								break;
							case 1:
								mSex.setMiddleText(getString(R.string.sex_boy));
								sex = "1";
								if (!ImageUtil.isExistsAvtarFile(getBaseContext())) {
									mAvtar.setImageResource(R.drawable.avtar_boy);
								}
								break;
							default:
								break;
							}
						}
					}).show();
			break;
		case R.id.signature:
			startActivityForResult(new Intent(this, SignatureActivity.class), 0);
			break;
		case R.id.email:
			startActivityForResult(new Intent(this, EmailActivity.class), 0);
			break;
		default:
			// Reached by the title's left action and by any other view using this listener.
			this.finish();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 两个回传的结果
		if (resultCode == 100) {
			mEmail.setMiddleText(data.getStringExtra("email"));
		} else if (resultCode == 101) {
			mSignature.setMiddleText(data.getStringExtra("signature"));
		} else if (resultCode == Activity.RESULT_OK) { //选择和拍照的请求
			// 只要是成功的都设为true
			needAvtar = true;
			// needAvtar is static, so the flag is shared by every instance and outlives this one;
			// it has already been set for any RESULT_OK, whatever the request code.
			if (requestCode == CODE_CHOOSE) {
				try {
					if (FileUtil.isSDcardReady()) {
						Uri uri  = data.getData();
						ContentResolver cr = this.getContentResolver();
						File avtar = ImageUtil.makeAvtarFile(getBaseContext());
						// Reads the picked image fully into memory in 1 KB chunks, because
						// getZipBitmap decodes from a byte array; the scaled result, not the
						// original, is written as a quality-100 JPEG over the avatar file.
						InputStream inputStream = cr.openInputStream(uri);
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						byte[] buff = new byte[1024];
						int length;
						while ((length = inputStream.read(buff)) != -1) {
							bout.write(buff, 0, length);
						}
						byte[] bytes = bout.toByteArray();
						Log.d(TAG,"length:" + bytes.length);
						FileOutputStream outputStream = new FileOutputStream(avtar);
						Bitmap bitmap = getZipBitmap(bytes);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						mAvtar.setImageBitmap(bitmap);
						inputStream.close();
						outputStream.close();
					} else {
						Toast.makeText(this, R.string.sd_unavailable,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == CODE_TAKE) {
				try {
					if (FileUtil.isSDcardReady()) {
						// fileName is null when no capture was started in this instance, and the
						// result is then ignored; otherwise the camera has written the full photo
						// to that path through EXTRA_OUTPUT.
						if (fileName != null) {
							FileInputStream inputStream = new FileInputStream(
									fileName);
							Bitmap photo = BitmapFactory
									.decodeStream(inputStream);
							File avtar = ImageUtil.makeAvtarFile(getBaseContext());
							FileOutputStream outputStream = new FileOutputStream(
									avtar);
							// Uses the Bitmap overload, which also rotates landscape photos,
							// unlike the gallery path.
							Bitmap bitmap = getZipBitmap(photo);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
									outputStream);
							outputStream.close();
							inputStream.close();
							mAvtar.setImageBitmap(bitmap);
						}
					} else {
						Toast.makeText(this, R.string.sd_unavailable,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @Title: takePic
	 * @Description: 拍照
	 * @param
	 * @return void
	 */
	private void takePic() {
		if (FileUtil.isSDcardReady()) {
			// 保证每次只存在一个文件
			try {
				File cacheDir = FileUtil.getCahceDir(this);
				// Empties the cache directory first, so at most one capture file sits there;
				// createTempFile then picks a fresh name starting with avtar and ending with .jpg.
				FileUtil.clearDir(cacheDir);
				File tempFile = File.createTempFile("avtar", ".jpg", cacheDir);
				// Kept in a field because the camera result carries no path back; onActivityResult
				// reads it.
				fileName = tempFile.getAbsolutePath();
				Uri uri = Uri.fromFile(tempFile);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, CODE_TAKE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, R.string.sd_unavailable, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * @Title: choosePic
	 * @Description: 选择图片
	 * @param
	 * @return void
	 */
	private void choosePic() {
		// The picker returns a content Uri in data.getData(), which onActivityResult reads through
		// the ContentResolver under CODE_CHOOSE.
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		startActivityForResult(intent, CODE_CHOOSE);
	}

	/**
	 * @Title: getZipBitmap
	 * @Description: 根据byte数组，生成适当的bitmap
	 * @param @param data
	 * @param @return
	 * @return Bitmap
	 */
	@SuppressWarnings("deprecation")
	private Bitmap getZipBitmap(byte[] data) {
		// decodeByteArray returns null for data it cannot decode; getWidth then throws and the
		// caller's catch handles it.
		Bitmap originBitM = BitmapFactory.decodeByteArray(data, 0,
				data.length);
		int h = 0;
		int w = 0;
		int outH = 0;
		int outW = 0;
		int angle = 0;
		w = originBitM.getWidth();
		h = originBitM.getHeight();
		outH = CommonLib.getPixByDip(120);
		outW = CommonLib.getPixByDip(120);
		// Width and height are scaled separately to the same target, so the result is square and
		// the aspect ratio is not kept. Example: if getPixByDip(120) gives 240, a 480x960 image
		// scales by 0.5 and 0.25 to 240x240. angle stays 0, so no rotation happens here.
		float scaleWidth = (float) (outW) / w;
		float scaleHeight = (float) (outH) / h;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.postRotate(angle);
		Bitmap resizedBitmap = Bitmap.createBitmap(originBitM, 0, 0, //
				w, h, matrix, true);
		return resizedBitmap;
	}

	/**
	 * 将拍照得到的bitmap缩放到头像尺寸,横向(宽不小于高)的图片统一旋转90度
	 */
	@SuppressWarnings("deprecation")
	private static Bitmap getZipBitmap(Bitmap originBitM) {
		int h = 0;
		int w = 0;
		int outH = 0;
		int outW = 0;
		int angle = 0;
		w = originBitM.getWidth();
		h = originBitM.getHeight();
		outH = CommonLib.getPixByDip(120);
		outW = CommonLib.getPixByDip(120);
		// 如果是横向的,旋转90度,这里有精度损失
		if (w >= h) {
			angle = 90;
		}
		float scaleWidth = (float) (outW) / w;
		float scaleHeight = (float) (outH) / h;
		Matrix matrix = new Matrix();
		// The rotation is applied after scaling; createBitmap moves the transformed image back
		// into its bounds, so with a 240 px target a 1600x1200 photo becomes a 240x240 square
		// turned by 90 degrees.
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.postRotate(angle);
		Bitmap resizedBitmap = Bitmap.createBitmap(originBitM, 0, 0, //
				w, h, matrix, true);
		return resizedBitmap;
	}

	/**
	 * 主线程Handler
	 */
	class PersonalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Both cases close the progress dialog that the save listener opened before starting
			// its thread.
			switch (msg.what) {
			case SUCCESS:
				mProgressDialog.dismiss();
				Toast.makeText(getBaseContext(),
						PersonalActivity.this.getString(R.string.personal_info_success),
						Toast.LENGTH_SHORT).show();
				break;
			case FAILED:
				mProgressDialog.dismiss();
				Toast.makeText(getBaseContext(),
						PersonalActivity.this.getString(R.string.personal_info_failed),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 保存监听
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a connection only a toast is shown: no thread starts and the dialog is not
			// opened.
			if (ContextUtil.isConnected(getBaseContext())) {
				mProgressDialog.show();
				new Thread(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						try {
							String url = RequestUrl.getRaldetixPersonalInfoUrl();
							InputStream inputStream = null;
							// Cleared once the server answers the save, so the image is attached
							// until a save with it goes through.
							if (ImageUtil.isExistsAvtarFile(getBaseContext()) && needAvtar) {
									Log.d(TAG,"avtar upload");
									inputStream = new FileInputStream(ImageUtil.makeAvtarFile(getBaseContext()));
							}
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("guid", PreferenceHelper.getGUID(PersonalActivity.this));
							map.put("access_token",
									PreferenceHelper.getString(
											getBaseContext(), "access_token",
											""));
							// Email and description are read from the cells and so include edits
							// not yet stored; sex comes from the field that the dialog updates.
							map.put("email", mEmail.getMiddleText());
							map.put("description", mSignature.getMiddleText()
									.toString());
							map.put("device_id", ContextUtil
									.getDeviceUuid(getBaseContext()));
							map.put("third_access_token", PreferenceHelper
									.getString(getBaseContext(), "third_token",
											""));
							map.put("sex", sex);
							map.put("user_class",
									"07c2d0f9f1d2");
							map.put("source_id", "c47b869426d1");
							map.put("user_name", PreferenceHelper.getString(getBaseContext(), "username",""));
							// Logs only the parameter names, not their values.
							Log.e(TAG, map.keySet().toString());
							JSONObject jsonObject = HttpPostUtil
									.getResponseJSON(url, map,inputStream);
							if (jsonObject != null) {
								// Each returned value is stored only when present and non-empty,
								// so an empty string never overwrites a stored one.
								if (jsonObject.has("description")) {
									String description = jsonObject
											.getString("description");
									if (!description.equals("")) {
										PreferenceHelper.setString(
												getBaseContext(),
												"description", description);
									}
								}
								if (jsonObject.has("sex")) {
									// This local sex shadows the field: only the preference is
									// updated, and the field keeps the value that was sent.
									String sex = jsonObject.getString("sex");
									if (!sex.equals("")) {
										PreferenceHelper.setString(
												getBaseContext(), "sex", sex);
									}
								}
								if (jsonObject.has("email")) {
									String email = jsonObject.getString("email");
									if (!email.equals("")) {
										PreferenceHelper.setString(
												getBaseContext(), "email", email);
									}
								}
								// Cleared on any non-null response, whatever it contains; a null
								// response or an exception leaves the flag set, so the next save
								// sends the image again.
								needAvtar = false;
								mHandler.sendEmptyMessage(SUCCESS);
							} else {
								mHandler.sendEmptyMessage(FAILED);
							}
						} catch (Exception e) {
							// Any exception, including a JSON error while reading the response,
							// reports FAILED.
							mHandler.sendEmptyMessage(FAILED);
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				Toast.makeText(getBaseContext(),
						getString(R.string.network_unreachable),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
}
