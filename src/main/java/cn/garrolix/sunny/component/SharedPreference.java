/*
 * Stores the signed-in user, the app settings and a pending order as JSON strings. Each lives in
 * its own private preferences file ("user", "setting", "order") under a key of the same name.
 * Setters serialise with the model's toString and save with apply(); getters parse with the
 * model's fromString. clearUser removes only the user key, while clearOrder empties the whole
 * order file.
 */
package cn.garrolix.sunny.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import cn.garrolix.sunny.component.http.model.Setting;
import cn.garrolix.sunny.component.http.model.User;
import cn.garrolix.sunny.component.http.model.UserPay;

public class SharedPreference {

    /**
     * Returns the saved user only if its token is non-empty. A missing entry, a malformed string
     * or any other exception yields null, so callers can treat null as signed out.
     */
    @Nullable
    public static User getUser(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            String userString = sharedPreferences.getString("user", "");
            User user = User.fromString(userString);
            if (user != null && user.token != null && !user.token.isEmpty()) {
                return user;
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * user must be non-null. apply() updates the in-memory copy at once, so getUser sees it
     * immediately, but the write reaches disk in the background.
     */
    public static void setUser(User user, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user", user.toString());
        editor.apply();
    }

    public static void clearUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Putting null removes the key, so a later getUser reads the default "" and returns null.
        editor.putString("user", null);
        editor.apply();
    }


    /**
     * Unlike getUser, there is no catch here, so a malformed stored string throws. An absent entry
     * parses from "", which Gson returns as null.
     */
    @Nullable
    public static Setting getSetting(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        String settingString = sharedPreferences.getString("setting", "");
        return Setting.fromString(settingString);
    }

    public static void setSetting(Setting settings, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("setting", settings.toString());
        editor.apply();
    }

    /**
     * Returns null when no order was stored, and parses the same way as getSetting.
     */
    @Nullable
    public static UserPay getOrder(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("order", Context.MODE_PRIVATE);
        String orderString = sharedPreferences.getString("order", "");
        return UserPay.fromString(orderString);
    }

    public static void setOrder(UserPay userPay, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("order", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("order", userPay.toString());
        editor.apply();
    }

    public static void clearOrder(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("order", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear() wipes every key in the order file, not only "order".
        editor.clear();
        editor.apply();
    }
}
