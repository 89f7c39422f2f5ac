/*
 * Shows one emcee's name, description and image from the launching Intent, together with a comment
 * list loaded from the detail endpoint, pull-to-refresh and posting of new comments. The comments
 * list is shared by the adapter and three request callbacks: initData and refreshData replace its
 * contents, and a successful comment post prepends to it. initData drives the screen's loading and
 * error states, while refreshData only ends the pull-to-refresh animation.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.EmceeCommentListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Emcee;
import cn.garrolix.sunny.component.http.model.EmceeComment;
import cn.garrolix.sunny.component.http.response.EmceeDetailResponse;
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

public class EmceeDetailActivity extends BaseActivity {
    private static final String TAG = "EmceeDetailActivity";

    /**
     * Read from the "emcee" extra; setTitle and every request use its name or id, so the caller
     * must supply it.
     */
    private Emcee emcee;
    /**
     * Kept as a field so the post callback can close the dialog once the comment is saved.
     */
    private CommentDialog commentDialog;

    private SpringView refreshLayout;
    /**
     * The same list object goes to the adapter in onCreate and is afterwards only changed in
     * place, followed by notifyDataSetChanged.
     */
    private LinkedList<EmceeComment> comments;
    private EmceeCommentListAdapter adapter;

    private final String apiUrl = Application.APIURL + "/emcee/detail";

    public EmceeDetailActivity() {
        // Created in the constructor so the list exists before onCreate passes it to the adapter.
        comments = new LinkedList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emcee_detail);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        emcee = (Emcee) intent.getSerializableExtra("emcee");

        setTitle(emcee.name);

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down gesture reloads the comments through refreshData.
                refreshData();
            }

            @Override
            public void onLoadmore() {

            }
        });

        TextView nameView = (TextView) findViewById(R.id.name);
        TextView descriptionView = (TextView) findViewById(R.id.description);
        ImageView imageView = (ImageView) findViewById(R.id.image);

        if (emcee.name != null)
            nameView.setText(emcee.name);
        if (emcee.description != null)
            descriptionView.setText(emcee.description);

        // The image is loaded only when a URL is set; otherwise the ImageView keeps its layout
        // default.
        if (emcee.image != null) {
            Picasso.with(this)
                    .load(emcee.image)
                    .placeholder(R.mipmap.ic_no_avatar)
                    .into(imageView);
        }

        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        adapter = new EmceeCommentListAdapter(this, comments, this);
        commentListView.setAdapter(adapter);

        // Called after the adapter is attached, because its response callback notifies the
        // adapter.
        initData();
    }

    @Override
    public void initData() {
        GetRequest request = OkHttpUtils.get(apiUrl).params("id", emcee.id).cacheMode(CacheMode.NO_CACHE);
        request.execute(new JsonCallback<EmceeDetailResponse>(EmceeDetailResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoading();

                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable EmceeDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();

                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, EmceeDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

                // Clearing first makes the response replace the list rather than append; a null
                // comment list leaves it empty.
                comments.clear();
                if (responseData.comments != null)
                    comments.addAll(responseData.comments);

                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);

                // Unlike refreshData, an initial load failure switches the screen to its error
                // state.
                showError();
                // The offline check comes first, so with no network the "check network" toast wins
                // over any exception type.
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

    @Override
    public void refreshData() {
        GetRequest request = OkHttpUtils.get(apiUrl).cacheMode(CacheMode.NO_CACHE).params("id", emcee.id);
        request.execute(new JsonCallback<EmceeDetailResponse>(EmceeDetailResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);

                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable EmceeDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Ends the pull-to-refresh animation started by the gesture.
                refreshLayout.onFinishFreshAndLoad();

                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, EmceeDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

                comments.clear();
                if (responseData.comments != null)
                    comments.addAll(responseData.comments);

                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);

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

    /**
     * Makes the ListView re-read the shared comments list.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens a fresh comment dialog on each click; submitting posts the text for this emcee.
     */
    public void onClickComment(View v) {
        commentDialog = new CommentDialog(this, "留言内容").setListener(new CommentDialog.Listener() {
            @Override
            public void commentContent(String content) {
                // The comment is sent with the emcee id and the text the dialog passed to
                // commentContent.
                PostRequest request = OkHttpUtils.post(Application.APIURL + "/emcee/comment-save").params("id", emcee.id).params("content", content);
                request.execute(new JsonCallback<EmceeComment>(EmceeComment.class, getApplicationContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, EmceeComment responseData, Request request, Response response) {
                        // The server's returned comment is inserted at the top, so the new comment
                        // shows first without reloading the list.
                        comments.addFirst(responseData);
                        adapter.notifyDataSetChanged();

                        // The dialog is closed only after a successful save.
                        if (commentDialog != null)
                            commentDialog.cancel();

                        Toast.makeText(getBaseContext(), "留言成功", Toast.LENGTH_SHORT).show();
                    }

                    // The dialog is not closed here, so it stays open after a failed post.
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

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
        });
        commentDialog.show();
    }
}
