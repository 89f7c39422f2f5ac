/*
 * Shows the enrolment list for one Yue, which arrives in the launching Intent under the key "yue".
 * onCreate wires a SpringView pull-to-refresh around a ListView with an empty view, then calls
 * initData for the first load, and pulling down calls refreshData. Both send the same GET with the
 * Yue's id and caching disabled, refill the shared enrolls list from the response and notify the
 * adapter. They differ only in feedback: the first load uses the base activity's loading and error
 * views, while a refresh only ends the SpringView animation and toasts on failure.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.YueEnrollListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Yue;
import cn.garrolix.sunny.component.http.model.YueEnroll;
import cn.garrolix.sunny.component.http.response.YueEnrollListResponse;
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

public class YueEnrollListActivity extends BaseActivity {

    private static final String TAG = "YueEnrollListActivity";

    /**
     * Both loads append the Yue id to this address as the id query parameter.
     */
    private final String apiUrl = Application.APIURL + "/yue/enroll-list";

    private SpringView refreshLayout;
    private YueEnrollListAdapter adapter;
    /**
     * Created once and handed to the adapter in onCreate; every load clears and refills this same
     * instance instead of assigning a new list to the field.
     */
    private LinkedList<YueEnroll> enrolls = new LinkedList<>();

    private Yue yue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yue_enroll_list);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("报名列表");

        // Must be read before the adapter is built and before initData runs, because the adapter
        // is given yue and the request URL reads yue.id.
        yue = (Yue) getIntent().getSerializableExtra("yue");

        // 初始化RefreshLayout
        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setFooter(new RefreshFooter(this));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            // Pull-up does nothing here because enrolments are fetched in one request with no page
            // parameter.
            @Override
            public void onLoadmore() {
                /* 没有上拉加载更多 */
            }
        });

        ListView listView = (ListView) findViewById(R.id.listview);
        LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
        adapter = new YueEnrollListAdapter(this, enrolls, yue);

        listView.setFocusable(false);
        // ListView shows this layout whenever the adapter has no rows, for example before the
        // first response or after the server returns no enrolls.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);

        initData();
    }

    /**
     * First load: the loading overlay is shown in onBefore and hidden in onAfter, the completion
     * hook that follows both onResponse and onError, so the overlay is removed whichever way the
     * request ends.
     */
    @Override
    public void initData() {
        OkHttpUtils.get(apiUrl + "?id=" + yue.id)
            .cacheMode(CacheMode.NO_CACHE)
            .execute(new JsonCallback<YueEnrollListResponse>(YueEnrollListResponse.class, getBaseContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    showLoading();
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable YueEnrollListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    hideLoading();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, YueEnrollListResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    // Clearing first makes a repeated load replace the rows instead of appending;
                    // a null enrolls field leaves the list empty, so the empty view appears.
                    enrolls.clear();
                    if (responseData.enrolls != null) {
                        enrolls.addAll(responseData.enrolls);
                    }
                    notifyDataChanged();
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    // Switches to the base activity's error state; the checks below then pick a
                    // single toast.
                    showError();
                    // Only the first matching branch toasts: a network type of -1 wins over any
                    // exception, a ConnectException gets the server-unavailable text, a
                    // ResponseException shows its own message, any other exception gets the
                    // timeout text, and a null exception gets the generic one.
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
     * Pull-down refresh sends the same request as initData but shows no overlay and no error view,
     * so on failure the previous rows stay visible and only a toast appears.
     */
    @Override
    public void refreshData() {
        OkHttpUtils.get(apiUrl + "?id=" + yue.id)
            .cacheMode(CacheMode.NO_CACHE)
            .execute(new JsonCallback<YueEnrollListResponse>(YueEnrollListResponse.class, getBaseContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable YueEnrollListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    // Runs for success and failure alike, closing the pulled-down header once the
                    // request is over.
                    refreshLayout.onFinishFreshAndLoad();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, YueEnrollListResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    enrolls.clear();
                    if (responseData.enrolls != null) {
                        enrolls.addAll(responseData.enrolls);
                    }
                    notifyDataChanged();
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);

                    // Same message selection as in initData, without switching to the error view.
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
     * Single point where edits to enrolls are pushed to the ListView; each successful load calls
     * it after refilling the list.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }
}
