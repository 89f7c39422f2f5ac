/*
 * Shows a stored splash image full screen for three seconds before opening MainActivity, or opens
 * MainActivity at once when no image is stored. The image is read from the app's internal files
 * directory under Application.SPLASH_ADS_FILENAME. When it is shown, a POST reports the display to
 * the server; the reply is ignored and does not hold up the move on. Both paths end in redirect(),
 * which finishes this activity.
 */
package cn.garrolix.sunny.activity;

import cn.garrolix.sunny.Application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.component.http.callback.BooleanCallback;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.request.BaseRequest;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

public class EntryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);

        String pathString = getBaseContext().getFilesDir() + File.separator + Application.SPLASH_ADS_FILENAME;
        File ads =new File(pathString);
        if (ads.exists()) {
            ImageView adsView = new ImageView(this);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            adsView.setLayoutParams(layoutParams);
            adsView.setAdjustViewBounds(true);
            // FIT_XY stretches the bitmap to fill the whole container, ignoring its aspect ratio.
            adsView.setScaleType(ImageView.ScaleType.FIT_XY);

            Bitmap bitmap = BitmapFactory.decodeFile(pathString);

            adsView.setImageBitmap(bitmap);
            container.addView(adsView);
            // The report is sent without waiting, so the 3000 ms timer starts at the same moment
            // whether or not the server answers.
            notifySplashData();
            // Show the splash ad for a while before moving on
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    redirect();
                }
            }, 3000);
        } else {
            redirect();
        }
    }

    /**
     * Finishing after starting MainActivity takes this screen off the back stack, so pressing Back
     * from the main screen does not return to the splash.
     */
    private void redirect(){
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void notifySplashData(){
        OkHttpUtils.post(Application.APIURL + "/notify/ads/splash/show")
                .execute(new BooleanCallback(getApplicationContext()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, Boolean responseData, Request request, Response response) {

                    }
                });

    }
}
