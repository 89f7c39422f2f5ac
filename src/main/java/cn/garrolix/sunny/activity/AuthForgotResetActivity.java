/*
 * Second step of password recovery. It takes the mobile number and token that AuthForgotActivity
 * passed in, checks the new password and its confirmation, and posts all three to
 * APIURL/auth/forgot/reset. On success it shows a confirmation toast and returns to MainActivity,
 * clearing the screens stacked above it.
 */
package cn.garrolix.sunny.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.garrolix.sunny.Application;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.utils.ValidateUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class AuthForgotResetActivity extends BaseActivity {
    private static final String TAG = "AuthRegisterInfo";

    private final String apiUrl = Application.APIURL + "/auth/forgot/reset";

    private EditText passwordView;

    private EditText confirmView;

    private String mobile;

    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_forgot_reset);

        setTitle("重置密码");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Both extras are read once here and sent unchanged in the reset request; their keys must
        // match the ones AuthForgotActivity puts.
        mobile = intent.getStringExtra("mobile");
        token = intent.getStringExtra("token");

        passwordView = (EditText) findViewById(R.id.password_input);
        confirmView = (EditText) findViewById(R.id.confirm_input);
    }

    public void onClickFinish(View v) {
        // The checks run in order: first ValidateUtils on the password (the message says 6–32
        // characters), then an exact match with the confirmation. Example: "abc123" against
        // "abc124" passes the first check and fails the second.
        if (!ValidateUtils.validatePassword(passwordView.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入正确的密码,密码长度为6-32个字符", Toast.LENGTH_SHORT).show();
        } else if (!passwordView.getText().toString().equals(confirmView.getText().toString())) {
            Toast.makeText(getBaseContext(), "确认密码必须和密码一致", Toast.LENGTH_SHORT).show();
        } else {
            PostRequest request = OkHttpUtils.post(apiUrl);
            request.params("mobile", mobile);
            request.params("token", token);
            request.params("password", passwordView.getText().toString());

            // The response is parsed as a User, but only reaching onResponse is used as the sign
            // of success.
            request.execute(new JsonCallback<User>(User.class, getApplicationContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The loader shown here is hidden again in onAfter, on both success and
                    // failure.
                    hideLoader();
                    showLoader();
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable User responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    hideLoader();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, User responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");

                    Toast.makeText(getBaseContext(), "您的密码已经修改成功", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the
                    // activities above it, including both recovery screens, are removed instead of
                    // stacking a new MainActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    // A ResponseException shows its localized message; any other failure shows the
                    // generic cannot-reach-server toast.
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
