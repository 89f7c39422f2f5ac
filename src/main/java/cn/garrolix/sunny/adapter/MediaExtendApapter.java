/*
 * Supplies a grid with one fixed-size square cell per MediaExtend in the caller's list, loading
 * each entry's file reference into the cell's image with Picasso. The list is held, not copied, so
 * the caller's changes appear once the grid is told to refresh; SwapListAdapter builds one of
 * these for each post's attachments.
 */
package cn.garrolix.sunny.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.MediaExtend;

import com.squareup.picasso.Picasso;

import java.util.List;

public class MediaExtendApapter extends BaseAdapter {

    private Context context;
    private List<MediaExtend> items;

    public MediaExtendApapter(Context context, List<MediaExtend> items ){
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
            view = inflater.inflate(R.layout.grid_item_media_attach,null);
        }

        final MediaExtend attach = items.get(position);
        // Cell size is 100 density-independent pixels turned into pixels, so at density 2.0 the
        // cell is 200 by 200 px. The size goes in AbsListView params because the cell is a child
        // of the grid.
        AbsListView.LayoutParams layourParams = new AbsListView.LayoutParams((int)(100 * context.getResources().getDisplayMetrics().density),(int)(100 * context.getResources().getDisplayMetrics().density));
        view.setLayoutParams(layourParams);

        ImageView attachView = (ImageView)view.findViewById(R.id.attach);
        // The image gets the same pixel size through LinearLayout params, so it fills the cell,
        // and CENTER_CROP trims images of other shapes rather than stretching them.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int)(100 * context.getResources().getDisplayMetrics().density),(int)(100 * context.getResources().getDisplayMetrics().density));
        attachView.setLayoutParams(layout);
        attachView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The placeholder shows while the file loads, and Picasso drops any earlier request still
        // pending on a recycled image view.
        Picasso.with(context).load(attach.file).placeholder(R.mipmap.ic_no_avatar).into(attachView);

        return view;
    }
}
