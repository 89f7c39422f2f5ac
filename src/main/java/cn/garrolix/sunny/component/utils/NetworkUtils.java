/*
 * Reports the active network as a ConnectivityManager type or a short name. -1 stands for no
 * connected network, whether there is no active network or it is not connected yet.
 */
package cn.garrolix.sunny.component.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * 当前网络类型, 无网络时返回 -1
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // This is a ConnectivityManager.TYPE_* constant.
        return info.getType();
    }

    /**
     * 当前网络类型名称: wifi, mobile, 无网络时返回 none
     */
    public static String getNetworkTypeName(Context context) {
        int type = getNetworkType(context);
        if (type == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else if (type == -1) {
            return "none";
        }
        // Any connected type that is not Wi-Fi, such as ethernet or Bluetooth, is reported as
        // "mobile".
        return "mobile";
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as no active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
