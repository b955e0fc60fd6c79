/*
 * Wires up the main screen. The start button launches FloatingViewService as a foreground service.
 * The other two buttons open SettingActivity and VideoGalleryActivity through openScreen, which
 * passes the pressed button's label as the "title" extra. The two public constants are read by the
 * banner code of those other screens.
 */
package record.androidhive.floatingview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import info.androidhive.floatingview.R;

/**
 * Main screen: starts the floating recorder and opens the settings and the gallery.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Ad unit id handed to the banner view of the settings, gallery and player screens.
     */
    public static final String BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Percentage of screens that keep their banner after the roll.
     */
    public static final int PERCENT_SHOW_BANNER_AD = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnStartRecorder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From O on, the overlay service must become a foreground service.
                ContextCompat.startForegroundService(MainActivity.this,
                        new Intent(MainActivity.this, FloatingViewService.class));
            }
        });
        findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is passed on as a Button so its label becomes the next screen's
                // title; for this button the label is "Settings".
                openScreen(SettingActivity.class, (Button) view);
            }
        });
        findViewById(R.id.btnGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here the label, and so the gallery's title, is "My Videos".
                openScreen(VideoGalleryActivity.class, (Button) view);
            }
        });
    }

    /**
     * The opened screen puts the button's label on its action bar as its title.
     */
    private void openScreen(Class<?> screen, Button button) {
        Intent intent = new Intent(this, screen);
        // "title" is the key the opened screens read for their action bar, so this key and theirs
        // must stay the same.
        intent.putExtra("title", button.getText().toString());
        startActivity(intent);
    }
}
