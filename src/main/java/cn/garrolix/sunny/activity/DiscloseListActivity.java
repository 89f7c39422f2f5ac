/*
 * Shows a paged list of Media items read as JSON from the disclose list endpoint of
 * Application.APIURL, and opens DiscloseDetailActivity for a tapped row. Three request paths share
 * the medias list and the page counter: initData runs once from onCreate, refreshData runs on
 * pull-down and moreData runs on pull-up. initData and refreshData replace the list, while
 * moreData appends the page after the stored one. Each path changes medias in place and then calls
 * notifyDataChanged so the ListView redraws from the same list the adapter was built on.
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
import cn.garrolix.sunny.adapter.DiscloseListAdapter;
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

import java.net.ConnectException;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DiscloseListActivity extends BaseActivity {

    private static final String TAG = "DiscloseListActivity";
    /**
     * Pull container whose listener sends pull-down to refreshData and pull-up to moreData; each
     * of those must call onFinishFreshAndLoad or the header or footer stays shown.
     */
    private SpringView refreshLayout;
    private final String apiUrl = Application.APIURL + "/home/disclose/list";
    private DiscloseListAdapter adapter;
    /**
     * The instance handed to the adapter in onCreate; it is cleared and appended to but never
     * reassigned, so the adapter and the click handler read the same items.
     */
    private LinkedList<Media> medias = new LinkedList<>();
    /**
     * Last page number the server reported, starting at 1. moreData asks for page + 1, so after a
     * response with page 2 the next load-more requests page=3. It changes only when a response
     * carries a non-null page.
     */
    private Integer page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclose_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("爆料");

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        // The header is built with the base context while the footer gets the activity itself.
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setFooter(new RefreshFooter(this));
        refreshLayout.setType(SpringView.Type.FOLLOW);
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

        ListView listView = (ListView) findViewById(R.id.listview);
        LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
        adapter = new DiscloseListAdapter(getBaseContext(), medias);
        listView.setFocusable(false);
        // The empty layout is shown by the ListView whenever the adapter reports no rows, for
        // example after a first load that returned no medias.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the tapped row straight from medias, so list positions are assumed to
                // equal indices in that list.
                Media media = medias.get(position);
                Intent intent = new Intent();
                Bundle data = new Bundle();
                // putSerializable accepts only a Serializable, so Media must implement it for this
                // hand-off to compile; the detail screen reads it back under the key "media".
                data.putSerializable("media", media);
                intent.putExtras(data);
                intent.setClass(getBaseContext(), DiscloseDetailActivity.class);
                startActivity(intent);
            }
        });

        // 获取数据
        initData();
    }

    /**
     * First load, which skips the cache (NO_CACHE) and shows the loading view from onBefore until
     * onAfter hides it. A failure also calls showError before the toast is chosen.
     */
    @Override
    public void initData() {
        OkHttpUtils.get(apiUrl)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        showLoading();
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        hideLoading();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        // Clearing first makes the result replace the list; if the response has no
                        // medias the list stays empty and the empty view appears.
                        medias.clear();
                        if (responseData.medias != null) {
                            medias.addAll(responseData.medias);
                        }
                        if (responseData.page != null) {
                            page = responseData.page;
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Picks one toast, first match wins through the early returns:
                        // getNetworkType returning -1, then ConnectException, then a
                        // ResponseException with its own message, then any other exception as a
                        // timeout, and last the case with no exception.
                        super.onError(isFromCache, call, response, e);

                        showError();
                        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (e != null) {
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Pull-down reload: same parsing as initData but with the default cache mode and no loading
     * view, since the SpringView header already shows progress. A failure keeps the previously
     * shown items because nothing is cleared before onResponse.
     */
    @Override
    public void refreshData() {
        OkHttpUtils.get(apiUrl)
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Ending the refresh in onAfter rather than in onResponse releases the
                        // header whether the request succeeded or failed.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        // Refresh discards pages loaded earlier and falls back to whatever page
                        // the server returns, so the next load-more continues from there.
                        medias.clear();
                        if (responseData.medias != null) {
                            medias.addAll(responseData.medias);
                        }
                        if (responseData.page != null) {
                            page = responseData.page;
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

                        // Same toast order as in initData, but without showError, so the current
                        // list stays on screen.
                        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (e != null) {
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Pull-up load of the next page; new items are appended after the ones already shown.
     */
    private void moreData() {

        OkHttpUtils.get(apiUrl)
                .params("page", String.valueOf(page + 1))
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

                        if (responseData.medias != null) {
                            // An empty list means no more data: the user gets a toast and the list
                            // is unchanged. A null medias field gives neither an append nor a
                            // toast.
                            if (responseData.medias.size() > 0) {
                                medias.addAll(responseData.medias);
                            } else {
                                Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Taken even when the page was empty, so the server decides whether the
                        // next pull asks for the same or a later page.
                        if (responseData.page != null) {
                            page = responseData.page;
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

                        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (e != null) {
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Single place where the list redraw is triggered after medias has changed.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }
}
