/*
 * Manages full-screen loading and error overlays for fragments whose layout holds a RelativeLayout
 * with id container. showLoading and showError inflate a fresh overlay, size it to fill its parent
 * and add it to that container, while hideLoading and hideError remove the overlay most recently
 * inflated. A subclass must assign the public view field, usually in onCreateView, before showing
 * an overlay. It overrides initData so that tapping the error overlay reruns its load.
 */
package cn.garrolix.sunny.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.garrolix.sunny.R;

public abstract class BaseFragment extends Fragment {
    protected String mTitle;
    public ProgressDialog loader;
    public LinearLayout error;
    public LinearLayout loading;
    public View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void showLoading() {
        // Removing any error overlay first keeps a retry from stacking the spinner over the old
        // error view.
        hideError();
        // The overlay is inflated without a parent, so its layout params are set by hand below.
        // Each call replaces the field, so only the latest overlay can be removed later.
        loading = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.component_loading, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        loading.setLayoutParams(params);
        // swallow touches so the content below cannot be used while loading
        loading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Showing relies on the view field, while hiding uses getView(). With no view or no
        // container, the overlay is built but never attached.
        if (view != null) {
            RelativeLayout container = (RelativeLayout)view.findViewById(R.id.container);
            if (container != null) {
                container.addView(loading);
            }
        }
    }


    public void hideLoading()
    {
        if(loading != null)
        {
            View view = getView();
            if(view != null)
            {
                RelativeLayout container = (RelativeLayout)view.findViewById(R.id.container);
                if(container != null)
                {
                    container.removeView(loading);
                }
            }
        }
    }


    public void showError() {
        error = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.component_error, null);
        LinearLayout.LayoutParams errorLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        error.setLayoutParams(errorLayoutParams);
        // tapping the error view retries loading
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });

        if (view != null) {
            RelativeLayout container = (RelativeLayout)view.findViewById(R.id.container);
            if (container != null) {
                container.addView(error);
            }
        }
    }


    public void hideError() {
        if (error != null) {
            View view = getView();
            if (view != null) {
                RelativeLayout container = (RelativeLayout) view.findViewById(R.id.container);
                if (container != null) {
                    container.removeView(error);
                }
            }
        }
    }

    /**
     * Empty hook: subclasses put their loading request here so that the error overlay's retry has
     * something to run.
     */
    public void initData(){}
}
