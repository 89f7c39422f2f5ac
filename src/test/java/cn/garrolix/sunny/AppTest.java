package cn.garrolix.sunny;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.lzy.okhttputils.OkHttpUtils;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import cn.garrolix.sunny.component.MCrypt;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.model.User;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test under Robolectric against the stand-in API server, which starts in this JVM on
 * the port of Application.APIURL (set by the build's sunny.apiurl property) before the app starts;
 * where a stand-in started by hand already serves that port, the tests use it and server stays null.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() {
        try {
            server = ApiServer.start(URI.create(Application.APIURL).getPort());
        } catch (UncheckedIOException e) {
            server = null;
        }
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Waits until the app's requests have all been answered and their callbacks have run. */
    public static void waitForRequests() {
        Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        waitFor(() -> dispatcher.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the picture Picasso loads; its dispatcher hands results on after a delay, so the clock moves on. */
    public static void waitForPicture(ImageView view, int width) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
        });
    }

    /** Logs a seeded user in (password 123456) through the server and stores it as the app does. */
    public static User login(String username) {
        try {
            Request request = new Request.Builder().url(Application.APIURL + "/auth/login")
                    .header("x-security-code", new MCrypt().encrypt(Application.APPKEY))
                    .post(new FormBody.Builder().add("username", username).add("password", "123456").build())
                    .build();
            String body = new OkHttpClient().newCall(request).execute().body().string();
            User user = new Gson().fromJson(JsonParser.parseString(body).getAsJsonObject().get("data"), User.class);
            SharedPreference.setUser(user, RuntimeEnvironment.getApplication());
            return user;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Drags a SpringView down (refresh) or up (load more), first scrolling its content to the end for up. */
    public static void pull(View springView, boolean down) {
        View content = ((ViewGroup) springView).getChildAt(0);
        if (!down && content instanceof AbsListView) {
            ((AbsListView) content).setSelection(((AbsListView) content).getCount() - 1);
        } else if (!down && content instanceof ScrollView) {
            ((ScrollView) content).fullScroll(View.FOCUS_DOWN);
        }
        shadowOf(Looper.getMainLooper()).idle();
        long time = SystemClock.uptimeMillis();
        float x = springView.getWidth() / 2f;
        float y = springView.getHeight() / 2f;
        float step = down ? 60 : -60;
        springView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            springView.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        springView.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, y + step * 10, 0));
    }
}
