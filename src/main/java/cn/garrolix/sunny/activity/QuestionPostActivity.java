/*
 * Lets the user enter a question title and body and submits them to the question-save endpoint,
 * closing the screen once the request succeeds. onCreate binds the two text fields, onClickSave
 * forwards to saveData, and saveData posts both values through a BooleanCallback. The callback
 * shows a loader while the request runs, shows a toast and finishes on success, and on failure
 * shows a toast chosen by the error type.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class QuestionPostActivity extends BaseActivity {
    private static final String TAG = "QuestionPostActivity";

    private EditText titleView;
    private EditText contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_post);
        if (null != getSupportActionBar())
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("发布问题");

        titleView = (EditText) findViewById(R.id.question_title);
        contentView = (EditText) findViewById(R.id.question_content);

    }

    /**
     * Its single View parameter matches the signature a layout click handler needs; it ignores the
     * view and just starts saveData.
     */
    public void onClickSave(View v) {
        saveData();
    }

    /**
     * Field text is read when this is called and sent as the title and content form parameters
     * with no local check, so empty fields are posted as empty strings.
     */
    public void saveData() {
        PostRequest request = OkHttpUtils.post(Application.APIURL + "/home/help/question-save");
        request.params("title", titleView.getText().toString());
        request.params("content", contentView.getText().toString());

        request.execute(new BooleanCallback(getApplicationContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);

                Log.e(TAG, "onResponse：before");
                // The loader shown here is hidden in onAfter, which receives the exception too and
                // so covers both success and failure.
                showLoader();
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable Boolean responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoader();
                Log.e(TAG, "onResponse：after");

                hideLoader();
            }

            @Override
            public void onResponse(boolean isFromCache, Boolean responseData, Request request, Response response) {

                Log.e(TAG, "onResponse：complete");
                // Any successful response counts as posted; responseData itself is not inspected
                // before the screen closes.
                Toast.makeText(getBaseContext(), "发布成功", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);

                // Same branch order as in the question list, with the -1 network-type check
                // winning over the exception type; unlike there, a generic exception's own message
                // is placed inside the parentheses.
                if(NetworkUtils.getNetworkType(getBaseContext()) == -1){
                    Toast.makeText(getBaseContext(),"连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                }else if(e instanceof ConnectException){
                    Toast.makeText(getBaseContext(),"连接失败!服务器暂时不可用",Toast.LENGTH_SHORT).show();
                }else if(e instanceof ResponseException){
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }else if(null != e){
                    Toast.makeText(getBaseContext(),"无法连接网络(" + e.getLocalizedMessage() + ")",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getBaseContext(),"无法连接网络",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
