/*
 * Login screen. It posts the typed username and password to APIURL/auth/login, saves the returned
 * User through SharedPreference, opens MainActivity with CLEAR_TOP and finishes itself. Failures
 * become toasts by checking network availability first and then the exception type. Two other
 * handlers open the registration and forgot-password screens without closing this one.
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
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class AuthLoginActivity extends BaseActivity {
    private static final String TAG = "AuthLoginActivity";

    private final String apiUrl = Application.APIURL + "/auth/login";

    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_login);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("登陆");

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
    }

    public void onClickLogin(View v) {
        // No check is done on the client side; both fields are sent exactly as typed, even when
        // empty.
        PostRequest request = OkHttpUtils.post(apiUrl);
        request.params("username", username.getText().toString());
        request.params("password", password.getText().toString());

        request.execute(new JsonCallback<User>(User.class, getApplicationContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // The loader shown here is hidden again in onAfter, which runs after both success
                // and error.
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
            public void onResponse(boolean isFromCache, User user, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // The user is stored before MainActivity starts. finish() then takes the login
                // screen off the back stack, so back does not return to it.
                SharedPreference.setUser(user, getBaseContext());
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // The order matters: a getNetworkType result of -1 is checked first and shows the
                // check-network message whatever the exception is. Next, a ConnectException shows
                // server unavailable, and a ResponseException shows its own message. Anything else
                // shows the generic text, with the exception message appended in parentheses when
                // there is one; for example, an exception with the message "timeout" gives
                // "无法连接网络(timeout)".
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    if (e != null) {
                        Toast.makeText(getBaseContext(), "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Opens registration on top of the login screen, so back returns here.
     */
    public void onClickRegister(View v) {
        Intent intent = new Intent(this, AuthRegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Starts recovery without finishing this screen. A successful reset later returns to
     * MainActivity through CLEAR_TOP.
     */
    public void onClickForgot(View v) {
        Intent intent = new Intent(getApplicationContext(), AuthForgotActivity.class);
        startActivity(intent);
    }

}
