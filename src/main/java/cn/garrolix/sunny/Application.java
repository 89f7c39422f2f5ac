/*
 * Sets up the shared OkHttpUtils client when the process starts, then fetches common data from the
 * API in the background. The client gets a security-code header, no caching by default and fixed
 * timeouts, and every later request in the app goes through it. When the /common response carries
 * a Setting, the new setting is saved through SharedPreference and compared with the one stored
 * before. The splash image kept under getFilesDir() is deleted when the new setting has no splash,
 * or downloaded again when its URL changed. deleteSplash and downloadSplash build the same file
 * path, so they always act on one file.
 */
package cn.garrolix.sunny;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.garrolix.sunny.component.MCrypt;
import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.callback.JsonCallback;
import cn.garrolix.sunny.component.http.model.Setting;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.response.CommonResponse;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.BitmapCallback;
import com.lzy.okhttputils.model.HttpHeaders;
import com.lzy.okhttputils.model.HttpParams;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.GetRequest;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class Application extends android.app.Application {

    private static final String TAG = "Application";

    public User user;

    public static final String APPKEY = "YOUR_APP_KEY";

    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Read from the system property "sunny.apiurl" when the class loads, with a fallback
     * otherwise; every endpoint in the activities is built by appending to it, for example APIURL
     * + "/auth/login".
     */
    public static final String APIURL = System.getProperty("sunny.apiurl", "http://api.app.example/v1");

    /**
     * Read from the system property "sunny.uurl" when the class loads, with the same kind of
     * fallback as APIURL.
     */
    public static final String UURL = System.getProperty("sunny.uurl", "http://u.app.example/v1");

    /**
     * Name of the file in getFilesDir() that holds the downloaded splash image; both splash
     * helpers build their path from it.
     */
    public static final String SPLASH_ADS_FILENAME = "splash_ads";

    @Override
    public void onCreate() {
        super.onCreate();
        HttpHeaders headers = new HttpHeaders();
        MCrypt crypt = new MCrypt();
        // If encrypting APPKEY throws, the stack trace is printed and the client is still set up,
        // only without the x-security-code header; a null result also leaves the header out.
        try {
            String code = crypt.encrypt(Application.APPKEY);
            if (code != null) {
                headers.put("x-security-code", code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpParams params = new HttpParams();
        // init must run before getInstance is configured and before common(), because common()
        // sends the first request through this client.
        OkHttpUtils.init(this);
        // Times are in milliseconds: 10 s to connect and to read, 50 s to write. NO_CACHE becomes
        // the default, and the header applies to every request.
        OkHttpUtils.getInstance()
                .setCacheMode(CacheMode.NO_CACHE)
                .debug("OkHttpUtils")
                .setConnectTimeout(10000)
                .setReadTimeOut(10000)
                .setWriteTimeOut(50000)
                .addCommonHeaders(headers)
                .addCommonParams(params);
        common();
    }

    // 获取通用数据
    private void common() {
        String apiUrl = Application.APIURL + "/common";

        GetRequest request = OkHttpUtils.get(apiUrl);
        request.cacheMode(CacheMode.NO_CACHE);
        request.execute(new JsonCallback<CommonResponse>(CommonResponse.class, getApplicationContext()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                Log.e(TAG, "onResponse：before");
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable CommonResponse responseData, Call call, @Nullable Response response, @Nullable Exception e) {
                Log.e(TAG, "onResponse：after");
            }

            @Override
            public void onResponse(boolean isFromCache, CommonResponse responseData, Request request, Response response) {
                if (responseData.setting != null) {
                    Setting setting = responseData.setting;
                    // The previous setting has to be read before setSetting overwrites it;
                    // otherwise the comparison below would always see the new value.
                    Setting oldSetting = SharedPreference.getSetting(getBaseContext());
                    SharedPreference.setSetting(setting, getBaseContext());
                    // A null splash deletes the stored file. A download starts when there was no
                    // previous setting, the previous one had no splash, or the URL differs.
                    // Example: old "a.png" and new "a.png" downloads nothing, while new "b.png"
                    // downloads again and overwrites the file.
                    if (setting.splash == null) {
                        deleteSplash();
                    } else if (oldSetting == null || oldSetting.splash == null || !oldSetting.splash.equals(setting.splash)) {
                        // 下载开屏图片
                        downloadSplash(setting.splash);
                    }
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
            }
        });
    }

    // 删除启动图片
    private void deleteSplash() {
        String pathString = getBaseContext().getFilesDir() + File.separator + Application.SPLASH_ADS_FILENAME;
        File file = new File(pathString);
        // The result of delete is ignored; a missing file is simply left alone.
        if (file.exists()) {
            file.delete();
        }
    }

    // 下载新的启动图片
    private void downloadSplash(String url) {
        String pathString = getBaseContext().getFilesDir() + File.separator + Application.SPLASH_ADS_FILENAME;
        // Declared final so the anonymous BitmapCallback below can write to it.
        final File file = new File(pathString);
        // A null URL does nothing; the existing file, if any, stays.
        if (url != null) {
            try {
                OkHttpUtils.get(url)
                        .execute(new BitmapCallback() {
                            @Override
                            public void onResponse(boolean isFromCache, Bitmap bitmap, Request request, @Nullable Response response) {
                                try {
                                    FileOutputStream out = new FileOutputStream(file);
                                    // PNG is lossless, so Android ignores the quality value of
                                    // 100. Any exception while writing is printed and the download
                                    // is dropped.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
