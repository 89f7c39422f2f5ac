/*
 * Shows one Media item passed in the launching intent: its title, content and creation time, a
 * grid of attachments, and a list of comments. onCreate fills the fixed views from that Media and
 * wires the adapters, then initData fetches the detail endpoint by media id and refills the shared
 * comments list, which the list adapter draws once notifyDataChanged runs. Pull-down refresh
 * repeats the fetch through refreshData without the loading screen. The comment button posts a new
 * comment and puts it at the top of the list, and the share button opens a dialog whose choice
 * goes to shareToWechat. Every request and the share message read media, so the intent must carry
 * the "media" extra.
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

/**
 * 爆料详情Activity
 */
public class DiscloseDetailActivity extends BaseActivity {
    private final static String TAG = "DiscloseDetailActivity";
    /**
     * Detail endpoint used by both initData and refreshData, built once from Application.APIURL
     * when the activity is constructed.
     */
    private final String apiUrl = Application.APIURL + "/video/detail";

    /**
     * Taken from the intent; its id goes with every request, and its url, title and summary make
     * up the share message.
     */
    private Media media;
    /**
     * Kept in a field so the post callback can close the dialog after a successful save.
     */
    private CommentDialog commentDialog;
    /**
     * Kept in a field so the share listener can close the dialog after a target is picked.
     */
    private ShareDialog shareDialog;
    private MediaCommentListAdapter commentAdapter;
    private MediaExtendApapter attachAdapter;
    private SpringView refreshLayout;

