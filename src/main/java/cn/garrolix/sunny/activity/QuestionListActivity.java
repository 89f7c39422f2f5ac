/*
 * Shows a pull-to-refresh list of question entries fetched from the question-list endpoint, with
 * paging, a detail screen for each item and a button to post a new question. The three loaders
 * share the medias list and the page counter. initData runs once from onCreate behind a loading
 * overlay. refreshData reloads the first page when the user pulls down, and moreData appends the
 * next page when the user pulls up. Each success handler changes medias in place and then calls
 * notifyDataChanged so the adapter redraws, and each failure is reported by a toast.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.QuestionListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.response.VideoListResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.refresh.RefreshFooter;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.GetRequest;

import java.net.ConnectException;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class QuestionListActivity extends BaseActivity {
    /**
     * Every request in this activity goes to this one URL; only moreData adds a page parameter.
     */
    private final String apiUrl = Application.APIURL + "/home/help/question-list";
    private static final String TAG = "HelpQuestionList";
    private QuestionListAdapter adapter;
    private SpringView refreshLayout;

    /**
     * Backing list handed to the adapter in onCreate; the loaders only clear and add to this one
     * object and never reassign the field.
     */
    private LinkedList<Media> medias = new LinkedList<>();
    /**
     * Last page number reported by the server, starting at 1; moreData requests page + 1, and the
     * value changes only when a response carries a non-null page.
     */
    private Integer page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_question_list);
        if (null != getSupportActionBar())
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("帮问");

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setFooter(new RefreshFooter(this));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Pulling down triggers refreshData and pulling up triggers moreData; both of those
        // requests end the spring animation in their onAfter.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {
                moreData();
            }
        });


        ListView listView = (ListView)findViewById(R.id.listview);
        LinearLayout empty = (LinearLayout)findViewById(R.id.empty);

        // The item click handler below reads medias.get(position), which assumes list positions
        // line up with this list; no header views are added here.
        adapter = new QuestionListAdapter(getBaseContext(), medias);
        listView.setFocusable(false);
        // When the adapter reports no items, the empty layout takes the list's place, e.g. before
        // the first load finishes or after a load returns no medias.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The chosen Media is passed whole as a Serializable extra under the key "media"
                // for QuestionDetailActivity to read.
                Media media = medias.get(position);
                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("media", media);
                intent.putExtras(mBundle);
                intent.setClass(getBaseContext(), QuestionDetailActivity.class);
                startActivity(intent);
            }
        });

        // Opens the posting screen with an empty extras bundle.
        findViewById(R.id.post_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                intent.putExtras(mBundle);
                intent.setClass(getBaseContext(), QuestionPostActivity.class);
                startActivity(intent);
            }
        });

        // Called last so that the adapter and refreshLayout already exist before any request
        // callback touches them.
        initData();
    }



    @Override
    public void initData() {

        // NO_CACHE makes the first load go to the network rather than use a cached copy;
        // refreshData and moreData set no cache mode.
        GetRequest request = OkHttpUtils.get(apiUrl).cacheMode(CacheMode.NO_CACHE);

        request.execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Only the initial load shows the full loading indicator; pull refreshes rely on
                // the SpringView header instead.
                showLoading();

                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // onAfter also receives the exception, so the indicator is hidden after both
                // success and failure.
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {

                Log.e(TAG, "onResponse：complete");
                // Replaces rather than appends, so the first page overwrites whatever was shown; a
                // null medias field leaves the list empty and reveals the empty view.
                medias.clear();
                if (null != responseData.medias) {
                    medias.addAll(responseData.medias);
                }
                // The counter is reset from the server, e.g. a response with page 1 makes the next
                // moreData call request page 2; a null page keeps the previous value.
                if (null != responseData.page) {
                    page = responseData.page;
                }

                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // showError is called only on the initial load; refresh and load-more failures
                // just show a toast.
                showError();

                // Branch order matters: a getNetworkType result of -1 is checked first and wins
                // even when e is a ConnectException. A ResponseException shows its own message,
                // any other exception gets the timeout text, and a null exception gets the generic
                // network message.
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
        // Same request as initData, but without the loading overlay, the showError call or an
        // explicit cache mode.
        OkHttpUtils
                .get(apiUrl)
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);

                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Ends the pull-down animation whether the request succeeded or failed.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {

                        Log.e(TAG, "onResponse：complete");
                        medias.clear();
                        if (null != responseData.medias) {
                            medias.addAll(responseData.medias);
                        }

                        if (null != responseData.page) {
                            page = responseData.page;
                        }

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
                        } else if (null != e) {
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void moreData() {
        // Requests the page after the last one recorded, e.g. page 3 sends "4". The counter is not
        // advanced here, only when the response supplies a page.
        OkHttpUtils.get(apiUrl).params("page", String.valueOf(page + 1))
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);

                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {

                        Log.e(TAG, "onResponse：complete");
                        // Appends instead of clearing. An empty medias list means there are no
                        // more results and shows a toast, while a null medias adds nothing and
                        // shows no toast.
                        if (null != responseData.medias) {
                            if (responseData.medias.size() > 0) {
                                medias.addAll(responseData.medias);
                            } else {
                                Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Takes the counter from the response, so repeated pulls step forward page
                        // by page.
                        if (null != responseData.page) {
                            page = responseData.page;
                        }

                        // Runs even when nothing was added, which only redraws the current rows.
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
                        } else if (null != e) {
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Single place where list changes reach the view; every success handler ends here after
     * changing medias.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

}
