/*
 * Buys one VIP package through WeChat Pay. onCreate reads the package from the intent extra
 * "package", fills the user and package rows from stored data, and creates and registers the
 * WeChat API. OnClickPay first requires an installed WeChat app that supports the API, then
 * requests /my/vip/prepay for the package id. A reply with both wechat and order parts stores the
 * order in SharedPreference and sends a PayReq built from the wechat fields to WeChat. onClickTerm
 * opens MyVipTermActivity.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.exception.ResponseException;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.model.UserPackage;
import cn.garrolix.sunny.component.http.model.UserPay;
import cn.garrolix.sunny.component.http.model.Wechat;
import cn.garrolix.sunny.component.http.response.WechatPrepayResponse;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MyVipCheckoutActivity extends BaseActivity {
    private final static String TAG = "MyVipCheckoutActivity";
    private IWXAPI wxApi;
    /**
     * This is null if the starting intent had no "package" extra. In that case onCreate skips the
     * package rows, and OnClickPay's use of its id throws into the catch block there.
     */
    private UserPackage userPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vip_checkout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("购买VIP会员套餐");

        userPackage = (UserPackage) getIntent().getSerializableExtra("package");

        User user = SharedPreference.getUser(this);

        ImageView userAvatar = (ImageView)findViewById(R.id.user_avatar);
        TextView userMobile = (TextView)findViewById(R.id.user_mobile);
        TextView userName = (TextView)findViewById(R.id.user_name);

        if(user != null){
            if(user.mobile != null){
                userMobile.setText(user.mobile);
            }

            if(user.name != null){
                userName.setText(user.name);
            }

            // The avatar loads only for a non-empty URL, with the placeholder shown while Picasso
            // loads.
            if(user.avatar != null && !user.avatar.isEmpty()){
                Picasso.with(getBaseContext()).load(user.avatar).placeholder(R.mipmap.ic_no_avatar).into(userAvatar);
            }
        }

        TextView packageName = (TextView)findViewById(R.id.package_name);
        TextView packagePrice = (TextView)findViewById(R.id.package_price);

        if(userPackage != null){
            if(userPackage.name != null){
                packageName.setText(userPackage.name);
            }
            if(userPackage.price != null){
                packagePrice.setText(userPackage.price);
            }
        }

        // wxApi must be created and registered here before OnClickPay calls it.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        wxApi.registerApp("YOUR_WECHAT_APP_ID");

    }

    public void onClickTerm(View v){
        Intent intent = new Intent();
        intent.setClass(getBaseContext(),MyVipTermActivity.class);
        startActivity(intent);
    }

    public void OnClickPay(View v){

        try {
            //判断手机是否安装微信客户端
            boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();

            // isWXAppSupportAPI adds a version check, so an old WeChat also stops here before any
            // request is sent.
            if (!isPaySupported) {
                Toast.makeText(getBaseContext(),"您没有安装微信或者微信版本太低",Toast.LENGTH_SHORT).show();
                return;
            }

            String apiUrl = Application.APIURL + "/my/vip/prepay";

            // A GET with the package id as the "id" query parameter.
            OkHttpUtils.get(apiUrl).params("id",userPackage.id).execute(new JsonCallback<WechatPrepayResponse>(WechatPrepayResponse.class,getApplicationContext()) {
                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    showLoader();
                    Log.e(TAG, "onResponse：before");
                }

                // The loader is hidden in onResponse and onError instead of here.
                @Override
                public void onAfter(boolean isFromCache, @Nullable WechatPrepayResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                    Log.e(TAG, "onResponse：after");
                }

                @Override
                public void onResponse(boolean isFromCache, WechatPrepayResponse data, Request request, Response response) {
                    Log.e(TAG, "onResponse：complete");

                    // If either part is missing, nothing is sent and no message is shown; only the
                    // loader is hidden.
                    if(data.wechat != null && data.order != null){
                        UserPay order = data.order;

                        // The order is saved before sendReq hands control to WeChat, so it is
                        // already stored when the payment app opens.
                        SharedPreference.setOrder(order,getBaseContext());

                        Wechat wechat = data.wechat;

                        // Each PayReq field, including sign, is copied one-to-one from the
                        // server's wechat object, and the client computes none of them.
                        PayReq req = new PayReq();

                        req.appId = wechat.appId;
                        req.partnerId = wechat.partnerId;
                        req.prepayId = wechat.prepayId;
                        req.nonceStr = wechat.nonceStr;
                        req.timeStamp = wechat.timeStamp;
                        req.packageValue = wechat.packageValue;
                        req.sign = wechat.sign;

                        wxApi.sendReq(req);
                    }

                    hideLoader();

                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    hideLoader();
                    // No network-type check is made here. The order is ConnectException, then the
                    // ResponseException message, then any other exception shown as a timeout, then
                    // the plain message for null.
                    if(e instanceof ConnectException){
                        Toast.makeText(getBaseContext(), "连接失败!服务器暂时不可用", Toast.LENGTH_SHORT).show();
                    }else if (e instanceof ResponseException) {
                        Toast.makeText(getBaseContext(),e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }else if(e != null){
                        Toast.makeText(getBaseContext(), "无法连接网络(连接超时)", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getBaseContext(), "无法连接网络", Toast.LENGTH_SHORT).show();
                    }
                }

            });

        } catch (Exception e) {
            // Catches synchronous failures in the WeChat checks or in building the request, such
            // as a null userPackage, and shows a generic service message. Callback errors arrive
            // through onError instead.
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "服务暂时不可用", Toast.LENGTH_SHORT).show();
        }
    }


}
