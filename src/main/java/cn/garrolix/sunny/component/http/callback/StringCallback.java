/*
 * Unwraps the server's success/msg/data envelope and returns data as a plain string.
 */
package cn.garrolix.sunny.component.http.callback;

import android.content.Context;
import android.text.TextUtils;

import cn.garrolix.sunny.component.http.exception.ResponseException;

import okhttp3.Response;

import org.json.JSONObject;

public abstract class StringCallback extends CommonCallback<String> {

    public StringCallback(Context context) {
        this.context = context;
    }

    /**
     * An empty body throws "server could not return information", and a false or absent success
     * flag throws with msg. Otherwise data is returned: {"success":true,"data":"ok"} gives "ok",
     * and a missing data field gives "".
     */
    @Override
    public String parseNetworkResponse(Response response) throws Exception {
        String responseData = response.body().string();

        //返回内容为空
        if (TextUtils.isEmpty(responseData)) {
            throw new ResponseException("服务器无法返回信息");
        }

        JSONObject jsonObject = new JSONObject(responseData);
        String msg = jsonObject.optString("msg", "");
        Boolean success = jsonObject.optBoolean("success", false);
        String data = jsonObject.optString("data", "");
        if (!success) {
            throw new ResponseException(msg);
        }
        return data;
    }
}
