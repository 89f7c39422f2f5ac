/*
 * Shows one charity fund's detail page: its image, title, text, donation figures and a comment
 * list, all loaded from the fund-detail endpoint. onCreate wires up pull-to-refresh, the comment
 * adapter and the donate button, then calls initData. initData and refreshData both fill the
 * shared comments list and call notifyDataChanged, which redraws the header views from media
 * through initView and notifies the adapter. initView also downloads the image as a 64x64
 * thumbnail into shareImage, which shareToWechat attaches when present, and onClickComment posts
 * new comments to the head of the same list.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.MediaCommentListAdapter;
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
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class FundDetailActivity extends BaseActivity {

    private static final String TAG = "FundDetailActivity";
    /**
     * Both initData and refreshData request this same URL and differ only in cache mode and in
     * what they update.
     */
    private final String apiUrl = Application.APIURL + "/home/help/fund-detail";

    private SpringView refreshLayout;
    private MediaCommentListAdapter commentAdapter;
    private CommentDialog commentDialog;
    private ShareDialog shareDialog;
    private DonateDialog donateDialog;

    /**
     * Starts as the "media" intent extra, which may be absent, and is replaced by the server's
     * copy in initData. initView, refreshData, onClickComment and shareToWechat all read it.
     */
    private Media media;
    /**
     * This instance is handed to the adapter in onCreate. Each update therefore clears, adds or
     * prepends in place and then calls notifyDataSetChanged, instead of assigning a new list.
     */
    private LinkedList<MediaComment> comments = new LinkedList<>();

    /**
     * Stays null until the thumbnail download in initView finishes. A share before then is sent
     * without an image.
     */
    private Bitmap shareImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fund_detail);
        setTitle("爱心基金");
        // Null when the activity is started without the extra. initData then sends no id.
        media = (Media) getIntent().getSerializableExtra("media");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            // Pulling up does nothing. Only the pull-down refresh issues a request.
            @Override
            public void onLoadmore() {

            }
        });

        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        commentAdapter = new MediaCommentListAdapter(this, comments, this);
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);

        Button donateBtn = (Button)findViewById(R.id.donate_btn);
        donateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on every click and kept in the field, so the listener
                // always acts on the latest one.
                donateDialog = new DonateDialog(FundDetailActivity.this, "10").setListener(new DonateDialog.Listener() {
                    @Override
                    public void commentContent(String amountTxt) {

                        // parseInt accepts only whole-number text. For example, "20" becomes 20
                        // and opens DonateActivity, while "0" or "-3" parse but are rejected by
                        // the check below.
                        Integer amount = Integer.parseInt(amountTxt);

                        if (amount < 1) {
                            Toast.makeText(getBaseContext(), "请输入正确的金额,金额最小为1元", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent it = new Intent();
                            //把这个值放入Bundle中传递下去
                            Bundle extras = new Bundle();
                            // The fund goes along as a serializable extra and the amount as an int
                            // extra, so DonateActivity receives both the target and the sum.
                            extras.putSerializable("media", media);
                            it.putExtras(extras);

                            it.putExtra("amount", amount);

                            it.setClass(FundDetailActivity.this, DonateActivity.class);
                            startActivity(it);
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
        // The first load bypasses the cache, while refreshData uses the library's default cache
        // mode. Without a given fund no id is sent, and the server answers with the current fund.
        OkHttpUtils.get(apiUrl).params("id", media != null ? media.id : null).cacheMode(CacheMode.NO_CACHE).
                execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // The full-screen loading state is used only on the first load.
                        // refreshData relies on the SpringView header instead.
                        showLoading();
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // onAfter gets both outcomes, since its response data and exception may
                        // each be null, so the loading view is hidden after success or failure.
                        hideLoading();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");

                        // A response without media keeps the fund passed in the intent, so the
                        // header still has something to draw.
                        if (responseData.media != null) {
                            media = responseData.media;
                        }

                        // The list is cleared before adding, so a reload replaces the comments
                        // instead of appending to them. A null comments field leaves the list
                        // empty.
                        comments.clear();
                        if (responseData.comments != null) {

                            comments.addAll(responseData.comments);
                        }

                        notifyDataChanged();

                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

                        // Only the first load switches to the error view. A failed refresh keeps
                        // the current content and just shows a toast.
                        showError();

                        // The checks run in order: no network at all (type -1) wins first, then
                        // ConnectException, then a ResponseException with its own message, then
                        // any other exception, reported as a timeout, then a generic message. For
                        // example, an offline device shows the first toast even when e is a
                        // ConnectException.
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

        // Reads media.id, so this relies on a given fund or an earlier successful initData. Only
        // the comments are replaced here; media and its donation figures stay as first loaded.
        OkHttpUtils.get(apiUrl)
                .params("id", media.id)
                .execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        // This collapses the refresh header whether the request succeeded or
                        // failed. Without it the spinner would stay pulled down.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");

                        // Only comments are replaced here. The donation figures shown come from
                        // the media set by initData or by the intent.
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
     * Each call reruns initView, so every load or refresh also fetches the image and the share
     * thumbnail again.
     */
    private void notifyDataChanged() {
        initView();

        commentAdapter.notifyDataSetChanged();
    }

    /**
     * The views are looked up on each call rather than kept in fields. Every line below
     * dereferences media, so it must be set before this runs.
     */
    private void initView() {

        ImageView image = (ImageView)findViewById(R.id.meida_image);
        TextView title = (TextView)findViewById(R.id.meida_title);
        TextView content = (TextView)findViewById(R.id.media_content);
        TextView created = (TextView)findViewById(R.id.media_created);

        TextView donateAmount = (TextView)findViewById(R.id.donate_amount);
        TextView donateTotal = (TextView)findViewById(R.id.donate_total);

        // With a null or empty image URL the ImageView is hidden. Otherwise Picasso loads the
        // picture asynchronously.
        if (media.image == null || media.image.isEmpty()) {
            image.setVisibility(View.GONE);
        } else {
            Picasso.with(this).load(media.image).into(image);
        }

        // The donation figures are written only when the fund carries a donate object. Otherwise
        // the two TextViews keep whatever they showed before.
        if (media.donate != null) {
            MediaDonate donate = media.donate;

            donateAmount.setText(donate.amount);
            donateTotal.setText(donate.total);
        }

        title.setText(media.title);
        content.setText(media.content);
        created.setText(media.created);

        // A second, separate download of the same URL produces a Bitmap for sharing. It completes
        // asynchronously, after initView has returned.
        if (media.image != null) {

            OkHttpUtils.get(media.image)
                    .execute(new BitmapCallback() {
                        @Override
                        public void onResponse(boolean isFromCache, Bitmap bmp, Request request, @Nullable Response response) {
                            // extractThumbnail scales and center-crops to 64x64 to keep the share
                            // payload small. At four bytes per pixel that is 16384 bytes, the
                            // figure logged below.
                            shareImage = ThumbnailUtils.extractThumbnail(bmp, 64, 64);

                            Log.e("大小", "" + shareImage.getByteCount());
                        }
                    });
        }

    }

    public void onClickShare(View view) {

        // The order of this list matters: the dialog reports index 0 for friend chat and 1 for the
        // timeline, which is how shareToWechat maps scenes.
        List<Share> items = new ArrayList<Share>(Arrays.asList(
                new Share(R.mipmap.icon_wechat_friend, "微信好友"),
                new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")
        ));

        shareDialog = new ShareDialog(this, items).setListener(new ShareDialog.Listener() {
            @Override
            public void onClick(Integer itemIndex) {
                // The share request is sent first, then the dialog is closed. The null check
                // covers a click arriving before the field is assigned.
                shareToWechat(itemIndex);

                if (shareDialog != null) {
                    shareDialog.cancel();
                }
            }
        });
        shareDialog.show();

    }

    public void onClickComment(View view) {

        // As with donations, a new dialog is built on each tap and kept in the field so the
        // success callback can close it.
        commentDialog = new CommentDialog(this, "内容").setListener(new CommentDialog.Listener() {
            @Override
            public void commentContent(String content) {


                // The new comment is posted with the fund's id, and the reply is parsed as the
                // saved MediaComment.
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

                                // The server's comment is put at the top without reloading. The
                                // next refresh replaces the list with the server's order.
                                comments.addFirst(responseData);
                                commentAdapter.notifyDataSetChanged();

                                // The dialog closes only on success. After an error it stays open
                                // with the text still entered, so the user can retry.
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

    public void shareToWechat(Integer type) {

        // wxApi is inherited. A share is attempted only when WeChat is installed and its API level
        // is supported; otherwise a toast explains why.
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if (!isPaySupported) {
            Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
        } else {

            // 初始化一个WXWebpageObject对象
            WXWebpageObject webpage = new WXWebpageObject();

            // 填写url
            webpage.webpageUrl = media.url;

            // 用WXWebpageObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(webpage);

            // 填写标题
            msg.title = media.title;
            // The fund's summary, not its full content, becomes the share card's description.
            msg.description = media.summary;

            // The thumbnail is optional. Without shareImage the card is sent with the title and
            // description only.
            if (shareImage != null) {
                msg.thumbData = BitmapUtils.bmpToByteArray(shareImage, false);
            }

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();

            // transaction字段用于唯一标识一个请求
            req.transaction = buildTransaction("img");

            req.message = msg;

            // Index 0 selects a chat with a friend. Any other index, such as 1, posts to the
            // timeline.
            req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

            // 调用api接口发送数据到微信
            wxApi.sendReq(req);

        }

    }

    /**
     * Builds a request tag from the type plus the current milliseconds; at millisecond 1234, "img"
     * gives "img1234". A null type yields the digits alone, and two calls in the same millisecond
     * get the same tag.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