    /**
     * A LinkedList, so a new comment can be put first cheaply. This same instance is handed to the
     * adapter, so it must be changed in place (clear, addAll, addFirst) and never reassigned, or
     * the adapter would keep drawing the old list.
     */
    private LinkedList<MediaComment> comments = new LinkedList<MediaComment>();
    /**
     * Starts empty and is swapped for media.attachs before the grid adapter is built, so the
     * adapter and the click handler index the same list.
     */
    private List<MediaExtend> attachs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclose_detail);

        // 左边添加back按钮
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("爆料详情");

        media = (Media) getIntent().getSerializableExtra("media");
        // Keeps the empty default when the media has no attachment list, so the grid adapter never
        // receives null.
        if(media != null && media.attachs != null){
            attachs = media.attachs;
        }

        TextView title = (TextView) findViewById(R.id.meida_title);
        TextView content = (TextView) findViewById(R.id.media_content);
        TextView created = (TextView) findViewById(R.id.media_created);

        // Only attachs is guarded above; a missing "media" extra throws here.
        title.setText(media.title);
        content.setText(media.content);
        created.setText(media.created);

        // 下拉刷新布局
        refreshLayout = (SpringView) findViewById(R.id.refresh_layout);
        refreshLayout.setHeader(new RefreshHeader(getBaseContext()));
        refreshLayout.setType(SpringView.Type.FOLLOW);
        // Only pull-down is wired to reload; onLoadmore is empty, so a pull-up does nothing.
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
                // position indexes the same list the adapter shows, so the item fetched is the
                // cell that was tapped.
                MediaExtend attach = attachs.get(position);
                // Calling equals on attach.type throws NullPointerException when type is null; any
                // type other than "image" or "video" is ignored.
                if(attach.type.equals("image")){
                    Intent intent = new Intent();
                    // Images send the whole MediaExtend as the "extend" extra, while videos below
                    // send only the file path as "url".
                    intent.putExtra("extend", attach);
                    intent.setClass(getBaseContext(), MediaExtendPreviewActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if(attach.type.equals("video")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", attach.file);
                    intent.setClass(getBaseContext(), VideoPreviewActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });

        ListView commentListView = (ListView) findViewById(R.id.comment_listview);
        // Receives the shared comments list, so later changes show up after a
        // notifyDataSetChanged.
        commentAdapter = new MediaCommentListAdapter(this, comments, this);
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);


        // Runs last, so the adapter and views are ready before any response callback fires.
        initData();
    }

    /**
     * 初次加载数据
     */
    @Override
    public void initData() {
        // NO_CACHE makes this first load always go to the network. onBefore shows the loading
        // screen and onAfter hides it again.
        OkHttpUtils.get(apiUrl)
                .params("id", media.id)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new JsonCallback<VideoDetailResponse>(VideoDetailResponse.class, getBaseContext()) {

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        showLoading();  //网络请求前显示加载界面

                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable VideoDetailResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        hideLoading(); // 网络请求结束后隐藏加载界面
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        // Replaces the list instead of appending. For example, 3 old comments and
                        // a response with 5 leave exactly 5, and a response whose comments is null
                        // leaves the list empty.
                        comments.clear();
                        if(responseData.comments != null){
                            comments.addAll(responseData.comments);
                        }
                        notifyDataChanged();    //通知适配器添加数据
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // The branches are checked in order: no network (network type -1) wins
                        // whatever e is. Next, ConnectException means the server could not be
                        // reached, and ResponseException shows the server's own message. Any other
                        // exception is reported as a timeout, and a null e gets the generic
                        // message.
                        showError();    // 显示错误界面
                        // -1 表示没有网络
                        if(NetworkUtils.getNetworkType(getBaseContext()) == -1){
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        } else if(e != null){
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 下拉刷新数据
     */
    @Override
    public void refreshData() {

        // Sets no cacheMode, so the library's default applies, and shows no loading screen; the
        // pull-down header is the only progress shown, and onAfter ends it.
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
                        // 结束刷新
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
                        notifyDataChanged();    //通知适配器添加数据
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Unlike initData, no showError is called, so the comments already shown
                        // stay visible and only a toast explains the failure.
                        if(NetworkUtils.getNetworkType(getBaseContext()) == -1){
                            Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        } else if(e != null){
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 通知适配器数据有所改变
     */
    private void notifyDataChanged() {
        // The adapter reads the shared comments list, so a notify is all that is needed after it
        // changes.
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * 点击分享按钮触发事件
     * @param v 点击的View
     */
    public void onClickShare(View v){
        // The order of these items sets the positions the listener passes on: 0 for friends and 1
        // for the timeline, which shareToWechat relies on.
        List<Share> items = new ArrayList<Share>(Arrays.asList(
            new Share(R.mipmap.icon_wechat_friend, "微信好友"),
            new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")
        ));
        // A new dialog is built on every click and overwrites the field; the field is set before
        // show(), so it is not null by the time the listener runs.
        shareDialog = new ShareDialog(DiscloseDetailActivity.this, items)
            .setListener(new ShareDialog.Listener() {
                             @Override
                             public void onClick(Integer position) {
                                 shareToWechat(position);

                                 if(shareDialog != null){
                                     shareDialog.cancel();
                                 }
                             }
                         }
            );
        shareDialog.show();
    }
    /**
     * 点击评论按钮触发事件
     * @param v 点击的View
     */
    public void onClickComment(View v){
        // A new dialog per click, with the prompt text as its second argument; its listener runs
        // once the user submits content.
        commentDialog = new CommentDialog(DiscloseDetailActivity.this, "评论内容").setListener(new CommentDialog.Listener() {
            @Override
            public void commentContent(String content) {

                // Posts the media id and the typed text; the parsed reply is the saved comment.
                OkHttpUtils.post(Application.APIURL + "/media/comment-save")
                        .params("id", media.id)
                        .params("content", content)
                        .execute(new JsonCallback<MediaComment>(MediaComment.class, getApplicationContext()) {

                            @Override
                            public void onBefore(BaseRequest request) {
                                super.onBefore(request);
                            }

                            @Override
                            public void onResponse(boolean isFromCache, MediaComment responseData, Request request, Response response) {
                                // Putting the saved comment first shows it at the top without
                                // another fetch. The dialog is only closed here, so this code
                                // leaves it open when the save fails.
                                comments.addFirst(responseData);
                                commentAdapter.notifyDataSetChanged();
                                if (commentDialog != null) {
                                    commentDialog.cancel();
                                }
                                Toast.makeText(getBaseContext(), "评论成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                // Uses the same message order as initData; the comment dialog is
                                // not closed here.
                                super.onError(isFromCache, call, response, e);
                                if(NetworkUtils.getNetworkType(getBaseContext()) == -1){
                                    Toast.makeText(getBaseContext(), "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                                } else if (e instanceof ConnectException) {
                                    Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                                } else if (e instanceof ResponseException) {
                                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                } else if(e != null){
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
     * 分享至微信
     */
    public void shareToWechat(Integer type) {
        // 检测是否安装了微信，且版本是否支持
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        // Sharing needs WeChat installed and an API version it supports; otherwise only a toast is
        // shown.
        if (!isPaySupported) {
            Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            // Sends a web page link built from the media's url, title and summary, not the
            // attachments.
            webpage.webpageUrl = media.url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = media.title;
            msg.description = media.summary;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction is "img" followed by the current millisecond count, e.g.
            // "img123456".
            req.transaction = buildTransaction("img");
            req.message = msg;
            // 分享到微信
            if(type == 0)   // 微信好友
                req.scene = SendMessageToWX.Req.WXSceneSession;
            else    // 微信朋友圈
                req.scene =  SendMessageToWX.Req.WXSceneTimeline;
            wxApi.sendReq(req);
        }
    }

    /**
     * A null type gives the millisecond count alone, and any other value is used as a prefix. Two
     * calls with the same type in the same millisecond return the same string.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
