/*
 * Shows one Media record, passed in the launching Intent under "media", with its title, content
 * and creation text, a grid of its attachments and a list of its comments. The comments come from
 * the /video/detail endpoint keyed by the media id: initData fetches them once at the end of
 * onCreate with a loading overlay, and refreshData fetches them again whenever the pull-to-refresh
 * header fires. Both handlers refill the same shared comments list that the comment adapter
 * renders, then notify it. The share button offers two WeChat targets and sends the media page as
 * a link. The comment button posts new text and puts the saved comment at the top of the list.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.MediaExtendApapter;
import cn.garrolix.sunny.adapter.MediaCommentListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaComment;
import cn.garrolix.sunny.component.http.model.MediaExtend;
import cn.garrolix.sunny.component.http.model.Share;
import cn.garrolix.sunny.component.http.response.VideoDetailResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.dialog.CommentDialog;
import cn.garrolix.sunny.component.views.dialog.ShareDialog;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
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

public class StoreDetailActivity extends BaseActivity {
    private static final String TAG = "StoreDetailActivity";
    /**
     * Built once per instance from Application.APIURL; initData and refreshData both query it with
     * the media id as the "id" parameter.
     */
    private final String apiUrl = Application.APIURL + "/video/detail";
    private Media media;
    /**
     * The same LinkedList instance is handed to commentAdapter, so loads clear and refill it in
     * place rather than replacing it; a LinkedList allows addFirst when a freshly posted comment
     * goes on top.
     */
    private LinkedList<MediaComment> comments = new LinkedList<>();
    /**
     * Starts empty and is swapped for media.attachs in onCreate before the adapter is built, so
     * the grid and its click handler index the same list.
     */
    private List<MediaExtend> attachs = new ArrayList<>();
    private SpringView refreshLayout;
    private MediaExtendApapter attachAdapter;
    private MediaCommentListAdapter commentAdapter;
    /**
     * Kept as a field so the dialog's own click callback can cancel it after the share is sent.
     */
    private ShareDialog shareDialog;
    /**
     * Kept as a field so the post callback can close the dialog once the server accepts the
     * comment.
     */
    private CommentDialog commentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("换客实体店详情");
        // The extra is cast straight to Media; the fields read below and the id used by every
        // request come from this object.
        media = (Media) getIntent().getSerializableExtra("media");

        // Only a non-null attachment list replaces the default, so the grid gets an empty list
        // rather than null when there are no attachments.
        if (media != null && media.attachs != null) {
            attachs = media.attachs;
        }

        TextView title = (TextView) findViewById(R.id.meida_title);
        TextView content = (TextView) findViewById(R.id.media_content);
        TextView created = (TextView) findViewById(R.id.media_created);
        title.setText(media.title);
        content.setText(media.content);
        created.setText(media.created);

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Pulling down runs refreshData, whose onAfter ends the header animation; load-more is
        // left empty, so there is no paging.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {
            }
        });

        GridView attachGridView = (GridView) findViewById(R.id.attach_gridview);
        attachAdapter = new MediaExtendApapter(getBaseContext(), attachs);
        attachGridView.setAdapter(attachAdapter);
        attachGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions map directly onto attachs, the list the adapter was built with.
                // An "image" passes the whole MediaExtend as "extend", a "video" passes only its
                // file URL as "url", and any other type does nothing.
                MediaExtend attach = attachs.get(position);
                if (attach.type.equals("image")) {
                    Intent intent = new Intent();
                    intent.putExtra("extend", attach);
                    intent.setClass(getBaseContext(), MediaExtendPreviewActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                } else if (attach.type.equals("video")) {
                    Intent intent = new Intent();
                    intent.putExtra("url",attach.file);
                    intent.setClass(getBaseContext(), VideoPreviewActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

            }
        });

        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        commentAdapter = new MediaCommentListAdapter(this, comments, this);
        // Keeps the list itself from taking focus.
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);

        // Runs after commentAdapter exists, because the response handler notifies that adapter.
        initData();
    }

    @Override
    public void initData() {
        // The first load bypasses the cache so the opening view comes from the network; onBefore
        // shows the loading overlay and onAfter hides it on the success path and the error path
        // alike.
        OkHttpUtils
                .get(this.apiUrl)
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
            public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                Log.e(TAG, "onResponse：complete");
                // Clearing first makes each load replace the list instead of appending to it; a
                // response with null comments leaves the list empty.
                comments.clear();
                if (responseData.comments != null) {
                    comments.addAll(responseData.comments);
                }
                notifyDataChanged();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // showError marks the screen as failed before the message is chosen.
                showError();
                // The checks run in order. A network type of -1 wins over any exception. Next
                // comes ConnectException, then ResponseException, which shows its own message. Any
                // other exception gets the timeout text, and a missing exception gets the generic
                // text.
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
        // Unlike initData, no cache mode is set, so the library default applies; it shows no
        // loading overlay and does not call showError, since the refresh header already shows
        // progress.
        OkHttpUtils
                .get(this.apiUrl)
                .params("id", media.id)
                .execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                // onAfter is reached after both outcomes, so the header is released whether the
                // refresh worked or failed.
                refreshLayout.onFinishFreshAndLoad();
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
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
     * The single place where comment list changes reach the list view after a load.
     */
    private void notifyDataChanged() {
        commentAdapter.notifyDataSetChanged();
    }

    public void onClickShare(View v) {
        // The order of these items sets the position passed to shareToWechat: tapping the second
        // item gives 1, which selects the timeline scene, while 0 selects a chat session.
        List<Share> items = new ArrayList<>(Arrays.asList(
                new Share(R.mipmap.icon_wechat_friend, "微信好友"),
                new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")
        ));
        this.shareDialog = new ShareDialog(StoreDetailActivity.this, items).setListener(new ShareDialog.Listener() {
            @Override
            public void onClick(Integer position) {
                shareToWechat(position);
                // The share is sent before the dialog closes; the null check guards the field the
                // callback reads.
                if (shareDialog != null) {
                    shareDialog.cancel();
                }
            }
        });
        this.shareDialog.show();
    }

    public void onClickComment(View v) {
        // The text typed in the dialog is posted with the media id to /video/comment-save, and the
        // server's saved MediaComment comes back as the response.
        this.commentDialog = new CommentDialog(StoreDetailActivity.this, "评论内容").setListener(new CommentDialog.Listener() {
            @Override
            public void commentContent(String content) {
                OkHttpUtils
                        .post(Application.APIURL + "/video/comment-save")
                        .params("id", media.id)
                        .params("content", content)
                        .execute(new JsonCallback<MediaComment>(MediaComment.class, getApplicationContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, MediaComment responseData, Request request, Response response) {
                        // The returned comment goes in front without refetching, and the dialog
                        // closes only here, so after a failed post it stays open with the typed
                        // text.
                        comments.addFirst(responseData);
                        commentAdapter.notifyDataSetChanged();
                        if (commentDialog != null) {
                            commentDialog.cancel();
                        }
                        Toast.makeText(getBaseContext(), "评论成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Error messages follow the same order as the detail loads.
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
        this.commentDialog.show();
    }

    public void shareToWechat(Integer type) {
        // wxApi is the inherited WeChat handle; sharing needs the app installed and its API
        // supported, or only a toast is shown.
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if (!isPaySupported) {
            Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            // The message is a web page link to media.url, titled with media.title and described
            // with media.summary.
            webpage.webpageUrl = media.url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = media.title;
            msg.description = media.summary;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction tag is "img" followed by the current millisecond time, for example
            // "img12345", which gives each request its own tag.
            req.transaction = buildTransaction("img");
            req.message = msg;
            // Any value other than 0, including 1 from the second share item, goes to the
            // timeline.
            req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            wxApi.sendReq(req);
        }
    }

    private String buildTransaction(final String type) {
        // A null type yields the bare timestamp; otherwise the type is prefixed, so "img" and
        // 12345 give "img12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
