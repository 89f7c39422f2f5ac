/*
 * Collects a name and a telephone for the yue passed in as the "yue" extra and posts them with the
 * yue id to /yue/enroll. A loader is shown in onBefore and hidden in onAfter; on success the
 * screen sets RESULT_OK with an empty bundle and finishes, handing control back to the caller's
 * onActivityResult, while on failure it only shows an error toast and stays open.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Yue;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class YueEnrollActivity extends BaseActivity {

    private static final String TAG = "YueEnrollActivity";
    /**
     * Required extra: onClickSave reads yue.id when building the request.
     */
    private Yue yue;

    private EditText name;
    private EditText telephone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yue_enroll);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("我要报名");
        Intent intent = this.getIntent();
        yue = (Yue) intent.getSerializableExtra("yue");
        name = (EditText) findViewById(R.id.name);
        telephone = (EditText) findViewById(R.id.telephone);
    }

    /**
     * The fields are sent as typed, with no checks here; empty inputs are posted as empty strings.
     */
    public void onClickSave(View view) {
        PostRequest request = OkHttpUtils.post(Application.APIURL + "/yue/enroll");
        request.params("id", yue.id);
        request.params("name", name.getText().toString());
        request.params("telephone", telephone.getText().toString());
        request.execute(new BooleanCallback(getApplicationContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
                showLoader();
            }

            public void onAfter(boolean isFromCache, @Nullable Boolean responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoader();
                Log.e(TAG, "onResponse：after");
                hideLoader();
            }

            public void onResponse(boolean isFromCache, Boolean responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                Toast.makeText(getBaseContext(), "报名成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                // The intent carries an empty bundle; YueDetailActivity's handler looks only at
                // the request code, not at this data.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Same message order as the detail screen: no network first (getNetworkType
                // returns -1), then ConnectException, then the server's ResponseException text,
                // else a generic text with any exception message.
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1){
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ResponseException){
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    if (e != null){
                        Toast.makeText(getBaseContext(), "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

}
