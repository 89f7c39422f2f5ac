/*
 * Opens the fourth bottom tab of MainActivity and checks the My page in both login states. Logged
 * out, the user block and the logout button are gone, and the login entry starts
 * AuthLoginActivity. Logged in, the page shows the user's name, mobile, VIP mark and avatar.
 * Confirming the logout dialog switches the page back and clears the stored user.
 */
package cn.garrolix.sunny.fragment;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.AuthLoginActivity;
import cn.garrolix.sunny.activity.MainActivity;
import cn.garrolix.sunny.component.SharedPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// U4: the My tab logged out and logged in, and logout after confirming.
public class MyFragmentTest extends AppTest {

    @Test
    public void loggedOutShowsLoginEntry() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View my = openMyTab(main);
        assertEquals(View.GONE, my.findViewById(R.id.has_login).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.logout_button).getVisibility());
        my.findViewById(R.id.no_login).performClick();
        assertEquals(AuthLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInShowsUserAndLogsOutAfterConfirming() {
        // Logging in before the activity is built makes the page start in the logged-in state.
        login("viptester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View my = openMyTab(main);
        assertEquals(View.VISIBLE, my.findViewById(R.id.has_login).getVisibility());
        assertEquals("viptester", ((TextView) my.findViewById(R.id.user_name)).getText().toString());
        assertEquals("13900000000", ((TextView) my.findViewById(R.id.user_mobile)).getText().toString());
        assertEquals(View.VISIBLE, my.findViewById(R.id.user_vip).getVisibility());
        ImageView avatar = (ImageView) my.findViewById(R.id.user_avatar);
        // The seeded avatar is 64 px wide, the placeholder is not.
        waitForPicture(avatar, 64);

        my.findViewById(R.id.logout_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认要退出当前帐户吗?", dialog.getTitleView().getText().toString());
        // Only the dialog's positive button is clicked. The checks that follow read the same
        // views, so the page must update in place.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(View.VISIBLE, my.findViewById(R.id.no_login).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.has_login).getVisibility());
        assertNull(SharedPreference.getUser(main));
    }

    private static View openMyTab(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(3).performClick();
        // Idling the main looper runs the pending fragment transaction, so the fragment is
        // attached and visible before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 3 of the fragment manager's list must be the My fragment, which holds only if the
        // tab fragments were added in tab order.
        MyFragment my = (MyFragment) main.getSupportFragmentManager().getFragments().get(3);
        assertTrue(my.isVisible());
        return my.getView();
    }
}
