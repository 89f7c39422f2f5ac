/*
 * Covers the home screen's start-up version check, which offers an update when the server reports
 * a higher version. Confirming it starts UpdateService, which downloads the package to the cache
 * and requests the installer for it. Other tests check that the Yue and host tabs load their lists
 * only when first selected, that the hotline dials after a confirmation, and that a single Back
 * only shows a toast. The tests share the stub server, so the version change is undone in a
 * finally block.
 */
package cn.garrolix.sunny.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.UpdateService;
import cn.garrolix.sunny.fragment.EmceeFragment;
import cn.garrolix.sunny.fragment.YueFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// S3 version check and update download; S4 main tabs, hotline and Back.
public class MainActivityTest extends AppTest {

    @Test
    public void newerVersionDownloadsPackageAndOffersInstall() throws Exception {
        // The stub server reports version 2 for this test only; the finally block puts back 1 so
        // later tests start without the update dialog.
        server.setVersion(2);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("发现新版本", dialog.getTitleView().getText().toString());
            assertEquals("立即下载", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
            dialog.getActionButton(DialogAction.POSITIVE).performClick();

            Intent start = shadowOf(main).getNextStartedService();
            assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
            // Runs the service through onCreate and one onStartCommand with flags 0 and start id
            // 1.
            UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
            Intent[] install = new Intent[1];
            // The one-slot array lets the lambda keep the started intent, and the wait ends once
            // the service has requested an activity.
            waitFor(() -> (install[0] = shadowOf(service).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The downloaded file must match the stub server's package byte for byte.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/apiserver/files/sunny-update.apk")),
                    Files.readAllBytes(new File(service.getCacheDir(), UpdateService.APK_FILENAME).toPath()));
        } finally {
            server.setVersion(1);
        }
    }

    @Test
    public void yueAndEmceeTabsLoadOnFirstSelection() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabbar);
        // Fragments 1 and 2 of the activity's manager are taken to be the Yue and host tabs, in
        // that order.
        YueFragment yue = (YueFragment) main.getSupportFragmentManager().getFragments().get(1);
        EmceeFragment emcee = (EmceeFragment) main.getSupportFragmentManager().getFragments().get(2);
        // Runs all pending main-looper work first, so any load posted at start-up would already
        // have set initialized.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(yue.initialized || emcee.initialized);

        tabs.getChildAt(1).performClick();
        waitFor(() -> yue.initialized);
        assertTrue(yue.isVisible());
        // The list must hold rows once the tab reports itself initialized.
        assertTrue(((ListView) yue.getView().findViewById(R.id.listview)).getAdapter().getCount() > 0);

        tabs.getChildAt(2).performClick();
        waitFor(() -> emcee.initialized);
        assertEquals("主持人", main.getTitle().toString());
        // Selecting the host tab must hide the Yue tab, so only one tab shows at a time.
        assertTrue(emcee.isVisible() && !yue.isVisible());
        assertTrue(((ListView) emcee.getView().findViewById(R.id.listview)).getAdapter().getCount() > 0);
    }

    @Test
    public void hotlineAsksThenDials() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "热线", View.FIND_VIEWS_WITH_TEXT);
        // Taps the first view whose text contains 热线.
        found.get(0).performClick();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("您确定要拨打星河热线？", dialog.getTitleView().getText().toString());
        // The call intent is sent only after the dialog's positive button is pressed.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01012345678", call.getDataString());
    }

    @Test
    public void firstBackAsksToPressAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The key as the platform hands it to the activity; a second press within 2 s would end
        // the JVM with System.exit, so this presses once.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Lets the 2 s window close so no later test's Back quits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
