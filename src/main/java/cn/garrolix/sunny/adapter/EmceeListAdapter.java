/*
 * Adapts a list of Emcee records to list rows. getCount and getItem read straight from the list
 * given to the constructor. getView reuses a recycled row when one is passed in, rewrites every
 * text on it, and loads the photo with Picasso or falls back to a bundled avatar.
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
import cn.garrolix.sunny.component.http.model.Emcee;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List of emcees. Each row shows the photo, name, description and the number of comments.
 */
public class EmceeListAdapter extends BaseAdapter {

    private Context context;
    private List<Emcee> items;

    /**
     * The list is kept by reference, not copied, so later changes to it appear once the adapter is
     * notified; a null list makes getCount throw.
     */
    public EmceeListAdapter(Context context, List<Emcee> items) {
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

    /**
     * The id is just the position, so it does not follow an item when the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row skips inflation, and every field is rewritten below so no text from the
        // previous item stays.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_emcee, null);
        }
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView description = (TextView) view.findViewById(R.id.description);
        TextView commentTotal = (TextView) view.findViewById(R.id.comment_total);

        Emcee item = items.get(position);
        name.setText(item.name);
        description.setText(item.description);
        // Example: comment_total 5 shows "留言5"; a null count clears the text.
        commentTotal.setText(item.comment_total != null ? "留言" + item.comment_total : "");

        // A null or empty image sets the bundled avatar directly instead of asking Picasso to load
        // an empty path.
        if (item.image != null && !item.image.isEmpty()) {
            Picasso.with(context).load(item.image).placeholder(R.mipmap.ic_no_avatar).fit().centerCrop().into(image);
        } else {
            image.setImageResource(R.mipmap.ic_no_avatar);
        }
        return view;
    }
}
