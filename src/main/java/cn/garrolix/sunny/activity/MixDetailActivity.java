/*
 * Shows one media item passed in through the intent: its title, text, date, a grid of attachments
 * and a list of comments fetched from the video detail endpoint by the media id. initData does the
 * first load with a loading indicator, and pull-to-refresh calls refreshData; both replace the
 * shared comments list in place, and the adapter is then notified. Posting a comment adds the
 * server's returned comment to the front of that same list. Sharing builds a WeChat webpage
 * message from the media's url, title and summary and sends it through the inherited wxApi.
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
import cn.garrolix.sunny.adapter.MediaCommentListAdapter;
import cn.garrolix.sunny.adapter.MediaExtendApapter;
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

public class MixDetailActivity extends BaseActivity {
    private static final String TAG = "MixDetailActivity";

    /**
     * Detail endpoint; both loads call it with the media id as the "id" parameter.
     */
    private final String apiUrl = Application.APIURL + "/video/detail";

    /**
     * Read from the "media" extra in onCreate and used right away, so the launching intent must
     * carry it; every request and the share message take their id, url and text from it.
     */
    private Media media;

    private ShareDialog shareDialog;
    private CommentDialog commentDialog;
    private SpringView refreshLayout;
    private MediaCommentListAdapter commentAdapter;
    /**
     * The adapter holds this same instance, so it is cleared and refilled in place rather than
     * replaced. It is a LinkedList so that a new comment can be put at the front with addFirst.
     */
    private LinkedList<MediaComment> comments = new LinkedList<MediaComment>();
    /**
     * Copy of media.attachs shown by the grid adapter; stays empty when the media has no
     * attachments.
     */
    private List<MediaExtend> attachs = new LinkedList<MediaExtend>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mix_detail_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        media = (Media) getIntent().getSerializableExtra("media");
        TextView title = (TextView)findViewById(R.id.meida_title);
        TextView content = (TextView)findViewById(R.id.media_content);
        TextView created = (TextView)findViewById(R.id.media_created);
        setTitle(media.title);
        title.setText(media.title);
        content.setText(media.content);
        created.setText(media.created);

        GridView attachGridView = (GridView)findViewById(R.id.attach_gridview);
        // The adapter gets the list before it is filled, so the notify call below is what makes
        // the grid show the copied items.
        final MediaExtendApapter attachApapter = new MediaExtendApapter(this, attachs);
        attachGridView.setAdapter(attachApapter);
        // A null or empty attachment list skips the copy and leaves the grid empty.
        if(media.attachs != null && media.attachs.size() > 0) {
            attachs.addAll(media.attachs);
            attachApapter.notifyDataSetChanged();
        }
        attachGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent();
                Bundle bl = new Bundle();
                // The position indexes media.attachs directly; this works because attachs was
                // copied from it in the same order.
                bl.putSerializable("extend", media.attachs.get(position));
                it.putExtras(bl);
                it.setClass(getBaseContext(), MediaExtendPreviewActivity.class);
                startActivity(it);
            }
        });

        // Only pull-down refresh is wired; onLoadmore is empty, so pulling up loads nothing more.
        refreshLayout = (SpringView)findViewById(R.id.refresh_layout);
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

        ListView commentListView = (ListView)findViewById(R.id.comment_listview);
        commentAdapter = new MediaCommentListAdapter(this, comments, this);
        commentListView.setFocusable(false);
        commentListView.setAdapter(commentAdapter);

        // First load on entry; later loads come from the refresh listener.
        initData();
    }

    @Override
    public void initData() {
        OkHttpUtils
                .get(apiUrl)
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
                        // Clear before adding so a reload replaces the old comments; a null
                        // comments field leaves the list empty instead of keeping stale items.
                        comments.clear();
                        if(responseData.comments != null)
                            comments.addAll(responseData.comments);

                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // Only the initial load switches to the error view; a failed refresh keeps
                        // the comments already on screen.
                        showError();

                        // The checks run in order, so a missing network (type -1) wins over the
                        // exception type: an offline ConnectException shows the check-network
                        // toast, not the server-unavailable one. A ResponseException shows its own
                        // message, any other exception the timeout text, and a null exception the
                        // generic text.
                        int networkType = NetworkUtils.getNetworkType(getBaseContext());
                        if(networkType == -1) {
                            Toast.makeText(getBaseContext(),   "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        } else if(e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(),   "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        } else if(e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(),   e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        } else if(e != null){
                            Toast.makeText(getBaseContext(),   "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(),   "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void refreshData() {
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
                        // Done in onAfter rather than in onResponse so the pull-down header
                        // retracts on failure as well as on success.
                        refreshLayout.onFinishFreshAndLoad();
                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, VideoDetailResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");
                        comments.clear();
                        if(responseData.comments != null)
                            comments.addAll(responseData.comments);
                        notifyDataChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

                        int networkType = NetworkUtils.getNetworkType(getBaseContext());
                        if(networkType == -1) {
                            Toast.makeText(getBaseContext(),   "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                        } else if(e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(),   "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        } else if(e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(),   e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        } else if(e != null){
                            Toast.makeText(getBaseContext(),   "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(),   "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Single place that redraws the comment list after the shared list changes.
     */
    private void notifyDataChanged() {
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Offers two share targets in a fixed order, friend chat first and timeline second. Choosing
     * one shares to WeChat and closes the dialog.
     */
    public void onClickShare(View v) {
        List<Share> items = new ArrayList<Share>(
                Arrays.asList(
                        new Share(R.mipmap.icon_wechat_friend, "微信好友"),
                        new Share(R.mipmap.icon_wechat_timeline, "微信朋友圈")
                )
        );
        shareDialog = new ShareDialog(this, items)
                .setListener(
                        new ShareDialog.Listener() {
                            @Override
                            public void onClick(Integer scene) {
                                shareToWechat(scene);
                                // The field is assigned before show(), so it is set by the time a
                                // click arrives; the null check only guards the cancel.
                                if (shareDialog != null)
                                    shareDialog.cancel();
                            }
                        }
                );
        shareDialog.show();
    }

    public void onClickComment(View v) {
        // Opens a comment input dialog. The entered text is posted with the media id, and the
        // comment the server returns is shown at the top of the list without reloading.
        commentDialog = new CommentDialog(this, "评论内容")
                .setListener(
                        new CommentDialog.Listener() {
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
                                        // addFirst puts the new comment above the existing ones,
                                        // matching a newest-first order without refetching.
                                        comments.addFirst(responseData);
                                        commentAdapter.notifyDataSetChanged();
                                        // The dialog closes only on success; on error it stays
                                        // open and only a toast is shown.
                                        if(commentDialog != null)
                                            commentDialog.cancel();
                                        Toast.makeText(getBaseContext(),   "评论成功", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                        super.onError(isFromCache, call, response, e);
                                        int networkType = NetworkUtils.getNetworkType(getBaseContext());
                                        if(networkType == -1) {
                                            Toast.makeText(getBaseContext(),   "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                                        } else if(e instanceof ConnectException) {
                                            Toast.makeText(getBaseContext(),   "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                                        } else if(e instanceof ResponseException) {
                                            Toast.makeText(getBaseContext(),   e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        } else if(e != null){
                                            Toast.makeText(getBaseContext(),   "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getBaseContext(),   "无法连接网络", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                );
        commentDialog.show();
    }

    public void shareToWechat(Integer scene) {
        // Both checks must pass; without the app or a supported API version, nothing is sent and a
        // toast explains why.
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if(!isPaySupported) {
            Toast.makeText(getBaseContext(),  "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        // The share is a link card: the media url is the target, and title and summary become the
        // card text.
        webpage.webpageUrl = media.url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = media.title;
        msg.description = media.summary;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "img" plus the current milliseconds, e.g. 1000 gives "img1000",
        // so each request gets a different tag.
        req.transaction = buildTransaction("img");
        req.message = msg;
        // Scene 0 sends to a friend chat (WXSceneSession); any other value, such as 1, posts to
        // the timeline.
        req.scene = (scene == 0)? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Joins the type and the current time in milliseconds; a null type gives the milliseconds
     * alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
