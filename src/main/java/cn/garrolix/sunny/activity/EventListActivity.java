/*
 * Shows a pull-to-refresh, load-more list of Media items fetched from apiUrl; tapping an item
 * opens VideoDetailActivity with that Media. The list `medias` is shared by reference with the
 * adapter, so each request callback changes it in place and then calls notifyDataChanged().
 * initData() does the first load behind the loading view, pull-down calls refreshData() to replace
 * the list, and pull-up calls moreData() to append the next page. Every reply that carries a page
 * number overwrites `page`, and moreData() builds its request from that value. All three requests
 * report failures through the same ordered chain of toasts.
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

public class EventListActivity extends BaseActivity {
    private final String apiUrl = Application.APIURL + "/home/help/event-list";
    private SpringView refreshLayout;
    /**
     * Same instance the adapter reads from; it is changed in place and never replaced, so the
     * adapter keeps seeing the current items.
     */
    private LinkedList<Media> medias = new LinkedList<>();
    private VideoListAdapter adapter;
    /**
     * Last page number reported by the server, starting at 1; moreData() asks for page + 1.
     */
    private Integer page = 1;
    private static final String TAG = "EventListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_event_list);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("帮办");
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
                moreData();
            }
        });
        ListView listView = (ListView) findViewById(R.id.listview);
        LinearLayout empty = (LinearLayout) findViewById(R.id.empty);

        adapter = new VideoListAdapter(getBaseContext(),medias);
        listView.setFocusable(false);
        // The empty layout is shown in place of the list whenever the adapter has no items, such
        // as before the first load or after a reply with no media.
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes straight into `medias`, which holds because the
                // adapter was built on this same list.
                Media media = medias.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("media", media);
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), VideoDetailActivity.class);
                startActivity(intent);
            }
        });
        // Starts the first load as soon as the views and listeners are in place.
        initData();
    }


    /**
     * First load: the cache is bypassed, and the loading view brackets the request, shown in
     * onBefore and hidden in onAfter. On success the list is replaced outright.
     */
    @Override
    public void initData() {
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
                        hideLoading();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoListResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        // Clearing before adding means a reply with null media leaves the list
                        // empty instead of keeping stale items.
                        medias.clear();
                        if (responseData.medias != null) {
                            medias.addAll(responseData.medias);
                        }
                        // A null page leaves `page` unchanged, so the next load-more still asks
                        // for the page after the last known one.
                        if (responseData.page != null) {
                            page = responseData.page;
                        }
                        notifyDataChanged();
                    }

                    // showError() switches to the error view; then one toast is chosen. No network
                    // (type -1) is checked first, so being offline is reported whatever the
                    // exception is. Otherwise a ConnectException gets a server-unavailable
                    // message, a ResponseException shows its own message, any other exception gets
                    // a timeout message, and a null exception gets a generic one.
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        showError();
                        if(NetworkUtils.getNetworkType(getBaseContext())==-1){
                            Toast.makeText(getBaseContext(),"连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        }else if(e instanceof ConnectException){
                            Toast.makeText(getBaseContext(),"连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        }else if(e instanceof ResponseException){
                            Toast.makeText(getBaseContext(),e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }else if(e!=null){
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Pull-down refresh: same replace-the-list handling as initData(), but with no loading view
     * and no cache mode set, so the library's default applies. The spring header's animation is
     * stopped in onAfter instead.
     */
    @Override
    public void refreshData(){
        OkHttpUtils.get(apiUrl)
                .execute(new JsonCallback<VideoListResponse>(VideoListResponse.class,getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoListResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Done in onAfter so the header or footer stops whether the request
                        // succeeded or failed.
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
                        // Same toast chain as initData(), but without showError(), so the list
                        // already on screen stays visible after a failed refresh.
                        if(NetworkUtils.getNetworkType(getBaseContext())==-1){
                            Toast.makeText(getBaseContext(),"连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        }else if(e instanceof ConnectException){
                            Toast.makeText(getBaseContext(),"连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        }else if(e instanceof ResponseException){
                            Toast.makeText(getBaseContext(),e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }else if(e!=null){
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Asks for the page after `page` and appends the results. For example, with page = 3 the
     * request sends page=4; a reply with page 4 and five items appends them and sets page to 4. A
     * reply with no page field leaves page at 3, so the next pull asks for 4 again.
     */
    private void moreData(){
        OkHttpUtils.get(apiUrl)
                .params("page", String.valueOf(page+1))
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
                        // Null media adds nothing and shows no message; only a non-null but empty
                        // list triggers the no-more-data toast.
                        if (responseData.medias != null) {
                            if(responseData.medias.size()>0) {
                                medias.addAll(responseData.medias);
                            }else{
                                Toast.makeText(getBaseContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                            }

                        }
                        // The page is still taken from the reply when it had no items, so the
                        // server's value decides what the next pull asks for.
                        if (responseData.page != null) {
                            page = responseData.page;
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Only the toast is shown; the items loaded so far are kept.
                        if(NetworkUtils.getNetworkType(getBaseContext())==-1){
                            Toast.makeText(getBaseContext(),"连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        }else if(e instanceof ConnectException){
                            Toast.makeText(getBaseContext(),"连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        }else if(e instanceof ResponseException){
                            Toast.makeText(getBaseContext(),e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }else if(e!=null){
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Every successful reply ends here, so the ListView redraws from the shared `medias` list.
     */
    private void notifyDataChanged(){
        adapter.notifyDataSetChanged();
    }
}
