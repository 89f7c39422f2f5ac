/*
 * Shows one video passed in through the launching Intent as a serialized Media under the key
 * "media". onCreate sets up the player, the text panes and their expand and collapse controls,
 * then calls initData to fetch related videos and comments. initData, and refreshData on
 * pull-to-refresh, fill the shared relates and comments lists in place and call notifyDataChanged.
 * notifyDataChanged redraws both lists and shows or hides the related and donate sections. Donate,
 * comment and share open dialogs that lead to DonateActivity, a comment POST or a WeChat video
 * message. onPause and onBackPressed pass control to the player's static methods.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.MediaCommentListAdapter;
import cn.garrolix.sunny.adapter.VideoListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaComment;
import cn.garrolix.sunny.component.http.model.MediaDonate;
import cn.garrolix.sunny.component.http.model.Share;
import cn.garrolix.sunny.component.http.response.VideoDetailResponse;
import cn.garrolix.sunny.component.utils.BitmapUtils;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.dialog.CommentDialog;
import cn.garrolix.sunny.component.views.dialog.DonateDialog;
import cn.garrolix.sunny.component.views.dialog.ShareDialog;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.BitmapCallback;
import com.lzy.okhttputils.request.BaseRequest;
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

/**
 * 视频明细
 */
public class VideoDetailActivity extends BaseActivity {

    private static final String TAG = "VideoDetailActivity";

    /**
     * Built once when the activity is constructed. Both initData and refreshData call this same
     * endpoint with only the media id as a parameter.
     */
    private final String apiUrl = Application.APIURL + "/video/detail";

    /**
     * The item on screen, read from the Intent in onCreate. Its id keys every request, its url and
     * title feed the WeChat share, and its donate field drives the donate section.
     */
    private Media media;

    private LinearLayout relateContainer;

    /**
     * Filled asynchronously by the bitmap download in onCreate. It stays null until that download
     * finishes, or for good when media.image is null, and then shareToWechat sends no thumbnail.
     */
    private Bitmap shareImage;
    private SpringView refreshLayout;
    private VideoListAdapter relaterAdapter;

    private MediaCommentListAdapter commentAdapter;

    private ShareDialog shareDialog;
    private CommentDialog commentDialog;
    private DonateDialog donateDialog;

    /**
     * These two lists are the same objects handed to the adapters in onCreate. Code must change
     * them in place (clear, addAll, addFirst) and then notify, because assigning a new list would
     * leave the adapters showing the old one. comments is a LinkedList so a newly posted comment
     * can be put at the front.
     */
    private List<Media> relates = new ArrayList<>();
    private LinkedList<MediaComment> comments = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        relateContainer = (LinearLayout) findViewById(R.id.relate);

        Intent intent = getIntent();
        // The key must match the one used by callers, including the related-item click below. A
        // missing extra gives null, and the whole player and text setup is then skipped.
        media = (Media) intent.getSerializableExtra("media");

        if (media != null) {
            // UnsatisfiedLinkError from the player library is caught here, so the text, lists and
            // buttons below are still set up and only a "cannot play" toast is shown.
            try {
                JCVideoPlayerStandard jcVideoPlayerStandard = (JCVideoPlayerStandard) findViewById(R.id.jc_video);
                jcVideoPlayerStandard.setUp(media.file, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, media.title);
                if (media.image != null && !media.image.isEmpty()) {
                    Picasso.with(this).load(media.image).into(jcVideoPlayerStandard.thumbImageView);
                }
                // Auto-start only when the network type name is exactly "wifi". On any other
                // network the user must press start, so video is not downloaded on mobile data
                // unasked.
                if (NetworkUtils.getNetworkTypeName(this).equals("wifi")) {
                    jcVideoPlayerStandard.startButton.performClick();
                }
            } catch (UnsatisfiedLinkError e) {
                Toast.makeText(getBaseContext(), "无法播放", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            TextView title = (TextView) findViewById(R.id.meida_title);
            TextView summary = (TextView) findViewById(R.id.media_summary);
            TextView content = (TextView) findViewById(R.id.media_content);
            TextView created = (TextView) findViewById(R.id.media_created);

            final LinearLayout summaryContainer = (LinearLayout) findViewById(R.id.summary);
            final LinearLayout contentContinaer = (LinearLayout) findViewById(R.id.cont);

            LinearLayout expendDown = (LinearLayout) findViewById(R.id.expend_down);
            final LinearLayout expendUp = (LinearLayout) findViewById(R.id.expend_up);

            title.setText(media.title);
            summary.setText(media.summary);
            content.setText(media.content);
            created.setText(media.created);

            // With overflow set, the screen opens collapsed: the summary is shown and the full
            // content is hidden. Otherwise the full content shows at once, and the collapse
            // control is hidden because there is nothing to fold.
            if (media.overflow) {
                summaryContainer.setVisibility(View.VISIBLE);
                contentContinaer.setVisibility(View.GONE);
            } else {
                expendUp.setVisibility(View.GONE);
                summaryContainer.setVisibility(View.GONE);
                contentContinaer.setVisibility(View.VISIBLE);
            }

            // The two click handlers just swap which of the two containers is visible. The summary
            // and the full content are never shown together.
            expendDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summaryContainer.setVisibility(View.GONE);
                    contentContinaer.setVisibility(View.VISIBLE);
                }
            });

            expendUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summaryContainer.setVisibility(View.VISIBLE);
                    contentContinaer.setVisibility(View.GONE);
                }
            });

            // The image is fetched a second time here, apart from the Picasso load, to keep a
            // Bitmap for sharing. extractThumbnail scales and center-crops it to 64x64 to keep
            // WeChat thumbData small.
            if (media.image != null) {
                OkHttpUtils.get(media.image).execute(new BitmapCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, Bitmap bmp, Request request, @Nullable Response response) {
                        shareImage = ThumbnailUtils.extractThumbnail(bmp, 64, 64);
                        Log.e("大小", "" + shareImage.getByteCount());
                    }
                });
            }

        }
        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Pull-down calls refreshData. Load-more is left as a no-op, so there is no paging.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
            @Override
            public void onLoadmore() {}
        });

        ListView relateListView = (ListView) findViewById(R.id.relate_listview);
        relaterAdapter = new VideoListAdapter(getBaseContext(), relates);
        relateListView.setFocusable(false);
        relateListView.setAdapter(relaterAdapter);

        // Opens a fresh instance of this activity for the chosen related video and finishes the
        // current one. Browsing a chain of related videos therefore keeps one detail screen on the
        // back stack instead of stacking them.
        relateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("media", relates.get(position));
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), VideoDetailActivity.class);
                startActivity(intent);
                VideoDetailActivity.this.finish();
            }
        });

        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        commentAdapter = new MediaCommentListAdapter(this, comments, this);
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);

        Button donateBtn = (Button) findViewById(R.id.donate_btn);
        donateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts with "10". The entered text is parsed as an integer, and
                // amounts below 1 are refused with a toast. For example "0" only shows the
                // message, while "5" starts DonateActivity with the media and amount 5.
                donateDialog = new DonateDialog(VideoDetailActivity.this, "10")
                    .setListener(new DonateDialog.Listener() {
                        @Override
                        public void commentContent(String content) {
                            Integer amount = Integer.parseInt(content);
                            if (amount < 1) {
                                Toast.makeText(VideoDetailActivity.this.getBaseContext(), "请输入正确的金额,金额最小为1元", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("media", media);
                                intent.putExtras(bundle);
                                intent.putExtra("amount", amount);
                                intent.setClass(VideoDetailActivity.this, DonateActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                donateDialog.show();
            }
        });

        initData();
    }

    @Override
    public void initData() {
        // The first load uses NO_CACHE, so it always goes to the network. It is wrapped in
        // showLoading and hideLoading. hideLoading sits in onAfter so the loading view is cleared
        // whether the request succeeds or fails.
        OkHttpUtils.get(apiUrl)
            .params("id", media.id)
            .cacheMode(CacheMode.NO_CACHE)
            .execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    showLoading();
                    Log.e(TAG, "onResponse：before");
                }
                @Override
                public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response rawResponse, @Nullable Exception e) {
                    hideLoading();
                    Log.e(TAG, "onResponse：after");
                }
                @Override
                public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    // The lists are replaced, not appended, so a reload never duplicates entries.
                    // A null list in the response leaves that section empty.
                    relates.clear();
                    if (responseData.relates != null) {
                        relates.addAll(responseData.relates);
                    }
                    comments.clear();
                    if (responseData.comments != null) {
                        comments.addAll(responseData.comments);
                    }
                    notifyDataChanged();
                }
                // Unlike refreshData, a failed first load also calls showError. The toast checks
                // run in order: no network at all (type -1) wins first, then a refused connection,
                // then a ResponseException whose own message is shown. Any other exception is
                // reported as a timeout, and a null exception gets the generic text.
                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    showError();
                    if (NetworkUtils.getNetworkType(getBaseContext()) == -1) {
                        Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                    } else if (e instanceof ConnectException) {
                        Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                    } else if (e instanceof ResponseException) {
                        Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else if (e != null) {
                        Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    @Override
    public void refreshData() {
        // Same request and list handling as initData, but no cache mode is set, so the library
        // default applies. No loading view is shown, because the pull-to-refresh header already
        // shows progress. onAfter ends that header animation on success and failure alike.
        OkHttpUtils.get(apiUrl)
            .params("id", media.id)
            .execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    Log.e(TAG, "onResponse：before");
                }
                @Override
                public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response rawResponse, @Nullable Exception e) {
                    refreshLayout.onFinishFreshAndLoad();
                    Log.e(TAG, "onResponse：after");
                }
                @Override
                public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    relates.clear();
                    if (responseData.relates != null) {
                        relates.addAll(responseData.relates);
                    }
                    comments.clear();
                    if (responseData.comments != null) {
                        comments.addAll(responseData.comments);
                    }
                    notifyDataChanged();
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
                    } else if (e != null) {
                        Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    /**
     * Both adapters must be notified after the lists change, and then the section visibility is
     * recomputed from the new list sizes.
     */
    private void notifyDataChanged() {
        relaterAdapter.notifyDataSetChanged();
        commentAdapter.notifyDataSetChanged();
        refreshView();
    }

    private void refreshView() {
        // The related-videos block is hidden when the fetch returned none, so no empty heading is
        // left on screen.
        if (relates.size() > 0) {
            relateContainer.setVisibility(View.VISIBLE);
        } else {
            relateContainer.setVisibility(View.GONE);
        }

        LinearLayout donateInfo = (LinearLayout) findViewById(R.id.donate);
        LinearLayout donateButton = (LinearLayout) findViewById(R.id.donate_button_bar);
        TextView donateAmount = (TextView) findViewById(R.id.donate_amount);
        TextView donateTotal = (TextView) findViewById(R.id.donate_total);
        // Donate state comes from the Media passed in the Intent, not from the fetched response,
        // which never changes media. Reloading does not update these amounts.
        if (media.donate != null) {
            donateInfo.setVisibility(View.VISIBLE);
            donateButton.setVisibility(View.VISIBLE);
            MediaDonate donate = media.donate;
            donateAmount.setText(donate.amount);
            donateTotal.setText(donate.total);
        } else {
            donateInfo.setVisibility(View.GONE);
            donateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the clicked View only to match the click-handler shape; it is not used. Offers two
     * targets whose list positions map to WeChat scenes in shareToWechat: 0 is a friend chat, 1 is
     * the timeline. The dialog is cancelled right after sending is attempted.
     */
    public void onClickShare(View view) {
        List<Share> items = new ArrayList<Share>(
            Arrays.asList(
                new Share(R.mipmap.icon_wechat_friend, "微信好友"),
                new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")
            )
        );
        shareDialog = new ShareDialog(this, items)
            .setListener(new ShareDialog.Listener() {
                @Override
                public void onClick(Integer position) {
                    shareToWechat(position);
                    if (shareDialog != null) {
                        shareDialog.cancel();
                    }
                }
            });
        shareDialog.show();
    }

    /**
     * The comment is posted with the media id. The server's returned MediaComment is pushed to the
     * front of the list, so it shows at the top without a reload. The dialog closes only on
     * success, so after an error it stays open with the text kept.
     */
    public void onClickComment(View view) {
        commentDialog = new CommentDialog(this, "评论内容")
            .setListener(new CommentDialog.Listener() {
                @Override
                public void commentContent(String content) {
                    // The callback gets the application context rather than the activity. The
                    // error toasts follow the same order as in initData.
                    OkHttpUtils.post(Application.APIURL + "/video/comment-save")
                        .params("id", media.id)
                        .params("content", content)
                        .execute(new JsonCallback<MediaComment>(MediaComment.class, getApplicationContext()) {

                            @Override
                            public void onBefore(BaseRequest request) {
                                super.onBefore(request);
                            }

                            @Override
                            public void onResponse(boolean isFromCache, MediaComment responseData, Request request, Response response) {
                                comments.addFirst(responseData);
                                commentAdapter.notifyDataSetChanged();
                                if (commentDialog != null) {
                                    commentDialog.cancel();
                                }
                                Toast.makeText(VideoDetailActivity.this.getBaseContext(), "评论成功", Toast.LENGTH_SHORT).show();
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
                                } else if (e != null) {
                                    Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                }
            });
        commentDialog.show();
    }

    /**
     * Sharing needs WeChat installed and an API level it reports as supported; otherwise only a
     * toast is shown. The shared link is media.url, which is separate from media.file, the source
     * given to the player.
     */
    public void shareToWechat(Integer position) {
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if (!isPaySupported) {
            Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
        } else {
            WXVideoObject video = new WXVideoObject();
            video.videoUrl = media.url;

            WXMediaMessage msg = new WXMediaMessage(video);

            if (shareImage != null) {
                Log.e("结果", "" + shareImage.getByteCount());
                msg.thumbData = BitmapUtils.bmpToByteArray(shareImage, false);
            }
            msg.title = media.title;
            msg.description = "都市阳光为您推荐";

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("video");
            req.message = msg;
            // Any position other than 0 goes to the timeline. For example, tapping the second item
            // (1) posts to the timeline, and the first (0) sends to a friend chat.
            req.scene = position != 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

            Boolean result = wxApi.sendReq(req);
            Log.e("结果", "" + result);
        }
    }

    /**
     * Gives each request a transaction id made of the type followed by the current time in
     * milliseconds. A null type yields the milliseconds alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Fullscreen is detected from the window's FLAG_FULLSCREEN bit. In that state back is passed
     * to the player so it can leave fullscreen; otherwise the activity finishes directly without
     * calling the superclass.
     */
    @Override
    public void onBackPressed() {
        Boolean isFullScreen = false;
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            isFullScreen = true;
        }
        if (isFullScreen) {
            try {
                JCVideoPlayer.backPress();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        } else {
            this.finish();
        }
    }

    /**
     * Releasing all player videos here stops playback whenever the screen is left or covered. The
     * same linkage error as in onCreate is caught so pausing never throws.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            JCVideoPlayer.releaseAllVideos();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

}
