/*
 * Turns a picked image or video Uri into a file path. A file Uri yields its path directly. A
 * content Uri is looked up through the MediaStore DATA column. Any other scheme gives null.
 */
package cn.garrolix.sunny.component.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtls {

    /**
     * 选择的图片或视频 Uri 对应的文件路径, 无法得到时返回 null
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The query asks for the single DATA column, so index 0 below is that column.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // An empty result falls through to null.
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // The cursor is closed even when the method returns from inside the try block.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
