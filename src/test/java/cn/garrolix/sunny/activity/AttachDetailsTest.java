/*
 * Tests the detail screens whose media carry attachments. Each test opens the item's row from its
 * list screen, starts the detail from that intent, compares the attachment grid with the Media the
 * list passed, and taps attachments to check which preview starts and with what extra. Comment and
 * share then go through DetailsTest's helpers. In the store and disclose items the first
 * attachment is an image opening MediaExtendPreviewActivity, the second a video opening
 * VideoPreviewActivity.
 */
package cn.garrolix.sunny.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaExtend;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import static cn.garrolix.sunny.activity.DetailsTest.comment;
import static cn.garrolix.sunny.activity.DetailsTest.detail;
import static cn.garrolix.sunny.activity.DetailsTest.media;
import static cn.garrolix.sunny.activity.DetailsTest.openRow;
import static cn.garrolix.sunny.activity.DetailsTest.share;
import static cn.garrolix.sunny.activity.DetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// D3, D6, D7, D8, D11: detail screens with attachments, which open the image or video preview.
public class AttachDetailsTest extends AppTest {

    @Test
    public void mixDetailShowsItsAttachmentsWhichOpenThePreview() {
        // Logged in so the comment at the end is accepted; DetailsTest shows the refusal without a
        // user.
        login("tester");
        Intent intent = openRow(TakerListActivity.class, "拍客图文：周末市集");
        Media media = media(intent);
        MixDetailActivity detail = detail(MixDetailActivity.class, intent);
        assertEquals(media.title, text(detail, R.id.meida_title));
        GridView grid = detail.findViewById(R.id.attach_gridview);
        // The seeded mix item has exactly two attachments.
        assertEquals(2, grid.getAdapter().getCount());
        // Starting the detail must raise no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        // Tapping the first attachment must start the image preview with the same MediaExtend
        // image as in the Media from the list.
        assertEquals(media.attachs.get(0).image, extend(tapAttach(detail, 0, MediaExtendPreviewActivity.class)).image);
        comment(detail, "评论" + System.nanoTime());
        share(detail, media);
    }

    @Test
    public void storeDetailOpensItsImageAndVideoAttachments() {
        assertAttachDetail(StoreListActivity.class, "星河换物小店", StoreDetailActivity.class);
    }

    @Test
    public void discloseDetailOpensItsImageAndVideoAttachments() {
        assertAttachDetail(DiscloseListActivity.class, "爆料：路口信号灯坏了", DiscloseDetailActivity.class);
    }

    @Test
    public void swapDetailShowsItsOwnerAndAttachments() {
        login("tester");
        Intent intent = openRow(SwapListActivity.class, "九成新相机换书架");
        Media media = media(intent);
        SwapDetailActivity detail = detail(SwapDetailActivity.class, intent);
        // Owner name and module come from the server's data for this item; the avatar must load as
        // a bitmap 64 pixels wide.
        assertEquals("viptester", text(detail, R.id.user_name));
        assertEquals("数码", text(detail, R.id.module_name));
        waitForPicture(detail.findViewById(R.id.user_avatar), 64);
        assertEquals(media.attachs.size(), ((GridView) detail.findViewById(R.id.attach_gridview)).getAdapter().getCount());
        // For this item the second attachment opens the image preview too.
        assertEquals(media.attachs.get(1).image, extend(tapAttach(detail, 1, MediaExtendPreviewActivity.class)).image);
        comment(detail, "评论" + System.nanoTime());
        share(detail, media);
    }

    @Test
    public void previewsShowTheImageAndSetUpTheVideo() {
        Intent intent = openRow(DiscloseListActivity.class, "爆料：路口信号灯坏了");
        DiscloseDetailActivity detail = detail(DiscloseDetailActivity.class, intent);
        // The intent the grid produced is started as its own activity, and its picture is awaited
        // at width 64.
        MediaExtendPreviewActivity image = detail(MediaExtendPreviewActivity.class, tapAttach(detail, 0, MediaExtendPreviewActivity.class));
        waitForPicture(image.findViewById(R.id.attach), 64);

        VideoPreviewActivity video = detail(VideoPreviewActivity.class, tapAttach(detail, 1, VideoPreviewActivity.class));
        // The video preview hands the attachment's file to the player as its url.
        assertEquals(media(intent).attachs.get(1).file, ((JCVideoPlayerStandard) video.findViewById(R.id.jc_video)).url);
    }

    /**
     * Shared body for the store and disclose items: the image preview receives a Serializable
     * MediaExtend under "extend", while the video preview receives the file as the string extra
     * "url".
     */
    private static void assertAttachDetail(Class<? extends Activity> list, String title, Class<? extends Activity> screen) {
        login("tester");
        Intent intent = openRow(list, title);
        Media media = media(intent);
        Activity detail = detail(screen, intent);
        assertEquals(title, text(detail, R.id.meida_title));
        assertEquals(media.attachs.size(), ((GridView) detail.findViewById(R.id.attach_gridview)).getAdapter().getCount());
        assertEquals("image", media.attachs.get(0).type);
        assertEquals(media.attachs.get(0).image, extend(tapAttach(detail, 0, MediaExtendPreviewActivity.class)).image);
        assertEquals("video", media.attachs.get(1).type);
        assertEquals(media.attachs.get(1).file, tapAttach(detail, 1, VideoPreviewActivity.class).getStringExtra("url"));
        comment(detail, "评论" + System.nanoTime());
        share(detail, media);
    }

    /**
     * Clicks the grid item with a null view and the position as both index and id, then takes the
     * activity it started; if none started, intent is null and the next line throws.
     */
    private static Intent tapAttach(Activity detail, int position, Class<? extends Activity> preview) {
        ((GridView) detail.findViewById(R.id.attach_gridview)).performItemClick(null, position, position);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(preview.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static MediaExtend extend(Intent intent) {
        // Only preview intents carry a MediaExtend under "extend"; on other intents this returns
        // null.
        return (MediaExtend) intent.getSerializableExtra("extend");
    }
}
