/*
 * Shows and edits the screen-recording preferences: resolution, frame rate, bitrate, countdown,
 * and whether audio is recorded. Each choice is kept in shared preferences as an index into one of
 * the label arrays below. onCreate reads those indexes to fill the summary texts, and
 * showDialogChoice rewrites them when the user picks a new entry. The audio switch writes its
 * boolean to preferences on every change. A banner ad is requested and then removed on a random
 * share of visits.
 */
package record.androidhive.floatingview;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import info.androidhive.floatingview.R;

import java.util.Random;

import record.androidhive.floatingview.utils.SharedPrefsUtils;

public class SettingActivity extends AppCompatActivity {

    private LinearLayout lnResolution, lnFps, lnBitrate, lnCountDown;
    private TextView txtResolution, txtFps, txtBitrate, txtCountdown;
    private Switch swRecordAudio;
    /**
     * A saved preference is a position in its array, not the label, so reordering or removing
     * entries changes what an already saved index shows.
     */
    String[] listResolution = {"Default","1280x720", "854x480", "640x360", "426x240"};
    String[] listFps = {"Default","60FPS", "50FPS", "48FPS", "30FPS", "25FPS", "20FPS"};
    String[] listBitrate = {"Default","12Mbps", "8Mbps", "7Mbps", "5Mbps", "4Mbps", "3Mps", "2Mbps", "1Mbps"};
    /**
     * Unlike the other lists there is no Default entry: index 0, the fallback, means 3s.
     */
    String[] listCountDown = {"3s", "4s", "5s", "6s", "7s", "8s", "9s", "10s"};
    int choiceResolution = 0;
    int choiceFps = 0;
    int choiceBitrate = 0;
    int choiceCountdown = 0;
    /**
     * Mirrors the record_audio preference; it is true when nothing has been saved yet.
     */
    boolean isAudio = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Intent intent = getIntent();
        String val = intent.getStringExtra("title");
        getSupportActionBar().setTitle(val);

        // load banner ad
        RelativeLayout rl = findViewById(R.id.adMobView);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(MainActivity.BANNER_ID);
        rl.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // n is uniform over 0 to 99, so the ad survives only while n is below
        // PERCENT_SHOW_BANNER_AD; with a value of 30, about 30 of every 100 visits keep it. The ad
        // is already requested above, so the request goes out on every visit.
        Random rand = new Random();
        int n = rand.nextInt(100);
        if (n >= MainActivity.PERCENT_SHOW_BANNER_AD) {
            adView.destroy();
            adView.setVisibility(View.GONE);
        }

        lnResolution = findViewById(R.id.resolution);
        lnFps = findViewById(R.id.fps);
        lnBitrate = findViewById(R.id.bitrate);
        lnCountDown = findViewById(R.id.countdown);
        swRecordAudio = findViewById(R.id.switchAudio);

        txtResolution = findViewById(R.id.txtResolution);
        txtFps = findViewById(R.id.txtFps);
        txtBitrate = findViewById(R.id.txtBitrate);
        txtCountdown = findViewById(R.id.txtCountdown);

        //load default choice
        choiceResolution = SharedPrefsUtils.getIntegerPreference(this, "resolution", 0);
        // Each missing key falls back to index 0, the first label of its array.
        choiceFps = SharedPrefsUtils.getIntegerPreference(this, "fps", 0);
        choiceBitrate = SharedPrefsUtils.getIntegerPreference(this, "bitrate", 0);
        choiceCountdown = SharedPrefsUtils.getIntegerPreference(this, "countdown", 0);
        isAudio = SharedPrefsUtils.getBooleanPreference(this,"record_audio",true);

        // The saved state is restored before the listener is attached, so restoring it does not
        // write the preference back.
        swRecordAudio.setChecked(isAudio);
        // Each saved index must lie within its array; the dialogs only ever save positions of the
        // items they list.
        txtResolution.setText(listResolution[choiceResolution]);
        txtFps.setText(listFps[choiceFps]);
        txtBitrate.setText(listBitrate[choiceBitrate]);
        txtCountdown.setText(listCountDown[choiceCountdown]);

        //resolution
        lnResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogChoice(listResolution, "Video Resolution", choiceResolution,0);
            }
        });

        //fps
        lnFps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogChoice(listFps, "Video Fps", choiceFps,1);
            }
        });

        //bitrate
        lnBitrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogChoice(listBitrate, "Video Bitrate", choiceBitrate,2);
            }
        });

        //countdown
        lnCountDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogChoice(listCountDown, "Video Countdown", choiceCountdown,3);
            }
        });

        //record audio
        swRecordAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isAudio = b;
                SharedPrefsUtils.setBooleanPreference(SettingActivity.this, "record_audio", b);
            }
        });
    }

    /**
     * Builds a single-choice dialog with a custom red title and checkedItem selected at the start.
     * Picking an item saves it at once and closes the dialog; type chooses which key, field and
     * label change (0 resolution, 1 fps, 2 bitrate, 3 countdown), and any other type value only
     * dismisses. Cancel leaves everything as it was.
     */
    private void showDialogChoice(String[] listItem, String title, int checkedItem,int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        TextView myTitle = new TextView(SettingActivity.this);
        myTitle.setText(title);
        myTitle.setPadding(20, 30, 20, 30);
        myTitle.setTextSize(20F);
        myTitle.setBackgroundColor(0xFFFF0F00);
        myTitle.setTextColor(Color.WHITE);
        builder.setCustomTitle(myTitle);
        builder.setSingleChoiceItems(listItem, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (type){
                    case 0:
                        SharedPrefsUtils.setIntegerPreference(SettingActivity.this, "resolution",i);
                        // The field is updated too, so the next opening of this dialog starts on
                        // the new choice.
                        choiceResolution = i;
                        txtResolution.setText(listItem[i]);
                        break;
                    case 1:
                        SharedPrefsUtils.setIntegerPreference(SettingActivity.this, "fps",i);
                        choiceFps = i;
                        txtFps.setText(listItem[i]);
                        break;
                    case 2:
                        SharedPrefsUtils.setIntegerPreference(SettingActivity.this, "bitrate",i);
                        choiceBitrate = i;
                        txtBitrate.setText(listItem[i]);
                        break;
                    case 3:
                        SharedPrefsUtils.setIntegerPreference(SettingActivity.this, "countdown",i);
                        choiceCountdown = i;
                        txtCountdown.setText(listItem[i]);
                        break;
                }

                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the action bar acts like Back; returning true marks the event as handled.
        onBackPressed();
        return true;
    }

}
