/*
 * Shows one media item passed in through the intent, loads its comments from the detail endpoint,
 * and lets the user refresh them, post a comment or share the item to WeChat. onCreate fills the
 * header views from the intent's Media, wires the pull-to-refresh header to refreshData, attaches
 * the adapter to the shared comments list and then calls initData. initData and refreshData both
 * replace the whole list with the server's comments and notify the adapter. initData bypasses the
 * cache and shows a loading state, while refreshData sets no cache mode and ends the pull
 * animation instead. Posting a comment puts the returned comment at the front of the same list,
 * and sharing builds a webpage message from the media's url, title and summary.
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

public class QuestionDetailActivity extends BaseActivity {

    /**
     * Tag for the Log.e lines that trace each stage of the detail requests.
     */
    private static final String TAG = "QuestionDetailActivity";

    private SpringView refreshLayout;
    /**
     * Endpoint shared by the first load and pull-to-refresh; the media id is sent as the "id"
     * parameter.
     */
    private final String apiUrl = Application.APIURL + "/video/detail";
    /**
     * Kept in a field so the dialog's own listener can cancel it after an option is handled.
     */
    private ShareDialog shareDialog;
    /**
     * Kept in a field so the post callback can close the dialog once the server accepts the
     * comment.
     */
    private CommentDialog commentDialog;

    private Media media;
    private MediaCommentListAdapter commentAdapter;
    /**
     * The adapter holds this same list, so it is only changed in place with clear, addAll and
     * addFirst; assigning a new list to the field would leave the adapter showing the old one. It
     * is a LinkedList so a new comment can go to the front with addFirst.
     */
    private LinkedList<MediaComment> comments = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry a Serializable Media under "media"; without it media is null and
        // the next line throws a NullPointerException.
        media = (Media) getIntent().getSerializableExtra("media");
        setTitle(media.title);

        TextView title = (TextView) findViewById(R.id.meida_title);
        TextView content = (TextView) findViewById(R.id.media_content);
        TextView created = (TextView) findViewById(R.id.media_created);

        title.setText(media.title);
        content.setText(media.content);
        created.setText(media.created);

        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        refreshLayout.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            // Left empty: the whole comment list comes back from a single detail request, so there
            // is no further page to load.
            @Override
            public void onLoadmore() {

            }
        });

        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        commentAdapter = new MediaCommentListAdapter(this, comments, this);
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);

        // Runs after the adapter is attached, so the notify in the response callback has an
        // adapter to update.
        initData();
    }

    @Override
    public void initData() {
        // NO_CACHE makes the first display come from the server rather than from a stored
        // response.
        OkHttpUtils.get(apiUrl)
                .params("id", media.id)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // The loading state opened here is closed by hideLoading in onAfter.
                        showLoading();
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, okhttp3.Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                        hideLoading();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, @Nullable okhttp3.Response response) {
                        Log.e(TAG, "onResponse：complete");
                        // Clearing first makes a reload replace the list instead of appending to
                        // it. For example, with 5 comments shown and 3 returned, the list goes 5
                        // to 0 to 3. A null comments field leaves the list empty.
                        comments.clear();
                        if (responseData.comments != null) {
                            comments.addAll(responseData.comments);
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Switches to the error state before the toast explains the cause.
                        showError();

                        // The checks run in order, so a device with no network (type -1) gets the
                        // check-network message even when e is a ConnectException. Next comes an
                        // unreachable server, then a ResponseException shown with its own message,
                        // then any other exception reported as a timeout, and finally a null
                        // exception, which gets the generic message.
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
        // The same request as initData, but without a cache mode or a loading overlay; the pull
        // header shows progress instead.
        OkHttpUtils.get(apiUrl)
                .params("id", media.id)
                .execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, okhttp3.Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                        // Ends the pull animation in onAfter so it stops after both success and
                        // failure.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, @Nullable okhttp3.Response response) {
                        Log.e(TAG, "onResponse：complete");

                        comments.clear();
                        if (responseData.comments != null) {
                            comments.addAll(responseData.comments);
                        }
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                        // No showError here, so a failed refresh keeps the comments already shown
                        // and only raises a toast.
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
     * Single place where the adapter is told that the shared list has changed.
     */
    private void notifyDataChanged() {
        commentAdapter.notifyDataSetChanged();
    }

    public void onClickShare(View v) {
        // The order of these items fixes the position handed to shareToWechat: 0 is a friend chat
        // and 1 is the timeline.
        List<Share> items = new ArrayList<>(Arrays.asList(
                new Share(R.mipmap.icon_wechat_friend, "微信好友"),
                new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")
        ));
        // A new dialog is built on each click and stored in the field, so the listener cancels the
        // one that is currently showing.
        shareDialog = new ShareDialog(this, items)
                .setListener(new ShareDialog.Listener() {
                    @Override
                    public void onClick(Integer position) {
                        shareToWechat(position);

                        // The dialog is closed after the share request is handed off, whatever
                        // shareToWechat did.
                        if (shareDialog != null)
                            shareDialog.cancel();
                    }
                });
        shareDialog.show();

    }

    public void onClickComment(View v) {

        commentDialog = new CommentDialog(this, "内容")
                .setListener(new CommentDialog.Listener() {
                    @Override
                    public void commentContent(String content) {
                        // Posts the media id and the typed text; the reply is parsed as the single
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
                                    public void onResponse(boolean isFromCache, MediaComment responseData, Request request, @Nullable okhttp3.Response response) {

                                        // Puts the new comment at the top of the list without
                                        // fetching the list again.
                                        comments.addFirst(responseData);
                                        commentAdapter.notifyDataSetChanged();

                                        // The dialog is cancelled only on success; on error it
                                        // stays open and only the toast appears.
                                        if (commentDialog != null)
                                            commentDialog.cancel();

                                        Toast.makeText(getBaseContext(),"评论成功",Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(boolean isFromCache, Call call, @Nullable okhttp3.Response response, @Nullable Exception e) {
                                        super.onError(isFromCache, call, response, e);

                                        // Same error order as the loads: no network first, then
                                        // unreachable server, then the server's own message, then
                                        // timeout, then generic.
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

        // Both checks must pass; otherwise the user is told and no request is built.
        if (!(wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI())) {
            Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
            return;
        }

        WXWebpageObject webModel = new WXWebpageObject();
        // The shared item is a link to media.url, titled and described from the same Media.
        webModel.webpageUrl = media.url;

        WXMediaMessage mediaMessage = new WXMediaMessage(webModel);
        mediaMessage.title = media.title;
        mediaMessage.description = media.summary;

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // Tags the request so it can be matched later, for example "img" followed by the current
        // milliseconds, as in img1234567890123.
        req.transaction = buildTransaction("img");
        req.message = mediaMessage;
        // Only position 0 goes to a chat; every other value, such as 1, goes to the timeline.
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        wxApi.sendReq(req);
    }

    // 构造一个带时间戳的transaction标识
    private String buildTransaction(final String type) {
        // A null type yields just the milliseconds; otherwise the type is prefixed, so two calls
        // in different milliseconds give different tags.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

}
