/*
 * Lists subject questions, each row showing the asker's avatar, name and date, the question and,
 * when there is one, the answer. When a question has a user, its reply button opens a
 * CommentDialog, and the text entered there is posted with the question's id. The question the
 * server returns replaces the row's entry, and then the list refreshes and the dialog closes.
 * Failures are reported with a toast chosen by network state and exception type, and the
 * commentDialog field is shared by all rows.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.SubjectQuestion;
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

public class SubjectQuestionListAdapter extends BaseAdapter {
    private Context context;
    private List<SubjectQuestion> items;
    /**
     * Set on each reply tap. The success callback closes whatever dialog this holds at that
     * moment, which is the one opened last.
     */
    CommentDialog commentDialog;

    public SubjectQuestionListAdapter(Context context, List<SubjectQuestion> items){
        this.context = context;
        this.items = items;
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
    public View getView(final int position, View view, ViewGroup parent) {
        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.list_subject_question,null);
        }
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView created = (TextView) view.findViewById(R.id.created);
        TextView question  = (TextView) view.findViewById(R.id.question);
        TextView answer  = (TextView) view.findViewById(R.id.answer);

        LinearLayout answerContainer  = (LinearLayout) view.findViewById(R.id.answer_container);
        ImageView replyButton  = (ImageView) view.findViewById(R.id.reply_button);

        final SubjectQuestion item = items.get(position);

        // A recycled row still shows the last question, so its views are reset before they are
        // filled.
        Picasso.with(context).cancelRequest(avatar);
        avatar.setImageResource(R.mipmap.ic_no_avatar);
        name.setText("");
        question.setText("");
        created.setText("");
        // Clearing the listener means a question without a user leaves the button doing nothing,
        // rather than replying to an earlier row's question.
        replyButton.setOnClickListener(null);

        if(item.user != null){
            final User user = item.user;
            // A missing or empty avatar URL leaves the placeholder set above.
            if(user.avatar != null && !user.avatar.isEmpty()) {
                Picasso.with(context).load(user.avatar).placeholder(R.mipmap.ic_no_avatar).into(avatar);
            }
            if(user.name != null){
                name.setText(user.name);
            }
            // The listener captures this bind's item, user and position, so a recycled row replies
            // to the question it now shows.
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    commentDialog = new CommentDialog(context, "回复:" + user.name).setListener(new CommentDialog.Listener(){
                        @Override
                        public void commentContent(String content) {
                            // The reply is posted to this path under the API base URL, with
                            // parameters id and content.
                            String url = Application.APIURL + "/home/subject/reply";
                            PostRequest request = OkHttpUtils.post(url)
                                    .params("id", item.id)
                                    .params("content", content);
                            // The JsonCallback turns the response body into a SubjectQuestion,
                            // which onResponse receives as the updated question.
                            request.execute(new JsonCallback<SubjectQuestion>(SubjectQuestion.class,context){

                                @Override
                                public void onBefore(BaseRequest request) {
                                    super.onBefore(request);

                                }

                                @Override
                                public void onResponse(boolean isFromCache, SubjectQuestion responseData, Request request, @Nullable Response response) {
                                    // Replaces the entry at the captured position with the
                                    // server's copy, so the new answer shows once
                                    // notifyDataSetChanged rebinds the rows.
                                    items.set(position,responseData);
                                    SubjectQuestionListAdapter.this.notifyDataSetChanged();
                                    if(commentDialog != null){
                                        commentDialog.cancel();
                                    }

                                    Toast.makeText(context,"回复成功",Toast.LENGTH_SHORT).show();

                                }

                                @Override
                                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                    // The superclass handler runs first. The checks below then run
                                    // in order and stop at the first match, so the no-network case
                                    // wins even when an exception is given.
                                    super.onError(isFromCache, call, response, e);

                                    // -1: no network connection available
                                    if (NetworkUtils.getNetworkType(context) == -1) {
                                        Toast.makeText(context, "连接失败！请检查网络", Toast.LENGTH_SHORT).show();
                                    } else if (e instanceof ConnectException) {
                                        // After no network comes a ConnectException, then a
                                        // ResponseException shown with its own message, then any
                                        // other exception with its message in brackets, and last a
                                        // generic text when no exception is given.
                                        Toast.makeText(context, "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                                    } else if (e instanceof ResponseException) {
                                        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    } else if (e != null) {
                                        Toast.makeText(context, "无法连接网络(" + e.getLocalizedMessage() + ")", Toast.LENGTH_SHORT).show();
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
        }

        // A null question or date leaves the empty text set above.
        if(item.question != null){
            question.setText(item.question);
        }

        // The answer block shows only for a non-null, non-empty answer. Otherwise it is hidden,
        // which also undoes a recycled row's earlier state.
        if(item.answer != null && !item.answer.isEmpty()){
            answerContainer.setVisibility(View.VISIBLE);
            answer.setText(item.answer);
        }else{
            answerContainer.setVisibility(View.GONE);
        }
        if(item.created != null){
            created.setText(item.created);
        }

        return view;
    }
}
