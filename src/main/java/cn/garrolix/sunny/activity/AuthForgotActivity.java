/*
 * First step of password recovery. The user enters a mobile number and requests an SMS code from
 * APIURL/auth/forgot/sendcode, then submits the number and the code to APIURL/auth/forgot. The
 * string that comes back is passed as "token", together with "mobile", to AuthForgotResetActivity.
 * allowResend gates the send button: it turns false after a successful send and back to true when
 * the 60-second countdown ends, and the button shows the remaining seconds in the meantime.
 */
package cn.garrolix.sunny.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.Application;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.utils.ValidateUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class AuthForgotActivity extends BaseActivity {
    private static final String TAG = "AuthForgotActivity";

    /**
     * Base endpoint; sendCode appends "/sendcode", and onClickNext posts to it unchanged.
     */
    private final String apiUrl = Application.APIURL + "/auth/forgot";

    private EditText mobileText;

    private EditText codeText;

    private TextView sendButton;

    /**
     * Starts true and is read only by the send button's listener; it changes only in UI-thread
     * callbacks, so no synchronization is used.
     */
    private Boolean allowResend = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_forgot);

        setTitle("找回密码");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mobileText = (EditText) findViewById(R.id.mobile);
        codeText = (EditText) findViewById(R.id.code);
        sendButton = (TextView) findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a countdown runs, clicks are ignored without any message.
                if (allowResend) {
                    sendCode();
                }
            }
        });
    }

    /**
     * The mobile number is validated before any request; an invalid number shows a toast and
     * nothing is sent.
     */
    public void sendCode() {
        if (!ValidateUtils.validateMobile(mobileText.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else {
            PostRequest request = OkHttpUtils.post(apiUrl + "/sendcode");
            request.params("mobile", mobileText.getText().toString());

            request.execute(new BooleanCallback(getApplicationContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable Boolean responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, Boolean responseData, Request request, Response response) {
                    // The countdown starts only after the server accepts the send, so a failed
                    // send leaves the button usable for an immediate retry.
                    countTimer();
                    allowResend = false;
                    Toast.makeText(getBaseContext(), "短信验证码已经发送到您手机", Toast.LENGTH_SHORT).show();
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

    public void countTimer() {
        // Runs for 60 000 ms and ticks every 1000 ms. The label uses integer division, so 45 500
        // ms left shows "45秒".
        CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Context.getColor(int) exists only from API 23 (M); older versions fall back to
                // Resources.getColor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sendButton.setTextColor(getColor(R.color.text_gray));
                } else {
                    sendButton.setTextColor(getResources().getColor(R.color.text_gray));
                }
                sendButton.setText(millisUntilFinished/1000+"秒");
            }

            @Override
            public void onFinish() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sendButton.setTextColor(getColor(R.color.text_primary));
                } else {
                    sendButton.setTextColor(getResources().getColor(R.color.text_primary));
                }
                sendButton.setText("重新发送");
                // Sending is allowed again only here, once the full 60 seconds have passed.
                allowResend = true;
            }
        };
        timer.start();
    }

    /**
     * Checks the mobile number first, then the code, and toasts on the first failure. It does not
     * require that sendCode ran on this screen.
     */
    public void onClickNext(View v) {
        if (!ValidateUtils.validateMobile(mobileText.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else if (!ValidateUtils.validateCode(codeText.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入正确的短信验证码", Toast.LENGTH_SHORT).show();
        } else {
            PostRequest request = OkHttpUtils.post(apiUrl);
            request.params("mobile", mobileText.getText().toString());
            request.params("code", codeText.getText().toString());

            request.execute(new JsonCallback<String>(String.class, getApplicationContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    hideLoader();
                    // The loader shown here is hidden again in onAfter, which runs whether the
                    // request succeeds or fails.
                    showLoader();
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable String responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    hideLoader();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, String responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    Intent intent = new Intent(getApplicationContext(), AuthForgotResetActivity.class);
                    intent.putExtra("token", responseData);
                    intent.putExtra("mobile", mobileText.getText().toString());
                    startActivity(intent);
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    // Same error mapping as in sendCode: a ResponseException shows its message,
                    // and anything else shows the generic toast.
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
