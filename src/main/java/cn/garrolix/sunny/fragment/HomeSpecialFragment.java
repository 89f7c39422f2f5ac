/*
 * Shows a home tab with an auto-playing ad banner and a list of video and image items, both filled
 * from one GET to the /home/special endpoint. onCreateView wires the pull-to-refresh layout, the
 * banner and the list, and must run before initData, refreshData, onStart or onStop touch those
 * views. initData loads once and afterwards only rebinds, while a pull gesture calls refreshData.
 * Both copy the response into the specials and banners lists and then call notifyDataChanged,
 * which rebuilds the banner and refreshes the list adapter. Taps open a detail, ad, live or
 * module-list activity, passing the chosen item as a Serializable extra.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.AdActivity;
import cn.garrolix.sunny.activity.ImageDetailActivity;
import cn.garrolix.sunny.activity.LiveDetailActivity;
import cn.garrolix.sunny.activity.SocialListActivity;
import cn.garrolix.sunny.activity.VideoDetailActivity;
import cn.garrolix.sunny.adapter.VideoListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaModule;
import cn.garrolix.sunny.component.http.response.HomeSpecialResponse;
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

public class HomeSpecialFragment extends BaseFragment {

    private static final String TAG = "HomeFragment";
    /**
     * The first load and pull-to-refresh both request this same URL.
     */
    private final String apiUrl = Application.APIURL + "/home/special";

    /**
     * Becomes true only in notifyDataChanged. After a failed first load it stays false, so the
     * next initData call sends the request again.
     */
    public Boolean initialized = false;
    private VideoListAdapter specialAdapter;
    private SpringView refreshLayout;
    private Banner bannerView;
    /**
     * Backing list handed to specialAdapter in onCreateView. The callbacks clear and refill this
     * same instance rather than reassigning it, so a row position from the list view indexes
     * straight into it.
     */
    private List<Media> specials = new ArrayList<>();
    /**
     * Ads shown in the banner. When this is empty, initAds hides the banner entirely.
     */
    private List<Ads> banners = new ArrayList<>();

    /**
     * Stores the title in the inherited mTitle, which onCreateView later sets as the activity
     * title.
     */
    public static HomeSpecialFragment getInstance(String title) {
        HomeSpecialFragment f = new HomeSpecialFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_special, null);
        //设置标题
        getActivity().setTitle(mTitle);

        //下拉刷新
        refreshLayout = (SpringView)view.findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Only pull-down refresh is handled; the load-more callback is left empty.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {}
        });

        //轮播广告
        bannerView = (Banner)view.findViewById(R.id.banner);
        bannerView.setBannerStyle(1);

        //Video + Image 列表
        ListView specialListView = (ListView)view.findViewById(R.id.special_listview);
        specialAdapter = new VideoListAdapter(getContext(), specials);
        specialListView.setAdapter(specialAdapter);
        specialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到Video或者图片详情
                Media media = specials.get(position);
                // Only the types "video" and "image" open a screen, and both put the item under
                // the key "media". An item of any other type ignores the tap.
                switch(media.type){
                    case "video":
                    {
                        Intent mediaIntent = new Intent();
                        Bundle nediaBundle = new Bundle();
                        nediaBundle.putSerializable("media", media);
                        mediaIntent.putExtras(nediaBundle);
                        mediaIntent.setClass(getContext(), VideoDetailActivity.class);
                        startActivity(mediaIntent);
                        break;
                    }
                    case "image":
                    {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("media", media);
                        intent.putExtras(bundle);
                        intent.setClass(getContext(), ImageDetailActivity.class);
                        startActivity(intent);
                        break;
                    }
                }

            }
        });

        //更多电视专栏
        TextView specialMore = (TextView)view.findViewById(R.id.special_more);
        specialMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //更多电视专栏
                MediaModule module = new MediaModule("10", "电视专栏");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("module", module);
                intent.putExtras(bundle);
                intent.setClass(getContext(), SocialListActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void initData() {
        // On the first call this fetches without cache and shows the loading state. Later calls
        // skip the network and only rebind the lists already held, for example when the tab is
        // shown again.
        if (!initialized) {
            OkHttpUtils.get(apiUrl).cacheMode(CacheMode.NO_CACHE)
                    .execute(new JsonCallback<HomeSpecialResponse>(HomeSpecialResponse.class, getContext()) {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            showLoading();
                            Log.e(TAG, "onResponse：before");
                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable HomeSpecialResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                            // Runs after both success and failure, so the loading state is cleared
                            // either way.
                            hideLoading();
                            Log.e(TAG, "onResponse：after");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, HomeSpecialResponse responseData, Request request, Response response) {
                            // A fragment left while its request ran has no context, so the response is dropped.
                            if (getContext() == null) return;
                            Log.e(TAG, "onResponse：complete");
                            // A response that lacks specials or ads leaves that list empty rather
                            // than keeping the old items. For example, null ads makes initAds hide
                            // the banner.
                            specials.clear();
                            if (responseData.specials != null) {
                                specials.addAll(responseData.specials);
                            }

                            //广告
                            banners.clear();
                            if (responseData.ads != null) {
                                banners.addAll(responseData.ads);
                            }
                            notifyDataChanged();
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            if (getContext() == null) return;
                            // showError is called only on this first-load path. A failed
                            // pull-to-refresh keeps the current content and only shows a toast.
                            showError();

                            // The message is chosen in this order: the network-type check first,
                            // then a ConnectException, then a ResponseException whose own message
                            // is shown, then any other exception, and last the case with no
                            // exception at all.
                            if (NetworkUtils.getNetworkType(getContext()) == -1) {
                                Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                            } else if (e instanceof ConnectException) {
                                Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                            } else if (e instanceof ResponseException) {
                                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            } else if (e != null) {
                                Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            notifyDataChanged();
        }
    }

    //下拉刷新
    private void refreshData(){
        // Unlike initData, no cache mode is set here and no loading state is shown. The pull
        // header is the only progress feedback.
        OkHttpUtils.get(apiUrl)
                .execute(new JsonCallback<HomeSpecialResponse>(HomeSpecialResponse.class, getContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable HomeSpecialResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Ends the pull animation on both success and failure.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, HomeSpecialResponse responseData, Request request, Response response) {
                        if (getContext() == null) return;
                        Log.e(TAG, "onResponse：complete");
                        specials.clear();
                        if (responseData.specials != null) {
                            specials.addAll(responseData.specials);
                        }

                        //广告
                        banners.clear();
                        if (responseData.ads != null) {
                            banners.addAll(responseData.ads);
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        if (getContext() == null) return;

                        if (NetworkUtils.getNetworkType(getContext()) == -1) {
                            Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ConnectException) {
                            Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ResponseException) {
                            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        } else if (e != null) {
                            Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Called after each successful response and on each repeated initData call. It reapplies the
     * banner settings and images, refreshes the list, and only then marks the data as initialized.
     */
    private void notifyDataChanged(){
        //广告
        initAds();
        //列表
        specialAdapter.notifyDataSetChanged();

        //标识初始化完成
        initialized = true;
    }

    private void initAds(){
        if (banners.size() > 0){
            bannerView.setVisibility(View.VISIBLE);

            //banner size from screen width
            WindowManager wm= (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Banner height is 0.42 of the screen width in pixels. For example, a width of 1080
            // gives round(453.6) = 454. Math.round returns a long, hence the cast.
            int bannerWidth = size.x;
            int bannerHeight = (int) Math.round(bannerWidth * 0.42);
            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.width = bannerWidth;
            layoutParams.height = bannerHeight;
            bannerView.setLayoutParams(layoutParams);

            // The Ads objects themselves are the banner's image models. That is why displayImage
            // below casts model back to Ads and loads its image field with Picasso.
            bannerView.setImages(banners);
            bannerView.isAutoPlay(true);
            // Slides advance every 3000 ms.
            bannerView.setDelayTime(3000);

            //custom ImageLoader
            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object model, ImageView imageView) {
                    Ads ad = (Ads)model;
                    Picasso.with(getContext())
                            .load(ad.image)
                            .into(imageView);
                }
            });

            //callback for ImageView
            bannerView.setOnBannerClickListener(new OnBannerClickListener() {
                @Override
                public void OnBannerClick(int position) {
                    // The position is reduced by one before indexing, so the listener's slides are
                    // treated as numbered from 1. A click reported as 1 opens banners.get(0).
                    Ads ad = banners.get(position - 1);
                    if (ad != null){
                        // An outlink of "1" opens the ad itself in AdActivity. An outlink of "2"
                        // opens its live item in LiveDetailActivity, but only when one is present.
                        // Any other value does nothing.
                        if (ad.outlink.equals("1")){
                            //跳转至广告正文
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ad", ad);
                            intent.putExtras(bundle);
                            intent.setClass(getContext(), AdActivity.class);
                            startActivity(intent);

                        } else if(ad.outlink.equals("2")){
                            //跳转至直播
                            if(ad.live != null) {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("live", ad.live);
                                intent.putExtras(bundle);
                                intent.setClass(getContext(), LiveDetailActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });

            // Called last, after the images, loader and click listener are set.
            bannerView.start();
        }else{
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("--", "onStart");
        // Autoplay is switched on here and off in onStop, so slides stop advancing while the
        // fragment is not visible. Both calls need bannerView, which onCreateView sets.
        bannerView.isAutoPlay(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("--", "onStop");
        bannerView.isAutoPlay(false);
    }
}
