/*
 * Shows one yue that arrives in the intent under the key "yue", then fetches its latest detail and
 * comments from the /yue/detail endpoint and redraws the page. The first load (initData) shows a
 * loading indicator, while pull-to-refresh (refreshData) sends the same request and closes the
 * SpringView header instead. Each successful response replaces the shared yue field and refills
 * the comments list that the adapter reads, then calls notifyDataChanged to rebind views.
 * Enrolling opens YueEnrollActivity for a result, which hides the enroll button and refreshes;
 * posting a comment through CommentDialog also triggers a refresh.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.YueCommentListAdapter;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.model.Yue;
import cn.garrolix.sunny.component.http.model.YueComment;
import cn.garrolix.sunny.component.http.response.YueDetailResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.dialog.CommentDialog;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.GetRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.squareup.picasso.Picasso;

import java.net.ConnectException;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class YueDetailActivity extends BaseActivity {

    /**
     * Log tag for the Log.e calls made in every request callback below.
     */
    private static final String TAG = "YueDetailActivity";
    /**
     * Passed to startActivityForResult when opening the enroll screen; onActivityResult matches on
     * it to hide the enroll button and reload.
     */
    public static final int REQUEST_CODE_ENROLL = 200;

    /**
     * Starts as the intent extra and is replaced by the server copy whenever a detail response
     * carries one, so later enroll and comment requests use the last yue received.
     */
    private Yue yue;
    private final String apiUrl = Application.APIURL + "/yue/detail";
    /**
     * Handed to YueCommentListAdapter by reference; it is cleared and refilled in place rather
     * than reassigned, so the adapter keeps reading the same list.
     */
    private LinkedList<YueComment> comments = new LinkedList<YueComment>();

    /**
     * Assigned in onCreate; initView looks the same ids up again into locals of the same names,
     * while onActivityResult uses the enrollButton field.
     */
    ImageView userAvatar;
    TextView userName;
    TextView content;
    TextView created;
    TextView enrollTotal;
    TextView startTime;
    TextView address;
    TextView count;

    Button enrollButton;
    Button viewEnrollButton;
    private SpringView refreshLayout;


    private YueCommentListAdapter commentAdapter;
    /**
     * Held in a field so the comment-save success callback can close the dialog that started the
     * post.
     */
    private CommentDialog commentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yue_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("约吗");
        Intent intent = this.getIntent();
        // The extra is required: initData, called at the end of onCreate, reads yue.id right away.
        yue = (Yue) intent.getSerializableExtra("yue");
        userAvatar = (ImageView) findViewById(R.id.user_avatar);
        userName = (TextView) findViewById(R.id.user_name);
        content = (TextView) findViewById(R.id.yue_content);
        created = (TextView) findViewById(R.id.yue_created);
        enrollTotal = (TextView) findViewById(R.id.enroll_total);
        startTime = (TextView) findViewById(R.id.yue_starttime);
        address = (TextView) findViewById(R.id.yue_address);
        count = (TextView) findViewById(R.id.yue_count);
        enrollButton = (Button) findViewById(R.id.enroll_button);
        viewEnrollButton = (Button) findViewById(R.id.view_enroll);

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        // Pulling the header calls refreshData through the listener below, and refreshData's
        // onAfter calls onFinishFreshAndLoad to close the header again.
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {

            }
        });

        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        commentAdapter = new YueCommentListAdapter(this, comments, this);
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);


        // Runs after the adapter is built, because a successful response calls notifyDataChanged,
        // which uses commentAdapter.
        initData();
    }

    @Override
    public void initData() {
        // NO_CACHE makes each load go to the server with the yue id, so cached data is never shown
        // here.
        GetRequest request = OkHttpUtils.get(apiUrl).params("id", yue.id)
                .cacheMode(CacheMode.NO_CACHE);
        request.execute(new JsonCallback<YueDetailResponse>(YueDetailResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Paired with hideLoading in onAfter, which runs after both success and error, so
                // the indicator is always taken down.
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            public void onAfter(boolean isFromCache, @Nullable YueDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            public void onResponse(boolean isFromCache, YueDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // If the response has no yue, the intent copy stays, so initView still has
                // something to show.
                if (responseData.yue != null) {
                    YueDetailActivity.this.yue = responseData.yue;
                }
                // Clearing before addAll makes each response replace the list instead of
                // appending; a null comment list leaves it empty.
                comments.clear();
                if (responseData.comments != null) {
                    comments.addAll(responseData.comments);
                }
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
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

    @Override
    public void refreshData(){
        // Same request and response handling as initData; only the progress feedback differs.
        GetRequest request = OkHttpUtils.get(apiUrl).params("id", yue.id)
                .cacheMode(CacheMode.NO_CACHE);
        request.execute(new JsonCallback<YueDetailResponse>(YueDetailResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            public void onAfter(boolean isFromCache, @Nullable YueDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Runs on success and on error, so the pull-to-refresh header never stays open
                // after a request ends.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            public void onResponse(boolean isFromCache, YueDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                if (responseData.yue != null) {
                    YueDetailActivity.this.yue = responseData.yue;
                }
                comments.clear();
                if (responseData.comments != null) {
                    comments.addAll(responseData.comments);
                }
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Unlike initData, a failed refresh also calls showError before picking the toast
                // text.
                showError();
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

    /**
     * Rebinds the header views from yue first, then tells the adapter the comment list changed.
     */
    private void notifyDataChanged() {
        initView();
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing while yue is null; otherwise looks each view up by id and fills it from the
     * current yue.
     */
    public void initView() {
        if (yue != null) {
            ImageView userAvatar = (ImageView) findViewById(R.id.user_avatar);
            TextView userName = (TextView) findViewById(R.id.user_name);
            TextView content = (TextView) findViewById(R.id.yue_content);
            TextView created = (TextView) findViewById(R.id.yue_created);
            TextView enrollTotal = (TextView) findViewById(R.id.enroll_total);
            TextView startTime = (TextView) findViewById(R.id.yue_starttime);
            TextView address = (TextView) findViewById(R.id.yue_address);
            TextView count = (TextView) findViewById(R.id.yue_count);
            Button enrollButton = (Button) findViewById(R.id.enroll_button);
            Button viewEnrollButton = (Button) findViewById(R.id.view_enroll);

            // An already enrolled user gets no enroll button; it is shown again if a later
            // response says enrolled is false.
            if (yue.enrolled) {
                enrollButton.setVisibility(View.GONE);
            } else {
                enrollButton.setVisibility(View.VISIBLE);
            }
            content.setText(yue.content);
            created.setText(yue.created);
            enrollTotal.setText(yue.enrollTotal);
            startTime.setText(yue.startTime);
            address.setText(yue.address);
            // count is shown only when set and positive; for example 5 shows "5", while null or 0
            // shows a fixed label instead of a number.
            if (yue.count != null && yue.count > 0){
                count.setText(yue.count.toString());
            } else {
                count.setText("不限");
            }

            if (yue.user != null) {
                User user = yue.user;
                // A null or empty avatar URL skips loading, and a null name skips setText, so
                // those views keep whatever they showed before.
                if (user.avatar != null && !user.avatar.isEmpty()) {
                    Picasso.with(this).load(user.avatar)
                            .into(userAvatar);
                }
                if (user.name != null) {
                    userName.setText(user.name);
                }
            }
        }
    }

    /**
     * Sends the current yue to the enroll screen; the result comes back to onActivityResult under
     * REQUEST_CODE_ENROLL.
     */
    public void onClickEnroll(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("yue", yue);
        intent.putExtras(bundle);
        intent.setClass(this, YueEnrollActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ENROLL);
    }

    /**
     * Opened with plain startActivity, so nothing is reloaded when the user returns.
     */
    public void onClickEnrollList(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("yue", yue);
        intent.putExtras(bundle);
        intent.setClass(this, YueEnrollListActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a new dialog on each click and stores it in commentDialog; the listener posts the yue
     * id and the entered text to /yue/comment-save.
     */
    public void onClickComment(View view) {
        commentDialog = new CommentDialog(this, "评论内容")
                .setListener(new CommentDialog.Listener() {
                    @Override
                    public void commentContent(String content) {
                        PostRequest request = OkHttpUtils.post(Application.APIURL + "/yue/comment-save");
                        request.params("id", yue.id);
                        request.params("content", content);
                        request.execute(new BooleanCallback(getApplicationContext()) {
                            @Override
                            public void onBefore(BaseRequest request) {
                                super.onBefore(request);
                            }

                            public void onResponse(boolean isFromCache, Boolean responseData, Request request, Response response) {
                                // After a successful post the page reloads so the new comment
                                // appears; on error the dialog is not cancelled and stays open.
                                refreshData();
                                if (commentDialog != null) {
                                    commentDialog.cancel();
                                }
                                Toast.makeText(getBaseContext(), "评论成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                super.onError(isFromCache, call, response, e);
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
                });
        commentDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the enroll request code is handled; the button is hidden at once, before
        // refreshData returns the server's enrolled flag.
        switch (requestCode) {
            case REQUEST_CODE_ENROLL:
                enrollButton.setVisibility(View.GONE);
                refreshData();
                break;
            default:
                break;
        }
    }

}
