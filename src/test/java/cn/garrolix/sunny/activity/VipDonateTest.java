/*
 * Covers VIP packages, checkout, the order list and the terms page, and donations from a video
 * detail and from a fund detail. Each screen is built from the intent its predecessor started. The
 * vip helper waits for the package list, checkout taps a package row, and donate fills the
 * detail's amount dialog. Both flows end in pay, which taps 微信支付, waits until SharedPreference
 * holds an order, and checks that the last WXAPI log line is a PayReq carrying that order's
 * number.
 */
package cn.garrolix.sunny.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.garrolix.sunny.AppTest;
import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.UserPackage;
import cn.garrolix.sunny.component.http.model.UserPay;
import cn.garrolix.sunny.fragment.MyFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// M1–M4, G1, G2: VIP packages, checkout, orders and terms; donations from a video and a fund.
// WeChat Pay's stand-in only takes the pay request, so every order stays unpaid.
public class VipDonateTest extends AppTest {

    @Test
    public void myTabOpensVipWithItsPackages() {
        login("tester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(3).performClick();
        MyFragment my = (MyFragment) main.getSupportFragmentManager().getFragments().get(3);
        // Item 0 of the My tab's list is the entry that must start MyVipActivity.
        shadowOf((ListView) my.getView().findViewById(R.id.listview)).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyVipActivity.class.getName(), intent.getComponent().getClassName());

        ListView packages = (ListView) vip(intent).findViewById(R.id.listview);
        // Row 2 is the third package. vip has already waited for more than two packages, so the
        // row exists.
        View row = packages.getAdapter().getView(2, null, packages);
        assertEquals("年度会员", text(row, R.id.name));
        assertEquals("365天", text(row, R.id.days));
        assertEquals("150.00元", text(row, R.id.price));
    }

    @Test
    public void packagePayHandsTheRequestToWechatAndLeavesTheOrderUnpaid() {
        login("tester");
        // Checkout from package row 0, the monthly package.
        MyVipCheckoutActivity checkout = checkout(vip(new Intent()), 0);
        assertEquals("月度会员", text(checkout.getWindow().getDecorView(), R.id.package_name));

        UserPay order = pay(checkout);
        assertEquals("月度会员", order.name);
        // Package amounts carry two decimals, while donation amounts later have none.
        assertEquals("15.00", order.amount);
        // Logging in again fetches the user afresh. The user is still not VIP because the order
        // was only handed to WeChat and never paid.
        assertFalse(login("tester").isVip);
    }

    @Test
    public void payLoaderGoesAwayAfterARefusalAndAfterADoubleTap() {
        login("tester");
        MyVipCheckoutActivity checkout = Robolectric.buildActivity(MyVipCheckoutActivity.class,
                new Intent().putExtra("package", new Gson().fromJson("{\"id\":\"99\"}", UserPackage.class))).setup().get();
        click(checkout, "微信支付");
        waitFor(() -> "套餐不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog shown for the pay request must be dismissed after the refusal toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        checkout = checkout(vip(new Intent()), 0);
        click(checkout, "微信支付");
        // The dialog from the first tap is kept. pay then taps a second time, and both the first
        // and the latest dialogs must end up hidden.
        Dialog first = ShadowDialog.getLatestDialog();
        pay(checkout);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(first.isShowing());
    }

    @Test
    public void vipOrderListShowsTheNewOrder() {
        login("viptester");
        MyVipActivity vip = vip(new Intent());
        // Row 1 is the quarterly package, which the order row below must name.
        UserPay order = pay(checkout(vip, 1));

        View expired = vip.findViewById(R.id.expired);
        // The expired view must be visible for this account. Clicking it opens the order list.
        assertEquals(View.VISIBLE, expired.getVisibility());
        expired.performClick();
        MyVipOrderActivity orders = Robolectric.buildActivity(MyVipOrderActivity.class, shadowOf(vip).getNextStartedActivity()).setup().get();
        ListView list = (ListView) orders.findViewById(R.id.listview);
        waitFor(() -> list.getCount() > 0);
        // The newest order is expected in row 0, with its order number after the 订单号： label.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("季度会员", text(row, R.id.name));
        assertEquals("订单号：" + order.order_no, text(row, R.id.order_no));
    }

    @Test
    public void checkoutTermLinkShowsTheVipTerms() {
        login("tester");
        MyVipCheckoutActivity checkout = checkout(vip(new Intent()), 0);
        click(checkout, "《用户服务协议》");
        Activity term = Robolectric.buildActivity(MyVipTermActivity.class, shadowOf(checkout).getNextStartedActivity()).setup().get();
        // The terms text is loaded asynchronously, so its start is awaited rather than read at
        // once.
        waitFor(() -> text(term.getWindow().getDecorView(), R.id.term).startsWith("用户服务协议\n1. VIP会员"));
    }

    @Test
    public void videoDonationHandsTheRequestToWechat() {
        login("tester");
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, video()).setup().get();
        DonateActivity donate = donate(detail, "20");
        // The donate screen shows the detail's title and the amount followed by 元.
        assertEquals("拍客视频：江边日落", text(donate.getWindow().getDecorView(), R.id.media_title));
        assertEquals("20元", text(donate.getWindow().getDecorView(), R.id.donate_amount));

        ((EditText) donate.findViewById(R.id.message)).setText("加油");
        UserPay order = pay(donate);
        // The order name is 捐款： followed by the media title, and the amount stays as typed, with
        // no decimals.
        assertEquals("捐款：拍客视频：江边日落", order.name);
        assertEquals("20", order.amount);
    }

