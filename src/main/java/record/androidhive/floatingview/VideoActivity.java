/*
 * Plays the single video whose location arrives in the "videoUrl" intent extra, passing it to an
 * AndExoPlayerView. It also shows a medium-rectangle ad that is kept only on a random share of
 * visits. The mp4 button hands the same stored URL to the player again.
 */
package record.androidhive.floatingview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.potyvideo.library.AndExoPlayerView;

import info.androidhive.floatingview.R;

import java.util.Random;

public class VideoActivity extends AppCompatActivity {

    private AndExoPlayerView andExoPlayerView ;
    private String video_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        andExoPlayerView = findViewById(R.id.andExoPlayerView);
        Intent intent = getIntent();
        // May be null when the extra is absent; it is passed to the player unchanged.
        video_url = intent.getStringExtra("videoUrl");
        loadLocalMP4(video_url);

        // load banner ad
        RelativeLayout rl = findViewById(R.id.adMobView);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(MainActivity.BANNER_ID);
        rl.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        Random rand = new Random();
        // n is uniform over 0 to 99; once it reaches PERCENT_SHOW_BANNER_AD the loaded ad is
        // destroyed and hidden.
        int n = rand.nextInt(100);
        if (n >= MainActivity.PERCENT_SHOW_BANNER_AD) {
            adView.destroy();
            adView.setVisibility(View.GONE);
        }

        /**
         * MP4 path
         * */

        findViewById(R.id.mp4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLocalMP4(video_url);
            }
        });

    }

    private void loadLocalMP4(String url) {
        andExoPlayerView.setSource(url);
    }
}
