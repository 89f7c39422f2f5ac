/*
 * Drives MainActivity under Robolectric through each page of the home tab pager. Each test checks
 * that list rows, "more" links and entry buttons start the expected activity with the expected
 * extras. A test usually clicks a tab, waits until that tab's fragment has built its view and its
 * list has rows, then clicks something and reads the started intent from the activity's shadow.
 * The helpers at the bottom carry this shared flow. Because next removes one started intent per
 * call, every click that starts an activity needs its own next call in the same order, or later
 * checks read the wrong intent.
 */
package cn.garrolix.sunny.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.Application;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.activity.AdActivity;
import cn.garrolix.sunny.activity.BarterListActivity;
import cn.garrolix.sunny.activity.DiscloseListActivity;
import cn.garrolix.sunny.activity.DisclosePostActivity;
import cn.garrolix.sunny.activity.EventListActivity;
import cn.garrolix.sunny.activity.FilmListActivity;
import cn.garrolix.sunny.activity.FundDetailActivity;
import cn.garrolix.sunny.activity.FundListActivity;
import cn.garrolix.sunny.activity.ImageDetailActivity;
import cn.garrolix.sunny.activity.LawListActivity;
import cn.garrolix.sunny.activity.LiveDetailActivity;
import cn.garrolix.sunny.activity.MainActivity;
import cn.garrolix.sunny.activity.QuestionListActivity;
import cn.garrolix.sunny.activity.SocialListActivity;
import cn.garrolix.sunny.activity.StoreListActivity;
import cn.garrolix.sunny.activity.SubjectDetailActivity;
import cn.garrolix.sunny.activity.SwapListActivity;
import cn.garrolix.sunny.activity.TakerListActivity;
import cn.garrolix.sunny.activity.TopicDetailActivity;
import cn.garrolix.sunny.activity.VideoDetailActivity;
import cn.garrolix.sunny.component.MCrypt;
import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Live;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaModule;
import cn.garrolix.sunny.component.http.model.Subject;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// H1-H10: the home tab's eight feeds, their entries, tab loading, refresh and banners.
public class HomeFeedsTest extends AppTest {

    @Test
    public void recommItemOpensItsDetailByTypeAndTopicOpensWithItsFirstVideo() {
        // Position 0 is read through page without a tab click, so this relies on the first page
        // being shown once setup completes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = page(main, 0);
        ListView socials = list(page, R.id.social_listview);
        // Each social row is checked against its own item: a type of "video" must start
        // VideoDetailActivity, and any other type must start ImageDetailActivity.
        for (int i = 0; i < socials.getCount(); i++) {
            shadowOf(socials).performItemClick(i);
            String type = ((Media) socials.getItemAtPosition(i)).type;
            assertEquals(type.equals("video") ? VideoDetailActivity.class.getName() : ImageDetailActivity.class.getName(),
                    next(main).getComponent().getClassName());
        }

        // Only the first topic is clicked. Its intent is then used to build a real
        // TopicDetailActivity, to check that the player opens on the expected video title.
        shadowOf(list(page, R.id.topic_listview)).performItemClick(0);
        Intent intent = next(main);
        assertEquals(TopicDetailActivity.class.getName(), intent.getComponent().getClassName());
        TopicDetailActivity topic = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
        JCVideoPlayerStandard player = (JCVideoPlayerStandard) topic.findViewById(R.id.jc_video);
        assertEquals("国内热点：高铁新线开通", player.titleTextView.getText().toString());
    }

