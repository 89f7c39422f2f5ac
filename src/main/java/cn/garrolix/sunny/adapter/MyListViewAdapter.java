/*
 * Shows a fixed menu where each row pairs a title with the icon at the same index in a second
 * list. getCount follows the titles, so the icons list must be at least as long, or getView throws
 * IndexOutOfBoundsException. getItem returns only the title.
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

import java.util.List;

/**
 * Menu list of the "my" page: titles and icon resource ids are parallel lists.
 */
public class MyListViewAdapter extends BaseAdapter {

    private Context context;
    private List<String> items;
    private List<Integer> icons;

    /**
     * Both lists are kept by reference and must stay aligned index for index.
     */
    public MyListViewAdapter(Context context, List<String> items, List<Integer> icons) {
        this.context = context;
        this.items = items;
        this.icons = icons;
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
            view = LayoutInflater.from(context).inflate(R.layout.list_my, null);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);

        // The Integer is unboxed to a resource id, so a null entry throws NullPointerException.
        icon.setImageResource(icons.get(position));
        title.setText(items.get(position));
        return view;
    }
}
