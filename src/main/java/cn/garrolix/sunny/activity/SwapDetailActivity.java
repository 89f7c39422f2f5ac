/*
 * Shows the details of one media item that arrives as the "media" Intent extra: title, content,
 * creation time, author, module, an attachment grid and a comment list. Comments are loaded from
 * the detail endpoint by the item's id, once when the screen opens and again on each
 * pull-to-refresh. Each successful load replaces the contents of the shared comments list in place
 * and then notifies its adapter. A comment dialog posts new text and puts the returned comment at
 * the top of the list, and a share dialog sends the item's link to WeChat as a chat message or a
 * timeline post. The comments list is the same object the adapter holds, so every change to it is
 * made in place and the list is never reassigned.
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
import android.widget.ImageView;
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
import cn.garrolix.sunny.component.http.model.MediaModule;
import cn.garrolix.sunny.component.http.model.Share;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.response.VideoDetailResponse;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.dialog.CommentDialog;
import cn.garrolix.sunny.component.views.dialog.ShareDialog;
import cn.garrolix.sunny.component.views.refresh.RefreshHeader;

import com.liaoinstan.springview.widget.SpringView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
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

public class SwapDetailActivity extends BaseActivity {

    /**
     * Log tag used only by the request callbacks below.
     */
    private static final String TAG = "StoreDetailActivity";

    /**
     * Detail endpoint shared by initData and refreshData; both send the media id as the "id" query
     * parameter.
     */
    private final String apiUrl = Application.APIURL + "/video/detail";

    /**
     * Set once in onCreate from the Intent; later requests use its id, and sharing uses its url,
     * title and summary.
     */
    private Media media;
    /**
     * Kept as a field so that refreshData's onAfter can stop the pull animation.
     */
    private SpringView refreshLayout;
    /**
     * Kept as a field so the share listener can close the dialog; each tap on share replaces it.
     */
    private ShareDialog shareDialog;
    /**
     * Kept as a field so the success callback can close the dialog; each tap on comment replaces
     * it.
     */
    private CommentDialog commentDialog;

    private MediaCommentListAdapter commentAdapter;
    private MediaExtendApapter attachAdapter;

    /**
     * The adapter receives this exact instance, so updates clear, add or addFirst into it. A
     * LinkedList is used so a new comment can be put at the front.
     */
    private LinkedList<MediaComment> comments = new LinkedList<>();
    /**
     * Starts empty so the grid adapter gets a list even without attachments; onCreate may replace
     * it before the adapter is built.
     */
    private List<MediaExtend> attachs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("同城换客详情");
        Intent intent = getIntent();
        media = (Media) intent.getSerializableExtra("media");
        // Must run before the grid adapter is created at the attachment step, or the adapter and
        // the click handler would refer to different lists.
        if (media != null && media.attachs != null) {
            attachs = media.attachs;
        }
        TextView title = (TextView) findViewById(R.id.meida_title);
        TextView content = (TextView) findViewById(R.id.media_content);
        TextView created = (TextView) findViewById(R.id.media_created);
        ImageView userAvatar = (ImageView) findViewById(R.id.user_avatar);
        TextView userName = (TextView) findViewById(R.id.user_name);
        title.setText(media.title);
        content.setText(media.content);
        created.setText(media.created);
        if (media.user != null) {
            User user = media.user;
            if (user.name != null) {
                userName.setText(user.name);
            }
            // A null or empty avatar leaves the layout's default image in place.
            if (user.avatar != null && !user.avatar.isEmpty()) {
                // The avatar arrives as a URL, as in the swap list.
                Picasso.with(this).load(user.avatar).placeholder(R.mipmap.ic_no_avatar).into(userAvatar);
            }
        }
        TextView moduleName = (TextView) findViewById(R.id.module_name);
        if (media.module != null) {
            MediaModule module = media.module;
            if (module.name != null) {
                moduleName.setText(module.name);
            }
        }
        //刷新
        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Only pull-down refresh does any work; load-more is left empty.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
            @Override
            public void onLoadmore() {
            }
        });
        //图片
        GridView attachGridView = (GridView) findViewById(R.id.attach_gridview);
        attachAdapter = new MediaExtendApapter(getBaseContext(), attachs);
        attachGridView.setAdapter(attachAdapter);
        attachGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, so clicks map to the
                // tapped item. Types other than "image" and "video" do nothing.
                MediaExtend attach = attachs.get(position);
                if (attach.type.equals("image")) {
                    Intent intent = new Intent();
                    // Images are passed to the preview screen as the whole attachment object.
                    intent.putExtra("extend", attach);
                    intent.setClass(getBaseContext(), MediaExtendPreviewActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (attach.type.equals("video")) {
                    Intent intent = new Intent();
                    // Videos are passed only as the file URL under the "url" key.
                    intent.putExtra("url", attach.file);
                    intent.setClass(getBaseContext(), VideoPreviewActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        //评论
        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        commentAdapter = new MediaCommentListAdapter(this, comments, this);
        // Keeps the comment list from taking focus away from the views above it.
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);
        // Called last, because its success callback notifies commentAdapter, which must already
        // exist.
        initData();
    }

    @Override
    public void initData() {
        // NO_CACHE makes the first load always go to the network; refreshData sets no cache mode
        // and so uses the library default.
        OkHttpUtils.get(apiUrl)
                .params("id", media.id)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // Paired with hideLoading in onAfter, which runs after either success or
                        // error, so the loading view is always dismissed.
                        showLoading();
                        Log.e(TAG, "onResponse：before");
                    }
                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData,
                                        Call call, @Nullable Response response, @Nullable Exception e) {
                        hideLoading();
                        Log.e(TAG, "onResponse：after");
                    }
                    @Override
                    public void onResponse(boolean isFromCache, VideoDetailResponse responseData,
                                           Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        // The response replaces the list rather than merging into it. For example,
                        // 3 shown comments and a response with 2 leave 2; a null comments field
                        // leaves an empty list.
                        comments.clear();
                        if (responseData.comments != null) {
                            comments.addAll(responseData.comments);
                        }
                        notifyDataChanged();
                    }
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response,
                                        @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Only the first load shows the error state; a failed refresh keeps the
                        // current comments and just shows a toast.
                        showError();
                        // Checks are ordered: no network (type -1) wins over any exception, then
                        // ConnectException, then a ResponseException's own message, then any other
                        // exception is treated as a timeout, and a null exception gets a generic
                        // message. An offline device that raised ConnectException therefore gets
                        // the check-network message.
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
        // Same request and list update as initData, but without the loading overlay or the error
        // state; the pull header serves as the progress indicator.
        OkHttpUtils.get(apiUrl)
                .params("id", media.id)
                .execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }
                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData,
                                        Call call, @Nullable Response response, @Nullable Exception e) {
                        // Runs after success or failure, so the pull header always springs back.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }
                    @Override
                    public void onResponse(boolean isFromCache, VideoDetailResponse responseData,
                                           Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        comments.clear();
                        if (responseData.comments != null) {
                            comments.addAll(responseData.comments);
                        }
                        notifyDataChanged();
                    }
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response,
                                        @Nullable Exception e) {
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
     * Single point where comment-list changes reach the adapter.
     */
    private void notifyDataChanged() {
        commentAdapter.notifyDataSetChanged();
    }

    public void onClickShare(View v) {
        // Order matters: index 0 (friends) and index 1 (timeline) are the positions shareToWechat
        // maps to a chat or a timeline scene.
        List<Share> items = new ArrayList<>(Arrays.asList(
                new Share(R.mipmap.icon_wechat_friend, "微信好友"),
                new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")));
        shareDialog = new ShareDialog(this, items).setListener(new ShareDialog.Listener() {
            @Override
            public void onClick(Integer position) {
                shareToWechat(position);
                // Closes the dialog after the share request is handed off, whether or not WeChat
                // was available.
                if (shareDialog != null) shareDialog.cancel();
            }
        });
        shareDialog.show();
    }
    public void onClickComment(View v) {
        // A new dialog is built on each tap, so the field always points to the one currently
        // shown.
        commentDialog = new CommentDialog(this, "评论内容").setListener(new CommentDialog.Listener() {
            @Override
            public void commentContent(String content) {
                // Posts the media id together with the typed text; the text is sent as given, with
                // no check here for empty input.
                OkHttpUtils.post(Application.APIURL + "/video/comment-save")
                        .params("id", media.id)
                        .params("content", content)
                        .execute(new JsonCallback<MediaComment>(MediaComment.class, getApplicationContext()) {
                            @Override
                            public void onBefore(BaseRequest request) {
                                super.onBefore(request);
                            }
                            @Override
                            public void onResponse(boolean isFromCache, MediaComment responseData, Request request,
                                                   Response response) {
                                // Puts the saved comment returned by the server at the top without
                                // reloading the list; the dialog closes only on success, so after
                                // a failure it stays open.
                                comments.addFirst(responseData);
                                commentAdapter.notifyDataSetChanged();
                                if (commentDialog != null) commentDialog.cancel();
                                Toast.makeText(getBaseContext(), "评论成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(boolean isFromCache, Call call, @Nullable Response response,
                                                @Nullable Exception e) {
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
        // Requires WeChat to be both installed and supporting the API; otherwise only the toast is
        // shown.
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if (isPaySupported) {
            WXWebpageObject webpage = new WXWebpageObject();
            // Shares the item as a web page link using its url, with its title and summary as the
            // card text.
            webpage.webpageUrl = media.url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = media.title;
            msg.description = media.summary;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Gives each request a distinct transaction id, "img" followed by the current
            // milliseconds.
            req.transaction = buildTransaction("img");
            req.message = msg;
            // Position 0 sends to a chat session; any other value posts to the timeline, so
            // position 1 goes to the timeline.
            req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            wxApi.sendReq(req);
        } else {
            Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
        }
    }

    // unique identify request
    private String buildTransaction(final String type) {
        // A null type yields the bare timestamp; two calls in the same millisecond return the same
        // string.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
