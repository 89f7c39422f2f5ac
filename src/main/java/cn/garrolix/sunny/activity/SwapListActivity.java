/*
 * Shows a pull-to-refresh list of swap posts fetched as JSON from the swap-list endpoint, and
 * opens a detail screen or a posting screen. onCreate wires the SpringView header and footer to
 * refreshData and moreData, binds the medias list to the adapter, then calls initData for the
 * first load. Each loader fills or extends medias, copies the server's page number into page when
 * one is given, and asks the adapter to redraw. page is the number that load-more builds on, so
 * every full load takes it from the response when the response has one.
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
import cn.garrolix.sunny.adapter.SwapListAdapter;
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

public class SwapListActivity extends BaseActivity {
    private final static String TAG = "SwapListActivity";

    /**
     * Base URL joined with the list path. The first load, refresh and paging all use this
     * endpoint, and only paging adds a page parameter.
     */
    private final String apiUrl = Application.APIURL + "/home/exchange/swap-list";
    /**
     * Built over medias in onCreate. notifyDataChanged redraws it after each change to that list.
     */
    private SwapListAdapter adapter;

    //刷新控件
    private SpringView refreshLayout;

    //当前页
    private Integer page;

    //数据
    private LinkedList<Media> medias = new LinkedList<Media>();

    public SwapListActivity() {
        // Starts at 1, so a load-more before any response asks for page 2.
        page = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("同城换客");

        //refreshLayout
        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);

        RefreshHeader indicatorHeader = new RefreshHeader(getBaseContext());
        refreshLayout.setHeader(indicatorHeader);

        RefreshFooter indicatorFooter = new RefreshFooter(this);
        refreshLayout.setFooter(indicatorFooter);
        refreshLayout.setType(SpringView.Type.FOLLOW);

        // 给刷新控件添加事件
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down calls refreshData, which replaces the list. A pull-up calls
                // moreData, which appends the next page.
                SwapListActivity.this.refreshData();
            }

            @Override
            public void onLoadmore() {
                SwapListActivity.this.moreData();
            }
        });

        // 初始化列表
        final ListView listView = (ListView) findViewById(R.id.listview);
        LinearLayout empty = (LinearLayout) findViewById(R.id.empty);

        adapter = new SwapListAdapter(getBaseContext(), medias);
        listView.setFocusable(false);
        // With no items the empty layout is shown instead of the list. This covers both a failed
        // first load and an empty response.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        // 监听点击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes medias directly, which relies on the adapter being built over
                // that same list. The Media goes to the detail screen as a Serializable extra
                // under the key media.
                Media media = medias.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("media", media);
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), SwapDetailActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.post_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The bundle is empty, so SwapPostActivity receives no data from this screen.
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), SwapPostActivity.class);
                startActivity(intent);
            }
        });

        // 初始化数据
        this.initData();
    }

    @Override
    public void initData() {
        // NO_CACHE tells the library not to use its cache for the first load. refreshData and
        // moreData set no cache mode.
        GetRequest request = OkHttpUtils
                .get(apiUrl)
                .cacheMode(CacheMode.NO_CACHE);

        request.execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Only this first load shows the loader. Refresh and load-more rely on the
                // SpringView header and footer instead.
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // The loader is hidden in onAfter, not onResponse, so it is cleared on failure as
                // well as on success.
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // Clearing before adding makes the first page replace any rows. A null medias list
                // leaves the screen empty, and a null page keeps the previous page number.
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
                // Only this first load calls showError. The pull-based loaders keep the current
                // rows and only show a toast.
                showError();
                // The branches run in order. A network type of -1 wins over any exception, then
                // ConnectException, then ResponseException with its own message, then any other
                // exception, then no exception.
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    //GPRS/WIFI网络连接失败！请检查网络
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
        // Same request as initData, but without the loader, the error view or NO_CACHE. The list
        // is replaced, not appended to.
        OkHttpUtils.get(apiUrl)
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // The header animation is ended in onAfter, so the pull gesture is
                        // released on error too.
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
                        super.onError(isFromCache, call, response, e);
                        // Same message order as initData's onError. The existing rows stay on
                        // screen.
                        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                            //GPRS/WIFI网络连接失败！请检查网络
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

    private void moreData() {
        // Paging assumes page holds the last page loaded. With page 3 the request asks for 4, and
        // a response page of 4 makes the next pull ask for 5.
        Integer currentPage = page;
        GetRequest request = OkHttpUtils
                .get(apiUrl)
                .params("page", String.valueOf(currentPage + 1));

        request.execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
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
                // This appends rather than clears. A non-null empty list shows only a toast and
                // adds nothing. A null medias list adds nothing and shows no toast.
                if (responseData.medias != null) {
                    if (responseData.medias.size() > 0) {
                        medias.addAll(responseData.medias);
                    } else {
                        Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                    }
                }
                // When the response has no page number, page stays as it is and the next pull
                // sends the same request again.
                if (responseData.page != null) {
                    page = responseData.page;
                }
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    //GPRS/WIFI网络连接失败！请检查网络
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
     * Single point for redrawing the adapter after medias changes. Every loader calls it at the
     * end of onResponse.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }
}
