/*
 * Asks the server whether a newer app build exists and, if so, offers it in a dialog. checkUpdate
 * sends a GET carrying the local version code, and JsonCallback parses the reply into a
 * VersionResponse. onResponse passes that to checkVersion, which compares version codes and, when
 * the user confirms, hands the download URL to UpdateService. The auth header comes from the
 * CommonCallback base class through super.onBefore.
 */
package cn.garrolix.sunny.component;

import cn.garrolix.sunny.Application;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.response.VersionResponse;
import cn.garrolix.sunny.component.utils.AppUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.GetRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class VersionManager {

    private static final String TAG = "VersionManager";
    private static final String UPDATE_CHECK_URL = Application.APIURL + "/android/check-version";

    private Thread mThread;
    private Context context;

    /**
     * Creates a new instance on every call instead of reusing one. The context is kept for the
     * request callback, the version lookup and the dialog.
     */
    public static VersionManager getInstance(Context context) {
        VersionManager versionManager = new VersionManager();
        versionManager.context = context;
        return versionManager;
    }

    /**
     * The request runs asynchronously. NO_CACHE sends every check to the network, so a stale
     * cached reply cannot hide a new release.
     */
    public void checkUpdate() {
        GetRequest request = OkHttpUtils.get(UPDATE_CHECK_URL)//
                .params("os", "android")//
                .params("code", String.valueOf(AppUtils.getVerCode(context)))//
                .cacheMode(CacheMode.NO_CACHE);
        request.execute(new JsonCallback<VersionResponse>(VersionResponse.class, context) {

            @Override
            public void onBefore(BaseRequest request) {
                // Keep this call: the base class adds the x-auth-token header here.
                super.onBefore(request);
                Log.e(TAG, "VersionManager：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable VersionResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, final VersionResponse responseData, Request request, Response response) {
                // responseData is null when the body was empty, and checkVersion treats that as no
                // update.
                checkVersion(responseData);
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
            }
        });
    }

    /**
     * Shows the dialog only when the server's code is strictly greater than the installed one. For
     * example, installed 12 with server 13 prompts, while server 12 or 11 does nothing. The title
     * reads "new version found" and the buttons read "download now" and "later".
     */
    private void checkVersion(final VersionResponse response) {
        int code = AppUtils.getVerCode(context);
        if (response != null && response.code > code) {
            new MaterialDialog.Builder(context)
                    .title("发现新版本")
                    .content(response.content)
                    .positiveText("立即下载")
                    .negativeText("下次再说")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Starts the download of response.url through UpdateService, then
                            // closes the dialog. The "later" button has no handler of its own.
                            UpdateService.Builder.create(response.url).build(context);
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

}
