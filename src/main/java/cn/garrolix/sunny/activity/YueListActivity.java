/*
 * Lists the Yue entries of one YueModule, received in the Intent under "module", with pull-down
 * refresh, pull-up paging, and a tap that opens YueDetailActivity for the chosen entry. initData,
 * refreshData and moreData all GET the list endpoint with the module id and write into the shared
 * yues list before notifying the adapter. The first two replace the whole list and differ only in
 * feedback: initData uses a loading overlay and an error view, while refreshData uses the
 * SpringView animation. moreData appends the next page and tracks its number in the page field,
 * which a successful refresh resets to 1.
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
import cn.garrolix.sunny.adapter.YueListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Yue;
import cn.garrolix.sunny.component.http.model.YueModule;
import cn.garrolix.sunny.component.http.response.YueListResponse;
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

public class YueListActivity extends BaseActivity {
    private static final String TAG = "YueListActivity";

    /**
     * Every request appends the module id to this address as the id query parameter, and moreData
     * adds a page parameter on top.
     */
    private final String apiUrl = Application.APIURL + "/yue/list";

    // UI控件
    private SpringView refreshLayout;

    // Adapter
    private YueListAdapter adapter;

    // Data
    private YueModule module;
    /**
     * Created once and given to the adapter; loads clear, refill or append to this same instance,
     * and item clicks index into it by position.
     */
    private LinkedList<Yue> yues = new LinkedList<>();

    /**
     * Number of the last page held in yues. It starts at 1 and a successful refresh resets it to
     * 1, treating the unpaged load as the first page, while moreData asks for page + 1 and then
     * adopts the page the server reports.
     */
    private Integer page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yue_list);

        // 开启返回按钮
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 得到模块
        module = (YueModule) getIntent().getSerializableExtra("module");
        // The module must be read first because the title and every request URL use it.
        setTitle(module.name);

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

            @Override
            public void onLoadmore() {
                // Pull-up appends the following page instead of reloading the list.
                moreData();
            }
        });

        // 初始化ListView
        ListView listView = (ListView) findViewById(R.id.listview);
        LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
        adapter = new YueListAdapter(getBaseContext(), yues);
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped Yue is passed as a Serializable under the key "yue", the same key
                // YueEnrollListActivity reads its Yue from; position is used directly as an index
                // into yues.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("yue", yues.get(position));
                intent.putExtras(bundle);
                intent.setClass(getApplicationContext(), YueDetailActivity.class);
                startActivity(intent);
            }
        });

        initData();
    }

    /**
     * First load: the overlay shown in onBefore is hidden in onAfter, which follows both the
     * success and the error callback, and page is left at its starting value of 1.
     */
    @Override
    public void initData() {
        OkHttpUtils.get(apiUrl + "?id=" + module.id)
            .cacheMode(CacheMode.NO_CACHE)
            .execute(new JsonCallback<YueListResponse>(YueListResponse.class, getBaseContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    showLoading();
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable YueListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    hideLoading();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, YueListResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    // Clearing first makes a repeated load replace the rows; a null yues field
                    // leaves the list empty, so the empty view appears.
                    yues.clear();
                    if (responseData.yues != null) {
                        yues.addAll(responseData.yues);
                    }
                    notifyDataChanged();
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);

                    // Switches to the base activity's error state before the single toast chosen
                    // below.
                    showError();

                    // Only the first matching branch toasts: a network type of -1 wins over any
                    // exception, then ConnectException, then a ResponseException with its own
                    // message, then any other exception with the timeout text, and finally the
                    // generic text when there is no exception.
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
     * Pull-down refresh sends the same request as initData with no overlay or error view, so a
     * failed refresh keeps the current rows and shows only a toast.
     */
    @Override
    public void refreshData() {
        OkHttpUtils.get(apiUrl + "?id=" + module.id)
            .cacheMode(CacheMode.NO_CACHE)
            .execute(new JsonCallback<YueListResponse>(YueListResponse.class, getBaseContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable YueListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    refreshLayout.onFinishFreshAndLoad();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, YueListResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    // Because page is reset only inside this success path, a failed refresh leaves
                    // the paging position where it was.
                    yues.clear();
                    // 刷新后从第一页重新开始分页
                    page = 1;
                    if (responseData.yues != null) {
                        yues.addAll(responseData.yues);
                    }
                    notifyDataChanged();
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);

                    // Same message selection as initData, without the error view.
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
     * Example: after a refresh page is 1, so this request carries page=2; if the response reports
     * page 2, the next pull-up asks for 3. The id stays in the URL and the page number is sent as
     * a request parameter.
     */
    private void moreData() {
        OkHttpUtils.get(apiUrl + "?id=" + module.id)
            .params("page", String.valueOf(page + 1))
            .execute(new JsonCallback<YueListResponse>(YueListResponse.class, getBaseContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable YueListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    // Closes the pull-up footer on both success and failure.
                    refreshLayout.onFinishFreshAndLoad();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, YueListResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    // A null yues field changes nothing, while an empty list means the server has
                    // no further rows, so the user is told and the existing rows are kept.
                    if (responseData.yues != null) {
                        if (responseData.yues.size() > 0){
                            yues.addAll(responseData.yues);
                        } else {
                            Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The page count follows the server's value instead of being incremented here;
                    // if the response omits page, the field keeps its previous value.
                    if (responseData.page != null) {
                        page = responseData.page;
                    }
                    notifyDataChanged();
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);

                    // Same message selection as the other loads; rows and page stay as they were.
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
     * Single point where edits to yues reach the ListView; every successful load calls it,
     * including a page that added nothing.
     */
    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }
}
