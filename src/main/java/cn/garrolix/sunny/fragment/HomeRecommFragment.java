/*
 * Fetches the home recommendation feed from the server and shows it as an ad banner plus three
 * lists: topics, social media and other media. onCreateView builds the views and adapters, then
 * calls initData. The first successful load fetches with no cache and shows loading and error
 * states; later calls only redisplay the data already held. Pull-to-refresh runs refreshData,
 * which sends the same request but only closes the refresh header when done. Both success paths
 * refill the four shared lists and call notifyDataChanged, which updates the adapters, sets
 * initialized and rebuilds section visibility and the banner; onStart and onStop start and stop
 * the banner's autoplay.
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
import android.widget.ScrollView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.AdActivity;
import cn.garrolix.sunny.activity.ImageDetailActivity;
import cn.garrolix.sunny.activity.LiveDetailActivity;
import cn.garrolix.sunny.activity.TopicDetailActivity;
import cn.garrolix.sunny.activity.VideoDetailActivity;
import cn.garrolix.sunny.adapter.TopicListAdapter;
import cn.garrolix.sunny.adapter.VideoListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.Topic;
import cn.garrolix.sunny.component.http.response.HomeRecommResponse;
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

public class HomeRecommFragment extends BaseFragment {
    private final static String TAG = "HomeFragment";
    /**
     * Built once per instance from the app-wide base URL; initData and refreshData both request
     * this same address.
     */
    private final String apiUrl = Application.APIURL + "/home/recomm";
    private ScrollView scrollView;
    private Banner bannerView;
    private LinearLayout topicContainer;
    private LinearLayout socialContainer;
    private LinearLayout otherContainer;
    private SpringView refreshLayout;
    /**
     * Only notifyDataChanged sets this to true, after a successful response. Once it is true,
     * initData sends no request and just redisplays the kept lists.
     */
    public Boolean initialized = false;

    private TopicListAdapter topicAdapter;
    private VideoListAdapter socialAdapter;
    private VideoListAdapter otherAdapter;
    /**
     * These lists belong to the fragment and outlive any one view. The adapters and the banner get
     * these exact objects, and the success callbacks only clear and refill them, never replace
     * them.
     */
    private List<Topic> topics = new ArrayList<>();
    private List<Media> socials = new ArrayList<>();
    private List<Media> others = new ArrayList<>();
    private List<Ads> banners = new ArrayList<>();

    /**
     * The title is written straight into the inherited mTitle field rather than into an arguments
     * Bundle. onCreateView later sets it as the activity title.
     */
    public static HomeRecommFragment getInstance(String title) {
        HomeRecommFragment f = new HomeRecommFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // With a null parent, the root element's layout_* attributes in the XML get no parent to
        // apply to. The result goes into the view field inherited from BaseFragment.
        view = inflater.inflate(R.layout.fragment_home_recomm, null);
        getActivity().setTitle(mTitle);

        scrollView = (ScrollView) view.findViewById(R.id.scroll);

        topicContainer = (LinearLayout) view.findViewById(R.id.topic);
        socialContainer = (LinearLayout) view.findViewById(R.id.social);
        otherContainer = (LinearLayout) view.findViewById(R.id.other);
        refreshLayout = (SpringView) view.findViewById(R.id.refresh_layout);
        // Pulling down fires onRefresh, which calls refreshData. onLoadmore is empty, so pulling
        // up loads nothing.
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

        ListView topicListView = (ListView) view.findViewById(R.id.topic_listview);
        // The adapter is handed the fragment's topics list, so refilling that list and then
        // calling notifyDataSetChanged updates the rows.
        topicAdapter = new TopicListAdapter(getContext(), topics);
        topicListView.setFocusable(false);
        topicListView.setAdapter(topicAdapter);

        topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added to this ListView, so the click position is used
                // directly as an index into topics.
                Topic topic = topics.get(position);
                // A topic opens only if it has at least one media. The first one is passed as
                // "media" along with the topic.
                if (topic.medias != null && topic.medias.size() > 0) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic", topic);
                    bundle.putSerializable("media", topic.medias.get(0));
                    intent.putExtras(bundle);

                    intent.setClass(getContext(), TopicDetailActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "专题没有添加视频", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ListView socialListView = (ListView) view.findViewById(R.id.social_listview);
        socialAdapter = new VideoListAdapter(getContext(), socials);
        socialListView.setFocusable(false);
        socialListView.setAdapter(socialAdapter);
        socialListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only the types "video" and "image" start an activity; any other type
                        // does nothing on click.
                        Media media = socials.get(position);
                        Log.d("text", media.type);

                        switch (media.type) {
                            case "video":
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("media", media);
                                intent.putExtras(bundle);

                                intent.setClass(getContext(), VideoDetailActivity.class);
                                startActivity(intent);
                                break;
                            case "image":
                                Intent imageIntent = new Intent();
                                Bundle imageBundle = new Bundle();
                                imageBundle.putSerializable("media", media);
                                imageIntent.putExtras(imageBundle);

                                imageIntent.setClass(getContext(), ImageDetailActivity.class);
                                startActivity(imageIntent);
                                break;
                        }
                    }
                });
        // Same wiring as the social list, but backed by the others list.
        ListView otherListView = (ListView) view.findViewById(R.id.other_listview);
        otherAdapter = new VideoListAdapter(getContext(), others);
        otherListView.setFocusable(false);
        otherListView.setAdapter(otherAdapter);
        otherListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Media media = others.get(position);
                        switch (media.type) {
                            case "video":
                                Intent videoIntent = new Intent();
                                Bundle videoBundle = new Bundle();
                                videoBundle.putSerializable("media", media);
                                videoIntent.putExtras(videoBundle);

                                videoIntent.setClass(getContext(), VideoDetailActivity.class);
                                startActivity(videoIntent);
                                break;
                            case "image":
                                Intent imageIntent = new Intent();
                                Bundle imageBundle = new Bundle();
                                imageBundle.putSerializable("media", media);
                                imageIntent.putExtras(imageBundle);

                                imageIntent.setClass(getContext(), ImageDetailActivity.class);

                                startActivity(imageIntent);
                                break;
                        }
                    }
                });

        // This runs every time the view is built. After the first success it only pushes the kept
        // data into the new views.
        initData();

        return view;
    }

    @Override
    public void initData() {
        // The request is sent only until a response has been applied; after that the else branch
        // redisplays the stored lists.
        if (!initialized) {
            OkHttpUtils.<HomeRecommResponse>get(apiUrl)                               // 请求方式和请求url
                    .cacheMode(CacheMode.NO_CACHE)     // 设置缓存模式
                    .execute(new JsonCallback<HomeRecommResponse>(HomeRecommResponse.class, getContext()) {

                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // showLoading here pairs with hideLoading in onAfter, so the loading
                            // state ends on both success and failure.
                            showLoading();
                            Log.e(TAG, "onResponse：before");
                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable HomeRecommResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                            hideLoading();
                            Log.e(TAG, "onResponse：after");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, HomeRecommResponse responseData, Request request, Response response) {
                            // A fragment left while its request ran has no context, so the response is dropped.
                            if (getContext() == null) return;
                            Log.e(TAG, "onResponse：complete");
                            // Each section is cleared and then refilled, so a null section in the
                            // response leaves that list empty. For example, null topics leaves
                            // topics with size 0, and refreshView then hides topicContainer.
                            topics.clear();
                            if (responseData.topics != null) {
                                topics.addAll(responseData.topics);
                            }

                            socials.clear();
                            if (responseData.socials != null) {
                                socials.addAll(responseData.socials);
                            }

                            others.clear();
                            if (responseData.others != null) {
                                others.addAll(responseData.others);
                            }

                            banners.clear();
                            if (responseData.ads != null) {
                                banners.addAll(responseData.ads);
                            }

                            // This updates the adapters and section visibility only after all four
                            // lists have been refilled.
                            notifyDataChanged();
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            // The parent class's error handling runs first. After that, the
                            // context guard stops any UI work once the fragment has lost its
                            // context.
                            super.onError(isFromCache, call, response, e);
                            if (getContext() == null) return;
                            // The error state shows before the toast, so the screen reflects the
                            // failed first load whatever the message.
                            showError();
                            // The branch order decides the message. If getNetworkType returns -1,
                            // that branch wins even when e is a ConnectException. Next comes
                            // ConnectException, then a ResponseException showing its own message,
                            // then any other exception, and last a null exception.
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
            // The data is already loaded, so the new adapters are notified and the banner and
            // containers are rebuilt from the kept lists.
            notifyDataChanged();
        }
    }

    private void refreshData() {

        // No cacheMode is set here, so the library's default mode applies. No loading overlay is
        // shown, because the pull header already shows progress.
        OkHttpUtils.<HomeRecommResponse>get(apiUrl)       // 请求方式和请求url
                .execute(new JsonCallback<HomeRecommResponse>(HomeRecommResponse.class, getContext()) {

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable HomeRecommResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Closing the header here, and not in onResponse or onError, ends the pull
                        // animation whether the request succeeds or fails.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, HomeRecommResponse responseData, Request request, Response response) {
                        // Skips the update if the fragment has no context anymore. Success is
                        // otherwise handled exactly like the first load, including setting
                        // initialized through notifyDataChanged.
                        if (getContext() == null) return;
                        Log.e(TAG, "onResponse：complete");
                        topics.clear();
                        if (responseData.topics != null) {
                            topics.addAll(responseData.topics);
                        }

                        socials.clear();
                        if (responseData.socials != null) {
                            socials.addAll(responseData.socials);
                        }

                        others.clear();
                        if (responseData.others != null) {
                            others.addAll(responseData.others);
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
                        // Unlike the first load, this calls no showError, so content already on
                        // screen stays visible and only a toast reports the failure.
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
     * The order is adapters first, then the flag, then visibility and banner. refreshView reads
     * the list sizes, so it must run after the lists are refilled.
     */
    private void notifyDataChanged() {
        topicAdapter.notifyDataSetChanged();
        socialAdapter.notifyDataSetChanged();
        otherAdapter.notifyDataSetChanged();

        initialized = true;

        refreshView();
    }

    /**
     * initAds runs first. Then each section container is VISIBLE only when its list has at least
     * one item and GONE when it is empty.
     */
    private void refreshView() {
        initAds();

        //专题
        if (topics.size() > 0) {
            topicContainer.setVisibility(View.VISIBLE);
        } else {
            topicContainer.setVisibility(View.GONE);
        }
        //社会
        if (socials.size() > 0) {
            socialContainer.setVisibility(View.VISIBLE);
        } else {
            socialContainer.setVisibility(View.GONE);
        }
        //其他
        if (others.size() > 0) {
            otherContainer.setVisibility(View.VISIBLE);
        } else {
            otherContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every notifyDataChanged. The banner is configured again and restarted each time
     * there are ads, and hidden when there are none.
     */
    private void initAds() {
        //广告
        if (banners.size() > 0) {
            bannerView.setVisibility(View.VISIBLE);

            //计算图片大小
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int bannerWidth = size.x;

            // The height is 42% of the screen width. Math.round on a double returns a long, hence
            // the cast. Example: 1080 px wide gives 453.6, rounded to 454 px.
            int bannerHeight = (int) Math.round(bannerWidth * 0.42);

            // The existing layout params are changed and then set back on the view, so the new
            // width and height take effect.
            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.width = bannerWidth;
            layoutParams.height = bannerHeight;
            bannerView.setLayoutParams(layoutParams);

            //设置banner样式
            bannerView.setBannerStyle(1);
            //设置图片集合
            bannerView.setImages(this.banners);
            //设置轮播时间
            bannerView.isAutoPlay(true);
            // Autoplay moves to the next slide every 3000 ms.
            bannerView.setDelayTime(3000);
            //设置图片加载器
            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object model, ImageView imageView) {
                    // Each model is one element of banners, so the cast to Ads holds; Picasso
                    // loads that ad's image URL into the slide's ImageView.
                    Ads ad = (Ads) model;
                    Picasso.with(context)
                            .load(ad.image)
                            .into(imageView);
                }
            });

            bannerView.setOnBannerClickListener(
                    new OnBannerClickListener() {
                        /**
                         * position >= 1
                         */
                        @Override
                        public void OnBannerClick(int position) {
                            // Positions arrive starting at 1, so 1 is subtracted. For example, a
                            // click on position 1 reads banners.get(0).
                            Ads ad = banners.get(position - 1);

                            if (ad != null) {
                                //外链
                                if (ad.outlink.equals("1")) {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("ad", ad);
                                    intent.putExtras(bundle);
                                    intent.setClass(getContext(), AdActivity.class);
                                    startActivity(intent);
                                } else if (ad.outlink.equals("2") && ad.live != null) {
                                    //直播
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
            );
            // start is called only after images, loader, timing and click listener are all set.
            bannerView.start();
        } else {
            // With no ads the banner is hidden and never started, but onStart and onStop still
            // call its autoplay methods.
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // bannerView was assigned in onCreateView, which runs before onStart. Autoplay resumes
        // each time the fragment becomes visible.
        bannerView.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("--", "onStop");
        // Autoplay stops while the fragment is stopped and resumes in the next onStart.
        bannerView.stopAutoPlay();
    }
}
