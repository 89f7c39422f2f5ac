/*
 * Adapts YueModule categories to grid cells, each an icon with the category name under it. getView
 * reuses a recycled cell when one is given and rewrites both views. The icon is loaded from
 * iconurl through Picasso with a bundled placeholder.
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
import cn.garrolix.sunny.component.http.model.YueModule;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of meet-up categories (YueModule): an icon with the category name under it.
 */
public class YueModuleListAdapter extends BaseAdapter {

    private Context context;
    private List<YueModule> items;

    /**
     * The list is kept by reference; its size is the cell count.
     */
    public YueModuleListAdapter(Context context, List<YueModule> items) {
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
        // The position is the id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Only a new cell is inflated; a reused one keeps its views.
            view = LayoutInflater.from(context).inflate(R.layout.grid_yue_module, null);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView name = (TextView) view.findViewById(R.id.name);

        YueModule item = items.get(position);
        name.setText(item.name);

        // A null or empty iconurl sets ic_no_image directly, skipping Picasso.
        if (item.iconurl != null && !item.iconurl.isEmpty()) {
            Picasso.with(context).load(item.iconurl).placeholder(R.mipmap.ic_no_image).fit().into(icon);
        } else {
            icon.setImageResource(R.mipmap.ic_no_image);
        }
        return view;
    }
}
