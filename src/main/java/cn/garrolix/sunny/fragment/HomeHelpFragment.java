/*
 * Builds a help home screen that fetches one JSON payload from the help endpoint and spreads it
 * over a rotating ad banner and four lists: events, questions, laws and funds. onCreateView must
 * run before any data arrives, because it binds the views, hands each adapter its backing list and
 * wires the clicks that open detail or list activities. initData makes the first request without
 * cache and behind a loading indicator, while pull-to-refresh goes through refreshData. Both
 * response handlers refill the five shared lists in place and then call notifyDataChanged. That
 * method notifies the adapters, marks the fragment initialized and rebuilds the banner and the
 * fund section's visibility, so later initData calls redraw from the lists already held instead of
 * requesting again.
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
import cn.garrolix.sunny.activity.EventListActivity;
import cn.garrolix.sunny.activity.FundDetailActivity;
import cn.garrolix.sunny.activity.FundListActivity;
import cn.garrolix.sunny.activity.LawDetailActivity;
import cn.garrolix.sunny.activity.LawListActivity;
import cn.garrolix.sunny.activity.LiveDetailActivity;
import cn.garrolix.sunny.activity.QuestionDetailActivity;
import cn.garrolix.sunny.activity.QuestionListActivity;
import cn.garrolix.sunny.activity.VideoDetailActivity;
import cn.garrolix.sunny.adapter.FundListAdapter;
import cn.garrolix.sunny.adapter.QuestionListAdapter;
import cn.garrolix.sunny.adapter.VideoListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.response.HomeHelpResponse;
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

public class HomeHelpFragment extends BaseFragment {
    private static final String TAG = "HomeFragment";
    /**
     * Both initData and refreshData request this same URL, so the two paths always receive the
     * same response type and fill the same lists.
     */
    private final String apiUrl = Application.APIURL + "/home/help";
    private LinearLayout eventContainer;
    private LinearLayout questionContainer;
    private LinearLayout lawContainer;
    private LinearLayout fundContainer;
    private Banner bannerView;
    private SpringView refreshLayout;
    private QuestionListAdapter questionAdapter;
    private VideoListAdapter eventAdapter;
    private QuestionListAdapter lawAdapter;
    private FundListAdapter fundAdapter;

    /**
     * Becomes true only inside notifyDataChanged, which runs after a successful response or a
     * redraw; a failed first load leaves it false, so the next initData call sends the request
     * again.
     */
    public Boolean initialized = false;

    /**
     * These list objects are created once and passed to the adapters in onCreateView; the response
     * handlers only clear and refill them, so the adapters keep holding the same instances that
     * get updated.
     */
    private List<Media> events = new ArrayList<Media>();
    private List<Media> questions = new ArrayList<Media>();
    private List<Media> laws = new ArrayList<Media>();
    private List<Media> funds = new ArrayList<Media>();
    private List<Ads> banners = new ArrayList<Ads>();

    /**
     * The title is stored on the instance rather than in arguments; onCreateView later uses it to
     * set the hosting activity's title.
     */
    public static HomeHelpFragment getInstance(String title) {
        HomeHelpFragment f = new HomeHelpFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The view is kept in the inherited field, and every container, list and the banner below
        // are looked up from it once, so the data methods assume this has already run.
        view  = inflater.inflate(R.layout.fragment_home_help, null);

        getActivity().setTitle(mTitle);

        eventContainer = (LinearLayout) view.findViewById(R.id.event);
        questionContainer = (LinearLayout) view.findViewById(R.id.question);
        lawContainer = (LinearLayout) view.findViewById(R.id.law);
        fundContainer = (LinearLayout) view.findViewById(R.id.fund);

        // Only pull-down refresh is handled: onRefresh starts refreshData, and onLoadmore is left
        // empty, so pulling up loads nothing more.
        refreshLayout = (SpringView)view.findViewById(R.id.refresh_layout);
        RefreshHeader refreshHeader = new RefreshHeader(getContext());
        refreshLayout.setHeader(refreshHeader);
        refreshLayout.setType(SpringView.Type.FOLLOW);
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {}
        });

        bannerView = (Banner) view.findViewById(R.id.banner);
        bannerView.setBannerStyle(1);

        // Event, question and law lists each get an empty view, so a section whose list is cleared
        // to zero items shows its placeholder instead of blank space.
        ListView eventListView = (ListView) view.findViewById(R.id.event_listview);
        LinearLayout eventEmpty = (LinearLayout) view.findViewById(R.id.event_empty);
        eventAdapter = new VideoListAdapter(getContext(), events);
        eventListView.setEmptyView(eventEmpty);
        eventListView.setFocusable(false);
        eventListView.setAdapter(eventAdapter);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                // The clicked position indexes the same list the adapter displays, so the detail
                // screen receives the exact Media item shown in that row under the key "media".
                bundle.putSerializable("media", events.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), VideoDetailActivity.class);
                startActivity(intent);
            }
        });

        ListView questionListView = (ListView) view.findViewById(R.id.question_listview);
        LinearLayout questionEmpty = (LinearLayout) view.findViewById(R.id.question_empty);
        questionAdapter = new QuestionListAdapter(getContext(), questions);
        questionListView.setFocusable(false);
        questionListView.setEmptyView(questionEmpty);
        questionListView.setAdapter(questionAdapter);
        questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                bundle.putSerializable("media", questions.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), QuestionDetailActivity.class);
                startActivity(intent);
            }
        });

        ListView lawListView = (ListView) view.findViewById(R.id.law_listview);
        LinearLayout lawEmpty = (LinearLayout) view.findViewById(R.id.law_empty);
        lawAdapter = new QuestionListAdapter(getContext(), laws);
        lawListView.setEmptyView(lawEmpty);
        lawListView.setFocusable(false);
        lawListView.setAdapter(lawAdapter);
        lawListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                bundle.putSerializable("media", laws.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), LawDetailActivity.class);
                startActivity(intent);
            }
        });

        // The fund list has no empty view; refreshView instead hides the whole fund container when
        // the fund list is empty.
        ListView fundListView = (ListView) view.findViewById(R.id.fund_listview);
        fundAdapter = new FundListAdapter(getContext(), funds);
        fundListView.setFocusable(false);
        fundListView.setAdapter(fundAdapter);
        fundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                bundle.putSerializable("media", funds.get(position));
                intent.putExtras(bundle);
                intent.setClass(getContext(), FundDetailActivity.class);
                startActivity(intent);
            }
        });

        // Each section header opens its full list activity; the bundle attached is empty, so those
        // activities receive no extras from here.
        LinearLayout eventEntry = (LinearLayout) view.findViewById(R.id.event_entry);
        eventEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getContext(), EventListActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout questionEntry = (LinearLayout) view.findViewById(R.id.question_entry);
        questionEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getContext(), QuestionListActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout fundEntry = (LinearLayout) view.findViewById(R.id.fund_entry);
        fundEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getContext(), FundListActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout lawEntry = (LinearLayout) view.findViewById(R.id.law_entry);
        lawEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                intent.putExtras(bundle);
                intent.setClass(getContext(), LawListActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * On the first call a request is made; once initialized is true, the else branch skips the
     * network and just redraws from the lists already held, for example after the view has been
     * rebuilt.
     */
    @Override
    public void initData() {
        if (!this.initialized) {
            // NO_CACHE forces the first load to come from the server; refreshData leaves the cache
            // mode at the library default.
            OkHttpUtils.get(apiUrl)
                    .cacheMode(CacheMode.NO_CACHE)
                    .execute(new JsonCallback<HomeHelpResponse>(HomeHelpResponse.class, getContext()) {

                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // The loading indicator shown here is hidden again in onAfter, which
                            // ends both the success and the error path.
                            showLoading();
                            Log.e(TAG, "onResponse：before");
                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable HomeHelpResponse responseData, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                            hideLoading();
                            Log.e(TAG, "onResponse：after");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, HomeHelpResponse responseData, Request request, @Nullable okhttp3.Response response) {
                            // A fragment left while its request ran has no context, so the response is dropped.
                            if (getContext() == null) return;
                            Log.e(TAG, "onResponse：complete");
                            // Every list is cleared before being refilled, and a missing (null)
                            // section in the response leaves that list empty rather than keeping
                            // stale items; for example, a response with funds null gives zero
                            // funds, and refreshView then hides the fund container.
                            events.clear();
                            if (responseData.events != null) {
                                events.addAll(responseData.events);
                            }
                            questions.clear();
                            if (responseData.questions != null) {
                                questions.addAll(responseData.questions);
                            }
                            laws.clear();
                            if (responseData.laws != null) {
                                laws.addAll(responseData.laws);
                            }
                            funds.clear();
                            if (responseData.funds != null) {
                                funds.addAll(responseData.funds);
                            }
                            banners.clear();
                            if (responseData.ads != null) {
                                banners.addAll(responseData.ads);
                            }
                            notifyDataChanged();
                        }

                        // super.onError runs before the context check, so the base callback still
                        // sees the error even when the fragment has been detached.
                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            if (getContext() == null) return;
                            // Unlike a failed refresh, a failed first load also switches the
                            // fragment into its error state.
                            showError();
                            // The checks run in a fixed order: a network type of -1 wins over any
                            // exception; then a ConnectException, then a ResponseException, whose
                            // own localized message is shown; then any other exception; and a null
                            // exception falls to the last toast.
                            if (NetworkUtils.getNetworkType(getContext()) == -1) {
                                Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                            }
                            else if (e instanceof ConnectException) {
                                Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                            }
                            else if (e instanceof ResponseException){
                                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                            else if (e != null) {
                                Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            // No request is made here; the adapters and banner are rebuilt from the current list
            // contents, and initialized is set again.
            this.notifyDataChanged();
        }
    }

    /**
     * Runs from the pull-down listener; it shows no loading indicator, because the refresh header
     * itself is the progress display.
     */
    private void refreshData() {
        OkHttpUtils.get(apiUrl)
                .execute(new JsonCallback<HomeHelpResponse>(HomeHelpResponse.class, getContext()) {

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    // Stopping the refresh header here rather than in onResponse lets the
                    // pull-down animation end on both success and failure.
                    @Override
                    public void onAfter(boolean isFromCache, @Nullable HomeHelpResponse responseData, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, HomeHelpResponse responseData, Request request, @Nullable okhttp3.Response response) {
                        if (getContext() == null) return;
                        Log.e(TAG, "onResponse：complete");
                        // Same in-place refill as the first load, so a refresh that returns fewer
                        // items shrinks each list rather than appending to it.
                        events.clear();
                        if (responseData.events != null) {
                            events.addAll(responseData.events);
                        }
                        questions.clear();
                        if (responseData.questions != null) {
                            questions.addAll(responseData.questions);
                        }
                        laws.clear();
                        if (responseData.laws != null) {
                            laws.addAll(responseData.laws);
                        }
                        funds.clear();
                        if (responseData.funds != null) {
                            funds.addAll(responseData.funds);
                        }
                        banners.clear();
                        if (responseData.ads != null) {
                            banners.addAll(responseData.ads);
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // A failed refresh only shows a toast and keeps the lists from the last
                        // good load on screen, since nothing here clears them.
                        if (getContext() == null) return;
                        if (NetworkUtils.getNetworkType(getContext()) == -1) {
                            Toast.makeText(getContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        }
                        else if (e instanceof ConnectException) {
                            Toast.makeText(getContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        }
                        else if (e instanceof ResponseException){
                            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                        else if (e != null) {
                            Toast.makeText(getContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(getContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Shared end point of both response handlers and of a repeated initData; the adapters must be
     * notified after the lists change so the rows match the new contents.
     */
    private void notifyDataChanged() {
        eventAdapter.notifyDataSetChanged();
        questionAdapter.notifyDataSetChanged();
        lawAdapter.notifyDataSetChanged();
        fundAdapter.notifyDataSetChanged();

        // Set even when every list came back empty, because any successful response counts as a
        // completed load.
        this.initialized = true;
        this.refreshView();
    }

    /**
     * Only the fund section's visibility depends on its list; event, question and law containers
     * stay visible and rely on their empty views.
     */
    private void refreshView() {
        this.initAds();
        if (funds.size() > 0) {
            fundContainer.setVisibility(View.VISIBLE);
        }
        else {
            fundContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilt in full on every notifyDataChanged: size, images, loader, click listener and start
     * are all applied again, and an empty banner list hides the banner entirely.
     */
    private void initAds() {
        if (banners.size() > 0) {
            bannerView.setVisibility(View.VISIBLE);

            // The banner is sized from the full display width rather than from its parent, so it
            // spans the screen width.
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int bannerWidth = size.x;
            // Height is 42 percent of the width, rounded; for a 1080-pixel-wide display, 1080 ×
            // 0.42 = 453.6, which rounds to 454 pixels.
            int bannerHeight = (int) Math.round(bannerWidth * 0.42);

            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.width = bannerWidth;
            layoutParams.height = bannerHeight;
            bannerView.setLayoutParams(layoutParams);

            // The Ads objects themselves are passed as the images, which is why the image loader
            // below receives each one as its path argument.
            bannerView.setImages(banners);
            bannerView.isAutoPlay(true);
            bannerView.setDelayTime(3000);
            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object path, ImageView imageView) {

                    // The cast holds because setImages was given the banners list, whose elements
                    // are all Ads; the ad's image field is then loaded with Picasso.
                    Ads ad = (Ads) path;

                    Picasso.with(getContext())
                            .load(ad.image)
                            .into(imageView);
                }
            });

            bannerView.setOnBannerClickListener(new OnBannerClickListener() {
                @Override
                public void OnBannerClick(int position) {
                    // The listener's position is treated as one-based: tapping the first slide
                    // gives 1, which reads banners.get(0).
                    Ads ad = banners.get(position - 1);
                    if (ad != null) {
                        // An outlink of "1" opens the ad page with the whole ad; "2" opens the
                        // live detail only when the ad carries a live object; any other value does
                        // nothing on tap.
                        if (ad.outlink.equals("1")) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ad", ad);
                            intent.putExtras(bundle);
                            intent.setClass(getContext(), AdActivity.class);
                            startActivity(intent);
                        }
                        else if (ad.outlink.equals("2") && ad.live != null) {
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
            //start banner
            bannerView.start();
        }
        else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Resumes automatic rotation when the fragment becomes visible again; bannerView already
     * exists here because onCreateView runs before onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("--", "onStart");
        //开始轮播
        bannerView.isAutoPlay(true);
    }

    /**
     * Pairs with onStart, so the banner does not keep rotating while the fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("--", "onStop");
        //结束轮播
        bannerView.isAutoPlay(false);
    }
}
