/*
 * Shows the user's VIP status and the packages that can be bought. initView reads the stored user
 * to show or hide the expiry row and to colour its date. initData fetches /my/vip without cache
 * and refills two lists: ads for the banner carousel and packages shown through
 * PackagetListAdapter. notifyDataChanged then rebuilds the banner and refreshes the list. Tapping
 * the expiry row opens MyVipOrderActivity, and onStart and onStop turn banner auto-play on and
 * off.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.PackagetListAdapter;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.model.UserPackage;
import cn.garrolix.sunny.component.http.response.MyVipResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MyVipActivity extends BaseActivity {
    private final static String TAG = "MyVipActivity";
    private final String apiUrl = Application.APIURL + "/my/vip";
    private User user;
    private Banner bannerView;
    public Boolean initialized = false;
    /**
     * This is the same list object handed to the adapter in onCreate. onResponse clears and
     * refills it in place instead of assigning a new list.
     */
    private List<UserPackage> packages = new ArrayList<>();
    /**
     * Holds the ads for the carousel. initAds shows the banner only when this list is non-empty.
     */
    private List<Ads> banners = new ArrayList<>();
    private PackagetListAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vip);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("VIP会员");

        bannerView = (Banner) findViewById(R.id.banner);
        //设置banner样式
        bannerView.setBannerStyle(1);

        final ListView listView = (ListView)findViewById(R.id.listview);

        adapter = new PackagetListAdapter(this,packages);

        listView.setAdapter(adapter);

        LinearLayout expiredView = (LinearLayout) findViewById(R.id.expired);

        // The click listener is attached once here, while initView only changes the row's
        // visibility.
        expiredView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(),MyVipOrderActivity.class);
                startActivity(intent);
            }
        });


        // initView runs before initData, so the expiry row shows the stored user before the
        // request's result arrives.
        initView();
        initData();
    }

    public void initView(){

        user = SharedPreference.getUser(this);

        LinearLayout expiredView = (LinearLayout) findViewById(R.id.expired);

        TextView vipEndView = (TextView) findViewById(R.id.vip_end);

        if(user != null){

            // A non-VIP user gets the row hidden, while a null user leaves the layout's default
            // visibility.
            if(user.isVip){
                expiredView.setVisibility(View.VISIBLE);
                if(user.vip_end != null){
                    vipEndView.setText(user.vip_end);
                    // Expired takes precedence and turns the date red. Otherwise an expiredon
                    // value from 1 to 9 turns it yellow: 5 gives yellow, while 0 or 10 leaves the
                    // colour unchanged.
                    if(user.expired){
                        vipEndView.setTextColor(ContextCompat.getColor(this,R.color.color_red));
                    }else if(user.expiredon > 0 && user.expiredon < 10){
                        vipEndView.setTextColor(ContextCompat.getColor(this,R.color.color_yellow));
                    }
                }
            }else{
                expiredView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initData() {

        // CacheMode.NO_CACHE makes each call go to the network rather than use a cached reply.
        OkHttpUtils.get(apiUrl).cacheMode(CacheMode.NO_CACHE).execute(new JsonCallback<MyVipResponse>(MyVipResponse.class,getBaseContext()){

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable MyVipResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, MyVipResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

                // Both lists are cleared even when the reply omits ads or packages, so a null
                // field empties that section instead of keeping the items from an earlier load.
                banners.clear();
                if(responseData.ads!=null){
                    banners.addAll(responseData.ads);
                }

                packages.clear();
                if(responseData.packages!=null){
                    packages.addAll(responseData.packages);
                }

                notifyDataChanged();

            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // showError runs before the toast. The toast order matches MyProfileNameActivity,
                // except that any other non-null exception is reported as a timeout without its
                // message.
                showError();
                int networkType = NetworkUtils.getNetworkType(getBaseContext());

                if(networkType == -1){
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                }else if(e instanceof ConnectException){
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                }else if (e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(),e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }else if(e != null){
                    Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Must run only after both lists are refilled, because initAds reads banners and the adapter
     * reads packages.
     */
    private void notifyDataChanged(){

        initAds();

        adapter.notifyDataSetChanged();
    }

    private void initAds(){

        if(banners.size() > 0){
            bannerView.setVisibility(View.VISIBLE);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int w = size.x;
            // The banner height is 0.42 of the screen width, rounded. A 1080-pixel-wide display
            // gives 1080 × 0.42 = 453.6, so the height is 454.
            int h = (int) Math.round(size.x * 0.42);

            ViewGroup.LayoutParams layoutParams= bannerView.getLayoutParams();
            layoutParams.width = w;
            layoutParams.height = h;
            bannerView.setLayoutParams(layoutParams);

            //设置图片集合
            bannerView.setImages(banners);
            //设置自动轮播
            bannerView.isAutoPlay(true);
            //设置轮播时间
            bannerView.setDelayTime(3000);

            bannerView.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(Context context, Object o, ImageView imageView) {
                    // The items are the Ads objects passed to setImages, so this cast holds, and
                    // Picasso loads each ad's image URL into the slide's view.
                    Ads ad = (Ads) o;
                    Picasso.with(getBaseContext()).load(ad.image).into(imageView);
                }
            });


            //开始轮播
            bannerView.start();

        }else{
            bannerView.setVisibility(View.GONE);
        }
    }


    /**
     * Auto-play resumes when the screen becomes visible and stops in onStop, matching the
     * isAutoPlay(true) set in initAds.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("--","onStart");
        bannerView.isAutoPlay(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("--","onStop");
        bannerView.isAutoPlay(false);
    }
}
