/*
 * Shows a server-provided list of media items and opens a detail screen for a tapped item. Three
 * loaders share the `medias` list and the `page` counter. `initData` runs once from `onCreate`
 * with a blocking loading indicator, `refreshData` runs on pull-down and replaces the list, and
 * `moreData` runs on pull-up and appends the next page. Each success callback changes `medias` in
 * place and then calls `notifyDataChanged` so the adapter redraws. Failures go through the same
 * toast choice in all three loaders.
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
import cn.garrolix.sunny.adapter.VideoListAdapter;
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

public class FundListActivity extends BaseActivity {
    private static final String TAG = "FundListActivity";
    /**
     * All three loaders request this one path; only `moreData` adds a page parameter.
     */
    private final String apiUrl = Application.APIURL + "/home/help/fund-list";
    /**
     * The same list object is handed to the adapter and indexed by the click handler, so the
     * loaders change it with `clear` and `addAll` and never reassign the field.
     */
    private LinkedList<Media> medias = new LinkedList<>();
    /**
     * Last page number the server reported, starting at 1. For example, with page 1 `moreData`
     * asks for "2", and a reply carrying page 2 makes the next request ask for "3". A reply with
     * no page leaves this unchanged, so the next load-more asks for the same page again.
     */
    private Integer page = 1;
    private VideoListAdapter adapter;
    private SpringView refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_list);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("爱心基金");

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setFooter(new RefreshFooter(this));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Pulling down reloads from the start; pulling up fetches the page after `page`.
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
        // The adapter is built before `initData` runs, because every success callback calls
        // `notifyDataChanged`, which dereferences it.
        adapter = new VideoListAdapter(getBaseContext(), medias);
        listView.setFocusable(false);
        // The empty layout shows whenever the adapter reports no rows, including after a load that
        // returned a null list.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes `medias` directly, which matches because the list
                // view has no header rows added here.
                Media media = medias.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The item goes in as a Serializable under the key "media", which the detail
                // screen must read with the same key.
                bundle.putSerializable("media", media);
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), FundDetailActivity.class);
                startActivity(intent);
            }
        });
        // Starts the first load only after the views, listener and adapter are in place.
        initData();
    }

    @Override
    public void initData() {
        // NO_CACHE makes the first screen always come from the network; `refreshData` sets no
        // cache mode and so uses the library default.
        OkHttpUtils.get(apiUrl)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // Paired with `hideLoading` in `onAfter`, which runs after both success
                        // and error, so the indicator is cleared either way.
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
                        // Clearing first makes this load replace, not extend, whatever was shown;
                        // a null `medias` in the reply leaves the list empty.
                        medias.clear();
                        if (responseData.medias != null)
                            medias.addAll(responseData.medias);
                        // A missing page keeps the current counter rather than resetting it.
                        if (responseData.page != null)
                            page = responseData.page;
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // After `showError`, exactly one toast is chosen by the first test that
                        // matches. No network (type -1) comes first, then a refused connection,
                        // then a ResponseException with its own message, then any other exception,
                        // and last a null exception.
                        showError();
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
     * Pull-down reload that replaces the list; the spring header serves as its progress indicator,
     * so no loading overlay is shown.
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
                        // Ends the header animation in `onAfter` so it retracts on both success
                        // and failure; otherwise the view would stay in its refreshing state.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        // Same replace-then-update sequence as `initData`, so a refresh also
                        // discards pages appended by earlier load-mores.
                        medias.clear();
                        if (responseData.medias != null)
                            medias.addAll(responseData.medias);
                        if (responseData.page != null)
                            page = responseData.page;
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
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
     * Pull-up loader that appends the page after `page` to the existing rows.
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
                        // Ends the footer animation on every outcome, the same way `refreshData`
                        // ends the header.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        // A null list appends nothing and shows no message; an empty list means
                        // the server has nothing further, so the no-more-data toast is shown
                        // instead.
                        if (responseData.medias != null) {
                            if (responseData.medias.size() > 0) {
                                // Appending at the end keeps earlier rows at their positions, so
                                // click indexes for items already on screen stay valid.
                                medias.addAll(responseData.medias);
                            } else {
                                Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The counter is updated even when the page was empty, taking whatever
                        // number the server sent back.
                        if (responseData.page != null)
                            page = responseData.page;
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Same toast choice as `initData`, but without `showError`, so rows
                        // already shown stay visible after a failed append.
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
     * Single place where the adapter is told that `medias` changed; all three success paths end
     * here.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }
}
