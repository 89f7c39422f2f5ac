/*
 * Exercises the 约吗 tab, a meet-up's detail with its comments, replies and enrolment, the enrolment
 * form and the post form, including the refusals that appear as toasts. Each screen is built from
 * the intent its predecessor started, through next, which asserts the target class. Views are
 * located by searching the view tree recursively for their text. Rows are taken from the list's
 * laid-out children and awaited until they show the wanted text. The reuse and showsPlaceholder
 * pair check that a rebound row drops the previous user's name and avatar.
 */
package cn.garrolix.sunny.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.YueCommentListAdapter;
import cn.garrolix.sunny.component.http.model.Yue;
import cn.garrolix.sunny.component.http.model.YueComment;
import cn.garrolix.sunny.component.http.model.YueModule;
import cn.garrolix.sunny.component.http.response.YueResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Y1–Y4: the 约吗 tab, a meet-up's detail with comments, replies and enrolment, enrolling, and
// posting a meet-up; the stand-in's refusals reach the screen as toasts.
public class YueTest extends AppTest {

    @Test
    public void yueTabOpensModuleMeetUpAndPost() {
        MainActivity main = yueTab();
        View yue = tab(main, 1);
        AdapterView<?> grid = yue.findViewById(R.id.gridview);
        ListView list = yue.findViewById(R.id.listview);
        // yueTab has already waited for the four modules, so the banner and both lists are loaded.
        assertEquals(View.VISIBLE, yue.findViewById(R.id.banner).getVisibility());

        // Grid position 0 is the 户外 module, whose list screen receives it as the module extra.
        grid.performItemClick(null, 0, 0);
        assertEquals("户外", ((YueModule) next(main, YueListActivity.class).getSerializableExtra("module")).name);
        list.performItemClick(null, 0, 0);
        // The detail receives the same Yue as the list row that was tapped, compared by id.
        assertEquals(((Yue) list.getItemAtPosition(0)).id, ((Yue) next(main, YueDetailActivity.class).getSerializableExtra("yue")).id);

        yue.findViewById(R.id.post_action).performClick();
        // Before login is called here, post_action starts the login screen instead of the post
        // form.
        next(main, AuthLoginActivity.class);
        login("tester");
        yue.findViewById(R.id.post_action).performClick();
        // Once logged in, the post form receives the tab's data with all four modules.
        assertEquals(4, ((YueResponse) next(main, YuePostActivity.class).getSerializableExtra("data")).modules.size());
    }

    @Test
    public void detailTakesCommentAndReplyAndOpensEnrolment() {
        login("tester");
        // The intent's Yue carries only id 2. The detail loads the rest, so the address is
        // awaited.
        YueDetailActivity detail = Robolectric.buildActivity(YueDetailActivity.class, yueIntent("2")).setup().get();
        TextView address = detail.findViewById(R.id.yue_address);
        waitFor(() -> "人民路美食街".equals(address.getText().toString()));
        // yue_count is expected to show 不限 for this meet-up.
        assertEquals("不限", ((TextView) detail.findViewById(R.id.yue_count)).getText().toString());

        commentAndReply(detail.getWindow().getDecorView(), "评论", "评论成功", detail.findViewById(R.id.comment_listview));

        detail.findViewById(R.id.enroll_button).performClick();
        // Both enrolment screens receive the same meet-up, id 2.
        assertEquals("2", ((Yue) next(detail, YueEnrollActivity.class).getSerializableExtra("yue")).id);
        detail.findViewById(R.id.view_enroll).performClick();
        assertEquals("2", ((Yue) next(detail, YueEnrollListActivity.class).getSerializableExtra("yue")).id);
    }

