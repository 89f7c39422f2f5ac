/*
 * Adapts Subject records to rows showing an image, name, description, question count and open or
 * ended status. Each getView call reuses a recycled row if one is given and overwrites every
 * field. The image is loaded through Picasso, cropped to fit, with a bundled placeholder.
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
import cn.garrolix.sunny.component.http.model.Subject;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List of subjects. Each row shows the image, name, description, the number of questions and
 * whether the subject has ended (closed "1").
 */
public class SubjectListAdapter extends BaseAdapter {

    private Context context;
    private List<Subject> items;

    /**
     * The list is kept by reference; the AdapterView sees changes only after notification.
     */
    public SubjectListAdapter(Context context, List<Subject> items) {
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
        // The id is the position, not a field of the subject.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_subject, null);
        }
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView description = (TextView) view.findViewById(R.id.description);
        TextView questionTotal = (TextView) view.findViewById(R.id.question_total);
        TextView status = (TextView) view.findViewById(R.id.status);

        Subject item = items.get(position);
        name.setText(item.name);
        description.setText(item.description);
        // Example: question_total 12 shows "12个问题"; null clears the text.
        questionTotal.setText(item.question_total != null ? item.question_total + "个问题" : "");
        // Only the exact string "1" counts as ended. Null, "0" or any other value shows "进行中".
        // Calling equals on the literal keeps a null closed from throwing.
        status.setText("1".equals(item.closed) ? "已结束" : "进行中");

        // A null or empty image sets ic_no_image directly rather than loading through Picasso.
        if (item.image != null && !item.image.isEmpty()) {
            Picasso.with(context).load(item.image).placeholder(R.mipmap.ic_no_image).fit().centerCrop().into(image);
        } else {
            image.setImageResource(R.mipmap.ic_no_image);
        }
        return view;
    }
}
