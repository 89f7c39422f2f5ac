/*
 * Runs each list screen through the same cycle. page() loads the first 10 rows and pulls up until
 * the server's end-of-data toast appears, then pulls down and expects exactly 10 rows again.
 * open() then taps a row and checks that the detail screen receives that same item under its extra
 * key. Several list screens receive their module through the "module" extra and must show its name
 * as their title. The swap list also checks its attachment grid and how a recycled row is rebound.
 */
package cn.garrolix.sunny.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaModule;
import cn.garrolix.sunny.component.http.model.Yue;
import cn.garrolix.sunny.component.http.model.YueModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// L1–L12: a list shows page 1, pull up appends pages until 没有更多数据了, pull down shows page 1
// again, and a row opens its detail with the item.
public class ListsTest extends AppTest {

    @Test
    public void socialListOfModuleOpensVideo() {
        // The module's name becomes the screen title, checked below.
        Activity list = page(SocialListActivity.class, moduleIntent(new MediaModule("6", "国内热点")));
        assertEquals("国内热点", list.getTitle().toString());
        open(list, null, VideoDetailActivity.class, "media");
    }

    @Test
    public void eventListOpensVideo() {
        open(page(EventListActivity.class, new Intent()), null, VideoDetailActivity.class, "media");
    }

    @Test
    public void questionListOpensQuestion() {
        open(page(QuestionListActivity.class, new Intent()), null, QuestionDetailActivity.class, "media");
    }

    @Test
    public void lawListOpensLaw() {
        open(page(LawListActivity.class, new Intent()), null, LawDetailActivity.class, "media");
    }

    @Test
    public void fundListOpensFund() {
        open(page(FundListActivity.class, new Intent()), null, FundDetailActivity.class, "media");
    }

    @Test
    public void takerListOpensDetailByType() {
        Activity list = page(TakerListActivity.class, new Intent());
        // Each call scans from row 0 for the first item of that type, so one page serves all three
        // detail screens.
        open(list, "video", VideoDetailActivity.class, "media");
        open(list, "image", ImageDetailActivity.class, "media");
        open(list, "mix", MixDetailActivity.class, "media");
    }

    @Test
    public void filmListOpensVideo() {
        open(page(FilmListActivity.class, new Intent()), null, VideoDetailActivity.class, "media");
    }

    @Test
    public void swapListRowsShowAttachments() {
        Activity list = page(SwapListActivity.class, new Intent());
        ListView listView = list.findViewById(R.id.listview);
        Media item = (Media) listView.getItemAtPosition(0);
        // The row is built directly from the adapter, and its grid must hold one cell for each
        // attachment of item 0.
        GridView grid = listView.getAdapter().getView(0, null, listView).findViewById(R.id.attach_gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(item.attachs.size(), grid.getAdapter().getCount());

        // A row reused from viptester's post shows neither viptester nor the picture.
        View reused = YueTest.reuse(listView, "viptester", "tester", R.id.user_avatar);
        assertEquals("tester", ((TextView) reused.findViewById(R.id.user_name)).getText().toString());
        assertTrue(YueTest.showsPlaceholder(reused.findViewById(R.id.user_avatar)));
        open(list, null, SwapDetailActivity.class, "media");
    }

    @Test
    public void storeListOpensStore() {
        open(page(StoreListActivity.class, new Intent()), null, StoreDetailActivity.class, "media");
    }

    @Test
    public void barterListOpensVideo() {
        open(page(BarterListActivity.class, new Intent()), null, VideoDetailActivity.class, "media");
    }

    @Test
    public void discloseListOpensDisclose() {
        open(page(DiscloseListActivity.class, new Intent()), null, DiscloseDetailActivity.class, "media");
    }

    @Test
    public void yueListOfModuleOpensYue() {
        YueModule module = new YueModule();
        module.id = "1";
        module.name = "户外";
        Activity list = page(YueListActivity.class, moduleIntent(module));
        assertEquals("户外", list.getTitle().toString());
        open(list, null, YueDetailActivity.class, "yue");
    }

    /**
     * Puts the module under "module", the key that the module-driven lists are started with here.
     */
    private static Intent moduleIntent(Serializable module) {
        return new Intent().putExtra("module", module);
    }

    /** Starts the list, pages it to its end with pull up, then pulls down to page 1 again. */
    private static Activity page(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        View spring = activity.findViewById(R.id.refresh_layout);
        // A first page holds 10 rows, so the count must be exactly 10 before paging starts.
        waitFor(() -> list.getCount() == 10);
        pull(spring, false);
        // The first pull up must append at least one row, so every list used here has more than
        // one page.
        waitFor(() -> list.getCount() > 10);
        // Each pass waits for either more rows or a toast. The loop stops at the first toast,
        // which must then be the end-of-data message.
        while (ShadowToast.getTextOfLatestToast() == null) {
            int before = list.getCount();
            pull(spring, false);
            waitFor(() -> list.getCount() > before || ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
        // Puts the list back at its first row before the pull down.
        list.setSelection(0);
        pull(spring, true);
        // A count of exactly 10 again shows the refresh replaced the rows instead of appending
        // page 1.
        waitFor(() -> list.getCount() == 10);
        return activity;
    }

    /** Taps the first row (of the given type, if any) and checks the detail it opens. */
    private static void open(Activity activity, String type, Class<?> detail, String key) {
        ListView list = activity.findViewById(R.id.listview);
        int position = 0;
        // A null type stops at row 0; otherwise the scan moves to the first Media whose type
        // equals it.
        while (type != null && !type.equals(((Media) list.getItemAtPosition(position)).type)) {
            position++;
        }
        Object item = list.getItemAtPosition(position);
        TextView title = list.getAdapter().getView(position, null, list).findViewById(R.id.title);
        // Yue and Media items keep their titles in separate fields, so the expected text depends
        // on the row's class.
        String text = item instanceof Yue ? ((Yue) item).title : ((Media) item).title;
        assertEquals(text, title.getText().toString());
        list.performItemClick(null, position, position);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(detail.getName(), next.getComponent().getClassName());
        // assertSame requires the extra to be the very object the row holds, not just an equal
        // one.
        assertSame(item, next.getSerializableExtra(key));
    }
}
