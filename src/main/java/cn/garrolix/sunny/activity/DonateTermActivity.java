/*
 * Downloads the donation terms text and shows it in a single TextView. onCreate binds the view and
 * calls initData, which issues a GET to the terms endpoint. The loading indicator is shown in
 * onBefore and hidden in onAfter. A response writes the text; a failure switches to the error
 * state and shows a toast chosen by the cause.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.response.DonateTermResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DonateTermActivity extends BaseActivity {
    private static final String TAG = "DonateTermActivity";

    private TextView term;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_term);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("捐款协议");

        // Bound before initData, because the response callback writes into this view.
        term = (TextView) findViewById(R.id.term);

        initData();
    }

    @Override
    public void initData() {
        String url = Application.APIURL + "/donate/term";
        OkHttpUtils.get(url)
                .execute(new JsonCallback<DonateTermResponse>(DonateTermResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        showLoading();

                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable DonateTermResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        hideLoading();

                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, DonateTermResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");

                        // A null term leaves the view at its layout default.
                        if (responseData.term != null)
                            term.setText(responseData.term);
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

                        // The error state is shown before the toast for every failure cause.
                        showError();
                        // The offline check comes first, so with no network the "check network"
                        // toast wins over any exception type.
                        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ConnectException) {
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
