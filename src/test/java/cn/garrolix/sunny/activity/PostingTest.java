/*
 * Publishes each kind of post (disclose, law, question, film, taker, swap) from the screen that
 * opens its form, then opens the matching list screen and looks for the new post by its title. The
 * flow runs through four stages: opening the form (through the home pager or a list's
 * post_action), answering any picker the form starts with a file in the cache, filling in and
 * submitting the form, and finding the listed Media by its row text. Titles carry System.nanoTime,
 * so a row left from an earlier post cannot satisfy the lookup.
 */
package cn.garrolix.sunny.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.fragment.HomeDiscloseFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// P1–P6: posting from the screen that opens it; the post then shows in its list with its files.
public class PostingTest extends AppTest {

    /**
     * Fixed PNG bytes, written into each picked file whose name ends in .png.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    @Before
    public void logIn() {
        login("tester");
        // The permission is granted before every test, so the screens under test find
        // WRITE_EXTERNAL_STORAGE already held when they check it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void discloseWithoutPhotosShowsInItsList() {
        String title = "爆料" + System.nanoTime();
        Activity post = openDisclosePost();
        publish(post, R.id.disclose_title, R.id.disclose_content, title);
        waitFor(post::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // With no photos picked, the listed post carries no attachment list at all.
        assertNull(listed(DiscloseListActivity.class, title).attachs);
    }

    @Test
    public void discloseSendsThePhotosLeftAfterADeletion() throws Exception {
        String title = "爆料" + System.nanoTime();
        Activity post = openDisclosePost();
        pickFromGrid(post, "a.png");
        pickFromGrid(post, "b.png");
        GridView grid = (GridView) post.findViewById(R.id.medias);
        // Deleting position 0 opens a confirmation dialog, and nothing is removed until its
        // positive button is pressed.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.delete_btn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The count of 2 is the single remaining photo plus the trailing add cell that tapAddCell
        // relies on.
        assertEquals(2, grid.getAdapter().getCount());
        publish(post, R.id.disclose_title, R.id.disclose_content, title);
        waitFor(post::isFinishing);
        // Only the photo left after the deletion is uploaded, so the post lists exactly one
        // attachment.
        assertEquals(1, listed(DiscloseListActivity.class, title).attachs.size());
    }

    @Test
    public void discloseRefusesTooManyPhotos() throws Exception {
        Activity post = openDisclosePost();
        // Five picks exceed the form's limit of four photos.
        for (int i = 0; i < 5; i++) {
            pickFromGrid(post, i + ".png");
        }
        publish(post, R.id.disclose_title, R.id.disclose_content, "爆料" + System.nanoTime());
        // The refusal toast is read straight away, without waitFor, and the form stays open.
        assertEquals("您最多只能选择4张照片", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
    }

    @Test
    public void lawShowsInItsList() {
        String title = "法律" + System.nanoTime();
        Activity post = openFromList(LawListActivity.class, LawPostActivity.class);
        publish(post, R.id.question_title, R.id.question_content, title);
        waitFor(post::isFinishing);
        listed(LawListActivity.class, title);
    }

    @Test
    public void lawWithoutTitleShowsTheServersRefusal() {
        Activity post = openFromList(LawListActivity.class, LawPostActivity.class);
        publish(post, R.id.question_title, R.id.question_content, "");
        // This refusal is awaited with waitFor, because the toast may arrive after the click
        // returns. The form must not finish.
        waitFor(() -> "请输入标题".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing());
    }

    @Test
    public void questionShowsInItsList() {
        String title = "问题" + System.nanoTime();
        Activity post = openFromList(QuestionListActivity.class, QuestionPostActivity.class);
        publish(post, R.id.question_title, R.id.question_content, title);
        waitFor(post::isFinishing);
        listed(QuestionListActivity.class, title);
    }

    @Test
    public void filmUploadsTheVideoThenShowsInItsList() throws Exception {
        String title = "微电影" + System.nanoTime();
        Activity post = openFromList(FilmListActivity.class, FilmPostActivity.class);
        // The film form's add_btn starts the picker directly, with no add cell. clip.mp4 gets the
        // non-PNG bytes.
        post.findViewById(R.id.add_btn).performClick();
        pick(post, "clip.mp4");
        publish(post, R.id.disclose_title, R.id.disclose_content, title);
        waitFor(post::isFinishing);
        Media film = listed(FilmListActivity.class, title);
        assertEquals("video", film.attachs.get(0).type);
    }

    @Test
    public void takerUploadsThePictureThenShowsInItsList() throws Exception {
        String title = "拍客" + System.nanoTime();
        Activity post = openFromList(TakerListActivity.class, TakerPostActivity.class);
        tapAddCell(post);
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // The chooser dialog's items only get view holders after the looper idles. Item 0 leads to
        // a started activity that pick then answers.
        shadowOf(Looper.getMainLooper()).idle();
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        pick(post, "shot.png");
        publish(post, R.id.disclose_title, R.id.disclose_content, title);
        waitFor(post::isFinishing);
        assertEquals("image", listed(TakerListActivity.class, title).attachs.get(0).type);
    }

    @Test
    public void swapShowsInItsListWithItsPhoto() throws Exception {
        String title = "换客" + System.nanoTime();
        Activity post = openFromList(SwapListActivity.class, SwapPostActivity.class);
        pickFromGrid(post, "swap.png");
        publish(post, R.id.disclose_title, R.id.disclose_content, title);
        waitFor(post::isFinishing);
        assertEquals(1, listed(SwapListActivity.class, title).attachs.size());
    }

    private static Activity openDisclosePost() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.tab_page)).setCurrentItem(6);
        shadowOf(Looper.getMainLooper()).idle();
        // Searches the child fragments of the first top-level fragment for the
        // HomeDiscloseFragment and taps its post_action. If none is attached, no intent is started
        // and started fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (f instanceof HomeDiscloseFragment) {
                f.getView().findViewById(R.id.post_action).performClick();
            }
        }
        return started(main, DisclosePostActivity.class);
    }

    private static Activity openFromList(Class<? extends Activity> list, Class<? extends Activity> postClass) {
        Activity from = Robolectric.buildActivity(list).setup().get();
        from.findViewById(R.id.post_action).performClick();
        return started(from, postClass);
    }

    private static Activity started(Activity from, Class<? extends Activity> postClass) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Asserts the class of the screen that was started before building it, so a wrong target
        // fails here rather than later.
        assertEquals(postClass.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(postClass, next).setup().get();
    }

    private static void tapAddCell(Activity post) {
        GridView grid = (GridView) post.findViewById(R.id.medias);
        // The add cell is always the last adapter position. performItemClick is given a null view
        // and id 0 because only the position is used here.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
    }

    private static void pickFromGrid(Activity post, String name) throws Exception {
        tapAddCell(post);
        pick(post, name);
    }

    /** Answers the picker the screen started with a file Uri, as the system picker does. */
    private static void pick(Activity post, String name) throws Exception {
        // Takes the activity that the form last started for a result, answers it with RESULT_OK
        // and a file Uri as data, as the system picker does.
        ShadowActivity.IntentForResult request = shadowOf(post).getNextStartedActivityForResult();
        // The nanoTime prefix keeps files distinct even when the same name is picked twice.
        File file = new File(post.getCacheDir(), System.nanoTime() + name);
        // Names ending in .png get the PNG bytes, and every other name gets the fixed eight-byte
        // array.
        Files.write(file.toPath(), name.endsWith(".png") ? PNG : new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        shadowOf(post).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void publish(Activity post, int titleId, int contentId, String title) {
        ((EditText) post.findViewById(titleId)).setText(title);
        ((EditText) post.findViewById(contentId)).setText("内容" + title);
        // The submit control is taken to be the last child of the layout's root view inside
        // android.R.id.content, so this depends on the form keeping its submit control last.
        ViewGroup form = (ViewGroup) ((ViewGroup) post.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    /** Opens the list screen and returns the post whose row shows the title. */
    private static Media listed(Class<? extends Activity> list, String title) {
        // A fresh list screen is built each time, so it loads the posts again, including the one
        // just published.
        Activity activity = Robolectric.buildActivity(list).setup().get();
        ListView listView = (ListView) activity.findViewById(R.id.listview);
        Media[] found = new Media[1];
        waitFor(() -> {
            // The adapter can still be null before the list loads. The loop guards against this,
            // and waitFor retries.
            ListAdapter adapter = listView.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Every row is checked, and if several rows show the title, the last one wins.
                if (shows(adapter.getView(i, null, listView), title)) {
                    // The adapter's item at the matching position is the Media that is returned,
                    // which gives the tests its attachs.
                    found[0] = (Media) adapter.getItem(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean shows(View view, String text) {
        // Any TextView, including buttons and edit fields, matches only on exact text. It ends the
        // search for its own branch.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        // For a ViewGroup, the search descends into its children depth-first and stops at the
        // first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
