/*
 * Completes registration using the mobile number and token passed in by AuthRegisterActivity. It
 * checks the nickname, the password and its confirmation, then posts all four values to the
 * register-info endpoint. On a User reply it stores user.toString() in private preferences and
 * opens MainActivity. Errors are shown as toasts.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.utils.ValidateUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class AuthRegisterInfoActivity extends BaseActivity {
    private static final String TAG = "AuthRegisterInfo";

    // 接口地址
    private final String apiUrl = Application.APIURL + "/auth/register/info";
    /**
     * Filled once in onCreate from the intent extras; getStringExtra returns null when an extra is
     * absent.
     */
    private String mobile;
    private String token;
    /**
     * The inputs are looked up in onCreate, and onClickFinish reads their text only at click time.
     */
    private EditText nameView;
    private EditText passwordView;
    private EditText confirmView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_register_info);
        setTitle("注册信息");

        // 向导航栏添加返回按钮
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 获取传递来的参数
        Intent intent = getIntent();
        // These keys must match the ones AuthRegisterActivity puts on its intent.
        mobile = intent.getStringExtra("mobile");
        token = intent.getStringExtra("token");

        // 找到输入框
        nameView = (EditText) findViewById(R.id.name_input);
        passwordView = (EditText) findViewById(R.id.password_input);
        confirmView = (EditText) findViewById(R.id.confirm_input);
    }

    public void onClickFinish(View view) {
        // Checks run in order: name, password, then confirmation. The first failure shows its
        // toast and nothing is posted.
        if (!ValidateUtils.validateName(nameView.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入正确的昵称,昵称长度为3-20个字符", Toast.LENGTH_SHORT).show();
        } else if (!ValidateUtils.validatePassword(passwordView.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入正确的密码,密码长度为6-32个字符", Toast.LENGTH_SHORT).show();
        } else if (!passwordView.getText().toString().equals(confirmView.getText().toString())) {
            Toast.makeText(getBaseContext(), "确认密码必须和密码一致", Toast.LENGTH_SHORT).show();
        } else {
            // Sends the stored mobile and token together with the typed name and password as form
            // fields. JsonCallback<User> parses the reply into a User.
            OkHttpUtils.post(apiUrl)
                    .params("mobile", mobile)
                    .params("token", token)
                    .params("name", nameView.getText().toString())
                    .params("password", passwordView.getText().toString())
                    .execute(new JsonCallback<User>(User.class, getApplicationContext()) {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // Same loader order as in AuthRegisterActivity: hide, then show, with
                            // onAfter hiding it when the call ends.
                            hideLoader();
                            showLoader();
                            Log.e(TAG, "onResponse：before");
                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable User user, Call call, @Nullable Response response, @Nullable Exception e) {
                            hideLoader();
                            Log.e(TAG, "onResponse：after");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, User user, Request request, Response response) {
                            Log.e(TAG, "onResponse：complete");
                            Toast.makeText(getBaseContext(), "注册成功", Toast.LENGTH_SHORT).show();

                            // 将用户信息保存到本地
                            SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("user", user.toString()); // value to store
                            editor.apply();

                            // 跳转到主页
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // With CLEAR_TOP, if a MainActivity is already in the task, the
                            // activities above it are finished, including both registration
                            // screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            // Same error routing as the first step: a ResponseException message is
                            // shown as is, and anything else shows the generic "cannot connect to
                            // server" text.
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
