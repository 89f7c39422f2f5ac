/*
 * Shows one Media item passed in the launching Intent under the key "media": its image, title,
 * created text and a summary/full-content pair that the user can expand and collapse. It then
 * fetches related items and comments for that item's id from the detail endpoint. The fetch fills
 * the relates and comments collections in place, and those same collections back the two list
 * adapters. initData runs once from onCreate behind a loading indicator, and refreshData runs on
 * each pull-down. A 64x64 thumbnail of the image is downloaded for WeChat shares, and each
 * successfully posted comment is put at the top of the comment list.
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
import android.widget.AdapterView;
import android.widget.ImageView;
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
import cn.garrolix.sunny.component.http.model.Share;
import cn.garrolix.sunny.component.http.response.VideoDetailResponse;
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
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ImageDetailActivity extends BaseActivity {

    private static final String TAG = "ImageDetailActivity";
    /**
     * Built from Application.APIURL when the instance is constructed, and shared by initData and
     * refreshData, which both send the media id as the "id" query parameter.
     */
    private final String apiUrl = Application.APIURL + "/video/detail";

    private SpringView refreshLayout;
    private MediaCommentListAdapter commentAdapter;
    private VideoListAdapter relaterAdapter;
    private LinearLayout relateContainer;
    /**
     * The same list object is handed to relaterAdapter in onCreate, and the activity only ever
     * clears and refills it in place before notifying that adapter.
     */
    private List<Media> relates = new ArrayList<>();
    /**
     * A LinkedList so that a freshly posted comment can be inserted at the front with addFirst.
     */
    private LinkedList<MediaComment> comments = new LinkedList<>();
    private Media media;
    private ShareDialog shareDialog;
    private CommentDialog commentDialog;
    /**
     * A 64x64 thumbnail set once the background download finishes; until then it is null and
     * shares are sent without thumbData.
     */
    private Bitmap shareImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        relateContainer = (LinearLayout) findViewById(R.id.relate);

        // Null when the extra is absent, in which case all the header view setup below is skipped;
        // initData still reads media.id, so the screen depends on this extra being present.
        media = (Media) getIntent().getSerializableExtra("media");

        if (media != null) {
            ImageView image = (ImageView) findViewById(R.id.meida_image);
            final TextView title = (TextView) findViewById(R.id.meida_title);
            final TextView summary = (TextView) findViewById(R.id.media_summary);
            final TextView content = (TextView) findViewById(R.id.media_content);
            TextView created = (TextView) findViewById(R.id.media_created);

            // With no image URL the ImageView is hidden rather than left empty.
            if (media.image != null) {
                Picasso.with(this).load(media.image).into(image);
            } else {
                image.setVisibility(View.GONE);
            }

            // A second, separate download of the same URL, done to get a Bitmap in memory;
            // extractThumbnail scales and center-crops it to 64x64 pixels for the share thumbnail.
            if (media.image != null) {
                OkHttpUtils
                        .get(media.image)
                        .execute(new BitmapCallback() {
                            @Override
                            public void onResponse(boolean isFromCache, Bitmap bmp, Request request, @Nullable Response response) {
                                shareImage = ThumbnailUtils.extractThumbnail(bmp, 64, 64);
                                Log.e("大小", "" + shareImage.getByteCount());
                            }
                        });
            }
            final LinearLayout summaryContainer = (LinearLayout) findViewById(R.id.summary);
            final LinearLayout contentContinaer = (LinearLayout) findViewById(R.id.cont);
            final LinearLayout expendDown = (LinearLayout) findViewById(R.id.expend_down);
            final LinearLayout expendUp = (LinearLayout) findViewById(R.id.expend_up);

            title.setText(media.title);
            summary.setText(media.summary);
            content.setText(media.content);
            created.setText(media.created);

            // Overflowing text starts collapsed, showing the summary block. Otherwise the full
            // content is shown and the collapse control is hidden because there is nothing to
            // collapse.
            if (media.overflow) {
                summaryContainer.setVisibility(View.VISIBLE);
                contentContinaer.setVisibility(View.GONE);
            } else {
                expendUp.setVisibility(View.GONE);
                summaryContainer.setVisibility(View.GONE);
                contentContinaer.setVisibility(View.VISIBLE);
            }

            // Expanding swaps the summary block for the full content; the collapse listener below
            // does the reverse, so exactly one of the two blocks is visible after either click.
            expendDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    summaryContainer.setVisibility(View.GONE);
                    contentContinaer.setVisibility(View.VISIBLE);
                }
            });

            expendUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    summaryContainer.setVisibility(View.VISIBLE);
                    contentContinaer.setVisibility(View.GONE);
                }
            });
        }

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        // Only pull-to-refresh is wired; the load-more callback below is empty, so this screen has
        // no paging.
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

        ListView relateListView = (ListView) findViewById(R.id.relate_listview);
        relaterAdapter = new VideoListAdapter(getBaseContext(), relates);
        relateListView.setFocusable(false);
        relateListView.setAdapter(relaterAdapter);

        relateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped related item opens VideoDetailActivity with that Media under the same
                // "media" key. finish() then removes this screen, so Back does not return to it.
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putSerializable("media", relates.get(position));
                intent.putExtras(b);
                intent.setClass(getBaseContext(), VideoDetailActivity.class);
                startActivity(intent);
                finish();
            }
        });

        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        commentAdapter = new MediaCommentListAdapter(ImageDetailActivity.this, comments, ImageDetailActivity.this);
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);

        // Called last so that both adapters exist before any response calls notifyDataChanged on
        // them.
        initData();
    }

    @Override
    public void initData() {
        // NO_CACHE forces a network fetch on first load; refreshData sets no cacheMode and so uses
        // the library's default.
        GetRequest request = OkHttpUtils.get(apiUrl)
                .params("id", media.id)
                .cacheMode(CacheMode.NO_CACHE);

        // onBefore shows the loading view and onAfter hides it on both success and failure, so the
        // indicator never stays up after the request ends.
        request.execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoading();
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // Clearing before adding makes each response replace the list rather than append.
                // A null relates or comments field leaves that list empty.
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
                // Calls showError, then picks one toast by checking in this order: no network
                // (getNetworkType returns -1), ConnectException, ResponseException with its own
                // message, any other exception, or a null exception. For example, when the device
                // is offline and the call also failed with ConnectException, the first branch wins
                // and only the network message shows.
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
        GetRequest request = OkHttpUtils.get(apiUrl)
                .params("id", media.id);

        request.execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // Ends the spring view's refresh animation whether the request succeeded or
                // failed.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // Same replace-not-append rule as initData: each list is cleared first, and a null
                // field leaves that list empty.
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
                // Unlike initData there is no showError here, so whatever content was already
                // displayed stays on screen and only a toast reports the failure.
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
     * Both adapters are notified, and then the related section's visibility is recomputed from the
     * refreshed list.
     */
    private void notifyDataChanged() {
        relaterAdapter.notifyDataSetChanged();
        commentAdapter.notifyDataSetChanged();
        refreshView();
    }

    private void refreshView() {
        // An empty related list hides the whole section, header included. For example, a response
        // whose relates field is null leaves size 0, so the container becomes GONE.
        if (relates.size() > 0) {
            relateContainer.setVisibility(View.VISIBLE);
        } else {
            relateContainer.setVisibility(View.GONE);
        }
    }

    public void onClickShare(View v) {
        // The list order defines the position passed back by the dialog: 0 is the friend chat and
        // 1 is the timeline, matching the scene choice in shareToWechat.
        List<Share> items = new ArrayList<>(Arrays.asList(
                new Share(R.mipmap.icon_wechat_friend, "微信好友"),
                new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")
        ));

        shareDialog = new ShareDialog(this, items).setListener(new ShareDialog.Listener() {
            @Override
            public void onClick(Integer position) {
                shareToWechat(position);

                // The dialog is dismissed after the share request is handed off, whatever the
                // outcome.
                if (shareDialog != null) {
                    shareDialog.cancel();
                }
            }
        });

        shareDialog.show();
    }

    public void onClickComment(View v) {
        // Each tap builds a new dialog; the submitted text is posted with the media id to the
        // comment-save endpoint.
        commentDialog = new CommentDialog(this, "评论内容").setListener(new CommentDialog.Listener() {
            @Override
            public void commentContent(String content) {
                PostRequest request = OkHttpUtils
                        .post(Application.APIURL + "/video/comment-save")
                        .params("id", media.id)
                        .params("content", content);

                request.execute(new JsonCallback<MediaComment>(MediaComment.class, getApplicationContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, MediaComment responseData, Request request, Response response) {
                        // The server's returned comment goes to the head of the list, so the
                        // newest comment shows on top without a refetch. Only the comment adapter
                        // is notified because the related list is unchanged.
                        comments.addFirst(responseData);
                        commentAdapter.notifyDataSetChanged();
                        // The dialog is closed only on success; on failure it stays open with the
                        // typed text while a toast explains the error.
                        if (commentDialog != null) {
                            commentDialog.cancel();
                        }
                        Toast.makeText(getBaseContext(), "评论成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Same ordered error-to-message mapping as the detail fetches.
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
     * 微信分享所需
     */
    public void shareToWechat(Integer type) {
        // Sharing needs the WeChat app to be installed and to report API support on the inherited
        // wxApi; otherwise only a toast is shown.
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();

        if (!isPaySupported) {
            Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            // Shares a link to media.url as a webpage object, titled with the media title and
            // given a fixed description.
            webpage.webpageUrl = media.url;
            WXMediaMessage msg = new WXMediaMessage(webpage);

            // The thumbnail is attached only if the background download has already produced it.
            if (shareImage != null) {
                Log.e("结果", "" + shareImage.getByteCount());
                msg.thumbData = BitmapUtils.bmpToByteArray(shareImage, false);
            }

            msg.title = media.title;
            msg.description = "星河视频为您推荐";

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Gives each request a unique transaction string prefixed with "video".
            req.transaction = buildTransaction("video");
            req.message = msg;
            // Position 0 from the share dialog sends to a chat session; any other value, such as
            // 1, posts to the timeline.
            req.scene = (type == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

            Boolean result = wxApi.sendReq(req);
            Log.e("结果", "" + result);
        }
    }

    private String buildTransaction(final String type) {
        // Appends the current epoch milliseconds to the type, so "video" becomes "video" followed
        // by the millisecond digits; a null type yields the digits alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
