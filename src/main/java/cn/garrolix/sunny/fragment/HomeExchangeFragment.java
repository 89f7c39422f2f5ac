/*
 * Shows the exchange tab of the home screen: a banner of ads and three lists of media, all filled
 * from one GET request to the /home/exchange address. onCreateView must run first, because it
 * builds the adapters and the banner that the response handlers update. initData fetches only
 * while initialized is false and otherwise just redraws; notifyDataChanged sets the flag.
 * Pull-to-refresh calls refreshData, which always fetches. Both loads clear and refill the four
 * shared lists in place, then notifyDataChanged rebuilds the banner and redraws the lists, and
 * item and banner clicks read those same lists to pick what to open.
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
import cn.garrolix.sunny.activity.BarterListActivity;
import cn.garrolix.sunny.activity.LiveDetailActivity;
import cn.garrolix.sunny.activity.StoreDetailActivity;
import cn.garrolix.sunny.activity.StoreListActivity;
import cn.garrolix.sunny.activity.SwapDetailActivity;
import cn.garrolix.sunny.activity.SwapListActivity;
import cn.garrolix.sunny.activity.VideoDetailActivity;
import cn.garrolix.sunny.adapter.StoreListAdapter;
import cn.garrolix.sunny.adapter.SwapListAdapter;
import cn.garrolix.sunny.adapter.VideoListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.response.HomeExchangeResponse;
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

public class HomeExchangeFragment extends BaseFragment {

    private static final String TAG = "HomeExchangeFragment";
    /**
     * Set once, when the fragment is created, from Application.APIURL; initData and refreshData
     * both request this same address.
     */
    private final String apiUrl = Application.APIURL + "/home/exchange";
    /**
     * Starts false and becomes true only in notifyDataChanged. While it is false, initData sends a
     * request. A failed first load never reaches notifyDataChanged, so the flag stays false and
     * the next initData tries the request again.
     */
    public Boolean initialized = false;

    private SpringView refreshLayout;

    private Banner bannerView;
    private SwapListAdapter swapAdapter;
    private StoreListAdapter storeAdapter;
    private VideoListAdapter barterAdapter;

    /**
     * The four lists are cleared and refilled in place by the response handlers and never
     * reassigned, so the list objects given to the adapters in onCreateView stay the ones being
     * updated.
     */
    private List<Media> swaps = new ArrayList<Media>();
    private List<Media> stores = new ArrayList<Media>();
    private List<Media> barters = new ArrayList<Media>();
    /**
     * Ads for the banner; initAds sets up the banner only when this list is non-empty and hides it
     * otherwise.
     */
    private List<Ads> banners = new ArrayList<Ads>();

    /**
     * Factory used by HomeFragment; the title is stored in mTitle, which onCreateView later sets
     * as the activity title.
     */
    public static HomeExchangeFragment getInstance(String title) {
        HomeExchangeFragment f = new HomeExchangeFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_exchange, null);
        getActivity().setTitle(mTitle);

        refreshLayout = (SpringView)view.findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Only pull-down refresh is handled; onLoadmore is empty, so pulling up to load more does
        // nothing.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                HomeExchangeFragment.this.refreshData();
            }

            @Override
            public void onLoadmore() {

            }
        });

        bannerView = (Banner) view.findViewById(R.id.banner);
        bannerView.setBannerStyle(1);

        final ListView swapListView = (ListView) view.findViewById(R.id.swap_listview);
        swapAdapter = new SwapListAdapter(getContext(), swaps);
        // The three lists are set up the same way: each is made unfocusable, and tapping a row
        // sends that row's Media, under the key media, to a detail activity.
        swapListView.setFocusable(false);
        swapListView.setAdapter(swapAdapter);
        swapListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The row position is used directly as an index into swaps, the list given to this
                // adapter.
                bundle.putSerializable("media", swaps.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), SwapDetailActivity.class);
                startActivity(intent);
            }
        });

        final ListView storeListView = (ListView) view.findViewById(R.id.store_listview);
        storeAdapter = new StoreListAdapter(getContext(), stores);
        storeListView.setFocusable(false);
        storeListView.setAdapter(storeAdapter);
        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("media", stores.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), StoreDetailActivity.class);
                startActivity(intent);
            }
        });

        final ListView barterListView = (ListView) view.findViewById(R.id.barter_listview);
        // Barter items use the video adapter and open in VideoDetailActivity.
        barterAdapter = new VideoListAdapter(getContext(), barters);
        barterListView.setFocusable(false);
        barterListView.setAdapter(barterAdapter);
        barterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("media", barters.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), VideoDetailActivity.class);
                startActivity(intent);
            }
        });

        // Each entry row opens the full list activity for its section and passes an empty bundle
        // of extras.
        LinearLayout swapEntry = (LinearLayout) view.findViewById(R.id.swap_entry);
        swapEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getContext(), SwapListActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout storeEntry = (LinearLayout) view.findViewById(R.id.store_entry);
        storeEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getContext(), StoreListActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout barterEntry = (LinearLayout) view.findViewById(R.id.barter_entry);
        barterEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getContext(), BarterListActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void initData() {
        // Both branches end in notifyDataChanged, which uses the adapters and the banner, so this
        // must not be called before onCreateView has run.
        if (!initialized) {
            GetRequest request = OkHttpUtils.get(apiUrl);
            // NO_CACHE makes this first load go to the network. onBefore shows the loading state
            // and onAfter hides it again.
            request.cacheMode(CacheMode.NO_CACHE).execute(new JsonCallback<HomeExchangeResponse>(HomeExchangeResponse.class, getContext()) {

                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    showLoading();
                    Log.e(TAG, "onResponse：before");
                }

                @Override
                public void onAfter(boolean isFromCache, @Nullable HomeExchangeResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    hideLoading();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, HomeExchangeResponse responseData, Request request, Response response) {
                    // A fragment left while its request ran has no context, so the response is dropped.
                    if (getContext() == null) return;
                    Log.e(TAG, "onResponse：complete");

                    // Each list is cleared before its null check, so a section missing from the
                    // response ends up empty rather than keeping its old items.
                    swaps.clear();
                    if (responseData.swaps != null) {
                        swaps.addAll(responseData.swaps);
                    }
                    stores.clear();
                    if (responseData.stores != null) {
                        stores.addAll(responseData.stores);
                    }
                    barters.clear();
                    if (responseData.barters != null) {
                        barters.addAll(responseData.barters);
                    }
                    banners.clear();
                    if (responseData.ads != null) {
                        banners.addAll(responseData.ads);
                    }

                    // Redraws the banner and the three lists from the refilled data and marks the
                    // fragment as initialized.
                    notifyDataChanged();
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    if (getContext() == null) return;

                    // When initData sends a request, no load has succeeded yet, so the fragment
                    // has nothing to show and displays its error state; refreshData shows only a
                    // toast.
                    showError();

                    // The order of checks decides the message. The device's network state is
                    // checked first. Next comes a refused connection. A ResponseException shows
                    // its own message. Any other exception is reported as a timeout, and a failure
                    // with no exception gets the last message.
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
            // Already loaded: no request is sent. The banner and lists are redrawn from the data
            // already held in memory, and the banner is set up and started again.
            notifyDataChanged();
        }
    }

    private void refreshData() {
        // Pull-to-refresh load. It ignores initialized, sets no cache mode, and does not show the
        // loading state; the pulled-down refresh header is the only progress indicator.
        OkHttpUtils.get(apiUrl). execute(new JsonCallback<HomeExchangeResponse>(HomeExchangeResponse.class, getContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable HomeExchangeResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Closes the refresh header in onAfter, so it is closed after success and after
                // failure alike.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, HomeExchangeResponse responseData, Request request, Response response) {
                if (getContext() == null) return;
                Log.e(TAG, "onResponse：complete");

                // Same refill as in initData: each list is cleared before its null check, so a
                // missing section empties that list.
                swaps.clear();
                if (responseData.swaps != null) {
                    swaps.addAll(responseData.swaps);
                }
                stores.clear();
                if (responseData.stores != null) {
                    stores.addAll(responseData.stores);
                }
                barters.clear();
                if (responseData.barters != null) {
                    barters.addAll(responseData.barters);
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
                // On failure the lists keep their previous contents. Only a toast appears, chosen
                // by the same order of checks as in initData.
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
     * Common last step of every successful load and of a repeat initData. It shows or hides the
     * banner, asks each adapter to redraw, and only then sets initialized.
     */
    private void notifyDataChanged() {
        // banner
        initAds();
        swapAdapter.notifyDataSetChanged();
        storeAdapter.notifyDataSetChanged();
        barterAdapter.notifyDataSetChanged();

        initialized = true;
    }

    private void initAds() {
        // With no ads the banner is set to GONE, so it takes up no space in the layout.
        if (banners.size() > 0) {
            bannerView.setVisibility(View.VISIBLE);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The banner fills the display width, and its height is 0.42 of that width, rounded.
            // For example, a display 1080 pixels wide gives 1080 × 0.42 = 453.6, so the banner is
            // 454 pixels high.
            int bannerWidth = size.x;
            int bannerHeight = (int) Math.round(bannerWidth * 0.42);

            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.width = bannerWidth;
            layoutParams.height = bannerHeight;
            bannerView.setLayoutParams(layoutParams);

            bannerView.setImages(banners);
            bannerView.isAutoPlay(true);
            // With autoplay on, the banner moves to the next image every 3000 ms.
            bannerView.setDelayTime(3000);

            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object model, ImageView imageView) {
                    // Each model is an Ads object taken from banners, the list passed to
                    // setImages; Picasso loads its image field into the slide.
                    Ads ad = (Ads) model;
                    Picasso.with(getContext()).load(ad.image).into(imageView);
                }
            });

            //点击监听
            bannerView.setOnBannerClickListener(new OnBannerClickListener() {
                @Override
                public void OnBannerClick(int position) {
                    // The click position is treated as one-based: position 1 reads banners[0].
                    Ads ad = banners.get(position - 1);
                    if (ad != null) {
                        // outlink decides what a tap opens. A value of 1 opens AdActivity with the
                        // whole ad. A value of 2 opens LiveDetailActivity, but only when ad.live
                        // is set. Any other value does nothing.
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

            // Called only after the images, the loader and the click listener are all in place.
            bannerView.start();
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("--", "onStart");
        // Autoplay is turned on here and off in onStop, so the banner cycles only while the
        // fragment is started; this relies on bannerView having been set in onCreateView.
        bannerView.isAutoPlay(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("--", "onStop");
        bannerView.isAutoPlay(false);
    }
}
