/*
 * Lists posts, each row showing the title, summary, creation date, author, module name and, when
 * the post has attachments, a grid of them filled by a fresh MediaExtendApapter. The list passed
 * in is held, not copied, and each bind reads one Media from it by position.
 */
package cn.garrolix.sunny.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaModule;
import cn.garrolix.sunny.component.http.model.User;

import com.squareup.picasso.Picasso;

import java.util.List;

public class SwapListAdapter extends BaseAdapter {

    private Context context;
    private List<Media> items;

    public SwapListAdapter(Context context, List<Media> items ){
        this.context =context;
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
        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.list_swap,null);
        }
        TextView title  = (TextView) view.findViewById(R.id.title);
        TextView content  = (TextView) view.findViewById(R.id.content);
        TextView created  = (TextView) view.findViewById(R.id.created);

        ImageView userAvatar = (ImageView) view.findViewById(R.id.user_avatar);
        TextView  userName = (TextView) view.findViewById(R.id.user_name);
        TextView moduleName  = (TextView) view.findViewById(R.id.module_name);
        GridView gridview = (GridView) view.findViewById(R.id.attach_gridview);

        Media item = items.get(position);
        // Title, summary and date are set on every bind with no reset step, so each replaces the
        // recycled row's text.
        title.setText(item.title);
        content.setText(item.summary);
        created.setText(item.created);
        // A new MediaExtendApapter is built on every bind because a recycled row may have shown
        // another item. The grid is hidden when there are no attachments.
        if(item.attachs != null && item.attachs.size() > 0){
            gridview.setVisibility(View.VISIBLE);
            MediaExtendApapter adapter = new MediaExtendApapter(context,item.attachs);
            gridview.setAdapter(adapter);
            // The attachment grid is made not clickable, not pressed and disabled, so it takes no
            // taps of its own.
            gridview.setClickable(false);
            gridview.setPressed(false);
            gridview.setEnabled(false);
        }else{
            gridview.setVisibility(View.GONE);
        }

        // A recycled row still shows the last post's author and module, so they are reset first.
        Picasso.with(context).cancelRequest(userAvatar);
        userAvatar.setImageResource(R.mipmap.ic_no_avatar);
        userName.setText("");
        moduleName.setText("");
        // With no user, the name and avatar stay as reset above.
        if(item.user != null){
            User user = item.user;
            if(user.name != null){
                userName.setText(user.name);
            }
            if(user.avatar != null && !user.avatar.isEmpty()) {
                // fit() waits until the image view is measured and then resizes the loaded image
                // to its bounds.
                Picasso.with(context).load(user.avatar).placeholder(R.mipmap.ic_no_avatar).fit().into(userAvatar);
            }
        }

        // A null module leaves the module name reset. A module with an empty name sets empty text,
        // which matches the reset.
        if(item.module != null){
            MediaModule module = item.module;
            if(!module.name.isEmpty()){
                moduleName.setText(module.name);
            }else{
                moduleName.setText("");
            }

        }
        return view;
    }
}
