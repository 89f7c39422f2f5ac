/*
 * Shows a paged list of films fetched from the film-list endpoint, and lets the user open one film
 * or go to the posting screen. onCreate wires a SpringView whose pull-down runs refreshData and
 * whose pull-up runs moreData, then calls initData for the first load. All three fetches write
 * into the medias list and the page field, then call notifyDataChanged so the adapter built over
 * medias redraws. initData and refreshData replace the list, while moreData appends and asks for
 * page + 1, so page must hold the last page the server reported.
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

public class FilmListActivity extends BaseActivity {

    private static final String TAG = "FilmListActivity";
    /**
     * The one endpoint for all three loads; only moreData adds a page parameter to it.
     */
    private final String apiUrl = Application.APIURL + "/home/movie/film-list";

    private VideoListAdapter adapter;
    /**
     * Handed to the adapter in onCreate; the fetch callbacks change this list and then call
     * notifyDataChanged, and item clicks index into it by list position.
     */
    private LinkedList<Media> medias = new LinkedList<Media>();
    private SpringView refreshLayout;
    /**
     * Starts at 1 and is overwritten only when a response carries a non-null page. moreData
     * requests page + 1, so after a reply with page 3 the next pull-up sends "4". A reply with no
     * page leaves the value unchanged, and the same page is requested again.
     */
    private Integer page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("微电影");
        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setFooter(new RefreshFooter(this));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Pull-down reloads from the first page and pull-up fetches the next one; both end the
        // spring animation in their onAfter via onFinishFreshAndLoad.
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
        // The ListView shows the empty layout while the adapter reports no rows, for example
        // before initData replies or after an empty result.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position maps straight to medias because no header views are added. The
                // chosen Media is passed whole as a Serializable extra under "media".
                Media media = medias.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("media", media);
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), VideoDetailActivity.class);
                startActivity(intent);
            }
        });
        // Opens FilmPostActivity with an empty extras bundle.
        findViewById(R.id.post_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), FilmPostActivity.class);
                startActivity(intent);
            }
        });
        // The first load runs only after the adapter and views exist, because its callbacks touch
        // both.
        initData();
    }

    @Override
    public void initData() {
        // The first load turns the cache off so the screen starts from live server data. A failure
        // here also calls showError, which pull-to-refresh and load-more do not.
        OkHttpUtils.get(apiUrl).cacheMode(CacheMode.NO_CACHE).execute(new JsonCallback<VideoListResponse>
                (VideoListResponse.class, getBaseContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Paired with hideLoading in onAfter. onAfter takes a nullable response and a
                // nullable exception, so it closes the spinner on success and on failure.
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
                // Clearing before adding makes the first page replace whatever is shown. A null
                // medias field leaves the list empty, and the empty view appears.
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
                // The order of checks matters. The network-type test runs first, so when
                // getNetworkType returns -1 the check-network toast wins even if e is a
                // ConnectException. A ResponseException shows its own message, any other exception
                // gets the timeout text, and a null e gets the generic text.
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
        // Works like initData but without NO_CACHE, the full-screen loader or showError; the
        // SpringView header serves as the progress indicator.
        OkHttpUtils.get(apiUrl).execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Must run whatever the outcome, or the pulled header stays open.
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

    private void moreData() {
        // page + 1 is computed on the Integer and sent as a string query parameter.
        OkHttpUtils.get(apiUrl).params("page", String.valueOf(page + 1)).execute(new JsonCallback<VideoListResponse>(VideoListResponse.class, getBaseContext()) {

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
                // A non-empty page is appended after the existing rows. An empty list shows a "no
                // more data" toast and leaves the rows unchanged. A null list changes nothing and
                // shows no toast.
                if (responseData.medias != null) {
                    if (responseData.medias.size() > 0) {
                        medias.addAll(responseData.medias);
                    } else {
                        Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs even when nothing was appended, so page follows the server's value rather
                // than counting requests.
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
                } else if (e != null) {
                    Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 更新数据
     */
    private void notifyDataChanged() {
        // Called after every successful load so the ListView rereads medias; changes made to
        // medias without this call are not shown.
        adapter.notifyDataSetChanged();
    }

}
