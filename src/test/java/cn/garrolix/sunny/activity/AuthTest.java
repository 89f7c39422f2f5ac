/*
 * Drives login, two-step registration and password reset through the real activities against the
 * API server, reading SMS codes from server.smsCode instead of a phone. Screens are built with
 * Robolectric, fields are filled by id and buttons found by their text. Each step's started intent
 * is read from the shadow and used to build the following screen. Mobiles are made from the clock
 * so a run does not hit numbers registered before.
 */
package cn.garrolix.sunny.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.Application;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.MCrypt;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.model.User;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// U1 login, U2 register in two steps, U3 forgot and reset, and the refusals on their way.
public class AuthTest extends AppTest {

    @Test
    public void loginStoresUserAndOpensHome() {
        // The seeded user tester logs in by mobile as well as by name, both with password 123456.
        AuthLoginActivity login = login("13800000000", "123456");
        // The login screen finishes after success, which is the cue to check the stored user and
        // the started MainActivity.
        waitFor(login::isFinishing);
        assertEquals("tester", SharedPreference.getUser(login).name);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        AuthLoginActivity login = login("tester", "wrong-password");
        // The server's message comes back as a toast and no user is stored.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SharedPreference.getUser(login));
    }

    @Test
    public void registerInTwoStepsLogsIn() {
        String mobile = uniqueMobile();
        Activity register = open(AuthRegisterActivity.class, "注册");
        // codeStep covers the first screen; the intent it returns carries the mobile on to the
        // info screen.
        Intent next = codeStep(register, mobile);
        assertEquals(AuthRegisterInfoActivity.class.getName(), next.getComponent().getClassName());

        // Built from that intent so the info screen receives the mobile.
        Activity info = Robolectric.buildActivity(AuthRegisterInfoActivity.class, next).setup().get();
        type(info, R.id.name_input, "新用户" + mobile);
        type(info, R.id.password_input, "abc123");
        type(info, R.id.confirm_input, "abc123");
        tap(info, "完成");
        waitFor(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        // The stored user is the one just registered, matched by its mobile.
        assertEquals(mobile, SharedPreference.getUser(info).mobile);
        assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerRefusesBadMobileWrongCodeAndDifferentPasswords() {
        Activity register = Robolectric.buildActivity(AuthRegisterActivity.class).setup().get();
        // Seven digits are refused on the screen itself, so the toast is checked at once without
        // waitFor.
        type(register, R.id.mobile, "1234567");
        register.findViewById(R.id.sendButton).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(register, R.id.mobile, uniqueMobile());
        // No code was requested for this mobile, so "0000" is refused by the server and no next
        // screen starts.
        type(register, R.id.code, "0000");
        tap(register, "下一步");
        waitFor(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(register).getNextStartedActivity());

        // Built without an intent: the password mismatch is caught on the screen before any
        // request, so the toast is checked at once.
        Activity info = Robolectric.buildActivity(AuthRegisterInfoActivity.class).setup().get();
        type(info, R.id.name_input, "新用户" + System.nanoTime());
        type(info, R.id.password_input, "abc123");
        type(info, R.id.confirm_input, "abc124");
        tap(info, "完成");
        assertEquals("确认密码必须和密码一致", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotAndResetThenNewPasswordLogsIn() {
        String mobile = uniqueMobile();
        // Registered over HTTP first so the forgot flow has an existing mobile to reset.
        registerUser(mobile, "找回" + mobile);
        Activity forgot = open(AuthForgotActivity.class, "忘记密码");
        Intent next = codeStep(forgot, mobile);
        assertEquals(AuthForgotResetActivity.class.getName(), next.getComponent().getClassName());

        Activity reset = Robolectric.buildActivity(AuthForgotResetActivity.class, next).setup().get();
        type(reset, R.id.password_input, "new-secret");
        type(reset, R.id.confirm_input, "new-secret");
        tap(reset, "完成");
        waitFor(() -> "您的密码已经修改成功".equals(ShadowToast.getTextOfLatestToast()));

        // The new password must log in, and the stored name is the one given at registration.
        AuthLoginActivity login = login(mobile, "new-secret");
        waitFor(login::isFinishing);
        assertEquals("找回" + mobile, SharedPreference.getUser(login).name);
    }

    /** Registers a new user over HTTP with password 123456 and returns it (it is not stored). */
    static User registerUser(String mobile, String name) {
        post("/auth/register/sendcode", "mobile", mobile);
        // The code is read back from the server after sending; /auth/register trades it for a
        // token, which /auth/register/info requires with the mobile.
        String token = post("/auth/register", "mobile", mobile, "code", server.smsCode(mobile)).get("data").getAsString();
        JsonObject user = post("/auth/register/info", "mobile", mobile, "token", token, "name", name, "password", "123456");
        // Parsed from the response's data object and not saved, unlike AppTest.login.
        return User.fromString(user.get("data").toString());
    }

    static String uniqueMobile() {
        // Example: nanoTime 5000001234 gives 1234 modulo 10^8, padded to "00001234", so
        // "13900001234"; always 11 digits starting 139.
        return "139" + String.format("%08d", System.nanoTime() % 100000000);
    }

    /**
     * Takes the first view whose text contains the label (findViewsWithText matches substrings,
     * ignoring case) and climbs to the nearest ancestor with a click listener, so labels inside
     * clickable layouts work; with no match, get(0) throws.
     */
    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * fields are name/value pairs in order; an odd count throws at fields[i + 1].
     */
    private static JsonObject post(String path, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        try {
            // Each request carries the app key encrypted with MCrypt in x-security-code, as
            // AppTest.login does.
            Request request = new Request.Builder().url(Application.APIURL + path)
                    .header("x-security-code", new MCrypt().encrypt(Application.APPKEY)).post(form.build()).build();
            return JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns right after the tap; callers wait for the outcome themselves.
     */
    private static AuthLoginActivity login(String username, String password) {
        AuthLoginActivity login = Robolectric.buildActivity(AuthLoginActivity.class).setup().get();
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        tap(login, "登录");
        return login;
    }

    /** Opens a screen from the login screen's link. */
    private static Activity open(Class<? extends Activity> screen, String link) {
        // The link is tapped on a fresh login screen, the started intent must name the expected
        // screen, and that screen is then built from it.
        AuthLoginActivity login = Robolectric.buildActivity(AuthLoginActivity.class).setup().get();
        tap(login, link);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Sends the SMS code to the mobile, types it and goes on; returns the next screen's intent. */
    private static Intent codeStep(Activity activity, String mobile) {
        type(activity, R.id.mobile, mobile);
        activity.findViewById(R.id.sendButton).performClick();
        // Waiting for the sent toast means the server has a code for this mobile before smsCode
        // reads it.
        waitFor(() -> "短信验证码已经发送到您手机".equals(ShadowToast.getTextOfLatestToast()));
        type(activity, R.id.code, server.smsCode(mobile));
        tap(activity, "下一步");
        // A one-element array lets the lambda hand out the intent it found, since captured locals
        // must be effectively final.
        Intent[] next = new Intent[1];
        // Polled because the next screen starts only after the server accepts the code.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(mobile, next[0].getStringExtra("mobile"));
        return next[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