    @Test
    public void fundDonationFromTheFundListDonatesToThatFund() {
        login("tester");
        FundListActivity funds = Robolectric.buildActivity(FundListActivity.class).setup().get();
        ListView list = (ListView) funds.findViewById(R.id.listview);
        // More than one fund must be listed so that position 1 exists.
        waitFor(() -> list.getCount() > 1);
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(funds).getNextStartedActivity();
        // The Media passed to the detail is read from the intent before the detail is built, and
        // its title is compared with what the detail shows.
        Media fund = (Media) intent.getSerializableExtra("media");
        FundDetailActivity detail = Robolectric.buildActivity(FundDetailActivity.class, intent).setup().get();
        // The detail's title view id is spelled meida_title in R.
        waitFor(() -> fund.title.equals(text(detail.getWindow().getDecorView(), R.id.meida_title)));

        DonateActivity donate = donate(detail, "50");
        assertEquals(fund.title, text(donate.getWindow().getDecorView(), R.id.media_title));
        UserPay order = pay(donate);
        assertEquals("捐款：" + fund.title, order.name);
        assertEquals("50", order.amount);
    }

    @Test
    public void donationAmountMustBeWholeYuanOfAtLeastOne() {
        login("tester");
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, video()).setup().get();
        // 1.5 is refused as not a whole number, and no activity starts, so donate returns null.
        assertNull(donate(detail, "1.5"));
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        // 0 is refused by a separate check, whose toast gives the minimum of 1 元.
        assertNull(donate(detail, "0"));
        assertEquals("请输入正确的金额,金额最小为1元", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donateTermLinkShowsTheDonateTerms() {
        login("tester");
        DonateActivity donate = donate(Robolectric.buildActivity(VideoDetailActivity.class, video()).setup().get(), "10");
        click(donate, "《捐款协议》");
        Activity term = Robolectric.buildActivity(DonateTermActivity.class, shadowOf(donate).getNextStartedActivity()).setup().get();
        waitFor(() -> text(term.getWindow().getDecorView(), R.id.term).startsWith("捐款协议\n1. 您的捐款"));
    }

    /** The seeded taker video that takes donations, as its list hands it to VideoDetail. */
    private static Intent video() {
        // Builds the Media that VideoDetailActivity expects under the media extra, from JSON with
        // the video's id, type, title and donate fields.
        return new Intent().putExtra("media", new Gson().fromJson("{\"id\":\"1\",\"type\":\"video\",\"title\":\"拍客视频：江边日落\","
                + "\"overflow\":false,\"donate\":{\"amount\":\"1280\",\"total\":\"32\"}}", Media.class));
    }

    private static MyVipActivity vip(Intent intent) {
        MyVipActivity vip = Robolectric.buildActivity(MyVipActivity.class, intent).setup().get();
        ListView packages = (ListView) vip.findViewById(R.id.listview);
        // Waiting for more than two packages ensures that rows 0 to 2 can be used by the tests.
        waitFor(() -> packages.getCount() > 2);
        return vip;
    }

    /** Taps a package row and opens the checkout it starts. */
    private static MyVipCheckoutActivity checkout(MyVipActivity vip, int position) {
        ListView packages = (ListView) vip.findViewById(R.id.listview);
        // A fresh row is created at the position and clicked directly, so the row view itself is
        // what starts the checkout.
        packages.getAdapter().getView(position, null, packages).performClick();
        return Robolectric.buildActivity(MyVipCheckoutActivity.class, shadowOf(vip).getNextStartedActivity()).setup().get();
    }

    /** Enters the amount in the detail's 捐款 dialog; the DonateActivity it starts, or null. */
    private static DonateActivity donate(Activity detail, String amount) {
        // donate_btn opens the amount dialog, which is taken as the latest dialog.
        detail.findViewById(R.id.donate_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.amount)).setText(amount);
        dialog.findViewById(R.id.confirm_btn).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        // A null intent means the amount was refused, and the caller then reads the refusal toast.
        return next == null ? null : Robolectric.buildActivity(DonateActivity.class, next).setup().get();
    }

    /** Taps 微信支付; returns the stored order once a PayReq with the stand-in server's fields reached WeChat. */
    private static UserPay pay(Activity activity) {
        click(activity, "微信支付");
        // The stored order appears only once the pay request has been answered.
        waitFor(() -> SharedPreference.getOrder(activity) != null);
        UserPay order = SharedPreference.getOrder(activity);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WXAPI");
        // Only the most recent WXAPI log entry is checked, so it must be the request sent for this
        // order.
        String req = logs.get(logs.size() - 1).msg;
        // The prepayId must be wx followed by the stored order number, which ties the logged
        // request to this order.
        assertTrue(req, req.startsWith("sendReq PayReq appId=YOUR_WECHAT_APP_ID partnerId=1900000000 prepayId=wx" + order.order_no + " "));
        assertTrue(req, req.contains(" packageValue=Sign=WXPay sign="));
        return order;
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        // The first match is clicked, and no match ends in an IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
