/*
 * Shows a scrolling list of media for one module received through the intent, fetched from a
 * single list endpoint. onCreate reads the module, wires the pull-to-refresh layout and the list,
 * then calls initData for the first load behind a loading indicator. Pulling down calls
 * refreshData, which replaces the list, and pulling up calls moreData, which asks for the next
 * page and appends to it. All three loads write the same medias list that backs the adapter and
 * the page counter, and each ends with notifyDataChanged.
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
import cn.garrolix.sunny.component.http.model.MediaModule;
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

public class SocialListActivity extends BaseActivity {
    private static final String TAG = "SocialListActivity";
    private final String apiUrl = Application.APIURL + "/home/social/list";
    private MediaModule module;
    private VideoListAdapter adapter;
    /**
     * The adapter holds this same instance, so loads must change it in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    private LinkedList<Media> medias = new LinkedList<>();
    /**
     * Highest page number the server has reported; moreData asks for page + 1. It is only
     * overwritten with non-null values and starts at 1, so unboxing it in page + 1 does not fail.
     */
    private Integer page = 1;
    private SpringView refreshLayout;

    /**
     * Sets up the views before the first load, because the load callbacks notify the adapter
     * created here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_list);
        //左上角返回键显示
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //接收传递过来的参数
        module = (MediaModule) getIntent().getSerializableExtra("module");
        // The caller must put a MediaModule under "module"; its name and later its id are read
        // without a null check.
        setTitle(module.name);

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        // The footer receives the activity itself while the header receives the base context.
        refreshLayout.setFooter(new RefreshFooter(SocialListActivity.this));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Pull-down runs refreshData and pull-up runs moreData; each callback's onAfter calls
        // onFinishFreshAndLoad to end the animation.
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
        // The empty layout shows whenever medias has no items, for example before the first
        // response arrives or after a failed first load.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes medias directly, which holds because no header views are
                // added to this list.
                Media media = medias.get(position);
                // Only "video" and "image" open a screen; other types do nothing, and a null type
                // throws NullPointerException in the string switch.
                switch (media.type) {
                    case "video":
                        // The whole Media object travels as a Serializable under "media" for the
                        // detail screen to read.
                        Intent mediaIntent = new Intent();
                        Bundle mediaBundle = new Bundle();
                        mediaBundle.putSerializable("media", media);
                        mediaIntent.putExtras(mediaBundle);
                        mediaIntent.setClass(getBaseContext(), VideoDetailActivity.class);
                        startActivity(mediaIntent);
                        break;
                    case "image":
                        Intent imageIntent = new Intent();
                        Bundle imageBundle = new Bundle();
                        imageBundle.putSerializable("media", media);
                        imageIntent.putExtras(imageBundle);
                        imageIntent.setClass(getBaseContext(), ImageDetailActivity.class);
                        startActivity(imageIntent);
                        break;
                    default:
                        break;
                }
            }
        });
        initData();
    }

    /**
     * First load. It bypasses the cache, covers the screen with the loading indicator while the
     * request runs, and falls back to the error state on failure.
     */
    @Override
    public void initData() {
        OkHttpUtils.get(apiUrl).params("id", module.id).cacheMode(CacheMode.NO_CACHE).execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // onAfter runs after both success and failure, so the indicator is removed either
                // way.
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // Replaces rather than appends, so a repeated first load never duplicates items.
                medias.clear();
                if (responseData.medias != null) {
                    medias.addAll(responseData.medias);
                }
                // A missing page field keeps the previous value. Here that is 1, so the next
                // pull-up still asks for page 2.
                if (responseData.page != null) {
                    page = responseData.page;
                }
                notifyDataChanged();
            }

            // The toast is chosen in order. When getNetworkType returns -1, the network message
            // wins whatever e is. Otherwise a ConnectException gets the server-unavailable text, a
            // ResponseException shows its own message, any other exception gets the timeout text,
            // and a null e gets the generic text.
            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                showError();
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else {
                    if (e instanceof ConnectException) {
                        Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                    } else if (e instanceof ResponseException) {
                        Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else if (e != null) {
                        Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    /**
     * Pull-down reload. It is the same request as initData, but without the loading overlay,
     * without an explicit cache mode and without showError, so a failed refresh leaves the current
     * list on screen.
     */
    @Override
    public void refreshData() {
        OkHttpUtils.get(apiUrl).params("id", module.id).execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Retracts the refresh header after success or failure; without this the header
                // would stay pulled out.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // Clears before adding, so the refreshed list restarts from the server's first
                // response.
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
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else {
                    if (e instanceof ConnectException) {
                        Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                    } else if (e instanceof ResponseException) {
                        Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else if (e != null) {
                        Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Pull-up load of the next page. For example, with page at 3 the request carries page "4"; the
     * reply is appended, and page becomes whatever the server returns.
     */
    private void moreData() {
        OkHttpUtils.get(apiUrl).params("id", module.id).params("page", String.valueOf(page + 1)).execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Ends the footer animation for both outcomes, matching refreshData.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // A null list changes nothing and shows no message. An empty list means there are
                // no further pages, so a toast says so and nothing is appended.
                if (responseData.medias != null) {
                    if (responseData.medias.size() > 0) {
                        medias.addAll(responseData.medias);
                    } else {
                        Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                    }
                }
                // If the server omits page, page keeps its old value. With page at 3, the next
                // pull-up asks for page 4 again instead of skipping ahead.
                if (responseData.page != null) {
                    page = responseData.page;
                }
                // Called even when nothing was appended, which only redraws the same rows.
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // The same toast selection as in initData, except that the list and the empty view
                // are left untouched.
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else {
                    if (e instanceof ConnectException) {
                        Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                    } else if (e instanceof ResponseException) {
                        Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else if (e != null) {
                        Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * The single point where the adapter is told medias changed. Every success callback mutates
     * medias first and then calls this, on the callback thread the library uses.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }
}
