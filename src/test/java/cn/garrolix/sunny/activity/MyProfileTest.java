/*
 * Changes the name, gender and avatar of a freshly registered user through the profile screen,
 * then checks each change both on screen and in the user stored by SharedPreference. Every test
 * starts from openProfile. Screens that the profile starts are not run by Robolectric. The test
 * builds them from the captured intent and returns their outcome with receiveResult, which is how
 * the profile receives the round trip that a device would deliver.
 */
package cn.garrolix.sunny.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.fragment.MyFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// U5: the profile's name, gender and avatar, each shown after the change.
public class MyProfileTest extends AppTest {

    @Test
    public void nameChangeIsShownOnReturn() {
        MyProfileActivity profile = openProfile();
        // The tap only records the intent it starts, so the name editor is built from that intent
        // by hand on the next lines.
        AuthTest.tap(profile, "昵称");
        Intent start = shadowOf(profile).getNextStartedActivity();
        MyProfileNameActivity edit = Robolectric.buildActivity(MyProfileNameActivity.class, start).setup().get();
        // Taking nanoTime modulo 10^9 keeps at most nine digits and makes the name differ from the
        // one stored earlier. For example, 12345678901234 % 1000000000 gives 678901234.
        String name = "改名" + System.nanoTime() % 1000000000;
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        AuthTest.tap(edit, "保存");
        // The result code and result intent read below are only read once the editor is finishing,
        // after its save has completed.
        waitFor(edit::isFinishing);

        // Returns the editor's result to the profile under the same intent that started it. This
        // hand-off is what the profile reacts to before its name label is checked.
        shadowOf(profile).receiveResult(start, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(name, ((TextView) profile.findViewById(R.id.name_text)).getText().toString());
        assertEquals(name, SharedPreference.getUser(profile).name);
    }

    @Test
    public void genderPickedFromListIsShownAndStored() {
        MyProfileActivity profile = openProfile();
        AuthTest.tap(profile, "性别");
        // The dialog's list items have no view holders until the main looper runs its pending
        // layout, so idle must come before findViewHolderForAdapterPosition.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Adapter position 1 is the second choice, which the assertions below expect to be 女.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        // The label and the stored user are only read after the success toast confirms the change.
        waitFor(() -> "修改性别成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("女", ((TextView) profile.findViewById(R.id.gender_text)).getText().toString());
        assertEquals("女", SharedPreference.getUser(profile).gender);
    }

    @Test
    public void pickedAvatarIsUploadedAndShown() throws Exception {
        MyProfileActivity profile = openProfile();
        AuthTest.tap(profile, "头像");
        Intent start = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), start.getComponent().getClassName());

        // Builds the ImagePicker result by hand: red.png is copied into the app cache and returned
        // as a one-item list under the picker's result code and extra key.
        ImageItem picked = new ImageItem();
        picked.path = new File(profile.getCacheDir(), "picked.png").getPath();
        Files.copy(Paths.get("stubs/apiserver/files/red.png"), Paths.get(picked.path));
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(picked);
        shadowOf(profile).receiveResult(start, ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        waitFor(() -> "修改头像成功".equals(ShadowToast.getTextOfLatestToast()));

        // The stored avatar becomes a path containing /files/ once the upload has succeeded.
        assertTrue(SharedPreference.getUser(profile).avatar.contains("/files/"));
        // The picked image is 64 px wide, the placeholder is not.
        ImageView avatar = (ImageView) profile.findViewById(R.id.avatar);
        assertEquals(64, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    /** Stores a new user and opens the profile from the My tab, as the user does. */
    private static MyProfileActivity openProfile() {
        // A unique mobile number yields a new user named "资料" plus that number. It is stored
        // before MainActivity is built, so the user is already present when the tabs are created.
        String mobile = AuthTest.uniqueMobile();
        SharedPreference.setUser(AuthTest.registerUser(mobile, "资料" + mobile), RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(3).performClick();
        // The fragment at index 3 is the one behind the tab that was just clicked, and is cast to
        // MyFragment. Its has_login view starts the profile.
        MyFragment my = (MyFragment) main.getSupportFragmentManager().getFragments().get(3);
        my.getView().findViewById(R.id.has_login).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MyProfileActivity.class, intent).setup().get();
    }
}
