/*
 * Lists comments on a Yue, each row showing reply text, the author's avatar and name, the comment
 * and its date. Every row's reply button opens a CommentDialog whose text is posted with the
 * comment's id. On success the dialog closes and the owning YueDetailActivity is asked to refresh,
 * instead of the row being updated here. Failures are reported with a toast chosen by network
 * state and exception type, and the commentDialog field is shared by all rows.
 */
package cn.garrolix.sunny.adapter;

import cn.garrolix.sunny.Application;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.YueDetailActivity;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.model.YueComment;
import cn.garrolix.sunny.component.utils.NetworkUtils;
import cn.garrolix.sunny.component.views.dialog.CommentDialog;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.squareup.picasso.Picasso;

import java.net.ConnectException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class YueCommentListAdapter extends BaseAdapter {
    private Context context;
    private List<YueComment> items;
    /**
     * Held only to call refreshData after a reply is saved.
     */
    private YueDetailActivity activity;
    /**
     * Set on each reply tap. The success callback closes whatever dialog this holds at that
     * moment.
     */
    CommentDialog commentDialog;

    public YueCommentListAdapter(Context context, List<YueComment> items , YueDetailActivity activity){
        this.context = context;
        this.items = items;
        this.activity = activity;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.list_media_comment,null);
        }
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView content  = (TextView) view.findViewById(R.id.content);
        TextView created = (TextView) view.findViewById(R.id.created);
        ImageView replyButton = (ImageView) view.findViewById(R.id.reply_button);
        TextView replies = (TextView) view.findViewById(R.id.replies);
        // The background is set on each bind, whether or not the replies view ends up shown.
        replies.setBackgroundResource(R.color.windowBackground);

        final YueComment item = items.get(position);

        // The replies text shows only when it is non-null and non-empty. Otherwise the view is
        // hidden, which also clears a recycled row's replies.
        if(item.replies != null && !item.replies.isEmpty()){
            replies.setVisibility(View.VISIBLE);
            replies.setText(item.replies);
        }else{
            replies.setVisibility(View.GONE);
        }

        // A recycled row still shows the last comment, so its views are reset before they are
        // filled. If the user, avatar or name is missing, the matching views stay reset.
        Picasso.with(context).cancelRequest(avatar);
        avatar.setImageResource(R.mipmap.ic_no_avatar);
        name.setText("");
        content.setText("");
        created.setText("");
        if(item.user != null){
            User user = item.user;
            if(user.avatar != null && !user.avatar.isEmpty()) {
                Picasso.with(context).load(user.avatar).placeholder(R.mipmap.ic_no_avatar).into(avatar);
            }

            if(user.name != null){
                name.setText(user.name);
            }
        }
        if(item.content != null){
            content.setText(item.content);
        }
        if(item.created != null){
            created.setText(item.created);
        }
        // Unlike in SubjectQuestionListAdapter, the listener is set on every row, even one with no
        // user. A fresh listener per bind captures the item this row now shows.
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title names the comment's author, or is only the prefix when the comment has
                // no user.
                commentDialog = new CommentDialog(context,"回复：" + (item.user != null ? item.user.name : "")).setListener(new CommentDialog.Listener(){
                    @Override
                    public void commentContent(String content) {
                       // The reply goes to this path under the API base URL, with parameters id
                       // and content.
                       String url = Application.APIURL + "/yue/reply-save";
                       PostRequest request = OkHttpUtils.post(url)
                               .params("id", item.id)
                               .params("content", content) ;
                        request.execute(new BooleanCallback(context){

                            @Override
                            public void onBefore(BaseRequest request) {
                                super.onBefore(request);

                            }

                            @Override
                            public void onResponse(boolean isFromCache, Boolean responseData, Request request, @Nullable Response response) {
                                if(commentDialog != null){
                                    commentDialog.cancel();
                                }
                                activity.refreshData();
                                Toast.makeText(context,"回复成功",Toast.LENGTH_SHORT).show();

                            }

                            @Override
                            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                // The superclass handler runs first. The checks below run in order
                                // and stop at the first match, so the no-network case wins even
                                // when an exception is given.
                                super.onError(isFromCache, call, response, e);

                                // -1: no network connection available
                                if (NetworkUtils.getNetworkType(context) == -1) {
                                    Toast.makeText(context, "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                                } else if (e instanceof ConnectException) {
                                    Toast.makeText(context, "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                                } else if (e instanceof ResponseException) {
                                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                } else if (e != null) {
                                    // Other exceptions get a fixed text here instead of their own
                                    // message, unlike in SubjectQuestionListAdapter.
                                    Toast.makeText(context, "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "无法连接网络", Toast.LENGTH_SHORT).show();
                                }
                            }


                        });

                    }
                });
                commentDialog.show();
            }
        });
        return view;
    }
}
