/*
 * Runs the first registration step. It checks the entered mobile number and asks the server to
 * text a verification code. It then posts the number and code to the register endpoint and hands
 * the returned token, with the number, to AuthRegisterInfoActivity. The send button and the
 * countdown share the allowResend flag: a successful send clears it and starts countTimer, and the
 * timer's onFinish sets it again. Both requests go through OkHttpUtils with anonymous callbacks
 * that log each phase and turn failures into toasts.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.utils.ValidateUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class AuthRegisterActivity extends BaseActivity {
    /**
     * Tag for the Log.e calls that trace the before, after and complete phases of both requests.
     */
    private static final String TAG = "AuthRegisterActivity";
    // 接口地址
    private final String apiUrl = Application.APIURL + "/auth/register";
    // 发送验证码按钮开关
    private Boolean allowResend = true;

    // 手机号码输入框
    private EditText mobileText;
    // 验证码输入框
    private EditText codeText;
    // 发送验证码按钮
    private TextView sendButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, otherwise they find no
        // views.
        setContentView(R.layout.activity_auth_register);

        // 向导航栏添加返回按钮
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 输入框初始化
        mobileText = (EditText) findViewById(R.id.mobile);
        codeText = (EditText) findViewById(R.id.code);

        // 发送验证码按钮事件
        sendButton = (TextView) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag starts true, so the first tap sends. Only a successful send sets it
                // false, and only the countdown's onFinish sets it true again; taps in between are
                // ignored.
                if (allowResend) {
                    sendCode();
                }
            }
        });

    }

    /**
     * 发送手机验证码
     * ---------------------------
     */
    public void sendCode() {
        // 如果手机号码验证失败
        if (!ValidateUtils.validateMobile(mobileText.getText().toString())) {
            // An invalid number only shows a toast: no request is made, no countdown starts and
            // allowResend keeps its value.
            Toast.makeText(getBaseContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else {
            // Posts the single form field mobile. BooleanCallback parses the reply, but onResponse
            // never reads the parsed value, so reaching onResponse alone counts as success.
            OkHttpUtils.post(Application.APIURL + "/auth/register/sendcode")
                    .params("mobile", mobileText.getText().toString())
                    .execute(new BooleanCallback(getApplicationContext()) {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            Log.e(TAG, "onResponse：before");
                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable Boolean aBoolean, Call call, @Nullable Response response, @Nullable Exception e) {
                            Log.e(TAG, "onResponse：after");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, Boolean tag, Request request, Response response) {
                            // The countdown starts and the resend lock goes on in the same success
                            // callback, so the button stays locked for the full 60 seconds.
                            countTimer();
                            allowResend = false;
                            Toast.makeText(getBaseContext(), "短信验证码已经发送到您手机", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            // A ResponseException carries a message that is shown as is. Any other
                            // exception, including a null e (instanceof is false for null), gets
                            // the generic "cannot connect to server" text.
                            if (e instanceof ResponseException) {
                                Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getBaseContext(), "无法连接到服务器", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * 倒计时
     * ---------------------------
     */
    public void countTimer() {
        // Runs for 60000 ms in total and ticks every 1000 ms, so the button shows a shrinking
        // seconds label until onFinish.
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Context.getColor(int) exists only from API 23 (M); older releases fall back to
                // Resources.getColor.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    sendButton.setTextColor(getColor(R.color.text_gray));
                } else {
                    sendButton.setTextColor(getResources().getColor(R.color.text_gray));
                }
                // Integer division drops the fraction, so 59480 ms remaining shows "59秒".
                sendButton.setText(millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    sendButton.setTextColor(getColor(R.color.text_primary));
                } else {
                    sendButton.setTextColor(getResources().getColor(R.color.text_primary));
                }
                // Restores the primary colour and a resend label, and sets the flag back so the
                // click listener calls sendCode again.
                sendButton.setText("重新发送");
                allowResend = true;
            }
        }.start();
    }

    /**
     * 下一步按钮点击事件
     * ---------------------------
     *
     * @param view View
     */
    public void onClickNext(View view) {
        // 如果手机号码验证失败
        if (!ValidateUtils.validateMobile(mobileText.getText().toString())) {
            // Checks run in order, number then code; the first failure shows its toast and no
            // request is sent.
            Toast.makeText(getBaseContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else if (!ValidateUtils.validateCode(codeText.getText().toString())) { // 验证码验证
            Toast.makeText(getBaseContext(), "请输入正确的短信验证码", Toast.LENGTH_SHORT).show();
        } else {
            // Posts mobile and code. JsonCallback<String> parses the reply as a String, which
            // onResponse receives as the token.
            OkHttpUtils.post(apiUrl)
                    .params("mobile", mobileText.getText().toString())
                    .params("code", codeText.getText().toString())
                    .execute(new JsonCallback<String>(String.class, getApplicationContext()) {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // Calls hideLoader before showLoader when the request starts; onAfter
                            // hides the loader again once the call ends.
                            hideLoader();
                            showLoader();
                            Log.e(TAG, "onResponse：before");

                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                            hideLoader();
                            Log.e(TAG, "onResponse：after");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, String token, Request request, Response response) {
                            Log.e(TAG, "onResponse：complete");
                            // The extra keys "token" and "mobile" must match the keys
                            // AuthRegisterInfoActivity reads in its onCreate. The mobile value is
                            // read from the input field at response time.
                            Intent intent = new Intent(getApplicationContext(), AuthRegisterInfoActivity.class);
                            intent.putExtra("token", token);
                            intent.putExtra("mobile", mobileText.getText().toString());
                            startActivity(intent);
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            if (e instanceof ResponseException) {
                                Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getBaseContext(), "无法连接到服务器", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

}
