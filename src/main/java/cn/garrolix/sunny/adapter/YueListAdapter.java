/*
 * Adapts Yue meet-ups to rows showing the organiser's avatar and name, the title, start time,
 * place and enrolment count. getView reuses a recycled row when one is passed in and rewrites
 * every view. The organiser comes from the item's nested User, and each part falls back to empty
 * text or a bundled avatar when that user or its avatar is missing.
 */
package cn.garrolix.sunny.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.model.Yue;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List of meet-ups (Yue). Each row shows the organiser, title, start time, place and the number of
 * people enrolled.
 */
public class YueListAdapter extends BaseAdapter {

    private Context context;
    private List<Yue> items;

    /**
     * The list is held by reference, not copied.
     */
    public YueListAdapter(Context context, List<Yue> items) {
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
            view = LayoutInflater.from(context).inflate(R.layout.list_yue, null);
        }
        ImageView userAvatar = (ImageView) view.findViewById(R.id.user_avatar);
        TextView userName = (TextView) view.findViewById(R.id.user_name);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView startTime = (TextView) view.findViewById(R.id.start_time);
        TextView address = (TextView) view.findViewById(R.id.address);
        TextView enrollTotal = (TextView) view.findViewById(R.id.enroll_total);

        Yue item = items.get(position);
        title.setText(item.title);
        // The "时间：" label always appears; only the value is blank when startTime is null. The
        // address line works the same way.
        startTime.setText("时间：" + (item.startTime != null ? item.startTime : ""));
        address.setText("地点：" + (item.address != null ? item.address : ""));
        // Example: enrollTotal 8 shows "已报名8人"; null clears the whole text.
        enrollTotal.setText(item.enrollTotal != null ? "已报名" + item.enrollTotal + "人" : "");

        // The user may be null, so the name and avatar are each guarded before being read.
        User user = item.user;
        userName.setText(user != null ? user.name : "");
        // The avatar loads through Picasso only when a non-empty URL exists; otherwise
        // ic_no_avatar is set directly.
        if (user != null && user.avatar != null && !user.avatar.isEmpty()) {
            Picasso.with(context).load(user.avatar).placeholder(R.mipmap.ic_no_avatar).fit().into(userAvatar);
        } else {
            userAvatar.setImageResource(R.mipmap.ic_no_avatar);
        }
        return view;
    }
}