    @Test
    public void enrolmentShowsOnDetailAndInEnrolList() {
        login("tester");
        YueDetailActivity detail = Robolectric.buildActivity(YueDetailActivity.class, yueIntent("1")).setup().get();
        TextView total = detail.findViewById(R.id.enroll_total);
        waitFor(() -> !total.getText().toString().isEmpty());
        // The current total is captured once loaded, so the increase after enrolling can be
        // checked.
        int before = Integer.parseInt(total.getText().toString());

        detail.findViewById(R.id.enroll_button).performClick();
        Intent form = next(detail, YueEnrollActivity.class);
        YueEnrollActivity enroll = Robolectric.buildActivity(YueEnrollActivity.class, form).setup().get();
        ((EditText) enroll.findViewById(R.id.name)).setText("张三");
        ((EditText) enroll.findViewById(R.id.telephone)).setText("13800000000");
        click(enroll.getWindow().getDecorView(), "报名");
        waitFor(enroll::isFinishing);
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        // The form returns RESULT_OK, which the detail needs before it reloads.
        assertEquals(Activity.RESULT_OK, shadowOf(enroll).getResultCode());

        shadowOf(detail).receiveResult(form, Activity.RESULT_OK, shadowOf(enroll).getResultIntent());
        // The total must rise by exactly one, for example from 3 to 4.
        waitFor(() -> total.getText().toString().equals(String.valueOf(before + 1)));
        // After enrolling, the enrol button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.enroll_button).getVisibility());

        detail.findViewById(R.id.view_enroll).performClick();
        YueEnrollListActivity enrolls = Robolectric.buildActivity(YueEnrollListActivity.class,
                next(detail, YueEnrollListActivity.class)).setup().get();
        View row = row(enrolls.findViewById(R.id.listview), "tester");
        // Only the meet-up's owner sees who enrolled under which name and telephone.
        assertEquals("******", ((TextView) row.findViewById(R.id.telephone)).getText().toString());

        // Rows reused from viptester's enrolment and comment show neither viptester nor the picture.
        View reused = reuse(enrolls.findViewById(R.id.listview), "viptester", "tester", R.id.user_avatar);
        assertEquals("tester", ((TextView) reused.findViewById(R.id.user_name)).getText().toString());
        assertTrue(showsPlaceholder(reused.findViewById(R.id.user_avatar)));
        ListView comments = detail.findViewById(R.id.comment_listview);
        reused = reuse(comments, "算我一个！", null, R.id.avatar);
        // A separate adapter binds an empty YueComment into the reused comment row, as a recycled
        // row would be bound.
        new YueCommentListAdapter(detail, Collections.singletonList(new YueComment()), detail).getView(0, reused, comments);
        // Empty fields must clear the old name and content rather than leave them showing.
        assertEquals("", ((TextView) reused.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) reused.findViewById(R.id.content)).getText().toString());
        assertTrue(showsPlaceholder(reused.findViewById(R.id.avatar)));
    }

    @Test
    public void postShowsInItsModuleList() {
        MainActivity main = yueTab();
        View yue = tab(main, 1);
        YuePostActivity post = post(main);
        pickDate(post);
        String title = "读书会" + System.nanoTime();
        fill(post, "5", "图书馆三楼", title, "一起读一本书。");
        click(post.getWindow().getDecorView(), "发布");
        waitFor(post::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        ((AdapterView<?>) yue.findViewById(R.id.gridview)).performItemClick(null, 3, 3);
        YueListActivity list = Robolectric.buildActivity(YueListActivity.class, next(main, YueListActivity.class)).setup().get();
        View row = row(list.findViewById(R.id.listview), title);
        // List rows prefix the address with 地点：.
        assertEquals("地点：图书馆三楼", ((TextView) row.findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void enrolWithoutTelephoneAndPostWithoutDateAreRefused() {
        login("tester");
        // The enrolment form is built directly from a Yue carrying id 1. The telephone is left
        // empty.
        YueEnrollActivity enroll = Robolectric.buildActivity(YueEnrollActivity.class, yueIntent("1")).setup().get();
        ((EditText) enroll.findViewById(R.id.name)).setText("张三");
        click(enroll.getWindow().getDecorView(), "报名");
        waitFor(() -> "请输入正确的手机号".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(enroll.isFinishing());

        YuePostActivity post = post(yueTab());
        // The date picker is never used, so publishing must be refused with 请选择日期.
        fill(post, "5", "图书馆三楼", "读书会", "一起读一本书。");
        click(post.getWindow().getDecorView(), "发布");
        waitFor(() -> "请选择日期".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing());
    }

    /** Starts the home screen and taps the 约吗 tab, which loads on its first selection. */
    private static MainActivity yueTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> grid = tab(main, 1).findViewById(R.id.gridview);
        // The tab has loaded once its grid shows all four modules.
        waitFor(() -> grid.getCount() == 4);
        return main;
    }

    /** Taps the home screen's tab and returns the view of its fragment. */
    static View tab(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(index).performClick();
        // The fragment's view is taken to be the child of fl_change at the tab's own index.
        return ((ViewGroup) main.findViewById(R.id.fl_change)).getChildAt(index);
    }

    /** Logged in, taps 发布 on the 约吗 tab and picks the module 读书 in the post form. */
    private static YuePostActivity post(MainActivity main) {
        login("tester");
        tab(main, 1).findViewById(R.id.post_action).performClick();
        YuePostActivity post = Robolectric.buildActivity(YuePostActivity.class, next(main, YuePostActivity.class)).setup().get();
        post.findViewById(R.id.moduleText).performClick();
        RecyclerView modules = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // The module dialog is filled asynchronously and must show all four modules before child 3
        // is tapped.
        waitFor(() -> modules.getChildCount() == 4);
        modules.getChildAt(3).performClick();
        assertEquals("读书", ((TextView) post.findViewById(R.id.moduleText)).getText().toString());
        return post;
    }

    /** Picks the first day the picker offers and presses its OK, as a user does. */
    private static void pickDate(YuePostActivity post) {
        post.findViewById(R.id.dateText).performClick();
        waitFor(() -> post.getFragmentManager().findFragmentByTag("Datepickerdialog") != null);
        DatePickerDialog picker = (DatePickerDialog) post.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The picker's minimum date is the first day it allows, so the choice is valid.
        Calendar day = picker.getMinDate();
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Pressing the dialog's OK button is what hands the chosen date back to the form.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        // The expected text adds 1 to the zero-based Calendar month and pads nothing, so month
        // index 2 and day 5 end in -3-5.
        String date = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
        assertEquals(date, ((TextView) post.findViewById(R.id.dateText)).getText().toString());
    }

    private static void fill(YuePostActivity post, String count, String address, String title, String content) {
        ((EditText) post.findViewById(R.id.countText)).setText(count);
        ((EditText) post.findViewById(R.id.addressText)).setText(address);
        ((EditText) post.findViewById(R.id.titleText)).setText(title);
        ((EditText) post.findViewById(R.id.contentText)).setText(content);
    }

    private static Intent yueIntent(String id) {
        Yue yue = new Yue();
        yue.id = id;
        return new Intent().putExtra("yue", yue);
    }

    private static Intent next(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A null intent means nothing was started, which fails here with a clear assertion.
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Comments through the screen's button, replies to that comment, and sees the reply counted. */
    static void commentAndReply(View screen, String button, String toast, ListView comments) {
        String comment = "评论" + System.nanoTime();
        click(screen, button);
        // The comment dialog must already be open from clicking the button.
        send(comment, toast);
        row(comments, comment).findViewById(R.id.reply_button).performClick();
        send("回复" + System.nanoTime(), "回复成功");
        // The row is looked up again on each check, because the list can rebind it after the
        // reply.
        waitFor(() -> "1".equals(((TextView) row(comments, comment).findViewById(R.id.replies)).getText().toString()));
    }

    /** Types the text into the open comment dialog and sends it; waits for the screen's toast. */
    static void send(String text, String toast) {
        // Clearing earlier toasts prevents a previous identical toast from satisfying the wait.
        ShadowToast.reset();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content)).setText(text);
        dialog.findViewById(R.id.send_btn).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // The dialog must close once the text is sent.
        assertFalse(dialog.isShowing());
    }

    /** Waits for the list row that shows the text and returns it. */
    static View row(ListView list, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            // Only the laid-out children are searched, so a row that is not on screen is never
            // found.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), TextView.class, text) != null) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Waits for the picture of the user in the list's row that shows from, then, when to is given,
     * binds that same row to the item that shows to, as a scrolled list reuses its rows.
     */
    static View reuse(ListView list, String from, String to, int avatarId) {
        View row = row(list, from);
        ImageView avatar = row.findViewById(avatarId);
        waitFor(() -> {
            // Each check advances the main looper by 200 ms, so the image load can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !showsPlaceholder(avatar);
        });
        // With no target, the loaded row itself is returned. Otherwise the adapter rebinds the
        // same row to the target's position.
        return to == null ? row : list.getAdapter().getView(position(list, to), row, list);
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The position is found by building a fresh view for each row and checking its text,
            // so the search covers all rows, not only the visible ones.
            if (find(list.getAdapter().getView(i, null, list), TextView.class, text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The avatar view shows the no-avatar picture rather than a user's. */
    static boolean showsPlaceholder(ImageView view) {
        // The placeholder is recognised by bitmap width alone. Any other drawable type counts as
        // not the placeholder.
        Bitmap placeholder = ((BitmapDrawable) view.getContext().getDrawable(R.mipmap.ic_no_avatar)).getBitmap();
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == placeholder.getWidth();
    }

    /** Clicks the view that shows the text, as a user taps a button. */
    static void click(View root, String text) {
        View view = find(root, Button.class, text);
        assertNotNull(text, view);
        // performClick returns true only if a click listener ran, so the button must have a
        // handler.
        assertTrue(view.performClick());
    }

    /** The first view under root of the type that shows the text (any text when null). */
    static View find(View root, Class<?> type, String text) {
        // With text given, the type must be a TextView subclass, because a matching view is cast
        // to TextView. The search is depth-first and checks each parent before its children.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View view = find(((ViewGroup) root).getChildAt(i), type, text);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }
}
