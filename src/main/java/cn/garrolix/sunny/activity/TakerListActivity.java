/*
 * Shows a scrollable list of media items loaded from one paged API endpoint, and opens a detail
 * screen chosen by each item's type. onCreate connects the SpringView pull-down and pull-up
 * gestures to refreshData and moreData, binds the ListView to the shared medias list, and then
 * calls initData for the first load. initData and refreshData replace the list contents and the
 * stored page number. moreData asks for the next page and appends it. Each successful response
 * finishes by calling notifyDataChanged so the adapter redraws from medias.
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

public class TakerListActivity extends BaseActivity {
    /**
     * Log tag used by every request callback in this activity.
     */
    private final static String TAG = "FilmListActivity";
    /**
     * The first load, the refresh and paging all hit this same URL. Paging differs only by the
     * added page query parameter in moreData.
     */
    private final String apiUrl = Application.APIURL + "/home/movie/taker-list";

    private SpringView refreshLayout;

    private VideoListAdapter adapter;

    /**
     * Backing list shared by the adapter and the click handler. initData and refreshData clear and
     * refill it, and moreData appends to it, so list positions stay equal to indexes here.
     */
    private LinkedList<Media> medias = new LinkedList<>();

    /**
     * Last page number reported by the server, starting at 1. moreData asks for page + 1, and this
     * value is left unchanged when a response carries no page.
     */
    private Integer page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taker_list);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("拍客");

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setFooter(new RefreshFooter(this));
        refreshLayout.setType(SpringView.Type.FOLLOW);

        // A pull-down runs refreshData and a pull-up runs moreData. Both requests end the spring
        // animation in their onAfter callback.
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

        // The ListView shows this layout in place of rows whenever the adapter reports no items,
        // for example after a load returns an empty or null media list.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added to the ListView, so the clicked position indexes
                // medias directly.
                Media media = medias.get(position);

                // Each branch passes the whole Media as the serializable extra "media" and differs
                // only in the target activity. A type other than video, image or mix makes the
                // click do nothing.
                if (media.type.equals("video")) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("media", media);
                    intent.putExtras(bundle);
                    intent.setClass(getBaseContext(), VideoDetailActivity.class);
                    startActivity(intent);
                } else if (media.type.equals("image")) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("media", media);
                    intent.putExtras(bundle);
                    intent.setClass(getBaseContext(), ImageDetailActivity.class);
                    startActivity(intent);
                } else if (media.type.equals("mix")) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("media", media);
                    intent.putExtras(bundle);
                    intent.setClass(getBaseContext(), MixDetailActivity.class);
                    startActivity(intent);
                }
            }
        });


        // The post button opens TakerPostActivity with an empty bundle, so that screen receives no
        // data from this list.
        findViewById(R.id.post_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), TakerPostActivity.class);
                startActivity(intent);
            }
        });

        // initData runs last so the views, the adapter and refreshLayout already exist when its
        // callbacks touch them.
        initData();
    }

    @Override
    public void initData() {
        OkHttpUtils
                .get(apiUrl)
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

                        // The list is cleared before adding, so the response replaces the old
                        // items instead of adding to them. A null medias field leaves the list
                        // empty.
                        medias.clear();
                        if (responseData.medias != null) {
                            medias.addAll(responseData.medias);
                        }
                        // A missing page keeps the previous value, so paging continues from
                        // wherever it last was.
                        if (responseData.page != null) {
                            page = responseData.page;
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        showError();
                        // The checks run in a fixed order. No network (-1) wins first, then a
                        // refused connection, then a ResponseException whose own message is shown,
                        // then any other exception reported as a timeout, and last a null
                        // exception. For example, an offline device that raises ConnectException
                        // still gets the "check network" toast, because the network check comes
                        // first.
                        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                            //-1表示没有网络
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
                        // Placed in onAfter so the pull-to-refresh header closes after both
                        // success and error.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");

                        // This replaces the list just as the first load does. Once data arrives,
                        // items loaded by earlier moreData calls are dropped.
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
                        // showError is not called here, so after a failed refresh the items
                        // already on screen stay visible and only a toast explains the failure.
                        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                            //-1表示没有网络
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
     * Requests the page after the stored one and appends its items. For example, with page = 3 the
     * query sends page=4.
     */
    private void moreData() {
        OkHttpUtils
                .get(apiUrl)
                .params("page", String.valueOf(page + 1))
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Ends the pull-up footer animation, whether the request succeeded or
                        // failed.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");

                        // An empty list shows "no more data" and appends nothing. A null list is
                        // skipped without a toast. In both cases page may still be updated below.
                        if (responseData.medias != null) {
                            if (responseData.medias.size() > 0) {
                                medias.addAll(responseData.medias);
                            } else {
                                Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Example: a request for page 4 that returns page 4 makes the next pull-up
                        // ask for 5. If the response omits page, the value stays 3 and the next
                        // pull-up asks for page 4 again.
                        if (responseData.page != null) {
                            page = responseData.page;
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        // As in refreshData, the existing list is kept on failure. Because page is
                        // not advanced, a retry asks for the same page.
                        super.onError(isFromCache, call, response, e);
                        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                            //-1表示没有网络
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
     * The single place where the adapter is told to redraw. It is called after every successful
     * response, including a load-more that returned no items.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

}
