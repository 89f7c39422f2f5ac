/*
 * Hosts four bottom tabs, each a fragment paired with a tab entry of title and icons, and switches
 * them inside the fl_change container. The second and third fragments load their data lazily, the
 * first time their tab is selected. On start it asks VersionManager to check for an update. Back
 * must be pressed twice within two seconds to leave. Click handlers open the login screen or call
 * a hotline after confirmation.
 */
package cn.garrolix.sunny.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.VersionManager;
import cn.garrolix.sunny.fragment.EmceeFragment;
import cn.garrolix.sunny.fragment.HomeFragment;
import cn.garrolix.sunny.fragment.MyFragment;
import cn.garrolix.sunny.fragment.YueFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    private final String TAG = "MainActivity";
    /**
     * Filled in the same order as tabEntities, so index n of each list describes the same tab;
     * onTabSelect depends on these positions.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        CommonTabLayout tabLayout = (CommonTabLayout) findViewById(R.id.tabbar);

        fragments.add(HomeFragment.getInstance("首页"));
        tabEntities.add(new TabEntity("首页", R.mipmap.ic_tab_home_selected, R.mipmap.ic_tab_home));

        fragments.add(YueFragment.getInstance("约吗"));
        tabEntities.add(new TabEntity("约吗", R.mipmap.ic_tab_yue_selected, R.mipmap.ic_tab_yue));

        fragments.add(EmceeFragment.getInstance("主持人"));
        tabEntities.add(new TabEntity("主持人", R.mipmap.ic_tab_emcee_selected, R.mipmap.ic_tab_emcee));

        fragments.add(MyFragment.getInstance("个人"));
        tabEntities.add(new TabEntity("个人", R.mipmap.ic_tab_my_selected, R.mipmap.ic_tab_my));

        tabLayout.setTabData(tabEntities, this, R.id.fl_change, fragments);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(final int position) {

                // Titles follow the same tab order as the two lists.
                String[] mTitles = {"首页", "约吗", "主持人", "个人"};
                MainActivity.this.setTitle(mTitles[position]);
                // Only positions 1 and 2 are cast and initialised. The initialized check means
                // initData runs only while that flag is false. Positions 0 and 3 fall to default
                // and do nothing.
                switch (position) {
                    default:
                        break;
                    case 1:
                        YueFragment yueFragment = (YueFragment) fragments.get(position);
                        if (!yueFragment.initialized) {
                            yueFragment.initData();
                        }
                        break;
                    case 2:
                        EmceeFragment emceeFragment = (EmceeFragment) fragments.get(position);
                        if (!emceeFragment.initialized) {
                            emceeFragment.initData();
                        }
                        break;
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        //检查版本
        VersionManager.getInstance(this).checkUpdate();
    }

    /**
     * Supplies the tab layout with a title and a selected and an unselected icon resource per tab.
     */
    public class TabEntity implements CustomTabEntity {
        public String title;
        public int selectedIcon;
        public int unSelectedIcon;

        public TabEntity(String title, int selectedIcon, int unSelectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unSelectedIcon = unSelectedIcon;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectedIcon;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unSelectedIcon;
        }
    }

    public void onClickLogin(View view) {
        Intent intent = new Intent(getApplicationContext(), AuthLoginActivity.class);
        startActivity(intent);
    }

    /**
     * 拨打电话
     */
    public void onClickPhone(View v) {
        new MaterialDialog.Builder(this)
                .title("您确定要拨打星河热线？")
                .positiveText("立即拨打")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        try {
                            // ACTION_CALL places the call directly rather than opening the dialer,
                            // so it needs the call permission. Without that permission it throws
                            // SecurityException, which is turned into a toast.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + "01012345678"));
                            startActivity(intent);
                        } catch (SecurityException e) {
                            Toast.makeText(getBaseContext(), "无法拨打电话，请检查您是否开启了权限", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    //双击返回键退出程序
    private static boolean isExit = false;

    /**
     * Any message resets isExit. onKeyDown sends one 2000 ms after the first back press, which
     * makes the exit window two seconds long. isExit is static, so it is shared by every instance.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean sysCall = true;
        // Back presses never reach super.onKeyDown, so the default back behaviour is skipped. The
        // first press arms isExit and shows a hint; a second press before the handler clears it
        // finishes the activity and ends the process. Other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sysCall = false;
            if (!isExit) {
                isExit = true;
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessageDelayed(0, 2000);
            } else {
                finish();
                System.exit(0);
            }
        } else {
            sysCall = super.onKeyDown(keyCode, event);
        }
        return sysCall;
    }
}
