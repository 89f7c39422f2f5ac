/*
 * Shows one subject passed in by Intent, lists its questions, and lets the user post a question
 * while the subject is open. onCreate reads the Subject and fills the header views from it. It
 * then sets up pull-down refresh and the list, and either hides the post action for a closed
 * subject or wires it to a CommentDialog that posts to the subject post endpoint. initData and
 * refreshData both fetch the detail by subject id and replace the questions list, while a
 * successful post inserts the returned question at the top without a reload. Every change to
 * questions is followed by an adapter notify.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.SubjectQuestionListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Subject;
import cn.garrolix.sunny.component.http.model.SubjectQuestion;
import cn.garrolix.sunny.component.http.response.SubjectDetailResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.dialog.CommentDialog;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
import com.squareup.picasso.Picasso;

import java.net.ConnectException;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class SubjectDetailActivity extends BaseActivity {

    private static final String TAG = "VideoDetailActivity";

    private final String apiUrl = Application.APIURL + "/home/subject/detail";

    /**
     * Rows shown by the adapter. Each load replaces the whole list, so a question added by posting
     * survives a reload only if the server includes it in the detail response.
     */
    private LinkedList<SubjectQuestion> questions = new LinkedList<>();

    private SpringView refreshLayout;
    private SubjectQuestionListAdapter adapter;
    /**
     * Holds the most recently opened dialog so the post callback can close it on success; each tap
     * on the post action replaces it with a new dialog.
     */
    private CommentDialog commentDialog;
    /**
     * Read by the header views and by every request, which sends its id.
     */
    private Subject subject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_subject_detail);

        if (null != getSupportActionBar()) {
            getSupportActionBar().hide();
        }

        this.setTitle("问吧详情");

        // Precondition: the launching Intent carries a Subject under "subject", because the code
        // below reads its fields without a null check.
        subject = (Subject) getIntent().getSerializableExtra("subject");

        ImageView image = (ImageView) findViewById(R.id.image);
        TextView name = (TextView) findViewById(R.id.name);
        TextView description = (TextView) findViewById(R.id.description);
        TextView created = (TextView) findViewById(R.id.created);
        TextView questionTotal = (TextView) findViewById(R.id.question_total);

        // Picasso is asked to load only for a non-null, non-empty URL; otherwise the ImageView
        // keeps what the layout gives it. The placeholder shows while a load is in progress.
        if (null != subject.image && !subject.image.isEmpty()) {
            Picasso.with(this).load(subject.image).placeholder(R.mipmap.ic_no_image).into(image);
        }

        name.setText(subject.name);
        description.setText(subject.description);
        created.setText(subject.created);
        questionTotal.setText(subject.question_total);

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(this.getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Only pull-down refresh is handled. No footer is set and the load-more handler is empty,
        // so the list has no paging.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {

            }
        });

        ListView listView = (ListView) this.findViewById(R.id.listview);
        LinearLayout empty = (LinearLayout) findViewById(R.id.empty);

        adapter = new SubjectQuestionListAdapter(this, questions);
        listView.setEmptyView(empty);
        listView.setFocusable(false);
        listView.setAdapter(adapter);

        final TextView status = (TextView) findViewById(R.id.status);
        final LinearLayout postAction = (LinearLayout) findViewById(R.id.post_action);

        // closed must be non-null. The exact string "1" hides the post action and sets the ended
        // status text; any other value, such as "0", enables posting.
        if (subject.closed.equals("1")) {
            postAction.setVisibility(View.GONE);
            status.setText("已结束");
        } else {
            postAction.setVisibility(View.VISIBLE);
            postAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new dialog is built on each tap. Its listener receives the typed text and
                    // posts it together with the subject id.
                    commentDialog = new CommentDialog(SubjectDetailActivity.this, "问题内容").setListener(new CommentDialog.Listener() {
                        @Override
                        public void commentContent(String content) {
                            OkHttpUtils.post(Application.APIURL + "/home/subject/post")
                                .params("id", subject.id)
                                .params("content", content)
                                .execute(new JsonCallback<SubjectQuestion>(SubjectQuestion.class, getBaseContext()) {
                                    @Override
                                    public void onBefore(BaseRequest request) {
                                        super.onBefore(request);
                                    }

                                    @Override
                                    public void onResponse(boolean isFromCache, SubjectQuestion responseData, Request request, Response response) {
                                        // The question returned by the server goes to the head of
                                        // the list, so it appears first without a refetch.
                                        questions.addFirst(responseData);
                                        adapter.notifyDataSetChanged();

                                        // The dialog is cancelled only after the list has been
                                        // updated, and the null check guards the field read.
                                        if (null != commentDialog) {
                                            commentDialog.cancel();
                                        }

                                        Toast.makeText(context, "提问成功", Toast.LENGTH_SHORT).show();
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
                                        } else if (null != e) {
                                            // Unlike the loaders, this branch puts the exception's
                                            // own message in the parentheses instead of the fixed
                                            // timeout text.
                                            Toast.makeText(getBaseContext(), "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                        }
                    });
                    commentDialog.show();
                }
            });
        }

        // Runs after the views and adapter exist, because its callbacks update the adapter.
        this.initData();
    }

    @Override
    public void initData() {
        // Fetches the detail for subject.id with NO_CACHE, bracketed by showLoading, hideLoading
        // and showError.
        OkHttpUtils.get(apiUrl).params("id", subject.id).cacheMode(CacheMode.NO_CACHE).execute(new JsonCallback<SubjectDetailResponse>(SubjectDetailResponse.class, this.getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);

                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable SubjectDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Called from onAfter so the loading state also ends after a failed request.
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, SubjectDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

                // Replaces the list rather than merging into it; a null questions field leaves it
                // empty and the empty view appears.
                questions.clear();
                if (responseData.questions != null) {
                    questions.addAll(responseData.questions);
                }

                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);

                showError();

                // Ordered checks where the first match wins: a getNetworkType result of -1 comes
                // before any exception test, then ConnectException, then ResponseException with
                // its own message, then any other exception, then no exception.
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else if (null != e) {
                    Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void refreshData() {
        // Same request and handling as initData, but with the library's default cache mode and no
        // loading overlay; the pull animation is the only progress shown.
        OkHttpUtils.get(apiUrl).params("id", subject.id).execute(new JsonCallback<SubjectDetailResponse>(SubjectDetailResponse.class, this.getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);

                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable SubjectDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Releases the pull-down header after success and failure alike.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, SubjectDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

                questions.clear();
                if (responseData.questions != null) {
                    questions.addAll(responseData.questions);
                }

                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                // A failed refresh only shows a toast and leaves the current questions on screen.
                super.onError(isFromCache, call, response, e);

                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else if (null != e) {
                    Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Single point through which both loaders tell the adapter that questions changed.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

}
