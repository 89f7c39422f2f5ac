/*
 * Reads the MediaExtend passed as "extend" in the launching Intent and uses Picasso to load its
 * image URL into the attach ImageView, showing that single image on a screen of its own.
 */
package cn.garrolix.sunny.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.model.MediaExtend;

import com.squareup.picasso.Picasso;

public class MediaExtendPreviewActivity extends Activity {
    public MediaExtend extend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_extend_preview_activity);

        extend = (MediaExtend) getIntent().getSerializableExtra("extend");

        ImageView attachsView = (ImageView) findViewById(R.id.attach);
        Picasso.with(getBaseContext()).load(extend.image).into(attachsView);
    }
}
