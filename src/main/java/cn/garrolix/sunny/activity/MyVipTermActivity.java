/*
 * Loads the VIP user service agreement from "/my/vip/term" and shows it in a single TextView.
 * onCreate sets the title and looks up the view, then initData makes one uncached GET whose
 * callback drives the base activity's loading and error states. On success the response body
 * string is put into the TextView as it arrives. On failure, a toast picks its message from the
 * network state and the exception type.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.StringCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.GetRequest;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MyVipTermActivity extends BaseActivity {

    private TextView term;
    private static final String TAG = "MyVipActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vip_term);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.setTitle("用户服务协议");

        // Must be looked up before initData runs, because the success callback writes straight
        // into it.
        term = (TextView)this.findViewById(R.id.term);

        this.initData();
    }

    @Override
    public void initData(){
        GetRequest apiRequest = OkHttpUtils.get(Application.APIURL + "/my/vip/term")
                .cacheMode(CacheMode.NO_CACHE);
        apiRequest.execute(new StringCallback(getBaseContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // showLoading here is paired with hideLoading in onAfter, so the loading state is
                // shown only while the request is in flight.
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable String t, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, String responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // A null body leaves the TextView with whatever text the layout gave it, instead
                // of setting null.
                if(responseData != null){
                    term.setText(responseData);
                }

            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                showError();
                // With no network (-1), the check-network toast is chosen first. After that,
                // ConnectException, ResponseException, any other exception and a null e each map
                // to their own message, in that order.
                int networkType = NetworkUtils.getNetworkType(getBaseContext());
                if (networkType == -1){
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                }else if (e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else if (e != null) {
                    Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
