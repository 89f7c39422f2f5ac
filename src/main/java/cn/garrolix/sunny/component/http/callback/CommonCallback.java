/*
 * Base callback that attaches the stored user's token to each request before it is sent.
 */
package cn.garrolix.sunny.component.http.callback;

import android.content.Context;

import cn.garrolix.sunny.component.SharedPreference;
import cn.garrolix.sunny.component.http.model.User;

import com.lzy.okhttputils.callback.AbsCallback;
import com.lzy.okhttputils.request.BaseRequest;

public abstract class CommonCallback<T> extends AbsCallback<T> {
    /**
     * Each subclass constructor sets this. onBefore reads it, so it must be non-null before the
     * request executes.
     */
    public Context context;

    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);
        // getUser returns a user only when the token is non-empty, so signed-out requests go out
        // without the x-auth-token header.
        User user = SharedPreference.getUser(context);
        if (user != null) {
            request.headers("x-auth-token", user.token);
        }
    }
}
