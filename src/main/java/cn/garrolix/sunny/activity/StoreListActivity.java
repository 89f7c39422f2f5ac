/*
 * Shows a pull-to-refresh list of stores from the store-list endpoint and opens a detail screen
 * for a tapped row. onCreate wires the SpringView header and footer to refreshData and moreData,
 * builds the list and its adapter, then calls initData for the first load. All three loaders call
 * the same URL, write into the medias list and the page counter, and end with notifyDataChanged so
 * the adapter redraws. initData and refreshData replace the rows, while moreData appends the next
 * page. Each loader reports a failure with a toast chosen by the same ordered checks.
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
import cn.garrolix.sunny.adapter.StoreListAdapter;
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

public class StoreListActivity extends BaseActivity {

    private static final String TAG = "StoreListActivity";

    /**
     * Application's base URL plus the store-list path; moreData adds a page query parameter, and
     * the other two loaders send no parameters.
     */
    private final String apiUrl = Application.APIURL + "/home/exchange/store-list";

    /**
     * Rows handed to the adapter. Every loader changes this list and then calls notifyDataChanged,
     * and item clicks index into it by list position.
     */
    private LinkedList<Media> medias = new LinkedList<>();
    private StoreListAdapter adapter;
    /**
     * Last page number reported by the server, starting at 1. moreData asks for page + 1, so with
     * page 1 the request carries page=2, and a response page of 2 makes the next load-more ask for
     * 3. A response without a page leaves the counter unchanged.
     */
    private Integer page = 1;
    private SpringView refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_store_list);

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.setTitle("换客实体店");

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(this.getBaseContext()));
        refreshLayout.setFooter(new RefreshFooter(this));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Pull-down runs refreshData and pull-up runs moreData; each releases the spring animation
        // in its onAfter.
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

        ListView listView = (ListView) this.findViewById(R.id.listview);
        LinearLayout empty = (LinearLayout) findViewById(R.id.empty);

        adapter = new StoreListAdapter(this.getBaseContext(), medias);
        listView.setFocusable(false);

        // The empty layout replaces the list while the adapter has no rows, for example before the
        // first load returns or after a response with no medias.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes medias directly because the adapter was built on that list.
                // The Media goes to StoreDetailActivity as a Serializable under the key "media".
                Media media = medias.get(position);

                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                bundle.putSerializable("media", media);
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), StoreDetailActivity.class);

                startActivity(intent);
            }
        });

        // The first load runs only after the adapter and listeners exist, because its callback
        // calls notifyDataChanged on the adapter.
        this.initData();
    }

    @Override
    public void initData() {
        // Forces a network fetch with NO_CACHE and brackets it with showLoading, hideLoading and
        // showError for the full-screen loading state.
        OkHttpUtils.get(apiUrl).cacheMode(CacheMode.NO_CACHE).execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, this.getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);

                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Called from onAfter rather than onResponse so the loading state also ends when
                // the request fails.
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

                // Clears first so the first page replaces any old rows; a null medias field leaves
                // the list empty and the empty view appears.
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

                showError();

                // The checks run in order and the first match wins. A getNetworkType result of -1
                // is tested before the exception type, so with that result even a ConnectException
                // gets the first message. A ResponseException shows its own message, any other
                // exception gets the timeout text, and no exception at all gets the generic text.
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
        // Same request and handling as initData, but without NO_CACHE, so the library's default
        // cache mode applies. It also never calls showLoading, so the pull animation is the only
        // progress shown.
        OkHttpUtils.get(apiUrl).execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, this.getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);

                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {

                // Releases the pull-down header after success and failure alike.
                refreshLayout.onFinishFreshAndLoad();

                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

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
                // Unlike initData, a failed refresh leaves the rows already on screen and only
                // shows a toast.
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
        // Requests the page after the current one and sends the number as a string parameter.
        OkHttpUtils.get(apiUrl).params("page",String.valueOf(page + 1)).execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, this.getBaseContext()) {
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

                // A non-empty page is appended after the existing rows. An empty list is taken as
                // the end and only shows a toast. A null list adds nothing and shows no toast.
                if (responseData.medias != null) {
                    if (responseData.medias.size() > 0) {
                        medias.addAll(responseData.medias);
                    } else {
                        Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                    }
                }

                // The counter updates even when the page was empty, so the next pull-up asks for
                // the page after the one the server reported.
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
     * Single point through which every loader tells the adapter that medias changed.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

}
