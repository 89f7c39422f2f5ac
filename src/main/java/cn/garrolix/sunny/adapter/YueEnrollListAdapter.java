/*
 * Lists the people enrolled in a Yue, each row with the enrollee's name, telephone and enrollment
 * date and the linked user's avatar and name. The one Yue given at construction decides, for every
 * row alike, whether the name and telephone are shown or masked.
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
import cn.garrolix.sunny.component.http.model.YueEnroll;

import com.squareup.picasso.Picasso;

import java.util.List;

public class YueEnrollListAdapter extends BaseAdapter {
    private Context context;
    private List<YueEnroll> items;
    /**
     * Read on every bind, where its isOwner flag picks between the real contact details and a
     * mask.
     */
    private Yue yue;

    public YueEnrollListAdapter(Context context, List<YueEnroll> items,Yue yue){
        this.context = context;
        this.items = items;
        this.yue = yue;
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
            view = inflater.inflate(R.layout.list_yue_enroll,null);
        }
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView telephone = (TextView) view.findViewById(R.id.telephone);
        TextView created = (TextView) view.findViewById(R.id.created);
        ImageView userAvatar = (ImageView) view.findViewById(R.id.user_avatar);
        TextView  userName = (TextView) view.findViewById(R.id.user_name);
        YueEnroll item = items.get(position);
        // Only the owner may see enrollees' contact details
        if(yue.isOwner) {
            telephone.setText(item.telephone);
            name.setText(item.name);
        }else{
            // The mask has a fixed length, so it gives no hint of how long the real value is.
            telephone.setText("******");
            name.setText("******");
        }

        // The date is set on every bind, so it replaces a recycled row's date.
        created.setText(item.created);


        // A recycled row still shows the last enrollee, so the user name and avatar are reset
        // first. Without a user, they stay reset.
        Picasso.with(context).cancelRequest(userAvatar);
        userAvatar.setImageResource(R.mipmap.ic_no_avatar);
        userName.setText("");
        if(item.user != null){
            User user = item.user;
            if(user.name != null){
                userName.setText(user.name);
            }

            // An avatar is loaded only for a non-null, non-empty URL. Otherwise the placeholder
            // set during the reset stays.
            if(user.avatar != null && !user.avatar.isEmpty()) {
                Picasso.with(context).load(user.avatar).placeholder(R.mipmap.ic_no_avatar).into(userAvatar);
            }
        }
        return view;
    }
}
