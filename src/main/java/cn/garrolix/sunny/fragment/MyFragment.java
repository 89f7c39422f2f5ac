/*
 * Shows the account tab, switching between a logged-out panel and a logged-in panel with name,
 * mobile, avatar and VIP badge, based on the user stored in SharedPreference. onCreateView only
 * finds the views. initView runs on every resume and again after logout; it fills the views and
 * attaches the listeners, so it relies on onCreateView having run first. A one-row menu sends
 * logged-out users to login and logged-in users to the VIP screen. The logout button clears the
 * stored user after a confirmation dialog.
 */
package cn.garrolix.sunny.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.AuthLoginActivity;
import cn.garrolix.sunny.activity.MyProfileActivity;
import cn.garrolix.sunny.activity.MyVipActivity;
import cn.garrolix.sunny.adapter.MyListViewAdapter;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.model.User;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

public class MyFragment extends BaseFragment {

    View view;
    LinearLayout nologinView, hasloginView;
    TextView nameView, mobileView;
    ImageView avatarView, vipView;
    LinearLayout profileView;
    Button logoutButton;

    public MyFragment() {
        // Required empty public constructor
    }

    /**
     * Sets the inherited mTitle on a new instance, while the empty public constructor stays
     * available for the framework.
     */
    public static MyFragment getInstance(String title) {
        MyFragment f = new MyFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_my, null);

        nologinView = (LinearLayout) view.findViewById(R.id.no_login);
        hasloginView = (LinearLayout) view.findViewById(R.id.has_login);
        nameView = (TextView) view.findViewById(R.id.user_name);
        mobileView = (TextView) view.findViewById(R.id.user_mobile);
        avatarView = (ImageView) view.findViewById(R.id.user_avatar);
        vipView = (ImageView) view.findViewById(R.id.user_vip);
        logoutButton = (Button) view.findViewById(R.id.logout_button);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up a login or logout done in another activity; returning
        // from AuthLoginActivity, for example, shows the logged-in panel.
        initView();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // Read once per call, and the click listeners below capture this snapshot, so they act on
        // the login state from the latest initView run.
        final User user = SharedPreference.getUser(getContext());

        ListView listView = (ListView) view.findViewById(R.id.listview);
        List<String> items = Arrays.asList("开通VIP会员，尽享更多功能");
        List<Integer> icons = Arrays.asList(R.mipmap.ic_vip);
        // The adapter and item listener are replaced on each call rather than added, so repeated
        // resumes do not stack handlers.
        listView.setAdapter(new MyListViewAdapter(getActivity().getBaseContext(), items, icons));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();

                // FLAG_ACTIVITY_NO_HISTORY keeps the login screen out of the back stack once the
                // user leaves it.
                if (user == null) {
                    intent.setClass(getActivity(), AuthLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else {

                    // Position 0 is the only row in the list built above, the VIP entry.
                    switch (position) {
                        case 0:
                            intent.setClass(getActivity(), MyVipActivity.class);
                            break;
                    }
                }

                startActivity(intent);
            }
        });

        if (user != null) {
            nologinView.setVisibility(View.GONE);
            hasloginView.setVisibility(View.VISIBLE);

            nameView.setText(user.name);
            mobileView.setText(user.mobile);
            // The badge needs both flags: isVip true with expired true still hides it.
            if (user.isVip && !user.expired) {
                vipView.setVisibility(View.VISIBLE);
            } else {
                vipView.setVisibility(View.GONE);
            }

            // An empty avatar loads the bundled default image; otherwise the URL is fetched with
            // that same image as the placeholder until it arrives.
            if (user.avatar.isEmpty()) {
                Picasso.with(getContext()).load(R.mipmap.ic_no_avatar).into(avatarView);
            } else {
                Picasso.with(getContext()).load(user.avatar)
                        .placeholder(R.mipmap.ic_no_avatar).into(avatarView);
            }

            hasloginView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();

                    intent.setClass(getContext(), MyProfileActivity.class);
                    startActivity(intent);
                }
            });

            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new MaterialDialog.Builder(getContext())
                            .title("确认要退出当前帐户吗?")
                            .positiveText("确定")
                            .negativeText("取消")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Rerunning initView after clearing the user redraws the
                                    // logged-out panels at once, without waiting for the next
                                    // resume.
                                    SharedPreference.clearUser(getContext());
                                    initView();
                                }
                            })
                            .show();
                }
            });

        } else {
            // Listeners attached on an earlier logged-in pass remain, but their views are hidden
            // here.
            nologinView.setVisibility(View.VISIBLE);
            hasloginView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
        }
    }

}
