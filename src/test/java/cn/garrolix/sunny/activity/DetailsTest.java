/*
 * Covers the media detail screens end to end. Each test opens a list screen, waits for the item's
 * row by title, taps it, starts the detail activity from the resulting intent and waits for its
 * requests. The static helpers openRow, detail, media, comment, share and text are shared with
 * AttachDetailsTest. Commenting needs a stored user, so most tests log in as tester first; share
 * checks the last WXAPI log line, and donation checks the DonateActivity intent.
 */
package cn.garrolix.sunny.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.MediaCommentListAdapter;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaComment;
import cn.garrolix.sunny.component.http.model.Topic;
import cn.garrolix.sunny.fragment.BaseFragment;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// D1, D2, D4, D5, D9, D10: detail screens show their item, comments and related items; comment, reply, share, donate.
public class DetailsTest extends AppTest {

    /**
     * Title of the seeded video item in the taker list, used by several tests.
     */
    private static final String VIDEO = "拍客视频：江边日落";

    @Test
    public void videoDetailSetsUpThePlayerAndShowsRelatesAndComments() {
        Intent intent = openRow(TakerListActivity.class, VIDEO);
        Media media = media(intent);
        VideoDetailActivity detail = detail(VideoDetailActivity.class, intent);
        // The player gets the media's file URL as given, which must point at the server's clip.
        assertEquals(media.file, ((JCVideoPlayerStandard) detail.findViewById(R.id.jc_video)).url);
        assertTrue(media.file.endsWith("/files/clip.mp4"));
        assertEquals(VIDEO, text(detail, R.id.meida_title));

        // The related block is shown and its first row is another item than the one on screen.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.relate).getVisibility());
        String relate = text(row(detail.findViewById(R.id.relate_listview), 0), R.id.title);
        assertTrue(relate, !relate.isEmpty() && !relate.equals(VIDEO));
        // Also taps a related item, which starts a new VideoDetailActivity.
        assertRelatesPlay(detail);
        // The seeded comment is found by its content and must name its author.
        assertEquals("viptester", text(rowWith(detail.findViewById(R.id.comment_listview), "拍得真美！"), R.id.name));
    }

    @Test
    public void videoCommentComesFirstAndAReplyRaisesItsCount() {
        login("tester");
        VideoDetailActivity detail = detail(VideoDetailActivity.class, openRow(TakerListActivity.class, VIDEO));
        String text = "评论" + System.nanoTime();
        // A fresh comment has no replies, so its counter is hidden.
        View row = comment(detail, text);
        assertEquals(View.GONE, row.findViewById(R.id.replies).getVisibility());

        // Reply opens a new dialog; sending there must raise this comment's count to "1" and show
        // the counter.
        row.findViewById(R.id.reply_button).performClick();
        send(ShadowDialog.getLatestDialog(), "回复" + System.nanoTime());
        ListView comments = detail.findViewById(R.id.comment_listview);
        // rowWith rebuilds rows on each poll, so it sees the list once the reload lands.
        waitFor(() -> rowWith(comments, text) != null && "1".equals(text(rowWith(comments, text), R.id.replies)));
        assertEquals(View.VISIBLE, rowWith(comments, text).findViewById(R.id.replies).getVisibility());
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());