    @Test
    public void socialTabShowsItsListsAndMoreOpensTheModule() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = tab(main, 1);
        // shows matches rendered text, so these checks depend on the seeded titles rather than on
        // row positions.
        assertTrue(shows(list(page, R.id.domestic_listview), "国内热点：高铁新线开通"));
        assertTrue(shows(list(page, R.id.region_listview), "区内热点：滨江公园改造完成"));
        page.findViewById(R.id.domestic_more).performClick();
        // module first asserts that SocialListActivity was opened and then returns its "module"
        // extra. The domestic link must name module 6 and the region link module 7.
        assertEquals("6", module(next(main)).id);
        page.findViewById(R.id.region_more).performClick();
        assertEquals("7", module(next(main)).id);
    }

    @Test
    public void helpTabEntriesOpenTheirListsAndAFundOpensItself() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = tab(main, 2);
        // assertOpens pairs the i-th id with the i-th activity class, so both lists must keep the
        // same length and order.
        assertOpens(main, page, new int[]{R.id.event_entry, R.id.question_entry, R.id.law_entry, R.id.fund_entry},
                EventListActivity.class, QuestionListActivity.class, LawListActivity.class, FundListActivity.class);

        ListView funds = list(page, R.id.fund_listview);
        // The item is read before its row is clicked, so the detail page title can be compared
        // with the fund that was actually clicked. The last row is used rather than the first.
        Media fund = (Media) funds.getItemAtPosition(funds.getCount() - 1);
        shadowOf(funds).performItemClick(funds.getCount() - 1);
        Intent intent = next(main);
        assertEquals(FundDetailActivity.class.getName(), intent.getComponent().getClassName());
        FundDetailActivity detail = Robolectric.buildActivity(FundDetailActivity.class, intent).setup().get();
        TextView title = (TextView) detail.findViewById(R.id.meida_title);
        // The detail title is filled only after the detail screen loads its data, so the
        // comparison waits for non-empty text.
        waitFor(() -> title.getText().length() > 0);
        assertEquals(fund.title, title.getText().toString());
        // The clicked fund must differ from this title, so the equality above cannot pass merely
        // because the detail showed that fund regardless of the intent.
        assertNotEquals("爱心基金：助学计划", fund.title);
    }

    @Test
    public void specialTabShowsItsListAndMoreOpensModuleTen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = tab(main, 3);
        assertTrue(shows(list(page, R.id.special_listview), "电视专栏：星河访谈"));
        page.findViewById(R.id.special_more).performClick();
        assertEquals("10", module(next(main)).id);
    }

    @Test
    public void movieAndExchangeTabsOpenTheirLists() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View movie = tab(main, 4);
        assertTrue(shows(list(movie, R.id.film_listview), "微电影：回家"));
        assertOpens(main, movie, new int[]{R.id.taker_entry, R.id.film_entry}, TakerListActivity.class, FilmListActivity.class);

        View exchange = tab(main, 5);
        assertTrue(shows(list(exchange, R.id.barter_listview), "换客视频：旧物新生"));
        assertOpens(main, exchange, new int[]{R.id.swap_entry, R.id.store_entry, R.id.barter_entry},
                SwapListActivity.class, StoreListActivity.class, BarterListActivity.class);
    }

    @Test
    public void discloseTabOpensMoreAndPost() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = tab(main, 6);
        // The returned list is not used; the call only waits for the disclose feed to have rows
        // before the buttons are clicked.
        list(page, R.id.disclose_listview);
        assertOpens(main, page, new int[]{R.id.disclose_more, R.id.post_action}, DiscloseListActivity.class, DisclosePostActivity.class);
    }

    @Test
    public void subjectTabOpensASubject() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView subjects = list(tab(main, 7), R.id.listview);
        shadowOf(subjects).performItemClick(0);
        Intent intent = next(main);
        assertEquals(SubjectDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The subject is passed as a Serializable "subject" extra, and its name must match the
        // first row's item.
        assertEquals(((Subject) subjects.getItemAtPosition(0)).name, ((Subject) intent.getSerializableExtra("subject")).name);
    }

    @Test
    public void tabReachedBySwipeLoadsAndPullDownRefreshes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.tab_page)).setCurrentItem(2);
        View page = page(main, 2);
        ListView questions = list(page, R.id.question_listview);

        // System.nanoTime makes the title unique, so the question cannot already be listed from an
        // earlier run.
        String title = "问题" + System.nanoTime();
        // The question is posted over HTTP outside the UI. It carries a security code made by
        // MCrypt-encrypting APPKEY and the token from a login as tester, so the list can only
        // learn of the post by reloading.
        Request request = new Request.Builder().url(Application.APIURL + "/home/help/question-save")
                .header("x-security-code", new MCrypt().encrypt(Application.APPKEY)).header("x-auth-token", login("tester").token)
                .post(new FormBody.Builder().add("title", title).add("content", "内容").build()).build();
        // execute blocks until the reply arrives, so the post is stored before the list is
        // checked; close releases the response body.
        new OkHttpClient().newCall(request).execute().close();
        // The new title must be absent before the pull, which proves the later match comes from
        // the refresh.
        assertFalse(shows(questions, title));
        pull(page.findViewById(R.id.refresh_layout), true);
        waitFor(() -> shows(questions, title));
    }

    @Test
    public void leavingTheHomeScreenWhileItsTabsLoadDropsTheirReplies() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // A refresh on page 0 and clicks on every other home tab start loads. The two clicks on
        // the bottom tabbar then move away from the home screen.
        pull(page(main, 0).findViewById(R.id.refresh_layout), true);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(0);
        // The loop starts at 1 because tab 0 is the one already showing.
        for (int i = 1; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
        }
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(1).performClick();
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(2).performClick();
        // The activity is torn down while those loads may still be pending, and waitForRequests
        // follows. The test has no assertion of its own, so it fails only if something throws.
        controller.pause().stop().destroy();
        waitForRequests();
    }

    @Test
    public void bannerOpensTheAdPageOrTheLive() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = page(main, 0);
        ViewGroup banner = (ViewGroup) page.findViewById(R.id.banner);
        // The banner counts as loaded once it has more than one child view. Every child is then
        // clicked in turn.
        waitFor(() -> banner.getChildCount() > 1);
        for (int i = 0; i < banner.getChildCount(); i++) {
            banner.getChildAt(i).performClick();
            Intent intent = next(main);
            Ads ad = (Ads) intent.getSerializableExtra("ad");
            // A click whose intent has no "ad" extra must be the live banner, opening
            // LiveDetailActivity for live id 1.
            if (ad != null) {
                assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
                AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
                // The WebView shadow reports the last URL loaded, which must be the ad's link_url.
                assertEquals(ad.link_url, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
                assertTrue(ad.link_url.endsWith("/files/page.html"));
            } else {
                assertEquals(LiveDetailActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals("1", ((Live) intent.getSerializableExtra("live")).id);
            }
        }
    }

    private static View tab(MainActivity main, int position) {
        // Tab views sit inside the first child of tab_bar, not directly under it.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(0);
        tabs.getChildAt(position).performClick();
        return page(main, position);
    }

    private static View page(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.tab_page);
        // The wait is on the view field of the instance that getItem returns. This means getItem
        // must hand back the fragment the pager actually attached.
        BaseFragment fragment = (BaseFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        waitFor(() -> fragment.view != null);
        return fragment.view;
    }

    /** The list once its feed has loaded. */
    private static ListView list(View page, int id) {
        ListView list = (ListView) page.findViewById(id);
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    private static boolean shows(ListView list, String text) {
        // Each row is rendered fresh through the adapter instead of being read from the ListView's
        // children, so rows outside the visible area are matched too. FIND_VIEWS_WITH_TEXT finds
        // views whose text contains the string, ignoring case.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getAdapter().getView(i, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void assertOpens(MainActivity main, View page, int[] ids, Class<?>... activities) {
        for (int i = 0; i < ids.length; i++) {
            page.findViewById(ids[i]).performClick();
            assertEquals(activities[i].getName(), next(main).getComponent().getClassName());
        }
    }

    private static MediaModule module(Intent intent) {
        assertEquals(SocialListActivity.class.getName(), intent.getComponent().getClassName());
        return (MediaModule) intent.getSerializableExtra("module");
    }

    private static Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }
}
