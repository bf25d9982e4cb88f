/*
 * Phone-number login, or phone binding when the `isBind` extra is true. The SMS button checks that
 * the number has 11 characters, starts a 60-second countdown on the button and requests a code.
 * Submit checks the number, a 6-character code and the terms checkbox, then posts to the login or
 * bind endpoint. On success the screen returns `LOGIN_CODE` with the mobile number and finishes;
 * the login path also stores the returned token in the app cache under `api_token`.
 */
package com.torlalix.aitixing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.torlalix.aitixing.App;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.WebActivity;
import com.torlalix.aitixing.model.Const;
import com.torlalix.aitixing.model.Profile;
import com.torlalix.aitixing.utils.StatusBar;
import com.torlalix.aitixing.utils.Tip;

import mehdi.sakout.fancybuttons.FancyButton;

import rxhttp.wrapper.param.RxHttp;

public class LoginActivity extends AppCompatActivity {
    FancyButton smsBtn;
    SmsCountDownTimer smsCountDownTimer;
    private static String TAG = "XXX";
    /**
     * Read from the launch intent in `onCreate`; it is false unless the three-argument starter set
     * it.
     */
    private boolean isBind = false;  //绑定手机号

    /**
     * Puts no `isBind` extra, so submit takes the login path.
     */
    public static void startActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivity(Activity activity, int requestCode, boolean isBind) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("isBind", isBind);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        StatusBar.fitSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        isBind = getIntent().getBooleanExtra("isBind", false);
        findViewById(R.id.action_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        EditText mobile = findViewById(R.id.mobile);
        EditText captcha = findViewById(R.id.captcha);
        CheckBox agree = findViewById(R.id.agree);
        findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String captchaStr = captcha.getText().toString();
                String mobileStr = mobile.getText().toString();
                // Only emptiness and a length of 11 characters are checked here.
                if (TextUtils.isEmpty(mobileStr) || mobileStr.length() != 11) {
                    Tip.show("请填写正确的手机号");
                    return;
                }
                // The length is read from the field itself, and it must be exactly 6.
                if (TextUtils.isEmpty(captchaStr) || captcha.length() != 6) {
                    Tip.show("请填写正确的验证码");
                    return;
                }
                if (!agree.isChecked()) {
                    Tip.show("请先同意使用条款");
                    return;
                }
                // The same validated inputs go either to `/bind` or to `/login`.
                if (isBind) {
                    bind(mobileStr, captchaStr);
                } else {
                    login(mobileStr, captchaStr);
                }

            }
        });

        smsBtn = findViewById(R.id.sms_btn);
        smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileStr = mobile.getText().toString();
                if (TextUtils.isEmpty(mobileStr) || mobileStr.length() != 11) {
                    Tip.show("请填写正确的手机号");
                    return;
                }
                // A 60000 ms countdown with 1000 ms ticks starts before the request is sent, so
                // the button locks whatever the request returns.
                smsCountDownTimer = new SmsCountDownTimer(60000, 1000);
                smsCountDownTimer.start();
                getCaptcha(mobileStr);

            }
        });

        findViewById(R.id.law).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.startActivity(LoginActivity.this, "https://www.app-site.example/privacy.html");
            }
        });
    }

    /**
     * A countdown left running would keep this closed screen and go on updating its button.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsCountDownTimer != null) {
            smsCountDownTimer.cancel();
        }
    }

    /**
     * Success only shows a sent tip; a failure shows the error message.
     */
    private void getCaptcha(String mobile) {
        RxHttp.postForm("/captcha")
                .add("mobile", mobile)
                .asResponse(JSONObject.class)
                .subscribe(response -> {
                    Tip.show("短信验证码已发送");
                }, e -> {
                    Log.d(TAG, String.valueOf(e.getMessage()));
                    Tip.show(e.getMessage());
                });

    }

    /**
     * The country code is fixed at 86. The token is saved only when the response has one, but the
     * result is still set and the screen finishes either way.
     */
    private void login(String mobile, String captcha) {
        RxHttp.postForm("/login")
                .add("countryCode", "86")
                .add("mobile", mobile)
                .add("captcha", captcha)
                .asResponse(JSONObject.class)
                .subscribe(response -> {
                    String token = response.getString("token");
                    String userId = response.getString("userId");
                    if (token != null) {
                        Log.d(TAG, "SAVE TOKEN");
                        App.getCache().put("api_token", token);
                        Tip.show("绑定成功");
                    }
                    // Sign-in reporting, setting the result and finishing are posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MobclickAgent.onProfileSignIn(userId);
                            Intent intent = new Intent();
                            intent.putExtra("mobile", mobile);
                            setResult(Const.LOGIN_CODE, intent);
                            finish();
                        }
                    });
                }, e -> {
                    Log.d(TAG, String.valueOf(e.getMessage()));
                    Tip.show(e.getMessage());
                });

    }

    /**
     * Expects a `Profile.Contact`; a null contact ends the callback without setting a result. The
     * mobile number returned to the caller comes from the response, not from the field.
     */
    private void bind(String mobile, String captcha) {
        RxHttp.postForm("/bind")
                .add("countryCode", "86")
                .add("mobile", mobile)
                .add("captcha", captcha)
                .asResponse(Profile.Contact.class)
                .subscribe(contact -> {
                    if (contact == null) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appending an empty string turns the user id into the string that
                            // `onProfileSignIn` takes.
                            MobclickAgent.onProfileSignIn(contact.userId + "");
                            Intent intent = new Intent();
                            intent.putExtra("mobile", contact.mobile);
                            setResult(Const.LOGIN_CODE, intent);
                            finish();
                        }
                    });
                }, e -> {
                    Log.d(TAG, String.valueOf(e.getMessage()));
                    Tip.show(e.getMessage());
                });

    }

    /**
     * Drives the SMS button: each tick locks it and shows the seconds left, and the finish unlocks
     * it with a retry label.
     */
    private class SmsCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    表示以毫秒为单位 倒计时的总数
         *                          <p>
         *                          例如 millisInFuture=1000 表示1秒
         * @param countDownInterval 表示 间隔 多少毫秒 调用一次 onTick()
         *                          <p>
         *                          例如: countDownInterval =1000 ; 表示每1000毫秒调用一次 onTick()
         */
        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            smsBtn.setText("重新获取");
            // Makes the button clickable again only when the full countdown has run out.
            smsBtn.setClickable(true);
        }


        @Override
        public void onTick(long millisUntilFinished) {
            smsBtn.setClickable(false);
            // Integer division truncates, so 59500 ms left shows as "59s".
            smsBtn.setText(millisUntilFinished / 1000 + "s");
        }


    }
}
