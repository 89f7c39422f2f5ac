/*
 * Builds a feed screen with a banner carousel of ads, a grid of modules and a list of yue posts,
 * all filled from one GET to apiUrl that returns a YueResponse. initData does the first load with
 * showLoading, hideLoading and showError around it. refreshData runs on pull-to-refresh and only
 * ends the refresh animation or shows a toast on failure. A successful response from either path
 * is stored in data and copied into the banners, modules and yues lists, then notifyDataChanged
 * redraws the banner and both adapters. Taps pass the tapped model as a Serializable extra to
 * list, detail, ad or live screens, and the post button requires a stored user.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.AdActivity;
import cn.garrolix.sunny.activity.AuthLoginActivity;
import cn.garrolix.sunny.activity.LiveDetailActivity;
import cn.garrolix.sunny.activity.YueDetailActivity;
import cn.garrolix.sunny.activity.YueListActivity;
import cn.garrolix.sunny.activity.YuePostActivity;
import cn.garrolix.sunny.adapter.YueListAdapter;
import cn.garrolix.sunny.adapter.YueModuleListAdapter;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.model.Yue;
import cn.garrolix.sunny.component.http.model.YueModule;
import cn.garrolix.sunny.component.http.response.YueResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.GetRequest;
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

public class YueFragment extends BaseFragment {

    private static final String TAG = "YueFragment";

    private final String apiUrl = Application.APIURL + "/yue/index";

    private SpringView refreshLayout;
    private Banner bannerView;
    /**
     * Replaced only on success, so a failed refresh keeps the previous response for the post
     * screen.
     */
    private YueResponse data;
    private YueModuleListAdapter moduleAdpter;
    private YueListAdapter yueAdpter;

    /**
     * Set true by notifyDataChanged after the first successful load or refresh and never reset in
     * this class.
     */
    public Boolean initialized = false;

    /**
     * These lists are the objects handed to the adapters and the banner, so responses refill them
     * in place with clear and addAll instead of assigning new lists.
     */
    private List<Ads> banners = new ArrayList<>();
    private List<Yue> yues = new ArrayList<>();
    private List<YueModule> modules = new ArrayList<>();

    public YueFragment() {
        // Required empty public constructor
    }

    public static YueFragment getInstance(String title) {
        YueFragment f = new YueFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_yue, null);

        // 刷新布局
        refreshLayout = (SpringView) view.findViewById(R.id.refresh_layout);
        // Pulling down calls refreshData; onLoadmore is empty, so no paging request is ever made
        // from here.
        refreshLayout.setHeader(new RefreshHeader(getContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() { }
        });


        // 轮播图片
        bannerView = (Banner) view.findViewById(R.id.banner);
        bannerView.setBannerStyle(1);


        // 约约分类标签
        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        moduleAdpter = new YueModuleListAdapter(getContext(), modules);

        gridView.setAdapter(moduleAdpter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                // position indexes modules directly, so the grid must show exactly this list in
                // its order; the whole module goes to YueListActivity under the key module.
                bundle.putSerializable("module", modules.get(position));
                intent.putExtras(bundle);

                intent.setClass(getContext(), YueListActivity.class);
                startActivity(intent);
            }
        });


        // 约约内容列表
        ListView listView = (ListView) view.findViewById(R.id.listview);
        yueAdpter = new YueListAdapter(getContext(), yues);
        listView.setFocusable(false);
        listView.setAdapter(yueAdpter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                // Same indexing rule for the post list: the tapped Yue goes to YueDetailActivity
                // under the key yue.
                bundle.putSerializable("yue", yues.get(position));
                intent.putExtras(bundle);

                intent.setClass(getContext(), YueDetailActivity.class);
                startActivity(intent);
            }
        });

        // 我要约约
        Button postAction = (Button) view.findViewById(R.id.post_action);
        postAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login check runs at tap time, so a login done after the view was built is
                // honoured; with no user the tap opens AuthLoginActivity instead.
                User user = SharedPreference.getUser(getContext());

                if (user != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();

                    // data is the latest successful load or refresh, or null if none has
                    // succeeded yet.
                    bundle.putSerializable("data", data);
                    intent.putExtras(bundle);
                    intent.setClass(getContext(), YuePostActivity.class);
                    startActivity(intent);

                } else {

                    Intent intent = new Intent();
                    intent.setClass(getContext(), AuthLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void initData() {
        // NO_CACHE sends every load to the network, the same as refreshData.
        GetRequest request = OkHttpUtils.get(apiUrl)
                .cacheMode(CacheMode.NO_CACHE);

        request.execute(new JsonCallback<YueResponse>(YueResponse.class, getContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // The loading view is shown here and hidden in onAfter rather than in onResponse,
                // so it is dismissed on error paths as well.
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable YueResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, YueResponse responseData, Request request, Response response) {
                // A fragment left while its request ran has no context, so the response is dropped.
                if (getContext() == null) return;
                Log.e(TAG, "onResponse：complete");

                data = responseData; // 用于发布约约使用

                // A null field in the response leaves its list empty; for example, ads being null
                // makes initAds hide the banner.
                yues.clear();
                if (responseData.yues!=null) {
                    yues.addAll(responseData.yues);
                }

                modules.clear();
                if (responseData.modules!=null) {
                    modules.addAll(responseData.modules);
                }

                banners.clear();
                if (responseData.ads!=null) {
                    banners.addAll(responseData.ads);
                }

                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                // super.onError runs before the detached-fragment guard, so the base callback's
                // own handling happens even when nothing is shown here.
                super.onError(isFromCache, call, response, e);
                if (getContext() == null) return;
                // Only the first load switches to the error view; refreshData leaves the current
                // content on screen.
                showError();
                // The checks run in order, so the network check takes precedence: a
                // ConnectException while that check returns -1 still gets the network message. A
                // ResponseException shows its own message, any other exception is reported as a
                // timeout, and a null exception gets the generic text.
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
     * Same request and success handling as initData, but without the loading and error views, so
     * the existing content stays visible during and after a pull.
     */
    public void refreshData() {
        GetRequest request = OkHttpUtils.get(apiUrl)
                .cacheMode(CacheMode.NO_CACHE);

        request.execute(new JsonCallback<YueResponse>(YueResponse.class, getContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable YueResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Ending the spring animation in onAfter stops it whether the refresh succeeded or
                // failed.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, YueResponse responseData, Request request, Response response) {
                // Same detached-fragment guard as the first load.
                if (getContext() == null) return;
                Log.e(TAG, "onResponse：complete");

                data = responseData; // 用于发布约约使用

                yues.clear();
                if (responseData.yues!=null) {
                    yues.addAll(responseData.yues);
                }

                modules.clear();
                if (responseData.modules!=null) {
                    modules.addAll(responseData.modules);
                }

                banners.clear();
                if (responseData.ads!=null) {
                    banners.addAll(responseData.ads);
                }

                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                if (getContext() == null) return;

                // Same message order as initData, but only a toast is shown; the lists and data
                // keep their last successful values.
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

    // 数据改变的处理
    private void notifyDataChanged() {
        // Reached only after a response was copied into the lists; the banner is rebuilt first,
        // then both adapters redraw from the refilled lists.
        initAds();
        moduleAdpter.notifyDataSetChanged();
        yueAdpter.notifyDataSetChanged();
        initialized = true;
    }

    // 初始化广告图片代码
    private void initAds() {
        // An empty ad list hides the carousel entirely; otherwise the banner is sized before its
        // images are set.
        if(banners.size()>0) {
            bannerView.setVisibility(View.VISIBLE);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int bannerWidth = size.x;
            // Height is 42% of the screen width: a 1080 px wide display gives round(453.6) = 454
            // px.
            int bannerHeight = (int) Math.round(bannerWidth * 0.42);
            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.width = bannerWidth;
            layoutParams.height = bannerHeight;
            bannerView.setLayoutParams(layoutParams);

            // The Ads objects themselves are passed as the image list, so the loader below casts
            // each one back to Ads and loads its image URL with Picasso.
            bannerView.setImages(banners);
            bannerView.isAutoPlay(true);
            // Autoplay advances one slide every 3000 ms.
            bannerView.setDelayTime(3000);
            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object path, ImageView imageView) {
                    Ads ad = (Ads) path;
                    Picasso.with(getContext()).load(ad.image).into(imageView);
                }
            });
            bannerView.setOnBannerClickListener(new OnBannerClickListener() {
                @Override
                public void OnBannerClick(int position) {
                    // The click position is treated as one-based, so position 1 maps to
                    // banners.get(0).
                    Ads ad = banners.get(position-1);
                    if (ad != null) {
                        // Outlink "1" opens AdActivity with the whole ad, and "2" opens
                        // LiveDetailActivity only when the ad carries a live object; any other
                        // value does nothing.
                        if (ad.outlink.equals("1")) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();

                            bundle.putSerializable("ad", ad);
                            intent.putExtras(bundle);
                            intent.setClass(getContext(), AdActivity.class);

                            startActivity(intent);

                        } else if (ad.outlink.equals("2") && (ad.live!=null)) {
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
            // Runs after every successful response, once the images, loader and click listener are
            // set.
            bannerView.start();

        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     ** 注释：Banner的在onStart中开启轮播。可以实现播放状态的自动维护
     **/
    @Override
    public void onStart() {
        super.onStart();
        Log.i("--", "onStart");
        // bannerView is assigned in onCreateView, which runs before onStart. Autoplay is switched
        // on here and off in onStop, so the carousel only moves while the fragment is started.
        bannerView.isAutoPlay(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("--", "onStop");
        bannerView.isAutoPlay(false);
    }
}
