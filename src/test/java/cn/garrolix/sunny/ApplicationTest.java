/*
 * Checks the app's start-up sync with the API server: after Application.onCreate there is a stored
 * Setting and a splash file on disk, or the file is gone when the server's setting has no splash.
 */
package cn.garrolix.sunny;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import cn.garrolix.sunny.component.SharedPreference;

import static org.junit.Assert.assertTrue;

// S1: the Application gets /common at start, stores the Setting and keeps the splash image in step.
public class ApplicationTest extends AppTest {

    @Test
    public void storesSettingAndDownloadsSplash() {
        final Context context = RuntimeEnvironment.getApplication();
        final File splash = new File(context.getFilesDir(), Application.SPLASH_ADS_FILENAME);
        // Polls until both the stored Setting and a non-empty splash file exist, within waitFor's
        // ten-second limit.
        waitFor(() -> SharedPreference.getSetting(context) != null && splash.length() > 0);
        assertTrue(SharedPreference.getSetting(context).splash.endsWith("/files/splash.png"));
    }

    @Test
    public void deletesSplashWhenSettingHasNone() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final File splash = new File(context.getFilesDir(), Application.SPLASH_ADS_FILENAME);
        // An empty file is written first, so its removal shows the app acted on the missing
        // splash.
        new FileOutputStream(splash).close();
        server.setSplash(null);
        // onCreate is run again by hand so the start-up request repeats against the changed
        // server.
        try {
            ((Application) context).onCreate();
            waitFor(() -> !splash.exists() && SharedPreference.getSetting(context) != null
                    && SharedPreference.getSetting(context).splash == null);
        } finally {
            // Restored in finally so later tests in the same JVM get a splash again even when the
            // wait fails.
            server.setSplash("/files/splash.png");
        }
    }
}
