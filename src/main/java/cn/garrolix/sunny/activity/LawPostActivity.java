/*
 * Lets the user post a question with a title and content to the law-save endpoint. onClickSave
 * hands off to saveData, which sends both fields as form parameters and shows a loader while the
 * request runs. On a response it shows a success toast and closes the screen. On error it stays
 * open and shows a toast chosen by the same order of checks as the list screen.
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

public class LawPostActivity extends BaseActivity {

    /**
     * The text is read from these fields only when saving, not while the user types.
     */
    private EditText titleView, contentView;
    private static final String TAG = "QuestionPostActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_post);

        // 允许用户点击图标返回主页
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.setTitle("发布问题");

        titleView = (EditText) findViewById(R.id.question_title);
        contentView = (EditText) findViewById(R.id.question_content);

    }

    /**
     * Takes a View so it has the shape of a click handler; it does nothing but call saveData.
     */
    public void onClickSave(View v) {

        saveData();

    }

    public void saveData() {

        PostRequest req = OkHttpUtils.post(Application.APIURL + "/home/help/law-save");
        // The field text is sent as typed; this method does no length or empty-value checks before
        // posting.
        req.params("title", titleView.getText().toString());
        req.params("content", contentView.getText().toString());

        req.execute(new BooleanCallback(getApplicationContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);

                Log.e(TAG, "onResponse：before");
                // The loader shown here is hidden in onAfter, so it is cleared after success and
                // after failure.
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

                Toast.makeText(getBaseContext(), "发布成功", Toast.LENGTH_SHORT).show();

                // Closing the activity returns the user to the screen that started it, such as the
                // law list.
                finish();

            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);

                // Unlike the list screen, an unmatched exception shows its own localized message
                // inside the parentheses instead of a timeout label.
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else if (e != null) {
                    Toast.makeText(getBaseContext(), "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
