/*
 * Builds the home movie screen: a banner carousel of ads above two lists of media, takers and
 * films, all filled from one GET to the "/home/movie" endpoint. onCreateView inflates the layout,
 * builds the adapters over the shared takers and films lists, and wires every click handler. After
 * that, initData (first load, shows loading and error states) and refreshData (pull-to-refresh)
 * each fetch the response and refill the takers, films and banners lists in place.
 * notifyDataChanged then rebuilds the banner and redraws both lists. onStart and onStop switch
 * banner autoplay on and off around visibility.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.AdActivity;
import cn.garrolix.sunny.activity.FilmListActivity;
import cn.garrolix.sunny.activity.LiveDetailActivity;
import cn.garrolix.sunny.activity.TakerListActivity;
import cn.garrolix.sunny.activity.VideoDetailActivity;
import cn.garrolix.sunny.adapter.VideoListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.response.HomeMovieResponse;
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

public class HomeMovieFragment extends BaseFragment {
    private static final String TAG = "HomeMovieFragment";
    private SpringView refreshLayout;
    private Banner bannerView;
    /**
     * Both initData and refreshData request this same endpoint, so the two paths always load
     * identical data and differ only in cache mode and in how progress and errors are shown.
     */
    private final String apiUrl = Application.APIURL + "/home/movie";
    private VideoListAdapter takerAdapter;
    private VideoListAdapter filmAdapter;


    /**
     * Becomes true the first time a response is applied through notifyDataChanged; nothing in this
     * class resets it to false.
     */
    public Boolean initialized = false;

    /**
     * These three lists are owned by the fragment and cleared and refilled in place, never
     * reassigned, so the list objects handed to the adapters and read by the click handlers stay
     * the same ones.
     */
    private List<Media> takers = new ArrayList<>();
    private List<Media> films = new ArrayList<>();
    private List<Ads> banners = new ArrayList<>();


    /**
     * The title is stored directly in the field rather than in arguments; onCreateView later uses
     * it as the activity title.
     */
    public static HomeMovieFragment getInstance(String title) {
        HomeMovieFragment f = new HomeMovieFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saveInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_movie, null);
        getActivity().setTitle(mTitle);

        refreshLayout = (SpringView) view.findViewById(R.id.refresh_layout);
        // The custom header is what the user sees while pulling; releasing it fires onRefresh
        // below, which starts refreshData.
        refreshLayout.setHeader(new RefreshHeader(getContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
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

        ListView takerListView = (ListView) view.findViewById(R.id.taker_listview);
        LinearLayout takerEmpty = (LinearLayout) view.findViewById(R.id.taker_empty);
        takerAdapter = new VideoListAdapter(getContext(), takers);
        // The empty layout shows whenever the takers list has zero items, for example before the
        // first response arrives or when the server sends no takers.
        takerListView.setEmptyView(takerEmpty);
        takerListView.setAdapter(takerAdapter);
        takerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The clicked position indexes takers directly, which is valid because the adapter
                // is built on this same list.
                bundle.putSerializable("media", takers.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), VideoDetailActivity.class);
                startActivity(intent);
            }
        });

        ListView filmListView = (ListView) view.findViewById(R.id.film_listview);
        LinearLayout filmEmpty = (LinearLayout) view.findViewById(R.id.film_empty);
        filmAdapter = new VideoListAdapter(getContext(), films);
        filmListView.setEmptyView(filmEmpty);
        filmListView.setAdapter(filmAdapter);
        filmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Same as the takers list: position maps straight into films, and the chosen item
                // travels to the detail screen as a serializable "media" extra.
                bundle.putSerializable("media", films.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), VideoDetailActivity.class);
                startActivity(intent);
            }
        });

        // Tapping the section header opens the full taker list; the bundle is empty, so that
        // screen receives no parameters.
        LinearLayout takerEntry = (LinearLayout) view.findViewById(R.id.taker_entry);
        takerEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getContext(), TakerListActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout filmEntry = (LinearLayout) view.findViewById(R.id.film_entry);
        filmEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getContext(), FilmListActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void initData() {
        GetRequest request = OkHttpUtils.get(apiUrl)
                .cacheMode(CacheMode.NO_CACHE);
        request.execute(new JsonCallback<HomeMovieResponse>(HomeMovieResponse.class, getContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Paired with hideLoading in onAfter, which runs after both success and error, so
                // the loading state is always cleared.
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable HomeMovieResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, HomeMovieResponse responseData, Request request, Response response) {
                // A fragment left while its request ran has no context, so the response is dropped.
                if (getContext() == null) return;
                Log.e(TAG, "onResponse：complete");
                // Each list is cleared before it is refilled, so a null field in the response
                // leaves that list empty rather than showing stale items from the previous load.
                takers.clear();
                if (responseData.takers != null) {
                    takers.addAll(responseData.takers);
                }

                films.clear();
                if (responseData.films != null) {
                    films.addAll(responseData.films);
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
                // super.onError runs before the context check, so the base callback still handles
                // the error even after the fragment has been left.
                if (getContext() == null) return;
                showError();
                // Checks run in a fixed order. With no network (type -1), the check-network
                // message wins even when the exception is a ConnectException. A ResponseException
                // shows its own message. Any other non-null exception gets the timeout text, and a
                // null exception gets the generic text.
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

    private void refreshData() {
        // No cacheMode is set here, so the library's default mode applies, unlike the explicit
        // NO_CACHE in initData.
        GetRequest request = OkHttpUtils.get(apiUrl);

        request.execute(new JsonCallback<HomeMovieResponse>(HomeMovieResponse.class, getContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable HomeMovieResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Ends the spring animation after success and after error alike; skipping it would
                // leave the refresh header stuck open.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, HomeMovieResponse responseData, Request request, Response response) {
                if (getContext() == null) return;
                Log.e(TAG, "onResponse：complete");
                takers.clear();
                if (responseData.takers != null) {
                    takers.addAll(responseData.takers);
                }

                films.clear();
                if (responseData.films != null) {
                    films.addAll(responseData.films);
                }

                banners.clear();
                if (responseData.ads != null) {
                    banners.addAll(responseData.ads);
                }

                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                // Unlike initData, this path does not call showError, so a failed refresh keeps
                // the old lists on screen and only shows a toast.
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
     * Rebuilds the banner before notifying the two list adapters.
     */
    private void notifyDataChanged() {
        initAds();
        takerAdapter.notifyDataSetChanged();
        filmAdapter.notifyDataSetChanged();
        initialized = true;
    }

    /**
     * Runs on every successful response, so the image loader, click listener and layout size are
     * set again each time before start is called.
     */
    private void initAds() {
        if (banners.size() > 0) {
            bannerView.setVisibility(View.VISIBLE);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int bannerWidth = size.x;
            // The banner keeps a fixed aspect ratio tied to screen width; for example, a 1080 px
            // wide display gives round(1080 × 0.42) = round(453.6) = 454 px height.
            int bannerHeight = (int) Math.round(bannerWidth * 0.42);

            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.width = bannerWidth;
            layoutParams.height = bannerHeight;
            bannerView.setLayoutParams(layoutParams);

            bannerView.setImages(banners);
            bannerView.isAutoPlay(true);
            // The carousel advances every 3000 ms while autoplay is on.
            bannerView.setDelayTime(3000);
            //设置图片加载器
            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object model, ImageView imageView) {
                    Ads ad = (Ads) model;
                    // Each slide model is cast back to Ads, because the banner was given the
                    // banners list itself, and its image field is loaded through Picasso.
                    Picasso.with(getContext()).load(ad.image).into(imageView);
                }
            });
            bannerView.setOnBannerClickListener(new OnBannerClickListener() {
                @Override
                public void OnBannerClick(int position) {
                    // The listener's position is treated as 1-based, so position 1 maps to banners
                    // index 0.
                    Ads ad = banners.get(position - 1);
                    if (ad != null) {
                        // An outlink of "1" opens AdActivity with the whole ad. An outlink of "2"
                        // opens LiveDetailActivity, but only when the ad carries a live object.
                        // Any other value ignores the tap.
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
            //banner设置方法全部调用完毕时最后调用
            bannerView.start();
        } else {
            // With no ads, the banner is removed from layout entirely (GONE takes no space), so
            // the lists move up.
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("--", "onStart");
        // Restarting autoplay here pairs with onStop below, so the carousel scrolls only while the
        // fragment is started. bannerView is already set because onCreateView runs before onStart.
        bannerView.isAutoPlay(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("--", "onStop");
        bannerView.isAutoPlay(false);
    }
}
