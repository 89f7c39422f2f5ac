/*
 * Adapts the user's UserPay orders to text rows showing the package name, amount, order number and
 * time. getView reuses a recycled row when given one and rewrites each field. There is no image or
 * click handling.
 */
package cn.garrolix.sunny.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.UserPay;

import java.util.List;

/**
 * List of the user's VIP orders (UserPay): package name, amount, order number and time.
 */
public class UserOrderListAdapter extends BaseAdapter {

    private Context context;
    private List<UserPay> items;

    /**
     * The list is stored by reference; getCount reads its size directly.
     */
    public UserOrderListAdapter(Context context, List<UserPay> items) {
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
            view = LayoutInflater.from(context).inflate(R.layout.list_user_order, null);
        }
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView amount = (TextView) view.findViewById(R.id.amount);
        TextView orderNo = (TextView) view.findViewById(R.id.order_no);
        TextView created = (TextView) view.findViewById(R.id.created);

        UserPay item = items.get(position);
        name.setText(item.name);
        // Example: amount 98 shows "98元"; a null amount clears the text entirely.
        amount.setText(item.amount != null ? item.amount + "元" : "");
        // The label is always shown; only the number part is blank when order_no is null.
        orderNo.setText("订单号：" + (item.order_no != null ? item.order_no : ""));
        // created is displayed as received, unformatted.
        created.setText(item.created);
        return view;
    }
}
