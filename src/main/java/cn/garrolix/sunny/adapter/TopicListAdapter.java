/*
 * Adapts Topic records to rows with an image, name and description. getView reuses a recycled row
 * when one is passed in and rewrites all three views. The image is loaded through Picasso, cropped
 * to fit, with a bundled placeholder.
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
import cn.garrolix.sunny.component.http.model.Topic;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List of topics. Each row shows the topic image, name and description.
 */
public class TopicListAdapter extends BaseAdapter {

    private Context context;
    private List<Topic> items;

    /**
     * The list is held by reference, not copied.
     */
    public TopicListAdapter(Context context, List<Topic> items) {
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
        // The position serves as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a new row is inflated; a reused row's views are looked up again and refilled.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_topic, null);
        }
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView description = (TextView) view.findViewById(R.id.description);

        Topic item = items.get(position);
        name.setText(item.name);
        description.setText(item.description);

        // A null or empty image URL shows ic_no_image directly, skipping Picasso.
        if (item.image != null && !item.image.isEmpty()) {
            Picasso.with(context).load(item.image).placeholder(R.mipmap.ic_no_image).fit().centerCrop().into(image);
        } else {
            image.setImageResource(R.mipmap.ic_no_image);
        }
        return view;
    }
}
