/*
 * Unwraps the server's success/msg/data envelope and maps data onto the requested model class with
 * Gson.
 */
package cn.garrolix.sunny.component.http.callback;

import android.content.Context;
import android.text.TextUtils;

import cn.garrolix.sunny.component.http.exception.ResponseException;

import com.google.gson.Gson;

import okhttp3.Response;

import org.json.JSONObject;

public abstract class JsonCallback<T> extends CommonCallback<T> {
    /**
     * The target type for Gson, needed because T is erased at runtime.
     */
    private Class<T> clazz;

    public JsonCallback(Class<T> clazz, Context context) {
        this.clazz = clazz;
        this.context = context;
    }

    /**
     * An empty body returns null instead of throwing, unlike StringCallback. A false or absent
     * success flag throws with msg.
     */
    @Override
    public T parseNetworkResponse(Response response) throws Exception {
        String responseData = response.body().string();
        T result = null;

        if (!TextUtils.isEmpty(responseData)) {
            JSONObject jsonObject = new JSONObject(responseData);
            String msg = jsonObject.optString("msg", "");
            Boolean success = jsonObject.optBoolean("success", false);
            // optString renders an object value as its JSON text, which Gson then parses. For
            // example, {"success":true,"data":{"code":13}} gives data as {"code":13}. A missing
            // data field gives "", which Gson turns into null.
            String data = jsonObject.optString("data", "");
            if (!success) {
                throw new ResponseException(msg);
            }

            Gson gson = new Gson();
            result = gson.fromJson(data, clazz);
        }
        return result;
    }
}
