/*
 * Shows a paged list of barter videos fetched as JSON from the exchange endpoint and opens a
 * detail screen when a row is tapped. The medias list feeds the list adapter; initData,
 * refreshData and moreData each mutate that list in place and then call notifyDataChanged so the
 * ListView redraws. initData runs once from onCreate and uses the full-screen loading and error
 * overlays from BaseActivity, whose error overlay calls initData again when tapped. Pull-down
 * calls refreshData and pull-up calls moreData; both end the SpringView animation in onAfter. The
 * page field carries the last page number the server reported, and moreData asks for the one after
 * it.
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

public class BarterListActivity extends BaseActivity {
    private final static String TAG = "BarterListActivity";
    /**
     * Every request in this class goes to this one URL; only moreData adds a page query parameter.
     */
    private final String apiUrl = Application.APIURL + "/home/exchange/barter-list";
    private SpringView refreshLayout;
    private VideoListAdapter adapter;
    /**
     * Backing list for the adapter built in onCreate; it is the only copy the screen reads, so
     * item clicks index into it directly.
     */
    private LinkedList<Media> medias = new LinkedList<>();

    /**
     * Last page number confirmed by the server, starting at 1 so the first load-more asks for page
     * 2.
     */
    private Integer page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barter_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("换客视频");
        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
//        设置下拉刷新的view
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
//        设置上拉加载的view
        refreshLayout.setFooter(new RefreshFooter(this));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // SpringView calls onRefresh on a pull-down and onLoadmore on a pull-up, routing each
        // gesture to its own request method.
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
        adapter = new VideoListAdapter(getBaseContext(), medias);
        listView.setFocusable(false);
        // The empty layout is shown by the ListView whenever the adapter reports no rows, for
        // example before the first response or after a refresh returns nothing.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight onto medias because the ListView has no header views,
                // so row 0 is medias.get(0).
                Media media = medias.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // VideoDetailActivity receives the whole Media object as a Serializable extra
                // under the key "media".
                bundle.putSerializable("media", media);
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), VideoDetailActivity.class);
                startActivity(intent);
            }
        });
        // Called last so that the adapter and the empty view are already attached when the first
        // response arrives.
        initData();
    }

    @Override
    public void initData() {
        // First load of the list. It bypasses the cache and covers the screen with BaseActivity's
        // loading overlay while the request is in flight.
        OkHttpUtils.get(apiUrl)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class,getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        showLoading();
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // onAfter runs after both success and failure, so the overlay is removed
                        // on either path; on failure onError has already put up the error overlay.
                        hideLoading();
                        Log.e(TAG, "onResponse：after");
                    }


                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        // Clearing before adding makes this a full replace of the list rather than
                        // an append; a null medias field leaves the list empty.
                        medias.clear();
                        if (responseData.medias != null) {
                            medias.addAll(responseData.medias);
                        }
                        // A missing page keeps the previous value, which stays 1 on a first load.
                        if (responseData.page != null) {
                            page = responseData.page;
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Shows the tappable error overlay, which calls initData to retry this
                        // same request.
                        showError();
                        // The checks run in order, so when the device reports no network (-1) that
                        // message wins even if e is a ConnectException. A ResponseException shows
                        // its own message, any other exception shows the timeout text, and a null
                        // e shows the generic one.
                        int networkType = NetworkUtils.getNetworkType(getBaseContext());
                        if (networkType == -1) {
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
        // Pull-down reload. It shows no overlays, because SpringView's header is already
        // animating, and it replaces the list just as initData does.
        OkHttpUtils.get(apiUrl)
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class,getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Stops the header or footer animation whether the request succeeded or
                        // failed; without it the spinner would stay open.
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
                        // Failures here only raise a toast, so the rows already on screen stay
                        // visible and no error overlay covers them.
                        int networkType = NetworkUtils.getNetworkType(getBaseContext());
                        if (networkType == -1) {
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
     * Appends the next page below the current rows instead of replacing them.
     */
    private void moreData() {
        OkHttpUtils.get(apiUrl)
                .params("page", String.valueOf(page + 1))
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class,getBaseContext()) {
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
                        // An empty list means the server has no further rows and raises a "no more
                        // data" toast, while a null list adds nothing and shows no toast.
                        if (responseData.medias != null) {
                            if (responseData.medias.size() > 0) {
                                medias.addAll(responseData.medias);
                            } else {
                                Toast.makeText(getBaseContext(),"没有更多数据了", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // With page = 3 and a response page of 4, the next pull-up asks for 5; if
                        // the response omits page, the next pull-up asks for 4 again.
                        if (responseData.page != null) {
                            page = responseData.page;
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        int networkType = NetworkUtils.getNetworkType(getBaseContext());
                        if (networkType == -1) {
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        }  else if (e instanceof ResponseException) {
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
     * Only tells the adapter to redraw; callers must already have changed medias.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }
}
