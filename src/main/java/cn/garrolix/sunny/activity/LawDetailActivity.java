/*
 * Shows one media item passed in the launching Intent, loads its comments from the detail
 * endpoint, and lets the user pull to refresh, post a comment or share the item to WeChat.
 * onCreate fills the header text from the Media extra, wires the refresh header and the comment
 * adapter, then calls initData. initData and refreshData send the same request with the media id,
 * and each replaces the contents of the shared comments list before notifying the adapter.
 * initData shows a loading view and asks for no cache, while refreshData only ends the pull
 * animation. A posted comment is pushed onto the front of that same list, so it appears without a
 * reload.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.MediaCommentListAdapter;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaComment;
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

/**
 * showLoading, hideLoading, showError and the wxApi handle used for sharing are not declared here
 * and come from the superclass chain.
 */
public class LawDetailActivity extends BaseActivity {

    private static final String TAG = "LawDetailActivity";

    /**
     * Detail endpoint shared by initData and refreshData; both pass the media id as the "id"
     * parameter.
     */
    private final String apiUrl = Application.APIURL + "/video/detail";

    private MediaCommentListAdapter commentAdapter;
    /**
     * The one list object the adapter reads. It is only ever changed in place (clear, addAll,
     * addFirst), so the adapter keeps seeing it. LinkedList gives the cheap addFirst used for new
     * comments.
     */
    private LinkedList<MediaComment> comments = new LinkedList<>();
    /**
     * Dialogs are held in fields so their own listener callbacks can cancel them once an action
     * completes.
     */
    private CommentDialog commentDialog;
    private ShareDialog shareDialog;
    private SpringView refreshLayout;
    /**
     * Set once in onCreate and read by every request and by sharing.
     */
    private Media media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_detail);
        setTitle("律师在线详情");
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The launcher must supply a Serializable Media under the key "media". The text views just
        // below read its fields right away.
        media = (Media) getIntent().getSerializableExtra("media");

        TextView title = (TextView) findViewById(R.id.meida_title);
        TextView content = (TextView) findViewById(R.id.media_content);
        TextView created = (TextView) findViewById(R.id.media_created);
        title.setText(media.title);
        content.setText(media.content);
        created.setText(media.created);

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Only onRefresh does any work; pulling down re-requests the comments through refreshData.
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadmore() {

            }
        });

        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        // The adapter is built over the same comments list, so later in-place edits show once
        // notifyDataSetChanged is called.
        commentAdapter = new MediaCommentListAdapter(this, comments, this);
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);

        // Called last so the adapter already exists when the first response arrives.
        initData();
    }

    @Override
    public void initData() {
        // First load: NO_CACHE forces a network fetch, onBefore shows the loading view and onAfter
        // hides it again.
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
                public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    hideLoading();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    // Clearing before addAll makes each response replace the list rather than
                    // append to it. A response with null comments leaves the list empty.
                    comments.clear();
                    if(responseData.comments != null){
                        comments.addAll(responseData.comments);
                    }
                    notifyDataChanged();
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    // Only the first load swaps in the error view. A failed refresh keeps the
                    // comments already shown.
                    showError();
                    // The checks run in order, so a -1 network type gives the check-network
                    // message whatever the exception is. Otherwise a ConnectException reports the
                    // server as unavailable.
                    if(NetworkUtils.getNetworkType(getBaseContext()) == -1){
                        Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                    }
                    else if (e instanceof ConnectException) {
                        Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                    }
                    else if (e instanceof ResponseException) {
                        // A ResponseException carries its own text, which is shown as is.
                        Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                    else if (e != null) {
                        // Any other non-null exception is reported as a timeout. Only a null
                        // exception gets the generic message.
                        Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    @Override
    public void refreshData() {
        // Same request as initData, but it sets no cache mode and shows no loading view, since the
        // refresh header already gives feedback.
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
                    // onAfter is where the pull-to-refresh header is told to finish, so it is
                    // closed after success and after failure alike.
                    refreshLayout.onFinishFreshAndLoad();
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");
                    comments.clear();
                    if(responseData.comments != null){
                        comments.addAll(responseData.comments);
                    }
                    notifyDataChanged();
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    // Same message order as initData, without showError, so the existing list
                    // stays visible.
                    if(NetworkUtils.getNetworkType(getBaseContext()) == -1){
                        Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                    }
                    else if (e instanceof ConnectException) {
                        Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                    }
                    else if (e instanceof ResponseException) {
                        Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                    else if (e != null) {
                        Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    private void notifyDataChanged() {
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a fresh ShareDialog on each click. Item order matters: position 0 is the friends
     * entry and position 1 the timeline entry, matching the scene choice in shareToWechat.
     */
    public void onClickShare(View v){
        List<Share> items = new ArrayList<>(Arrays.asList(
            new Share(R.mipmap.icon_wechat_friend, "微信好友"),
            new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")
        ));
        shareDialog = new ShareDialog(this, items)
            .setListener(new ShareDialog.Listener() {
                @Override
                public void onClick(Integer position) {
                    shareToWechat(position);
                    // The dialog is closed after the share request is handed off, whether or not
                    // WeChat was available.
                    if(shareDialog != null){
                        shareDialog.cancel();
                    }
                }
            });
        shareDialog.show();
    }

    /**
     * Opens a new CommentDialog. When it delivers the typed text, that text is posted together
     * with the media id.
     */
    public void onClickComment(View v) {
        commentDialog = new CommentDialog(this, "评论内容")
                .setListener(new CommentDialog.Listener() {
                    @Override
                    public void commentContent(String content) {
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
                                    // The server's returned comment goes to the head of the list,
                                    // so it shows first without reloading the detail.
                                    comments.addFirst(responseData);
                                    commentAdapter.notifyDataSetChanged();
                                    // The dialog is cancelled only on success. On failure it stays
                                    // open and only a toast is shown.
                                    if(commentDialog != null){
                                        commentDialog.cancel();
                                    }
                                    Toast.makeText(getBaseContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                    super.onError(isFromCache, call, response, e);
                                    // Same error-message order as the detail requests.
                                    if(NetworkUtils.getNetworkType(getBaseContext()) == -1){
                                        Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                                    }
                                    else if (e instanceof ConnectException) {
                                        Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                                    }
                                    else if (e instanceof ResponseException) {
                                        Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                    else if (e != null) {
                                        Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                                    }
                                    else {
                                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    }
                });
        commentDialog.show();
    }

    public void shareToWechat(Integer type){
        // Both an installed WeChat app and API support are required; otherwise a toast is shown
        // and nothing is sent.
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if(!isPaySupported){
            Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
            return;
        }

        // The shared message is a web page card built from the media's url, title and summary.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = media.url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = media.title;
        msg.description = media.summary;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "img" followed by the current millisecond time, which gives each
        // request its own id.
        req.transaction = buildTransaction("img");
        req.message = msg;
        // The position from the dialog picks the scene: 0 sends to a chat session, and any other
        // value, such as 1, posts to the timeline.
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // A null type yields just the millisecond time as a string. Otherwise the type is used as
        // a prefix.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
