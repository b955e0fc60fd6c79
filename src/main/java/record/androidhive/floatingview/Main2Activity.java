/*
 * Starts a recording in three steps. onCreate shows a large centered number and asks the system
 * for screen capture consent. onActivityResult reads the saved countdown index and runs a
 * one-second CountDownTimer that updates the number. When the timer ends, onFinish passes the
 * consent result code and data to BackgroundVideoRecorder as a foreground service and closes the
 * screen.
 */
package record.androidhive.floatingview;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import record.androidhive.floatingview.utils.SharedPrefsUtils;

/**
 * Opened by the overlay's tap: asks for screen capture consent, counts down the chosen seconds and
 * starts BackgroundVideoRecorder with the consent result.
 */
public class Main2Activity extends AppCompatActivity {
    private static final int REQUEST_SCREEN_CAPTURE = 1000;
    private TextView txtSecondsLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtSecondsLeft = new TextView(this);
        txtSecondsLeft.setGravity(Gravity.CENTER);
        txtSecondsLeft.setTextSize(64F);
        setContentView(txtSecondsLeft);

        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The consent dialog's answer comes back to onActivityResult under REQUEST_SCREEN_CAPTURE.
        // onActivityResult ignores results for any other request code.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCREEN_CAPTURE) {
            return;
        }
        // A refused consent starts nothing.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // SettingActivity saves the index into 3s..10s, so index i means i + 3 seconds.
        int seconds = SharedPrefsUtils.getIntegerPreference(this, "countdown", 0) + 3;
        // With index 2 saved, the timer runs 5000 ms and ticks once a second. The long literal
        // keeps the product in the long type the timer takes.
        new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so the number counts whole seconds left: 4200 ms shows 5 and 1000 ms
                // shows 1.
                txtSecondsLeft.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                // resultCode and data are the final parameters captured by this callback, so the
                // recorder gets exactly the consent the dialog returned.
                ContextCompat.startForegroundService(Main2Activity.this,
                        BackgroundVideoRecorder.newIntent(Main2Activity.this, resultCode, data));
                finish();
            }
        }.start();
    }
}
