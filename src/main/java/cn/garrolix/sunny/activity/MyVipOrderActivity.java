/*
 * Shows the user's VIP purchase records in a pull-to-refresh list loaded from the "/my/vip/order"
 * endpoint. onCreate wires the SpringView header, the list, its empty view and the adapter, then
 * calls initData for the first load. initData and refreshData both GET the same URL and refill the
 * shared orders list in place before notifying the adapter. They differ in feedback: initData
 * drives the base activity's loading and error states, while refreshData only ends the pull
 * gesture and shows a toast on failure.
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
import cn.garrolix.sunny.adapter.UserOrderListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.UserPay;
import cn.garrolix.sunny.component.http.response.MyVipOrderResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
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

public class MyVipOrderActivity extends BaseActivity {
    /**
     * Built once from Application.APIURL when the activity is constructed, and used by both
     * initData and refreshData.
     */
    private final String apiUrl = Application.APIURL + "/my/vip/order";
    private UserOrderListAdapter adapter;
    /**
     * One list instance is shared by the adapter and by both callbacks; it is only cleared and
     * refilled, never reassigned, so the adapter keeps pointing at the current data.
     */
    private LinkedList<UserPay> orders = new LinkedList<>();
    private static final String TAG = "MyVipOrderActivity";

    private SpringView refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vip_order);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.setTitle("VIP会员购买记录");

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        // The custom header is drawn by the SpringView, and FOLLOW makes it move along with the
        // pulled content.
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);

        // A pull-down calls refreshData, while load-more does nothing, so the header gesture is
        // the only way to reload after the first load.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {

            }
        });


        final ListView listView = (ListView) findViewById(R.id.listview);
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.empty);
        // The adapter must exist before initData runs, because both callbacks call
        // notifyDataChanged, which dereferences it.
        this.adapter = new UserOrderListAdapter(getBaseContext(),orders);
        listView.setFocusable(false);
        // The empty view stays visible while orders has no items, both before the first load
        // completes and when the server returns no orders.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        // Runs last, so the list, adapter and refresh layout are all set up before any callback
        // can touch them.
        this.initData();
    }

    @Override
    public void initData(){
        // NO_CACHE makes the first load always go to the network.
        GetRequest apiRequest = OkHttpUtils.get(apiUrl)
                .cacheMode(CacheMode.NO_CACHE);
        apiRequest.execute(new JsonCallback<MyVipOrderResponse>(MyVipOrderResponse.class,getBaseContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable MyVipOrderResponse t, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, MyVipOrderResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

                // Clearing before addAll makes a reload replace the list instead of appending to
                // it. If responseData.orders is null, the list is left empty and the empty view
                // shows.
                orders.clear();
                if(responseData.orders != null){
                    orders.addAll(responseData.orders);
                }
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);

                showError();
                // The network type is checked first, so with no connection (-1) the check-network
                // toast wins even when e is a ConnectException. Otherwise the order is:
                // ConnectException gives server-unavailable, ResponseException shows its own
                // message, any other exception gives the timeout text, and a null e gives the
                // plain can't-connect text.
                int networkType = NetworkUtils.getNetworkType(getBaseContext());
                if (networkType == -1){
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                }else if (e instanceof ConnectException) {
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
    public void refreshData(){
        // No cacheMode is set here, so this request uses the library's default cache behaviour
        // rather than the forced NO_CACHE of initData.
        GetRequest apiRequest = OkHttpUtils.get(apiUrl);
        apiRequest.execute(new JsonCallback<MyVipOrderResponse>(MyVipOrderResponse.class,getBaseContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable MyVipOrderResponse t, Call call, @Nullable Response response, @Nullable Exception e) {
                // The header animation is ended in onAfter rather than in onResponse, so a failed
                // refresh also releases the pulled header.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, MyVipOrderResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                orders.clear();
                if(responseData.orders != null){
                    orders.addAll(responseData.orders);
                }
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                // Unlike initData, this does not call showError, so the list from the last
                // successful load stays on screen. The toast choice follows the same order as in
                // initData.
                super.onError(isFromCache, call, response, e);
                int networkType = NetworkUtils.getNetworkType(getBaseContext());
                if (networkType == -1){
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                }else if (e instanceof ConnectException) {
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
     * Both load paths funnel through here to redraw the list after orders has been refilled.
     */
    private void notifyDataChanged(){
        adapter.notifyDataSetChanged();
    }

}
