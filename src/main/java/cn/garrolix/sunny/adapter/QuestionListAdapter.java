/*
 * Renders Media items as text-only rows for questions or laws, with no image loading. getView
 * reuses a recycled row when given one and rewrites every field, including the author name taken
 * from the item's nested user. The position is returned as the item id.
 */
package cn.garrolix.sunny.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.Media;

import java.util.List;

/**
 * List of questions or laws (Media). Each row shows the title, summary, author, time and the
 * number of comments.
 */
public class QuestionListAdapter extends BaseAdapter {

    private Context context;
    private List<Media> items;

    /**
     * The list is held by reference, and its size drives getCount.
     */
    public QuestionListAdapter(Context context, List<Media> items) {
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
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_question, null);
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView summary = (TextView) view.findViewById(R.id.summary);
        TextView userName = (TextView) view.findViewById(R.id.user_name);
        TextView created = (TextView) view.findViewById(R.id.created);
        TextView commentTotal = (TextView) view.findViewById(R.id.comment_total);

        Media item = items.get(position);
        title.setText(item.title);
        summary.setText(item.summary);
        // A missing user shows an empty author instead of throwing.
        userName.setText(item.user != null ? item.user.name : "");
        // created is shown exactly as received, with no date formatting.
        created.setText(item.created);
        // Example: comment_total 3 shows "评论3"; null clears the text.
        commentTotal.setText(item.comment_total != null ? "评论" + item.comment_total : "");
        return view;
    }
}
