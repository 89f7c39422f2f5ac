/*
 * Fetches one GET endpoint that returns both a list of media items and a set of ads, then shows
 * the items in a list and the ads in an auto-playing image carousel. initData runs the first load,
 * which skips the cache and shows a loading state; after that it only redraws from the lists
 * already held. A pull-down gesture calls refreshData, which fetches again and closes the refresh
 * header when done. Both fetch paths refill the shared discloses and banners lists in place and
 * then call notifyDataChanged, which rebuilds the carousel and tells the adapter. The views and
 * adapter are created in onCreateView, so they must exist before any response is drawn.
 */
package cn.garrolix.sunny.fragment;

import cn.garrolix.sunny.Application;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.AdActivity;
import cn.garrolix.sunny.activity.DiscloseDetailActivity;
import cn.garrolix.sunny.activity.DiscloseListActivity;
import cn.garrolix.sunny.activity.DisclosePostActivity;
import cn.garrolix.sunny.activity.LiveDetailActivity;
import cn.garrolix.sunny.adapter.DiscloseListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.response.HomeDiscloseResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerClickListener;
import com.youth.banner.loader.ImageLoader;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class HomeDiscloseFragment extends BaseFragment {
    private static final String TAG = "HomeDiscloseFragment";
    /**
     * Both initData and refreshData request this URL, built from the base address in
     * Application.APIURL.
     */
    private final String apiUrl = Application.APIURL + "/home/disclose";
    /**
     * notifyDataChanged sets this to true after any successful response or redraw; initData reads
     * it to choose between a network load and a redraw.
     */
    public Boolean initialized = false;
    private SpringView refreshLayout;
    /**
     * The adapter is given this same list instance, so it is only ever cleared and refilled, never
     * reassigned; a new list object would leave the adapter showing the old data.
     */
    private List<Media> discloses = new ArrayList<>();
    /**
     * Handed to the carousel as its image models and indexed by the carousel click listener, so
     * its order matches the carousel's pages.
     */
    private List<Ads> banners = new ArrayList<>();
    private DiscloseListAdapter discloseAdapter;
    private Banner bannerView;

    /**
     * Only stores the title in the inherited mTitle field; onCreateView later sets it as the host
     * activity's title.
     */
    public static HomeDiscloseFragment getInstance(String title) {
        HomeDiscloseFragment f = new HomeDiscloseFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_disclose, null);

        getActivity().setTitle(mTitle);

        refreshLayout  = (SpringView) view.findViewById(R.id.refresh_layout);
        // The custom header is what the user sees while pulling down; FOLLOW is the library's
        // header-follows-content mode.
        refreshLayout.setHeader(new RefreshHeader(getContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            // Load-more gestures do nothing; only a pull-down refresh starts a request.
            @Override
            public void onLoadmore() {

            }
        });

        //初始化轮播图
        bannerView = (Banner) view.findViewById(R.id.banner);
        bannerView.setBannerStyle(1);

        ListView discloseListView = (ListView) view.findViewById(R.id.disclose_listview);
        LinearLayout discloseEmpty = (LinearLayout) view.findViewById(R.id.disclose_empty);

        discloseAdapter = new DiscloseListAdapter(getContext(), discloses);
        // The ListView shows this placeholder whenever the adapter has zero items, which includes
        // the time before the first response and any response without items.
        discloseListView.setEmptyView(discloseEmpty);
        discloseListView.setAdapter(discloseAdapter);
        discloseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The position indexes discloses directly, which works because the adapter is
                // backed by this same list and no header rows are added to the ListView.
                bundle.putSerializable("media", discloses.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), DiscloseDetailActivity.class);
                startActivity(intent);
            }
        });

        TextView discloseMore = (TextView) view.findViewById(R.id.disclose_more);
        discloseMore.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The bundle is empty, so the list activity starts with no extras.
                intent.putExtras(bundle);
                intent.setClass(getContext(), DiscloseListActivity.class);
                startActivity(intent);
            }
        });

        Button postAction = (Button) view.findViewById(R.id.post_action);
        postAction.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                // As with the "more" link, the post screen is opened with an empty bundle.
                intent.setClass(getContext(), DisclosePostActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void initData() {
        if (!initialized){
            // NO_CACHE makes the first load always go to the network; refreshData leaves the
            // library's default cache mode in place.
            OkHttpUtils.<HomeDiscloseResponse>get(apiUrl)
                    .cacheMode(CacheMode.NO_CACHE)
                    .execute(new JsonCallback<HomeDiscloseResponse>(HomeDiscloseResponse.class, getContext()) {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            //刷新dialog
                            showLoading();
                            Log.e(TAG, "onResponse："+"before");
                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable HomeDiscloseResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                            //刷新dialog
                            hideLoading();
                            Log.e(TAG, "onResponse："+"after");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, HomeDiscloseResponse responseData, Request request, Response response) {
                            // A fragment left while its request ran has no context, so the response is dropped.
                            if (getContext() == null) return;
                            Log.e(TAG, "onResponse："+"complete");

                            // Clearing before adding makes each response replace the data rather
                            // than append to it. A null field leaves that list empty: a response
                            // with null discloses and two ads shows the empty placeholder and a
                            // two-page carousel.
                            discloses.clear();
                            if (responseData.discloses != null){
                                discloses.addAll(responseData.discloses);
                            }
                            banners.clear();
                            if (responseData.ads != null){
                                banners.addAll(responseData.ads);
                            }
                            notifyDataChanged();
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            if (getContext() == null) return;
                            // Only the first load calls showError; refresh failures show a toast
                            // and nothing else.
                            showError();
                            // The message is picked in this order: no network (getNetworkType
                            // returns -1), then a ConnectException, then a ResponseException with
                            // its own message. Any other exception is reported as a timeout, and a
                            // null exception gets the generic message.
                            if(NetworkUtils.getNetworkType(getContext()) == -1){
                                Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                            }else if (e instanceof ConnectException){
                                Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                            }else if (e instanceof ResponseException) {
                                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }else if (e != null){
                                Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        }else {
            // Nothing is fetched here; the carousel and list are rebuilt from the current lists,
            // for example when the fragment is shown again.
            notifyDataChanged();
        }
    }

    /**
     * Runs on a pull-down refresh. It shows no loading dialog; the pulled-down header stands in
     * for it, and onAfter closes it.
     */
    private void refreshData(){
        OkHttpUtils.<HomeDiscloseResponse>get(apiUrl)
                .execute(new JsonCallback<HomeDiscloseResponse>(HomeDiscloseResponse.class, getContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse："+"before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable HomeDiscloseResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // onAfter runs after both success and error, so the refresh header is
                        // closed either way and never stays open.
                        refreshLayout.onFinishFreshAndLoad();

                        Log.e(TAG, "onResponse："+"after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, HomeDiscloseResponse responseData, Request request, Response response) {
                        // A fragment left while the refresh ran has no context, so the response is
                        // dropped before any view or toast is touched.
                        if (getContext() == null) return;
                        Log.e(TAG, "onResponse："+"complete");

                        // Same replace-in-place rule as the first load, so the adapter's list
                        // always matches the latest response.
                        discloses.clear();
                        if (responseData.discloses != null){
                            discloses.addAll(responseData.discloses);
                        }
                        banners.clear();
                        if (responseData.ads != null){
                            banners.addAll(responseData.ads);
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Unlike the first load, no error state is shown; the current list stays
                        // on screen and only a toast explains the failure.
                        super.onError(isFromCache, call, response, e);
                        if (getContext() == null) return;
                        if(NetworkUtils.getNetworkType(getContext()) == -1){
                            Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        }else if (e instanceof ConnectException){
                            Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        }else if (e instanceof ResponseException) {
                            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }else if (e != null){
                            Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void notifyDataChanged(){
        // The carousel is rebuilt before the adapter is notified. The flag is then set even when
        // both lists are empty, so an empty response still counts as loaded.
        initAds();
        discloseAdapter.notifyDataSetChanged();
        initialized = true;
    }

    private void initAds(){
        // With no ads the carousel is hidden (GONE) so it takes no space; otherwise it is fully
        // set up and restarted on every call.
        if (banners.size() > 0){
            bannerView.setVisibility(View.VISIBLE);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            //设置图片高为宽的0.42
            int bannerWidth = size.x;
            // The height is the screen width times 0.42, rounded. For example, a width of 1080 px
            // gives 453.6, which rounds to 454.
            int bannerHeight = (int) Math.round(bannerWidth * 0.42);

            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.width = bannerWidth;
            layoutParams.height = bannerHeight;
            bannerView.setLayoutParams(layoutParams);

            // The Ads objects themselves are the image models; the loader below casts each model
            // back to Ads to get its image address.
            bannerView.setImages(banners);

            bannerView.isAutoPlay(true);
            // Pages change every 3000 ms while auto-play is on.
            bannerView.setDelayTime(3000);

            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object model, ImageView imageView) {
                    Ads ad = (Ads) model;
                    // Picasso loads each ad's image straight into the ImageView that the carousel
                    // supplies for that page.
                    Picasso.with(getContext())
                            .load(ad.image)
                            .into(imageView);
                }
            });
            bannerView.setOnBannerClickListener(new OnBannerClickListener() {
                @Override
                public void OnBannerClick(int position) {
                    // The click position is treated as 1-based, so position 1 maps to
                    // banners.get(0).
                    Ads ad = banners.get(position - 1);
                    if (ad != null){
                        // An outlink of "1" opens AdActivity with the whole ad. An outlink of "2"
                        // with a non-null live opens LiveDetailActivity with that live object. Any
                        // other value does nothing on click.
                        if (ad.outlink.equals("1")){
                            //外链
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ad", ad);
                            intent.putExtras(bundle);
                            intent.setClass(getContext(), AdActivity.class);
                            startActivity(intent);
                        }else if (ad.outlink.equals("2") && ad.live != null){
                            //跳转到直播页
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("live", ad.live);
                            intent.putExtras(bundle);
                            intent.setClass(getContext(), LiveDetailActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });
            //banner设置方法全部调用完毕时最后调用
            bannerView.start();
        }else {
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        // Because onStart turns auto-play on and onStop turns it off, the carousel rotates only
        // while the fragment is started. bannerView already exists here, because onCreateView runs
        // before onStart.
        super.onStart();
        Log.i("--","onStart");
        //开始轮播
        bannerView.isAutoPlay(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("--","onStop");
        //停止轮播
        bannerView.isAutoPlay(false);
    }
}
