/*
 * Plays one media item from a topic and lists the topic's other media below the player. onCreate
 * reads the "topic" and "media" Serializable extras, sets up the JCVideoPlayerStandard with the
 * media's file, title and a thumbnail loaded by Picasso, and binds topic.medias to a ListView.
 * Tapping an entry starts a new instance of this activity with the same topic and the chosen
 * media, then finishes the current one. Back first lets the player handle the press, and onPause
 * releases all players.
 */
package cn.garrolix.sunny.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.garrolix.sunny.R;
import cn.garrolix.sunny.adapter.VideoListAdapter;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.Topic;

import com.squareup.picasso.Picasso;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;

public class TopicDetailActivity extends BaseActivity {
    Topic topic;
    Media media;
    private LinearLayout otherContainer;
    private VideoListAdapter adapter;
    private List<Media> medias = new ArrayList<>();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Intent intent = getIntent();
        topic = (Topic) intent.getSerializableExtra("topic");
        media = (Media) intent.getSerializableExtra("media");
        // topic must be non-null here. When its medias is null, the list keeps its empty
        // ArrayList.
        if(topic.medias != null) {
            medias = topic.medias;
        }

        // Any exception during player setup, such as a null media extra, is printed, and the list
        // below is still built.
        try {
            JCVideoPlayerStandard jcVideoPlayerStandard = (JCVideoPlayerStandard) findViewById(R.id.jc_video);
            jcVideoPlayerStandard.setUp(media.file,
                    JCVideoPlayer.SCREEN_LAYOUT_NORMAL, media.title);

            Picasso.with(this)
                    .load(media.image)
                    .placeholder(R.mipmap.ic_no_avatar)
                    .into(jcVideoPlayerStandard.thumbImageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ListView listView = (ListView) findViewById(R.id.video_listview);
        adapter = new VideoListAdapter(getBaseContext(), medias);
        listView.setFocusable(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("topic", topic);
                // position indexes medias, which is the same list given to the adapter.
                bundle.putSerializable("media", medias.get(position));
                intent.putExtras(bundle);
                intent.setClass(getBaseContext(), TopicDetailActivity.class);
                startActivity(intent);
                // Finishing after the start replaces this screen instead of stacking a new one on
                // each tap.
                finish();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        try {
            // Back first leaves the player's full screen. Only a native link failure is caught
            // here. Any other error still propagates.
            if (JCVideoPlayer.backPress()) {
                return;
            }
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Releasing on pause stops playback when the screen leaves the foreground. An
            // UnsatisfiedLinkError is caught here in the same way as in onBackPressed.
            JCVideoPlayer.releaseAllVideos();
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
    }
}
