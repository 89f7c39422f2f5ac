/*
 * Lists UserPackage offers with their name, day count and price, and makes each row a tap target.
 * Because the listener is set again on every getView call, a reused row always opens the item now
 * bound to it, not the one it showed before. The chosen package travels to the checkout screen as
 * an Intent extra.
 */
package cn.garrolix.sunny.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.MyVipCheckoutActivity;
import cn.garrolix.sunny.component.http.model.UserPackage;

import java.util.List;

/**
 * List of VIP packages: name, days and price. Tapping a row opens MyVipCheckoutActivity with the
 * package under "package", so the context must be an Activity.
 */
public class PackagetListAdapter extends BaseAdapter {

    private Context context;
    private List<UserPackage> items;

    /**
     * The list is stored by reference, not copied.
     */
    public PackagetListAdapter(Context context, List<UserPackage> items) {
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
        // A row passed back for reuse skips inflation but still gets its texts and listener
        // replaced.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_package, null);
        }
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView days = (TextView) view.findViewById(R.id.days);
        TextView price = (TextView) view.findViewById(R.id.price);

        final UserPackage item = items.get(position);
        name.setText(item.name);
        // Example: days 30 shows "30天" and price 98 shows "98元"; a null field blanks that text.
        days.setText(item.days != null ? item.days + "天" : "");
        price.setText(item.price != null ? item.price + "元" : "");

        // item is final so the anonymous listener can capture the package for this position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("package", item);
                intent.setClass(context, MyVipCheckoutActivity.class);
                context.startActivity(intent);
            }
        });
        return view;
    }
}
