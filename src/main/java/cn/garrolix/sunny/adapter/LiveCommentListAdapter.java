/*
 * Binds a list of LiveComment rows and lets the reader reply to a comment from its row. getView
 * reuses recycled rows, clears them, then fills the avatar, name, text, time and replies block
 * from the item at that position. When the comment has a user, the reply button opens a
 * CommentDialog. The entered text is posted with the comment id to "/live/reply-save". On success
 * the hosting LiveDetailActivity, reached by casting the context, reloads its data, the dialog is
 * closed and a toast confirms; failures show a toast chosen by the kind of error.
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
import cn.garrolix.sunny.activity.LiveDetailActivity;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.LiveComment;
import cn.garrolix.sunny.component.http.model.User;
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

public class LiveCommentListAdapter extends BaseAdapter {
    private Context context;
    private List<LiveComment> items;

    /**
     * The context must be a LiveDetailActivity: it is used for inflating, toasts and Picasso, and
     * is cast to that type when a reply succeeds.
     */
    public LiveCommentListAdapter(Context context, List<LiveComment> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor is kept, not copied, so this count follows later
        // changes to that list.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_live_comment, null);

        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView content = (TextView) convertView.findViewById(R.id.content);
        TextView created = (TextView) convertView.findViewById(R.id.created);
        ImageView replyButton = (ImageView) convertView.findViewById(R.id.reply_button);

        TextView replies = (TextView) convertView.findViewById(R.id.replies);
        replies.setBackgroundResource(R.color.windowBackground);

        LiveComment item = items.get(position);

        // A recycled row still shows the last comment, so its views are reset before they are filled.
        Picasso.with(context).cancelRequest(avatar);
        avatar.setImageResource(R.mipmap.ic_no_avatar);
        name.setText("");
        content.setText("");
        created.setText("");
        replyButton.setOnClickListener(null);

        // The replies block is shown only for a non-empty replies string; otherwise it is hidden
        // with GONE, so it takes no space.
        if (item.replies != null && !item.replies.isEmpty()) {
            replies.setVisibility(View.VISIBLE);
            replies.setText(item.replies);
        } else {
            replies.setVisibility(View.GONE);
        }

        // For a comment with no user, the reply button keeps the null listener set above, so
        // tapping it on such a row does nothing.
        if (item.user != null) {
            User user = item.user;
            // A missing or empty avatar URL leaves the default image set above; otherwise Picasso
            // loads the URL with that same image as placeholder.
            if (user.avatar != null && !user.avatar.isEmpty())
                Picasso.with(context).load(user.avatar).placeholder(R.mipmap.ic_no_avatar).into(avatar);
            if (user.name != null)
                name.setText(user.name);

            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is stored in one field shared by every row, so it always holds
                    // the most recently opened dialog, and the success handler closes that one.
                    commentDialog = new CommentDialog(context, "回复：" + item.user.name).setListener(new CommentDialog.Listener() {
                        @Override
                        public void commentContent(String content) {
                            PostRequest request = OkHttpUtils.post(Application.APIURL + "/live/reply-save");
                            // The reply is tied to the comment by its id, with the dialog's text
                            // sent as content.
                            request.params("id", item.id);
                            request.params("content", content);

                            request.execute(new BooleanCallback(context) {
                                @Override
                                public void onBefore(BaseRequest request) {
                                    super.onBefore(request);
                                }

                                @Override
                                public void onResponse(boolean isFromCache, Boolean simpleResponse, Request request, Response response) {
                                    // This cast is what requires the adapter's context to be a
                                    // LiveDetailActivity; the screen reloads before the dialog is
                                    // closed.
                                    LiveDetailActivity activity = (LiveDetailActivity) context;
                                    activity.refreshData();

                                    if (commentDialog != null)
                                        commentDialog.cancel();

                                    Toast.makeText(context, "回复成功", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                    super.onError(isFromCache, call, response, e);
                                    // The checks run in order: no network first, then
                                    // ConnectException, then ResponseException with its own
                                    // message. Any other exception gets a fixed timeout text
                                    // without its message, and a null e gets the plain text.
                                    if (NetworkUtils.getNetworkType(context) == -1)
                                        Toast.makeText(context, "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                                    else if (e instanceof ConnectException)
                                        Toast.makeText(context, "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                                    else if (e instanceof ResponseException)
                                        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    else if (e != null)
                                        Toast.makeText(context, "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(context, "无法连接网络", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });

                    commentDialog.show();
                }
            });
        }

        // Content and time are filled after the user block; for null values, the blanks set during
        // the reset remain.
        if (item.content != null)
            content.setText(item.content);
        if (item.created != null)
            created.setText(item.created);

        return convertView;
    }

    CommentDialog commentDialog;
}
