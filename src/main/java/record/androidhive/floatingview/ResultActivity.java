/*
 * Shows where the stopped recording was saved, using the path in the FILE_SAVE extra. When Play is
 * pressed, it hands that same path to VideoActivity under "videoUrl".
 */
package record.androidhive.floatingview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.androidhive.floatingview.R;

/**
 * Opened when a recording stops: shows the saved file and plays it.
 */
public class ResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // Declared final so the click listener below can capture the path. It is read once, when
        // the screen is created.
        final String fileSave = getIntent().getStringExtra(BackgroundVideoRecorder.FILE_SAVE);
        ((TextView) findViewById(R.id.txtFileSave)).setText("Saved to " + fileSave);

        findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ResultActivity.this, VideoActivity.class);
                intent.putExtra("videoUrl", fileSave);
                startActivity(intent);
            }
        });
    }
}
