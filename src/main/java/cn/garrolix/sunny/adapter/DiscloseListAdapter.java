package cn.garrolix.sunny.adapter;

import android.content.Context;

import cn.garrolix.sunny.component.http.model.Media;

import java.util.List;

/**
 * List of disclosures (Media), in the rows of VideoListAdapter.
 */
public class DiscloseListAdapter extends VideoListAdapter {

    public DiscloseListAdapter(Context context, List<Media> items) {
        super(context, items);
    }
}
