/*
 * Shows a grid of picked bitmaps whose last entry is treated apart: it never gets a delete button,
 * and its image is hidden once the list holds maxNumber + 1 entries. Tapping a delete button opens
 * a confirm dialog. Confirming removes the same index from the bitmap list and from the file list
 * and then refreshes the grid, so both lists must stay aligned by index.
 */
package cn.garrolix.sunny.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.garrolix.sunny.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.LinkedList;

/**
 * Grid of bitmaps whose last entry is handled differently from the rest. Deleting removes from the
 * lists passed in by the caller, the bitmaps and the files to send, which are shared, not copied.
 */
public class MediaGridAdapter extends BaseAdapter {
    private Context context;
    private LinkedList<Bitmap> items ;
    /**
     * Unboxed in the comparison in getView, so it must not be null.
     */
    private Integer maxNumber;
    private LinkedList<File> files;
    public MediaGridAdapter(Context context, LinkedList<Bitmap> items, Integer maxNumber, LinkedList<File> files){
        this.context = context;
        this.items = items ;
        this.maxNumber = maxNumber;
        this.files = files;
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
    public View getView(final int position, View view, ViewGroup parent) {
        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.grid_media,null);
        }

        Bitmap media = items.get(position);
        ImageView mediaView = (ImageView)view.findViewById(R.id.media);
        if(media != null) {
            mediaView.setImageBitmap(media);
        }
        // Example: with maxNumber 3 and four entries, the entry at position 3 is hidden, while
        // with three entries every image shows. Both branches set visibility because the view may
        // be recycled from another position.
        if(this.getCount() == maxNumber + 1 && position == this.getCount() - 1){
            mediaView.setVisibility(View.GONE);
        }else{
            mediaView.setVisibility(View.VISIBLE);
        }

        ImageView deleteBtn = (ImageView)view.findViewById(R.id.delete_btn);
        // The last position never offers delete, whatever the count.
        if(position == this.getCount() - 1 ){
            deleteBtn.setVisibility(View.GONE);
        }else {
            deleteBtn.setVisibility(View.VISIBLE);
        }
        // A new listener is set on each bind, so it captures this bind's position and not the one
        // a recycled view had before.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(context)
                        .title("确认要删除图片么?")
                        .positiveText("确定")
                        .negativeText("取消")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The same index comes out of both lists. notifyDataSetChanged
                                // then rebinds every row, which gives each delete button its new
                                // position.
                                items.remove(position);
                                files.remove(position);
                                MediaGridAdapter.this.notifyDataSetChanged();
                            }
                        })
                        .show();
            }
        });

        return view;
    }
}
