/*
 * Builds a tab that shows an ad carousel above two media lists, all filled from one GET to the
 * /home/social endpoint, inside a pull-to-refresh layout. initData makes the first request with a
 * loading view, and a pull on the SpringView runs refreshData for later requests. Both copy the
 * response's domestics, regions and ads into the three list fields, then call notifyDataChanged,
 * which rebuilds the banner, tells both adapters to redraw and sets initialized so later initData
 * calls skip the request. Taps on list rows, on the two "more" links and on banner slides each
 * start an activity, passing the chosen object as a serializable extra.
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
import cn.garrolix.sunny.component.http.response.HomeSocialResponse;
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

public class HomeSocialFragment extends BaseFragment {
    private static final String TAG = "HomeFragment";
    private final String apiUrl = Application.APIURL + "/home/social";

    private SpringView refreshLayout;
    private Banner bannerView;
    private VideoListAdapter domesticAdapter;
    private VideoListAdapter regionAdapter;

    /**
     * Starts false and is set to true only by notifyDataChanged, so it turns true after the first
     * response is applied; initData reads it to choose between a new request and a redraw of the
     * data already held.
     */
    public Boolean initialized = false;

    /**
     * These three list objects are made once and afterwards only cleared and refilled, never
     * reassigned; domestics and regions are the objects given to the two adapters, and banners is
     * the object handed to the carousel.
     */
    private List<Media> domestics = new ArrayList<>();
    private List<Media> regions = new ArrayList<>();
    private List<Ads> banners = new ArrayList<>();

    /**
     * Stores the title in the inherited mTitle field, which onCreateView later sets as the host
     * activity's title.
     */
    public static HomeSocialFragment getInstance(String title) {
        HomeSocialFragment f = new HomeSocialFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the result goes into the inherited view field and is what this
        // method returns.
        view = inflater.inflate(R.layout.fragment_home_social, null);
        getActivity().setTitle(mTitle);

        refreshLayout = (SpringView) view.findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // A pull down runs refreshData; onLoadmore is empty, so a pull up loads nothing.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {

            }
        });

        bannerView = (Banner) view.findViewById(R.id.banner);
        bannerView.setBannerStyle(1);

        //热点：国内
        final ListView domesticListView = (ListView) view.findViewById(R.id.domestic_listview);
        domesticAdapter = new VideoListAdapter(getContext(), domestics);
        domesticListView.setAdapter(domesticAdapter);
        domesticListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes domestics directly, the same list object the adapter for
                // this ListView was built with.
                final Media media = domestics.get(position);
                // "video" opens VideoDetailActivity and "image" opens ImageDetailActivity, each
                // getting the Media under the key "media"; any other type makes the tap do
                // nothing.
                switch (media.type) {
                    case "video":
                        Intent mediaIntent = new Intent();
                        Bundle nediaBundle = new Bundle();
                        nediaBundle.putSerializable("media", media);
                        mediaIntent.putExtras(nediaBundle);
                        mediaIntent.setClass(getContext(), VideoDetailActivity.class);
                        startActivity(mediaIntent);
                        break;
                    case "image":
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("media", media);
                        intent.putExtras(bundle);
                        intent.setClass(getContext(), ImageDetailActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });

        //区内热点
        final ListView regionListView = (ListView) view.findViewById(R.id.region_listview);
        regionAdapter = new VideoListAdapter(getContext(), regions);
        regionListView.setAdapter(regionAdapter);
        regionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Same dispatch as the domestic list, but the position indexes regions.
                final Media media = regions.get(position);
                switch (media.type) {
                    case "video":
                        Intent mediaIntent = new Intent();
                        Bundle nediaBundle = new Bundle();
                        nediaBundle.putSerializable("media", media);
                        mediaIntent.putExtras(nediaBundle);
                        mediaIntent.setClass(getContext(), VideoDetailActivity.class);
                        startActivity(mediaIntent);
                        break;
                    case "image":
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("media", media);
                        intent.putExtras(bundle);
                        intent.setClass(getContext(), ImageDetailActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });

        //国内更多
        TextView demesticMore = (TextView) view.findViewById(R.id.domestic_more);
        demesticMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends SocialListActivity a MediaModule built from this id and title under the
                // key "module"; the region link below does the same with its own pair.
                MediaModule module = new MediaModule("6", "国内热点");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("module", module);
                intent.putExtras(bundle);
                intent.setClass(getContext(), SocialListActivity.class);
                startActivity(intent);
            }
        });

        //区内更多
        TextView regionMore = (TextView) view.findViewById(R.id.region_more);
        regionMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaModule module = new MediaModule("7", "区内热点");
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
        // On the first call, or until a response has been applied, a request is sent; after that
        // the else branch only redraws.
        if (initialized == false) {
            // NO_CACHE makes the first load always go to the server; refreshData leaves the cache
            // mode at the library default.
            OkHttpUtils.get(apiUrl).cacheMode(CacheMode.NO_CACHE).execute(new JsonCallback<HomeSocialResponse>(HomeSocialResponse.class, getContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // The loading view is shown here and hidden in onAfter.
                    showLoading();
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable HomeSocialResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    hideLoading();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, HomeSocialResponse responseData, Request request, Response response) {
                    // A fragment left while its request ran has no context, so the response is dropped.
                    if (getContext() == null) return;
                    Log.e(TAG, "onResponse：complete");
                    // Each list is cleared before it is filled, so a null field in the response
                    // leaves that list empty; for example, a response with ads null empties
                    // banners and initAds then hides the carousel.
                    domestics.clear();
                    if (responseData.domestics != null) {
                        domestics.addAll(responseData.domestics);
                    }
                    regions.clear();
                    if (responseData.regions != null) {
                        regions.addAll(responseData.regions);
                    }
                    banners.clear();
                    if (responseData.ads != null) {
                        banners.addAll(responseData.ads);
                    }

                    notifyDataChanged();
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    // super.onError runs before the context check, so the base callback handles
                    // the error even when the fragment no longer has a context.
                    if (getContext() == null) return;

                    // The error view is shown first, and then one toast explains the failure.
                    showError();

                    // The checks run in order: a network type of -1 first, then a
                    // ConnectException, then a ResponseException (whose own message is shown),
                    // then any other exception, and last the case with no exception at all.
                    int network = NetworkUtils.getNetworkType(getContext());
                    if (network == -1) {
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
            // Data already loaded is redrawn from the held lists without a new request.
            notifyDataChanged();
        }
    }

    private void refreshData() {
        // No loading overlay is shown here, since the SpringView header already shows progress
        // during a pull.
        OkHttpUtils.get(apiUrl).execute(new JsonCallback<HomeSocialResponse>(HomeSocialResponse.class, getContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable HomeSocialResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // The pull-to-refresh header is closed in onAfter, the callback that gets both the
                // response and the exception, rather than only in onResponse or only in onError.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, HomeSocialResponse responseData, Request request, Response response) {
                if (getContext() == null) return;
                Log.e(TAG, "onResponse：complete");
                domestics.clear();
                if (responseData.domestics != null) {
                    domestics.addAll(responseData.domestics);
                }
                regions.clear();
                if (responseData.regions != null) {
                    regions.addAll(responseData.regions);
                }
                banners.clear();
                if (responseData.ads != null) {
                    banners.addAll(responseData.ads);
                }
                // The same apply-and-redraw path as the first load.
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Unlike initData's handler, no error view is shown on a failed refresh; only the
                // toast appears, chosen by the same checks.
                if (getContext() == null) return;

                int network = NetworkUtils.getNetworkType(getContext());
                if (network == -1) {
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
     * Needs the views made in onCreateView, because it touches bannerView and both adapters.
     */
    private void notifyDataChanged() {
        //更新广告
        initAds();

        // The adapters see the new rows because the lists were refilled in place rather than
        // replaced.
        domesticAdapter.notifyDataSetChanged();
        regionAdapter.notifyDataSetChanged();
        // Set even when every list came back empty, so an empty response still counts as loaded.
        initialized = true;
    }

    private void initAds() {
        // An empty banners list hides the carousel with GONE, so it takes no space, and no banner
        // settings are applied.
        if (banners.size() > 0) {
            bannerView.setVisibility(View.VISIBLE);

            //获取屏幕宽高
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int bannerWidth = size.x;
            // The height is 0.42 of the screen width, rounded; for a screen 1080 px wide, 1080 ×
            // 0.42 = 453.6, which rounds to 454 px.
            int bannerHeight = (int) Math.round(bannerWidth * 0.42);
            //设置轮播的尺寸
            android.view.ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.width = bannerWidth;
            layoutParams.height = bannerHeight;
            //设置轮播要显示的数据
            bannerView.setLayoutParams(layoutParams);
            // The items handed over are Ads objects, which the image loader below casts back to
            // load each ad's image.
            bannerView.setImages(banners);
            bannerView.isAutoPlay(true);
            // Slides advance every 3000 ms while autoplay is on.
            bannerView.setDelayTime(3000);
            //设置Banner图片加载框架
            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object path, ImageView imageView) {
                    // The cast holds because setImages was given banners, a list of Ads.
                    Ads ad = (Ads) path;
                    Picasso.with(getContext()).load(ad.image).into(imageView);
                }
            });

            //设置条目的点击监听事件
            bannerView.setOnBannerClickListener(new OnBannerClickListener() {
                @Override
                public void OnBannerClick(int position) {
                    // One is taken off the position before indexing banners; for example, position
                    // 1 reads banners.get(0).
                    final Ads ad = banners.get(position - 1);
                    if (ad != null) {
                        // An outlink of "1" opens AdActivity with the whole ad. An outlink of "2"
                        // opens LiveDetailActivity with the ad's live object, but only when that
                        // object is present. Any other value makes the tap do nothing.
                        if (ad.outlink.equals("1")) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ad", ad);
                            intent.putExtras(bundle);
                            intent.setClass(getContext(), AdActivity.class);
                            startActivity(intent);
                        } else if (ad.outlink.equals("2") && ad.live != null) {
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
            // Runs after every setting above, so each rebuild starts the carousel with the current
            // list and listeners.
            bannerView.start();
        } else {
            // The else branch also hides a carousel that an earlier, non-empty response had shown.
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i("--", "onStart");
        // bannerView already exists here because onCreateView runs before onStart; autoplay
        // resumes each time the fragment becomes visible.
        bannerView.isAutoPlay(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i("--", "onStop");
        // Autoplay is stopped while the fragment is not visible and turned back on in onStart.
        bannerView.isAutoPlay(false);
    }
}
