/*
 * Shows a donation confirmation screen for one media item and starts a WeChat payment for it.
 * onCreate reads the signed-in user from shared preferences and the media and amount from the
 * launching Intent, registers the WeChat API, then initUI fills the header views from those three
 * fields. onClickPay checks that WeChat can pay and posts the media id, amount and message to the
 * prepay endpoint. On success it saves the returned order in shared preferences and passes a
 * PayReq built from the server's WeChat fields to the WeChat client.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.model.UserPay;
import cn.garrolix.sunny.component.http.model.Wechat;
import cn.garrolix.sunny.component.http.response.WechatPrepayResponse;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DonateActivity extends BaseActivity {
    private static final String TAG = "OrderCheckoutActivity";
    private final String apiUrl = Application.APIURL + "/order/save";

    /**
     * Taken from the "media" Intent extra; initUI and onClickPay dereference it without a null
     * check, so the caller must supply it.
     */
    private Media media;

    /**
     * Loaded once in onCreate; initUI reads its fields directly, so a stored user is required
     * before this screen opens.
     */
    private User identity;
    /**
     * Set from an int extra and autoboxed, so after onCreate it is never null and the null check
     * in initUI always passes.
     */
    private Integer amount;

    private CheckBox term;
    private EditText messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.identity = SharedPreference.getUser(getBaseContext());

        Intent intent = getIntent();
        this.media = (Media) intent.getSerializableExtra("media");
        // getIntExtra falls back to 0, so a caller that omits "amount" produces a zero donation
        // rather than an error.
        this.amount = intent.getIntExtra("amount", 0);

        messageView = (EditText) findViewById(R.id.message);

        // Created and registered here, before any click, because onClickPay queries and uses
        // wxApi.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // Runs last because it reads identity, media and amount set above.
        initUI();
    }

    /**
     * Fills the avatar, mobile, name, media title and amount views; a null text field leaves that
     * view at its layout default.
     */
    public void initUI() {
        ImageView avatarView = (ImageView) findViewById(R.id.user_avatar);
        TextView mobileView = (TextView) findViewById(R.id.user_mobile);
        TextView nameView = (TextView) findViewById(R.id.user_name);
        TextView titleView = (TextView) findViewById(R.id.media_title);
        TextView amountView = (TextView) findViewById(R.id.donate_amount);

        // A null or empty avatar URL both fall back to the bundled default image; for a remote URL
        // the same image shows as placeholder until loading ends.
        if (identity.avatar != null && !identity.avatar.isEmpty()) {
            Picasso.with(this)
                    .load(identity.avatar)
                    .placeholder(R.mipmap.ic_no_avatar)
                    .into(avatarView);
        } else {
            Picasso.with(this)
                    .load(R.mipmap.ic_no_avatar)
                    .into(avatarView);
        }

        if (identity.mobile != null)
            mobileView.setText(identity.mobile);

        if (identity.name != null)
            nameView.setText(identity.name);

        if (media.title != null)
            titleView.setText(media.title);

        // The amount is shown with a yuan suffix, e.g. 50 becomes "50元".
        if (amount != null)
            amountView.setText(amount + "元");
    }

    /**
     * Opens the donation terms screen; nothing is returned from it.
     */
    public void onClickTerm(View v) {
        Intent intent = new Intent();
        intent.setClass(this, DonateTermActivity.class);
        startActivity(intent);
    }

    /**
     * Requests a prepay order from the server and forwards the signed payment parameters to
     * WeChat; all feedback is given by toasts.
     */
    public void onClickPay(View v) {
        try {
            // Both the installed check and the API support check must pass before any network
            // request is made.
            boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();

            if (!isPaySupported) {
                Toast.makeText(getBaseContext(), "您没有安装微信或者微信版本太低", Toast.LENGTH_SHORT).show();
            } else {
                String url = Application.APIURL + "/donate/prepay";

                // The amount is sent as text, e.g. 50 becomes "50"; the message is the EditText
                // content and may be empty.
                PostRequest request = OkHttpUtils.post(url)
                        .params("id", media.id)
                        .params("amount", String.valueOf(amount))
                        .params("message", messageView.getText().toString());

                request.execute(new JsonCallback<WechatPrepayResponse>(WechatPrepayResponse.class, getApplicationContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // The loader shown here is hidden again in onAfter.
                        showLoader();

                        Log.e(TAG, "onResponse：before");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable WechatPrepayResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                        hideLoader();

                        Log.e(TAG, "onResponse：after");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, WechatPrepayResponse responseData, Request request, Response response) {
                        Log.e(TAG, "onResponse：complete");

                        // Payment starts only when the response carries both the WeChat block and
                        // the order; otherwise nothing happens and no message is shown.
                        if (responseData.wechat != null && responseData.order != null) {
                            UserPay order = responseData.order;
                            // The order is stored before sendReq hands control to WeChat.
                            SharedPreference.setOrder(order, getBaseContext());

                            Wechat wechat = responseData.wechat;
                            // Each PayReq field is copied unchanged from the server's WeChat data,
                            // which also supplies the sign for these values.
                            PayReq payReq = new PayReq();

                            payReq.appId = wechat.appId;
                            payReq.partnerId = wechat.partnerId;
                            payReq.prepayId = wechat.prepayId;
                            payReq.nonceStr = wechat.nonceStr;
                            payReq.timeStamp = wechat.timeStamp;
                            payReq.packageValue = wechat.packageValue;
                            payReq.sign = wechat.sign;

                            wxApi.sendReq(payReq);
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);

                        // A ConnectException means the server was unreachable, a ResponseException
                        // shows the server's own message, any other exception shows a timeout
                        // text, and a null exception a generic network text.
                        if (e instanceof ConnectException) {
                            Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof ResponseException) {
                            Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        } else if (e != null) {
                            Toast.makeText(getBaseContext(), "无法连接网络(连接超时", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception thrown while building or sending the request, such as a null media,
            // lands here and shows a service unavailable toast.
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "服务暂时不可用", Toast.LENGTH_SHORT).show();
        }
    }
}
