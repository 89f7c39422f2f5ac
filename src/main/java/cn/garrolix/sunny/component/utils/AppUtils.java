/*
 * Reads the installed app's versionCode from the PackageManager.
 */
package cn.garrolix.sunny.component.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    // 当前版本号 versionCode
    public static int getVerCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the app's own package lookup fails, 0 is returned.
            return 0;
        }
    }
}
