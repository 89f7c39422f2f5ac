/*
 * Shows one live item passed in the launching Intent. It plays the item's stream in a video
 * player, fills in the title, text and play count, and keeps a comment list. That list is loaded
 * from the detail endpoint on start and reloaded on pull-down or after a comment is posted. The
 * comments field is the one list shared by the adapter and every load callback; each callback
 * clears and refills it, then notifies the adapter. A 64x64 thumbnail is fetched up front so that
 * a later share to WeChat friends or timeline can attach it. Playback is released on pause.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.LiveCommentListAdapter;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Live;
import cn.garrolix.sunny.component.http.model.LiveComment;
import cn.garrolix.sunny.component.http.model.Share;
import cn.garrolix.sunny.component.http.response.LiveDetailResponse;
import cn.garrolix.sunny.component.utils.BitmapUtils;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.dialog.CommentDialog;
import cn.garrolix.sunny.component.views.dialog.ShareDialog;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.BitmapCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.GetRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class LiveDetailActivity extends BaseActivity {
    private final String TAG = "LiveDetailActivity";
    /**
     * Detail endpoint used by both initData and refreshData, each sending the item id as the "id"
     * parameter.
     */
    private final String apiUrl = Application.APIURL + "/live/detail";
    private ShareDialog shareDialog;
    private CommentDialog commentDialog;
    private LiveCommentListAdapter adapter;
    private SpringView refreshLayout;
    private Live live;
    /**
     * Backing list handed to the adapter once, at creation. It is only cleared and refilled in
     * place, never reassigned in this class, so the adapter keeps reading the same instance.
     */
    private LinkedList<LiveComment> comments = new LinkedList<>();
    /**
     * Small thumbnail for shares. It stays null until the image download in onCreate succeeds;
     * while null, shareToWechat sends the message without thumbData.
     */
    private Bitmap shareImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_detail);

        //隐藏title
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        //获得参数
        live = (Live) getIntent().getSerializableExtra("live");

        //如果直播信息存在就显示相关内容
        if (live != null) {
            // UnsatisfiedLinkError is thrown when a native method the player needs cannot be
            // linked. Catching it shows a toast and lets the screen continue with the text fields
            // and comments instead of crashing.
            try {
                JCVideoPlayerStandard videoPlayerStandard = (JCVideoPlayerStandard) findViewById(R.id.jc_video);
                videoPlayerStandard.setUp(live.stream, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, live.title);

                // The cover goes into the player's thumbnail view only for a non-null, non-empty
                // URL.
                if (live.image != null && !live.image.isEmpty()) {
                    Picasso.with(this).load(live.image).into(videoPlayerStandard.thumbImageView);
                }

                String networkTypeName = NetworkUtils.getNetworkTypeName(this);
                // Autoplay happens only when the network type name is "wifi". performClick on the
                // start button starts playback as if the user had tapped it; on any other network
                // the user must start it by hand.
                if (networkTypeName.equals("wifi")) {
                    videoPlayerStandard.startButton.performClick();
                }
            } catch (UnsatisfiedLinkError e) {
                Toast.makeText(getBaseContext(), "无法播放", Toast.LENGTH_SHORT).show();
                e.printStackTrace();

            }

            TextView titleTextView = (TextView) findViewById(R.id.live_title);
            TextView contentTextView = (TextView) findViewById(R.id.live_content);
            TextView clickNumberTextView = (TextView) findViewById(R.id.live_click_number);

            titleTextView.setText(live.title);
            contentTextView.setText(live.content);
            clickNumberTextView.setText("播放" + live.click_number + "次");
            if(null != live.image){
                //预获取分享的缩略图
                OkHttpUtils.get(live.image).execute(new BitmapCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, Bitmap bmp, Request request, @Nullable Response response) {
                        // Scales the downloaded bitmap to 64x64 so the share payload stays small,
                        // and keeps the result in shareImage for shareToWechat.
                        shareImage = ThumbnailUtils.extractThumbnail(bmp, 64, 64);
                        Log.e("大小", "" + shareImage.getByteCount());
                    }
                });
            }
        }

        //下拉刷新
        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        // Pulling down calls refreshData, whose onAfter ends the refresh animation. Load-more is
        // left empty.
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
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

        //评论列表
        final ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new LiveCommentListAdapter(this, comments);
        //不抢夺焦点，让滚动在后边的scroll view中
        listView.setFocusable(false);
        listView.setAdapter(adapter);

        // The first load goes through initData, which shows the loading view; pull-down reloads
        // use refreshData and the SpringView header instead.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initData(){
        // Loads the detail with NO_CACHE. showLoading in onBefore and hideLoading in onAfter frame
        // the request, and showError is shown on failure.
        GetRequest requestCall = OkHttpUtils.get(apiUrl)
                .params("id", live.id)
                .cacheMode(CacheMode.NO_CACHE);
        requestCall.execute(new JsonCallback<LiveDetailResponse>(LiveDetailResponse.class, getBaseContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable LiveDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, LiveDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

                // Clearing before addAll replaces the list instead of appending, so repeated loads
                // never duplicate comments. A null comments field leaves the list empty.
                comments.clear();
                if (responseData.comments != null) {
                    comments.addAll(responseData.comments);
                }
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                showError();

                // The toast is chosen in this order: a network type of -1 wins over any exception,
                // then a ConnectException, then a ResponseException with its own message, then any
                // other exception, then no exception at all. For example, with the device online,
                // an exception that is neither ConnectException nor ResponseException reaches the
                // fourth branch.
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                else if(e != null){
                    Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void refreshData() {
        // Sends the same request as initData but sets no cache mode and uses neither the loading
        // view nor the error view. onAfter finishes the SpringView refresh so the header retracts
        // once the request ends.
        GetRequest requestCall = OkHttpUtils.get(apiUrl)
                .params("id", live.id);
        requestCall.execute(new JsonCallback<LiveDetailResponse>(LiveDetailResponse.class, getBaseContext()) {

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable LiveDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, LiveDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");

                comments.clear();
                if (responseData.comments != null) {
                    comments.addAll(responseData.comments);
                }
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Uses the same message order as initData's onError.
                if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                } else if (e instanceof ResponseException) {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                else if(e != null){
                    Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*
    * 数据改变
    * */
    private void notifyDataChanged() {
        // The adapter reads the shared comments list, so it has to be notified after every clear
        // and refill.
        adapter.notifyDataSetChanged();
        refreshView();
    }

    /**
     * 更新视图
     */
    private void refreshView() {

    }

    /**
     * 点击分享
     */
    public void onClickShare(View v) {

        // The order matters: position 0 is the friends entry and 1 the timeline entry.
        // shareToWechat maps position 0 to the chat scene and any other position to the timeline.
        List<Share> items = new ArrayList<>(Arrays.asList(
                new Share(R.mipmap.icon_wechat_friend, "微信好友"),
                new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")
        ));

        shareDialog = new ShareDialog(this, items)
                .setListener(new ShareDialog.Listener() {
                    @Override
                    public void onClick(Integer position) {
                        shareToWechat(position);
                        // The share is sent before the dialog is cancelled. The null check guards
                        // the field, which is assigned when the dialog is built.
                        if (shareDialog != null) {
                            shareDialog.cancel();
                        }
                    }
                });
        shareDialog.show();
    }

    public void onClickComment(View v) {
        // Posts the entered text together with the item id. On success it reloads comments through
        // refreshData, closes the dialog and shows a toast. On failure the dialog stays open and
        // shows a toast, chosen in the same order as in the loaders.
        commentDialog = new CommentDialog(this, "评论内容").setListener(new CommentDialog.Listener() {
            @Override
            public void commentContent(String content) {
                PostRequest requestCall = OkHttpUtils.post(Application.APIURL + "/live/comment-save")
                        .params("id", live.id)
                        .params("content", content);
                requestCall.execute(new BooleanCallback(getApplicationContext()) {

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, Boolean responseData, Request request, Response response) {
                        refreshData();
                        if (commentDialog != null) {
                            commentDialog.cancel();
                        }
                        Toast.makeText(getBaseContext(), "评论成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                        else if(e != null){
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        commentDialog.show();
    }

    /**
     * 分享到微信
     */
    public void shareToWechat(Integer type) {

        // Requires both an installed WeChat and API support. If either is missing, it shows a
        // toast and returns without sending anything.
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();

        if (!isPaySupported) {
            Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
            return;
        }

        WXVideoObject video = new WXVideoObject();
        // The share carries the item's url field, not the stream played in onCreate.
        video.videoUrl = live.url;
        WXMediaMessage msg = new WXMediaMessage(video);
        if(shareImage != null){
            Log.e("结果",""+shareImage.getByteCount());
            msg.thumbData = BitmapUtils.bmpToByteArray(shareImage, false);
        }

        msg.title = live.title;
        msg.description = "星河为您推荐";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        // Type 0 selects WXSceneSession and any other value selects WXSceneTimeline; for example,
        // position 1 from the share dialog posts to the timeline.
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        Boolean result = wxApi.sendReq(req);
        Log.e("结果",""+result);
    }

    private String buildTransaction(final String type) {
        // Appends the current millisecond time to the type. For example, "video" at 1000 ms gives
        // "video1000", so requests sent at different milliseconds get different tags. A null type
        // yields just the time.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // Tests FLAG_FULLSCREEN in the window flags to decide whether the player is fullscreen. In
        // that case the press goes to JCVideoPlayer.backPress instead of finishing the screen.
        Boolean isFullScreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if(isFullScreen){
            try{

                JCVideoPlayer.backPress();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        else{
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // Releases every player whenever the screen pauses, so playback does not continue in
            // the background. UnsatisfiedLinkError is swallowed, as in onCreate.
            JCVideoPlayer.releaseAllVideos();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }
}
