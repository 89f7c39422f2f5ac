/*
 * Starts the launcher screen twice: once with no stored splash image and once with one. Without
 * the image it goes straight on to the home screen, which must show four titled tabs in order.
 * With the image it shows that image and the server counts one more splash show. The home screen
 * then opens only once three seconds of main-looper time have passed.
 */
package cn.garrolix.sunny.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.Application;
import cn.garrolix.sunny.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// S2: the launcher opens the home screen with its four tabs, after the stored splash image when there is one.
public class EntryActivityTest extends AppTest {

    @Test
    public void launcherWithoutSplashOpensMainWithFourTabs() {
        // Removes any splash file an earlier run or download left, so the launcher takes the
        // no-splash path; delete() just returns false when the file is absent.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), Application.SPLASH_ADS_FILENAME).delete();
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabbar);
        assertEquals(4, tabs.getChildCount());
        String[] titles = {"首页", "约吗", "主持人", "个人"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void storedSplashShowsThreeSecondsReportsItAndOpensMain() {
        // The app itself stores the splash image that /common names.
        File splash = new File(RuntimeEnvironment.getApplication().getFilesDir(), Application.SPLASH_ADS_FILENAME);
        // The file appears only after the app has fetched it, so the test waits rather than
        // creating it.
        waitFor(splash::exists);
        // The count is read before the launcher starts, so the later +1 can only come from this
        // launch.
        int shows = server.splashShows();

        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ViewGroup container = (ViewGroup) entry.findViewById(R.id.container);
        // The splash image is the container's last child, drawn on top of the others.
        ImageView ad = (ImageView) container.getChildAt(container.getChildCount() - 1);
        assertNotNull(((BitmapDrawable) ad.getDrawable()).getBitmap());
        waitFor(() -> server.splashShows() == shows + 1);

        // After 2900 ms nothing may have started; 100 ms more makes exactly 3000 ms, and by then
        // the home screen must be requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(entry).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }
}
