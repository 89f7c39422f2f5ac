/*
 * Static Bitmap helpers: one grabs a frame from a video path, the other encodes a Bitmap into PNG
 * bytes, optionally recycling it.
 */
package cn.garrolix.sunny.component.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * Returns null when the source can't be opened or read, since those errors are printed and
     * swallowed.
     */
    public static Bitmap thumbFromVideo(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Release sits in finally so the retriever is freed on both success and failure.
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Compression must run before the optional recycle below, because a recycled Bitmap can no
        // longer be drawn or encoded.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
