/*
 * Binds Share entries to grid cells, each showing an icon from a resource id above a label. It
 * inflates against the parent with attachToRoot false, so the layout parameters in grid_share
 * apply inside the grid.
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
import cn.garrolix.sunny.component.http.model.Share;

import java.util.List;

/**
 * Grid of share targets, each an icon (a mipmap id) over its name.
 */
public class ShareGridAdapter extends BaseAdapter {
    private Context context;
    private List<Share> items;

    public ShareGridAdapter(Context context, List<Share> items) {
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
            // Passing parent lets the root's layout attributes resolve; false leaves attaching the
            // view to the AdapterView.
            view = LayoutInflater.from(context).inflate(R.layout.grid_share, parent, false);
        }
        // share.image is a resource id rather than a URL, so no loader is involved.
        Share share = items.get(position);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(share.image);
        ((TextView) view.findViewById(R.id.name)).setText(share.name);
        return view;
    }
}