        // A row reused from viptester's comment shows neither viptester nor the picture, and a
        // comment without a user still takes a reply.
        View reused = YueTest.reuse(comments, "拍得真美！", text, R.id.avatar);
        assertEquals("tester", text(reused, R.id.name));
        assertTrue(YueTest.showsPlaceholder(reused.findViewById(R.id.avatar)));
        new MediaCommentListAdapter(detail, Collections.singletonList(new MediaComment()), detail).getView(0, reused, comments);
        assertEquals("", text(reused, R.id.name));
        reused.findViewById(R.id.reply_button).performClick();
        // With no user the reply hint is only the "回复：" prefix with nothing after it.
        assertEquals("回复：", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getHint().toString());
    }

    @Test
    public void videoShareReachesWechatAndDonateOpensTheDonation() {
        Intent intent = openRow(TakerListActivity.class, VIDEO);
        Media media = media(intent);
        VideoDetailActivity detail = detail(VideoDetailActivity.class, intent);
        share(detail, media);
        assertDonates(detail, media);
    }

    @Test
    public void commentNeedsTextAndLoginAndADonationAtLeastOneYuan() {
        VideoDetailActivity detail = detail(VideoDetailActivity.class, openRow(TakerListActivity.class, VIDEO));
        // No login in this test, so the server refuses the comment.
        tap(detail, "评论");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A single space trims to empty and is refused on the screen without a request.
        send(dialog, " ");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        String text = "评论" + System.nanoTime();
        send(dialog, text);
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog stays open on refusal and no row with the text appears.
        assertTrue(dialog.isShowing());
        assertNull(rowWith(detail.findViewById(R.id.comment_listview), text));

        detail.findViewById(R.id.donate_btn).performClick();
        Dialog donate = ShadowDialog.getLatestDialog();
        ((EditText) donate.findViewById(R.id.amount)).setText("0");
        // Zero is refused with a toast naming the one-yuan minimum, and no donation screen starts.
        donate.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请输入正确的金额,金额最小为1元", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void imageDetailShowsRelatesTakesACommentAndShares() {
        login("tester");
        Intent intent = openRow(TakerListActivity.class, "拍客图片：老街新貌");
        Media media = media(intent);
        ImageDetailActivity detail = detail(ImageDetailActivity.class, intent);
        // The image detail shows the up arrow in its action bar.
        assertTrue((detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(media.title, text(detail, R.id.meida_title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.relate).getVisibility());
        assertFalse(text(row(detail.findViewById(R.id.relate_listview), 0), R.id.title).isEmpty());
        assertRelatesPlay(detail);
        comment(detail, "评论" + System.nanoTime());
        share(detail, media);
    }

    @Test
    public void lawDetailShowsItsTextTakesACommentAndShares() {
        assertTextDetail(LawListActivity.class, "租房押金不退怎么办？", LawDetailActivity.class);
    }

    @Test
    public void questionDetailShowsItsTextTakesACommentAndShares() {
        assertTextDetail(QuestionListActivity.class, "孩子入学需要准备哪些材料？", QuestionDetailActivity.class);
    }

    @Test
    public void topicDetailPlaysTheChosenVideoAndListsTheTopic() throws InterruptedException {
        // Topics reach the detail only through MainActivity's first tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.tab_page);
        BaseFragment recomm = (BaseFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        // Waits until the first tab's fragment has a view and its topic list has rows.
        waitFor(() -> recomm.view != null && ((ListView) recomm.view.findViewById(R.id.topic_listview)).getCount() > 0);
        shadowOf((ListView) recomm.view.findViewById(R.id.topic_listview)).performItemClick(0);
        // The tapped topic travels as the Serializable extra "topic".
        Intent intent = shadowOf(main).getNextStartedActivity();
        Topic topic = (Topic) intent.getSerializableExtra("topic");

        TopicDetailActivity detail = detail(TopicDetailActivity.class, intent);
        // The detail starts with the topic's first media in the player.
        assertEquals(topic.medias.get(0).file, ((JCVideoPlayerStandard) detail.findViewById(R.id.jc_video)).url);
        ListView list = detail.findViewById(R.id.video_listview);
        assertEquals(topic.medias.size(), list.getCount());
        assertEquals(topic.medias.get(1).title, text(row(list, 1), R.id.title));
        for (Media item : topic.medias) {
            assertTrue(item.title, item.file.endsWith("/files/clip.mp4"));
        }

        // Back first leaves the player's full screen and keeps the topic open.
        JCVideoPlayerStandard player = detail.findViewById(R.id.jc_video);
        // Start shows an alert dialog whose positive button is accepted, then the looper is idled
        // so playback setup runs before full screen is entered.
        player.startButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        player.fullscreenButton.performClick();
        // Full screen is held in the player manager's second floor.
        assertEquals(JCVideoPlayerStandard.SCREEN_WINDOW_FULLSCREEN, ((JCVideoPlayerStandard) JCVideoPlayerManager.getSecondFloor()).currentScreen);
        // The player takes a back press only 300 ms after it entered full screen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The first back press only closes full screen: the second floor is cleared and the
        // activity is not finishing.
        detail.onBackPressed();
        assertNull(JCVideoPlayerManager.getSecondFloor());
        assertFalse(detail.isFinishing());

        // Picking another video starts a new TopicDetailActivity and finishes this one, so only
        // one topic screen stays open.
        shadowOf(list).performItemClick(1);
        TopicDetailActivity next = detail(TopicDetailActivity.class, shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.isFinishing());
        assertEquals(topic.medias.get(1).file, ((JCVideoPlayerStandard) next.findViewById(R.id.jc_video)).url);
    }

    @Test
    public void fundDetailShowsTheChosenFundTakesACommentAndDonates() {
        login("tester");
        Intent intent = openRow(FundListActivity.class, "爱心基金2");
        Media media = media(intent);
        FundDetailActivity detail = detail(FundDetailActivity.class, intent);
        // Polled, since the title may be filled in after detail()'s request wait returns.
        waitFor(() -> "爱心基金2".equals(text(detail, R.id.meida_title)));
        // Amount and total are shown exactly as the Media's donate fields hold them.
        assertEquals(media.donate.amount, text(detail, R.id.donate_amount));
        assertEquals(media.donate.total, text(detail, R.id.donate_total));
        comment(detail, "评论" + System.nanoTime());
        assertDonates(detail, media);
    }

    /**
     * Shared by the law and question items: title and body text must match the intent's Media,
     * then comment and share.
     */
    private static void assertTextDetail(Class<? extends Activity> list, String title, Class<? extends Activity> screen) {
        login("tester");
        Intent intent = openRow(list, title);
        Activity detail = detail(screen, intent);
        assertEquals(title, text(detail, R.id.meida_title));
        assertEquals(media(intent).content, text(detail, R.id.media_content));
        comment(detail, "评论" + System.nanoTime());
        share(detail, media(intent));
    }

    /** Every related item is a video, and the last one opens in a player that has its file. */
    private static void assertRelatesPlay(Activity detail) {
        ListView relates = detail.findViewById(R.id.relate_listview);
        for (int i = 0; i < relates.getCount(); i++) {
            Media item = (Media) relates.getItemAtPosition(i);
            assertTrue(item.title, item.file.endsWith("/files/clip.mp4"));
        }
        // Taps the last related row; the started VideoDetailActivity must give its player that
        // item's file.
        shadowOf(relates).performItemClick(relates.getCount() - 1);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        VideoDetailActivity next = detail(VideoDetailActivity.class, intent);
        assertEquals(media(intent).file, ((JCVideoPlayerStandard) next.findViewById(R.id.jc_video)).url);
    }

    private static void assertDonates(Activity detail, Media media) {
        detail.findViewById(R.id.donate_btn).performClick();
        // The amount field is left as the dialog filled it, which must arrive as the int extra 10.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Intent donate = shadowOf(detail).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), donate.getComponent().getClassName());
        assertEquals(10, donate.getIntExtra("amount", 0));
        // The donation screen also receives the same Media, matched by id.
        assertEquals(media.id, media(donate).id);
    }

    /** Opens a list screen and taps the row of the item with that title. */
    static Intent openRow(Class<? extends Activity> listClass, String title) {
        // Polls until the list's load contains a Media with this title, failing after waitFor's
        // ten seconds.
        Activity list = Robolectric.buildActivity(listClass).setup().get();
        ListView listView = list.findViewById(R.id.listview);
        waitFor(() -> position(listView, title) >= 0);
        // The position is looked up again after the wait, as rows may have shifted while loading.
        shadowOf(listView).performItemClick(position(listView, title));
        // Null if the tap started nothing.
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Linear search by exact title among Media items, skipping other item types; -1 when absent.
     */
    private static int position(ListView listView, String title) {
        for (int i = 0; i < listView.getCount(); i++) {
            Object item = listView.getItemAtPosition(i);
            if (item instanceof Media && title.equals(((Media) item).title)) {
                return i;
            }
        }
        return -1;
    }

    /** Starts the screen the intent names and lets its first load land. */
    static <T extends Activity> T detail(Class<T> screen, Intent intent) {
        // Fails early when the intent names a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Waits until OkHttp has no running calls, so the first load's results are on screen.
        waitForRequests();
        return activity;
    }

    static Media media(Intent intent) {
        return (Media) intent.getSerializableExtra("media");
    }

    /** Posts a comment through the screen's 评论 button and returns its row, which must come first. */
    static View comment(Activity detail, String text) {
        tap(detail, "评论");
        Dialog dialog = ShadowDialog.getLatestDialog();
        send(dialog, text);
        // The dialog closing marks that the server accepted the comment.
        waitFor(() -> !dialog.isShowing());
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // The new comment must be at position 0 with tester as author, so callers must be logged
        // in as tester.
        View first = row(detail.findViewById(R.id.comment_listview), 0);
        assertEquals(text, text(first, R.id.content));
        assertEquals("tester", text(first, R.id.name));
        return first;
    }

    /** Shares to a WeChat friend and checks the message that reached the WeChat stand-in. */
    static void share(Activity detail, Media media) {
        tap(detail, "分享");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((GridView) dialog.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // Picking the first target closes the dialog at once.
        assertFalse(dialog.isShowing());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WXAPI");
        // The last WXAPI log line is the message just sent; it must carry scene=0 and the title
        // and end with the item's url.
        String sent = logs.get(logs.size() - 1).msg;
        assertTrue(sent, sent.contains("scene=0 title=" + media.title + " ") && sent.endsWith("Url=" + media.url));
        // The shared url must be a full web address, not a path.
        assertTrue(media.url.startsWith("http"));
    }

    static void send(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.content)).setText(text);
        dialog.findViewById(R.id.send_btn).performClick();
    }

    /**
     * Unlike AuthTest.tap, clicks only a Button whose whole text equals the label, so a longer
     * label containing it is never picked; fails if none.
     */
    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        fail("no button " + label);
    }

    static View row(View list, int position) {
        ListView listView = (ListView) list;
        // Builds a fresh row from the adapter with no convertView, so it reflects current data
        // even for rows not laid out on screen.
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Returns the first row whose content text equals the string, or null; rows are rebuilt on
     * every call.
     */
    static View rowWith(View list, String content) {
        for (int i = 0; i < ((ListView) list).getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (content.equals(text(row, R.id.content))) {
                return row;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
