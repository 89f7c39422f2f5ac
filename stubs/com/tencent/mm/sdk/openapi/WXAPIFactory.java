/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), written from this app's calls. WeChat sharing
 * and payment are not rebuilt: the api logs each request under the tag "WXAPI" and never reports a
 * result, so no payment is ever made.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            /**
             * Accepts the request and logs it; no result ever comes back.
             */
            @Override
            public boolean sendReq(BaseReq req) {
                Log.i("WXAPI", "sendReq " + req);
                return true;
            }
        };
    }
}
