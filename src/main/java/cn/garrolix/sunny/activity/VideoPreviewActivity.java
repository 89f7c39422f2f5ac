package cn.garrolix.sunny.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.garrolix.sunny.R;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

/**
 * Full-screen player for the video whose address is passed in the String extra "url". It is an
 * AppCompatActivity because the player looks one up on completion, on seeking and in full screen.
 */
public class VideoPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_preview_activity);

        String url = getIntent().getStringExtra("url");

        JCVideoPlayerStandard jcVideoPlayerStandard = (JCVideoPlayerStandard) findViewById(R.id.jc_video);
        jcVideoPlayerStandard.setUp(url, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the player's own full screen; otherwise it closes the preview.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JCVideoPlayer.releaseAllVideos();
    }
}
