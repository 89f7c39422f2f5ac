package cn.garrolix.sunny.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.Application;
import cn.garrolix.sunny.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// S2: the launcher opens the home screen with its four tabs.
public class EntryActivityTest extends AppTest {

    @Test
    public void launcherWithoutSplashOpensMainWithFourTabs() {
        new File(RuntimeEnvironment.getApplication().getFilesDir() + Application.SPLASH_ADS_FILENAME).delete();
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
}
