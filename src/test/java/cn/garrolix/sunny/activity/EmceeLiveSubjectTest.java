/*
 * Drives the app from the home screen to a host's, a live's and a subject's detail page, each time
 * by tapping the list row or banner item a user would tap. Each test checks that the tapped item
 * is the one passed to the detail screen, then posts a comment or question and a reply on that
 * page. Each test then binds a recycled row twice through the page's list adapter. The first bind
 * holds another user's data and the second an empty model, so no stale name, picture or reply
 * action can carry over.
 */
package cn.garrolix.sunny.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.EmceeCommentListAdapter;
import cn.garrolix.sunny.adapter.LiveCommentListAdapter;
import cn.garrolix.sunny.adapter.SubjectQuestionListAdapter;
import cn.garrolix.sunny.component.http.model.Emcee;
import cn.garrolix.sunny.component.http.model.EmceeComment;
import cn.garrolix.sunny.component.http.model.Live;
import cn.garrolix.sunny.component.http.model.LiveComment;
import cn.garrolix.sunny.component.http.model.Subject;
import cn.garrolix.sunny.component.http.model.SubjectQuestion;
import cn.garrolix.sunny.fragment.HomeSubjectFragment;

import static cn.garrolix.sunny.activity.YueTest.commentAndReply;
import static cn.garrolix.sunny.activity.YueTest.find;
import static cn.garrolix.sunny.activity.YueTest.reuse;
import static cn.garrolix.sunny.activity.YueTest.row;
import static cn.garrolix.sunny.activity.YueTest.send;
import static cn.garrolix.sunny.activity.YueTest.showsPlaceholder;
import static cn.garrolix.sunny.activity.YueTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// E1, V1, Q1: a host's, a live's and a subject's page, each reached as a user reaches it, takes a
// comment or question and a reply to it.
public class EmceeLiveSubjectTest extends AppTest {

    @Test
    public void emceeTabOpensHostWhoTakesCommentAndReply() {
        login("viptester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView emcees = tab(main, 2).findViewById(R.id.listview);
        // The hosts tab fills its list from the server, so the tap below waits until at least one
        // row has arrived.
        waitFor(() -> emcees.getCount() > 0);
        // Taps row 0 without a row view; the list still reports the click for that position to its
        // item-click listener.
        emcees.performItemClick(null, 0, 0);
        // Robolectric records the start request instead of launching, so the test builds the
        // detail screen itself from the same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EmceeDetailActivity.class.getName(), intent.getComponent().getClassName());
        Emcee emcee = (Emcee) intent.getSerializableExtra("emcee");

        EmceeDetailActivity detail = Robolectric.buildActivity(EmceeDetailActivity.class, intent).setup().get();
        // The page must show the name of the host carried in the intent's "emcee" extra.
        assertEquals(emcee.name, ((TextView) detail.findViewById(R.id.name)).getText().toString());
        ListView comments = detail.findViewById(R.id.comment_listview);
        commentAndReply(detail.getWindow().getDecorView(), "留言", "留言成功", comments);

        View reused = reuse(comments, "viptester", "每天都看您的节目。", R.id.avatar);
        assertReused(reused, "tester");
        // Binds an empty EmceeComment into the already used row; the check after it expects an
        // empty name, the placeholder picture and no reply listener.
        new EmceeCommentListAdapter(detail, Collections.singletonList(new EmceeComment()), detail).getView(0, reused, comments);
        assertReused(reused, "");
    }

    @Test
    public void bannerLiveTakesCommentAndReply() {
        login("viptester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup banner = tab(main, 1).findViewById(R.id.banner);
        // The banner counts as loaded only once it holds exactly two children; the second child is
        // the one tapped.
        waitFor(() -> banner.getChildCount() == 2);
        banner.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveDetailActivity.class.getName(), intent.getComponent().getClassName());
        Live live = (Live) intent.getSerializableExtra("live");

        LiveDetailActivity detail = Robolectric.buildActivity(LiveDetailActivity.class, intent).setup().get();
        assertEquals(live.title, ((TextView) detail.findViewById(R.id.live_title)).getText().toString());
        ListView comments = detail.findViewById(R.id.listview);
        commentAndReply(detail.getWindow().getDecorView(), "评论", "评论成功", comments);

        View reused = reuse(comments, "viptester", "直播画面很清晰。", R.id.avatar);
        assertReused(reused, "tester");
        new LiveCommentListAdapter(detail, Collections.singletonList(new LiveComment())).getView(0, reused, comments);
        assertReused(reused, "");
    }

    @Test
    public void subjectTabOpensSubjectWhichTakesQuestionAndReply() {
        login("viptester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(tab(main, 0).findViewById(R.id.tab_bar), TextView.class, "问吧").performClick();
        ListView subjects = null;
        // Searches the child fragments of the first top-level fragment for the subjects page. If
        // several match, the last one wins; if none matches, subjects stays null.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (fragment instanceof HomeSubjectFragment) {
                subjects = fragment.getView().findViewById(R.id.listview);
            }
        }
        // The lambda below needs an effectively final variable, and subjects is reassigned in the
        // loop, so its value is copied here.
        ListView list = subjects;
        waitFor(() -> list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SubjectDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped subject must carry closed equal to "0" before a question is posted to it.
        assertEquals("0", ((Subject) intent.getSerializableExtra("subject")).closed);

        SubjectDetailActivity detail = Robolectric.buildActivity(SubjectDetailActivity.class, intent).setup().get();
        ListView questions = detail.findViewById(R.id.listview);
        waitFor(() -> questions.getCount() > 0);
        // The nanoTime suffix makes the text differ from questions posted in earlier runs, so
        // row() finds this post and not an older one with the same words.
        String question = "问题" + System.nanoTime();
        detail.findViewById(R.id.post_action).performClick();
        send(question, "提问成功");
        row(questions, question).findViewById(R.id.reply_button).performClick();
        String answer = "回答" + System.nanoTime();
        send(answer, "回复成功");
        // The reply is found by its own text, and its row must show the answer area.
        assertEquals(View.VISIBLE, row(questions, answer).findViewById(R.id.answer_container).getVisibility());

        View reused = reuse(questions, question, "厨余垃圾要去掉包装吗？", R.id.avatar);
        assertReused(reused, "tester");
        // An empty SubjectQuestion bound into the used row must clear the name and the reply
        // action, just as in the other two tests.
        new SubjectQuestionListAdapter(detail, Collections.singletonList(new SubjectQuestion())).getView(0, reused, questions);
        assertReused(reused, "");
    }

    /** A row reused from viptester's shows the name without viptester's picture, and a reply only with a user. */
    private static void assertReused(View row, String name) {
        // The name must be exactly the given text; with "" it must be blank.
        assertEquals(name, ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(showsPlaceholder(row.findViewById(R.id.avatar)));
        // A reply listener is expected only when a name is shown, so an empty model leaves the
        // reply button without one.
        assertEquals(!name.isEmpty(), row.findViewById(R.id.reply_button).hasOnClickListeners());
    }
}
