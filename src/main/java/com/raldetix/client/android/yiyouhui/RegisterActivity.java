/*
 * Collects registration details, checks them locally, then registers the user with the server on a
 * background thread and reports the outcome on the main thread. onClick runs the checks in a fixed
 * order and stops at the first failing one with a toast; only when all pass does it show the
 * progress dialog and start the thread. The thread turns the server's JSON reply into a SUCCESS,
 * FAILED or ID_EXIST message for RegisterHandler, which dismisses the dialog and shows the result.
 * The selected state of mRadioButton serves as the agreement flag, toggled through mAgree.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raldetix.client.android.yiyouhui.control.UserInfoOperate;
import com.raldetix.client.android.yiyouhui.http.HttpGetUtil;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.RequestUrl;
import com.raldetix.client.android.yiyouhui.view.InputItemView;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "NewRegisterActivity";

    private InputItemView mUserName;
    private InputItemView mEmailAddress;
    private InputItemView mPassword;
    private InputItemView mPasswordAgain;
    private Button mRegister;
    private NewTitleView mRegisterTitle;
    private LinearLayout mAgree;
    private Button mRadioButton;

    private ProgressDialog mProgressDialog;

    /**
     * Created in init on the main thread, so the no-argument Handler is bound to the main looper
     * and handleMessage may touch the dialog and show toasts.
     */
    private RegisterHandler mRegisterHandler;

    /**
     * Codes sent in msg.what from the registration thread to RegisterHandler.
     */
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    private static final int ID_EXIST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_layout);
        init();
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

    private void init() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.register_progress));
        mRegisterHandler= new RegisterHandler();

        mUserName = (InputItemView) findViewById(R.id.register_username);
        mEmailAddress = (InputItemView) findViewById(R.id.register_email_address);
        mPassword = (InputItemView) findViewById(R.id.register_password);
        mPasswordAgain = (InputItemView) findViewById(R.id.register_password_again);
        mRegisterTitle = (NewTitleView) findViewById(R.id.register_title);
        mAgree = (LinearLayout) findViewById(R.id.register_agree);
        mRegister = (Button) findViewById(R.id.register);
        mRadioButton = (Button) findViewById(R.id.register_radiobutton);

        // Starts selected, so the terms count as agreed until the user taps the agreement row.
        mRadioButton.setSelected(true);

        mAgree.setOnClickListener(this);
        mRegister.setOnClickListener(this);
        mRegisterTitle.setLeftOnClick(this);

        mPassword.setEditTextTransition();
        mPasswordAgain.setEditTextTransition();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.register:

            final String username = mUserName.getText();
            final String email = mEmailAddress.getText();
            final String password = mPassword.getText();
            final String pwdag = mPasswordAgain.getText();

            // Checks run in this order: agreement, password match, email format, lengths, network;
            // only the first failure is reported.
            if (!mRadioButton.isSelected()) {
                Toast.makeText(RegisterActivity.this,
                        getString(R.string.not_agree), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!password.equals(pwdag)) {
                Toast.makeText(RegisterActivity.this,
                        getString(R.string.pwd_no_match), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            if (!CommonUtil.isEmail(email)) {
                Toast.makeText(RegisterActivity.this,
                        getString(R.string.email_err), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Password must be 4 to 20 characters and username 1 to 30; for example a password
            // "abc" of 3 characters or a 31-character username gets the same message.
            if (password.length() < 4 || password.length() > 20
                    || username.length() == 0 || username.length() > 30) {
                Toast.makeText(RegisterActivity.this,
                        getString(R.string.username_pwd_err), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            if (!ContextUtil.isConnected(RegisterActivity.this)) {
                Toast.makeText(RegisterActivity.this,
                        getString(R.string.check_network), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // The dialog stays up until RegisterHandler dismisses it; each path of the thread that
            // ends normally or with an Exception sends one message, and every message case
            // dismisses it.
            mProgressDialog.show();

            // Network work runs off the main thread; results reach the UI only through
            // mRegisterHandler.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String url = RequestUrl.getRaldetixRegisterRequestUrl(
                                username, password, email);

                        JSONObject jsonObject = HttpGetUtil.getResponseJSON(url);

                        Log.d(TAG, "jsonObject:" + jsonObject);

                        if (jsonObject != null) {
                            String ec = jsonObject.getString("ec");
                            // ec is parsed as an integer, so a non-numeric value throws and ends
                            // in FAILED. For ec 0 the user info is saved before SUCCESS is sent,
                            // so it is stored by the time the screen finishes.
                            if (Integer.valueOf(ec) == 0) {
                                UserInfoOperate.saveUserInfo(jsonObject,
                                        RegisterActivity.this);
                                mRegisterHandler.sendEmptyMessage(SUCCESS);
                            } else {                                                       
                                // Any non-zero ec is reported as ID_EXIST with the server's es
                                // text attached; a missing es key throws and becomes FAILED
                                // instead.
                                Message msg = new Message();
                                msg.what = ID_EXIST;  
                                Bundle data = new Bundle(); 
                                data.putString("errorMsg", jsonObject.getString("es"));
                                msg.setData(data);
                                mRegisterHandler.sendMessage(msg);
                            }
                        } else {
                            mRegisterHandler.sendEmptyMessage(FAILED);
                        }
                    } catch (Exception e) {
                        // Catches everything from building the URL, the request and JSON parsing,
                        // so the user sees the failure toast instead of a dialog left open.
                        mRegisterHandler.sendEmptyMessage(FAILED);
                        e.printStackTrace();
                    }
                }
            }).start();
            break;
        case R.id.register_agree:
            // The terms page opens only when going from unselected to selected; the line below
            // then flips the flag in either case.
            if (!mRadioButton.isSelected()) {
                ShowADWebActivity.loadWeb(this, "file:///android_asset/html/tiaokuan.html");
            }
            mRadioButton.setSelected(!mRadioButton.isSelected());
            break;
        default:
            // Any other registered view, here the title's left button, closes the screen without
            // setting a result.
            finish();
            break;
        }
    }

    private class RegisterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SUCCESS:
                mProgressDialog.dismiss();
                Toast.makeText(RegisterActivity.this, R.string.register_success,
                        Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the calling activity that registration succeeded.
                setResult(RESULT_OK);
                finish();
                break;
            case FAILED:
                mProgressDialog.dismiss();
                Toast.makeText(RegisterActivity.this, R.string.register_failed,
                        Toast.LENGTH_SHORT).show();
                break;
            case ID_EXIST:
                mProgressDialog.dismiss();
                String errorMsg = msg.getData().getString("errorMsg");
                // Falls back to the generic id_exist text when the server sent no es text or an
                // empty one.
                if (errorMsg!=null && !errorMsg.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, errorMsg,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterActivity.this, R.string.id_exist,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
