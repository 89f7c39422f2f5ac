/*
 * Bottom-anchored dialog that shows a grid of Share items and reports taps through an optional
 * Listener. The constructor sets the layout, widens the window to the display width, then builds
 * the grid from the list it was given. The Listener is attached afterwards through the chained
 * setter and is only read when a cell is tapped, so it can be set any time before the user taps.
 */
package cn.garrolix.sunny.component.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.ShareGridAdapter;
import cn.garrolix.sunny.component.http.model.Share;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {

    public interface Listener {
        void onClick(Integer id);
    }

    private List<Share> items = new ArrayList<>();

    private GridView gridview;

    private Listener listener;

    public ShareDialog(Context context, List<Share> items) {
        this(context, items, R.style.comment_style);
    }

    public ShareDialog(Context context, List<Share> items, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_share);
        // Must be assigned before initView runs, since initView hands this list to the adapter.
        this.items = items;

        setCanceledOnTouchOutside(true);
        // Show at the bottom, spanning the full display width
        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        WindowManager m = win.getWindowManager();
        Display d = m.getDefaultDisplay();
        lp.width = d.getWidth();
        win.setAttributes(lp);
        initView();
    }

    private void initView() {
        gridview = (GridView) findViewById(R.id.gridview);
        ShareGridAdapter adapter = new ShareGridAdapter(getContext(), items);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) {
                    // Passes the tapped grid position, not a Share field: tapping the third cell
                    // reports 2.
                    listener.onClick(i);
                }
            }
        });
    }

    /**
     * Returns this for chaining; while no listener is set, taps are ignored.
     */
    public ShareDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
}
