/*
 * Lets the signed-in user change their display name. onCreate fills the text field from the user
 * stored in SharedPreference, and onClickSave posts the field's text to the /my/profile/name
 * endpoint. The JsonCallback parses the reply as a User, which is written back to SharedPreference
 * and returned to the calling activity before this screen finishes. The loader is shown in
 * onBefore and hidden in onAfter, and onError picks one toast from the network state and the
 * exception type.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MyProfileNameActivity extends BaseActivity {
    private final static String TAG = "AuthLoginActivity";
    /**
     * Bound in onCreate and read by onClickSave, so onCreate must run before any save click.
     */
    private EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_name);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("修改昵称");

        User user = SharedPreference.getUser(getBaseContext());

        name = (EditText) findViewById(R.id.name);

        // With no stored user, the field keeps the layout's default text.
        if (user != null) {
            name.setText(user.name);
        }
    }

    /**
     * Sends the field's current text as the "name" parameter with no validation, so an empty field
     * posts an empty name.
     */
    public void onClickSave(View v) {

        String apiUrl = Application.APIURL + "/my/profile/name";

        OkHttpUtils
                .post(apiUrl)
                .params("name",name.getText().toString())
                .execute(new JsonCallback<User>(User.class,getApplicationContext()) {
                             @Override
                             public void onBefore(BaseRequest request) {
                                 super.onBefore(request);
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
                                // The User returned by the server replaces the stored one, so
                                // later getUser calls return the name the server accepted rather
                                // than the typed text.
                                SharedPreference.setUser(user, getBaseContext());
                                Toast.makeText(getBaseContext(),"昵称修改成功",Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("user",user);
                                intent.putExtras(bundle);
                                // Result code 200 and the updated user under the key "user" go
                                // back to the activity that started this one, and finish then
                                // closes this screen.
                                setResult(200,intent);
                                finish();
                             }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        int networkType = NetworkUtils.getNetworkType(getBaseContext());

                        // The branch order matters. A network type of -1 is tested first, so it
                        // wins over any exception. Then come ConnectException, then
                        // ResponseException with its message shown as is, then any other exception
                        // with its message appended in brackets. A null exception gets the plain
                        // message.
                        if(networkType == -1){
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        }else if(e instanceof ConnectException){
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        }else if (e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(),e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }else if(e != null){
                            Toast.makeText(getBaseContext(), "无法连接网络("+e.getLocalizedMessage()+")", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }
}
