/*
 * Adapts Media items to rows with a thumbnail, title, summary, time and play count.
 * DiscloseListAdapter and StoreListAdapter extend it and only pass their lists through, so they
 * render these same rows. Each getView call reuses a recycled row when one is given and overwrites
 * every field. The thumbnail is loaded through Picasso, cropped to fit, with a bundled
 * placeholder.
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
import cn.garrolix.sunny.component.http.model.Media;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List of Media (videos, images, events, funds...). Each row shows the thumbnail, title, summary,
 * time and play count.
 */
public class VideoListAdapter extends BaseAdapter {

    private Context context;
    private List<Media> items;

    /**
     * The list is kept by reference, and subclasses hand theirs in unchanged.
     */
    public VideoListAdapter(Context context, List<Media> items) {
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
        // The position is the id, so ids do not stay with items when they move.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_video, null);
        }
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView summary = (TextView) view.findViewById(R.id.summary);
        TextView created = (TextView) view.findViewById(R.id.created);
        TextView clickNumber = (TextView) view.findViewById(R.id.click_number);

        Media item = items.get(position);
        title.setText(item.title);
        summary.setText(item.summary);
        created.setText(item.created);
        // Example: click_number 120 shows "播放120次"; null clears the text.
        clickNumber.setText(item.click_number != null ? "播放" + item.click_number + "次" : "");

        // A null or empty image sets ic_no_image directly instead of asking Picasso to load an
        // empty path.
        if (item.image != null && !item.image.isEmpty()) {
            Picasso.with(context).load(item.image).placeholder(R.mipmap.ic_no_image).fit().centerCrop().into(image);
        } else {
            image.setImageResource(R.mipmap.ic_no_image);
        }
        return view;
    }
}
