package cn.garrolix.sunny.adapter;

import android.content.Context;

import cn.garrolix.sunny.component.http.model.Media;

import java.util.List;

/**
 * List of store items (Media), in the rows of VideoListAdapter.
 */
public class StoreListAdapter extends VideoListAdapter {

    public StoreListAdapter(Context context, List<Media> items) {
        super(context, items);
    }
}
