/*
 * Adapts a list of Media items, which may carry donation data, to fund rows. Each getView call
 * rewrites the title, summary, donation lines and image for the item at that position, reusing a
 * recycled row when one is given. The donation figures come from the item's nested MediaDonate.
 * The image is fetched through Picasso with a bundled placeholder.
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
import cn.garrolix.sunny.component.http.model.MediaDonate;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List of funds (Media with donate). Each row shows the image, title, summary and the donation
 * figures.
 */
public class FundListAdapter extends BaseAdapter {

    private Context context;
    private List<Media> items;

    /**
     * The list is stored by reference; it must not be null, since getCount reads its size
     * directly.
     */
    public FundListAdapter(Context context, List<Media> items) {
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
     * The position doubles as the id, so ids are not stable across reordering.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflation happens only for a new row; a reused row keeps its views and only its contents
        // change.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_fund, null);
        }
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView summary = (TextView) view.findViewById(R.id.summary);
        TextView donateAmount = (TextView) view.findViewById(R.id.donate_amount);
        TextView donateTotal = (TextView) view.findViewById(R.id.donate_total);

        Media item = items.get(position);
        title.setText(item.title);
        summary.setText(item.summary);
        // Example: amount 1200 and total 35 show "已筹：1200元" and "捐款人次：35". With no donate data,
        // both lines are cleared, which also wipes figures a reused row showed for another item.
        if (item.donate != null) {
            MediaDonate donate = item.donate;
            donateAmount.setText("已筹：" + donate.amount + "元");
            donateTotal.setText("捐款人次：" + donate.total);
        } else {
            donateAmount.setText("");
            donateTotal.setText("");
        }

        // A missing image URL sets ic_no_image directly, so Picasso is never asked to load an
        // empty path.
        if (item.image != null && !item.image.isEmpty()) {
            Picasso.with(context).load(item.image).placeholder(R.mipmap.ic_no_image).fit().centerCrop().into(image);
        } else {
            image.setImageResource(R.mipmap.ic_no_image);
        }
        return view;
    }
}
