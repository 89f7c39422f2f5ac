/*
 * Shows the load-more state under a SpringView list: getView inflates the footer and keeps its
 * title and spinner, which the drag callbacks then change as the user drags, loads and finishes.
 */
package cn.garrolix.sunny.component.views.refresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.garrolix.sunny.R;

import com.liaoinstan.springview.widget.SpringView;

/**
 * Pull-to-load-more footer for SpringView: a title that follows the drag and a spinner while
 * loading.
 */
public class RefreshFooter implements SpringView.DragHander {

    /**
     * Set only in getView, so SpringView must call getView before any of the callbacks below.
     */
    private TextView titleText;

    private ProgressBar progressBar;

    public RefreshFooter(Context context) {
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.component_refresh_footer, viewGroup, false);
        titleText = (TextView) view.findViewById(R.id.refresh_title);
        progressBar = (ProgressBar) view.findViewById(R.id.refresh_progress);
        return view;
    }

    @Override
    public void onLimitDes(View rootView, boolean upORdown) {
        // true shows the release-to-load text and false the pull-up text, so the title flips as
        // the drag crosses the limit.
        titleText.setText(upORdown ? "松开加载" : "上拉加载");
    }

    @Override
    public void onStartAnim() {
        titleText.setText("正在加载");
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishAnim() {
        // Back to the idle text with the spinner hidden, ready for the next drag.
        titleText.setText("上拉加载");
        progressBar.setVisibility(View.GONE);
    }
}
