package cn.garrolix.sunny.component;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import cn.garrolix.sunny.R;

import com.lzy.imagepicker.loader.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * ImagePicker's image loader, backed by Picasso. The picked path is a file path or a content Uri
 * string.
 */
public class PicassoImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        if (width > 0 && height > 0) {
            Picasso.with(activity).load(uri).placeholder(R.mipmap.ic_no_image).resize(width, height).centerInside().into(imageView);
        } else {
            Picasso.with(activity).load(uri).placeholder(R.mipmap.ic_no_image).into(imageView);
        }
    }

    @Override
    public void clearMemoryCache() {
        // Picasso keeps its own memory cache and trims it itself.
    }
}
