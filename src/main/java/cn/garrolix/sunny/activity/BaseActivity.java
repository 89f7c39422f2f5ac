/*
 * Shared base screen that every activity here extends: it installs a custom action-bar view that
 * shows the activity title, sets a black status bar, registers the WeChat API handle, and finishes
 * the screen when the up arrow is tapped. It also provides two full-screen overlays, loading and
 * error, inflated lazily into a RelativeLayout with id container, and two ProgressDialog helpers.
 * Subclasses override initData and refreshData; the error overlay calls initData when tapped, so
 * that is the retry path. showLoading hides the error overlay first, so the two overlays are not
 * shown together.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garrolix.sunny.R;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class BaseActivity extends AppCompatActivity {

    public View view;
    public ActionBar actionBar;
    /**
     * Loading and error overlays, created on first use and then only toggled between visible and
     * gone.
     */
    public LinearLayout loading;
    public LinearLayout error;
    public ProgressDialog loader;
    public ProgressDialog progressLoader;
    public IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_icon_arrow_left);
            // DISPLAY_SHOW_CUSTOM replaces the standard title, and the up arrow set above stays. The
            // title text is written into the custom view by setActiobarTitle instead.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            LayoutInflater mInflater = getLayoutInflater();
            View mCustomView = mInflater.inflate(R.layout.component_actionbar, null);
            actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets
        // setStatusBarColor take effect on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.black));
        }
        // Creates and registers the handle in onCreate, so each screen gets its own wxApi,
        // available to subclasses after super.onCreate.
        wxApi = WXAPIFactory.createWXAPI(this, Application.WECHAT_APP_ID);
        wxApi.registerApp(Application.WECHAT_APP_ID);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Any setTitle call, such as the one in BarterListActivity, ends up here and is written
        // into the custom view.
        setActiobarTitle(title);
    }

    private void setActiobarTitle(CharSequence title) {
        if (actionBar != null) {
            // Assumes the custom view set in onCreate is in place and that its layout contains
            // action_title.
            TextView titleTxtView = (TextView) actionBar.getCustomView().findViewById(R.id.action_title);
            titleTxtView.setText(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow just closes this screen and returns to the previous one in the back
                // stack.
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    public void showLoading() {
        hideError();
        if (loading == null) {
            loading = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.component_loading, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            loading.setLayoutParams(params);
            // Returning true swallows every touch, so views under the overlay cannot be tapped
            // while it is shown.
            loading.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // If the current layout has no container, the overlay is inflated but never attached,
            // so showing it has no visible effect.
            RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
            if (container != null) {
                container.addView(loading);
            }
        }
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    public void showError() {
        if (error == null) {
            error = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.component_error, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            error.setLayoutParams(params);
            error.setVisibility(View.INVISIBLE);
            error.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through virtual dispatch to the subclass's initData, so a subclass that
                    // keeps the empty default gets no retry.
                    BaseActivity.this.initData();
                }
            });
            RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
            if (container != null) {
                container.addView(error);
            }
        }
        error.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        if (error != null) {
            error.setVisibility(View.GONE);
        }
    }

    /**
     * No-op hooks. Subclasses replace initData with the first load and refreshData with the
     * pull-down reload.
     */
    public void initData() {}

    public void refreshData() {}

    /**
     * Each call dismisses the dialog an earlier call left showing, so loader holds the only one,
     * which hideLoader dismisses.
     */
    public void showLoader() {
        hideLoader();
        loader = ProgressDialog.show(this,"","");
        loader.setContentView(R.layout.component_loader);
        loader.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loader.show();
    }

    public void hideLoader() {
        if (loader != null) {
            loader.dismiss();
        }
    }

    public void showProgressLoader() {
        // Unlike showLoader, this does not dismiss an earlier dialog before replacing the field.
        progressLoader = ProgressDialog.show(this,"","");
        progressLoader.setContentView(R.layout.component_loader);
        progressLoader.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressLoader.show();
    }

    public void updateProgressLoader(final String message) {
        // Posted to the UI thread so it can be called from a network callback thread; the text
        // goes into the dialog's message view if the loader layout has one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView) progressLoader.findViewById(R.id.message);
                if (textView != null) {
                    textView.setText(message);
                }
            }
        });
    }

    public void hideProgressLoader() {
        if (progressLoader != null) {
            progressLoader.dismiss();
        }
    }
}
