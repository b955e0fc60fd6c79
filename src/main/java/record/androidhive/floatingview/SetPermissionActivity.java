/*
 * Keeps the user on this screen until three permissions hold: drawing over other apps, recording
 * audio and writing external storage. When all three already hold at creation, MainActivity is
 * started at once. Otherwise, turning each of the three switches on starts the system request for
 * its permission, and the result callbacks set the switch to match what was granted. The start
 * button checks the permissions in a fixed order and shows a dialog for the first one missing,
 * opening MainActivity only when none is. The request codes tie each outgoing request to its
 * branch in onActivityResult or onRequestPermissionsResult.
 */
package record.androidhive.floatingview;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import info.androidhive.floatingview.R;

public class SetPermissionActivity extends AppCompatActivity {

    /**
     * Request code for the overlay settings screen; onActivityResult matches on it to read the
     * overlay state again.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    /**
     * Request code for the storage request, which asks for both read and write at once;
     * onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    /**
     * Request code for the audio request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO = 145;
    ImageView btnLetStart;
    Switch swDraw, swAudio,swStorage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_set_permission);

        // Below API 23 the overlay permission comes with the install, so only the two runtime
        // permissions are checked there. When all hold, MainActivity is started, but this activity
        // is not finished, so the rest of onCreate still runs and this screen stays behind it.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(this)) &&
                ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        btnLetStart = findViewById(R.id.let_start);
        swDraw = findViewById(R.id.switchDrawOverlay);
        swAudio = findViewById(R.id.switchRecordAudio);
        swStorage = findViewById(R.id.switchStorage);

        // Only turning a switch on acts; turning it off revokes nothing and requests nothing.
        swDraw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Below API 23 there is no overlay settings screen to open, so the switch just
                    // stays on. When the permission already holds, nothing is opened either.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(SetPermissionActivity.this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            // The user grants or refuses on the system settings screen;
                            // onActivityResult learns the outcome by asking canDrawOverlays again,
                            // not from the result code.
                            startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                        }
                    }
                }
            }
        });

        swAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // If audio is already granted, nothing is requested and the switch simply
                    // stays on.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        ActivityCompat.requestPermissions(
                                SetPermissionActivity.this,

                                new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_RECORD_AUDIO);
                    }
                }
            }
        });

        swStorage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Only write access is checked, yet read and write are both requested; the
                    // result callback sets the switch from the write entry alone.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        ActivityCompat.requestPermissions(SetPermissionActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_STORAGE_READ_ACCESS_PERMISSION);

                    }
                }
            }
        });

        btnLetStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in the order overlay, audio, storage, and only the first missing
                // permission gets a dialog, so a user missing two sees one dialog per press. Only
                // when all three pass is MainActivity opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(SetPermissionActivity.this)) {
                    // Each dialog only informs; its single OK button dismisses it and requests
                    // nothing, so the user must still use the matching switch.
                    final AlertDialog dialog = new AlertDialog.Builder(SetPermissionActivity.this).create();
                    dialog.setTitle("Permission");
                    dialog.setMessage("Please enable draw overlay permission.");
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });

                    dialog.show();
                } else if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    final AlertDialog dialog = new AlertDialog.Builder(SetPermissionActivity.this).create();
                    dialog.setTitle("Permission");
                    dialog.setMessage("Please enable record audio permission.");
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });

                    dialog.show();
                }else if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    final AlertDialog dialog = new AlertDialog.Builder(SetPermissionActivity.this).create();
                    dialog.setTitle("Permission");
                    dialog.setMessage("Please enable storage permission.");
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    Intent intent = new Intent(SetPermissionActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used; the grant is read back through
        // canDrawOverlays.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            //Check if the permission is granted or not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                // setChecked fires the switch listener again, but with the permission now held it
                // requests nothing, and unchecking does nothing, so no request loop follows.
                swDraw.setChecked(true);
            } else { //Permission is not available
                swDraw.setChecked(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO: {
                // An empty result array, as when the request is interrupted, counts as a refusal
                // and turns the switch off.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    swAudio.setChecked(true);
                } else {
                    swAudio.setChecked(false);
                }
                return;
            }
            case REQUEST_STORAGE_READ_ACCESS_PERMISSION:
                // grantResults[1] decides the switch. That entry is WRITE_EXTERNAL_STORAGE, the
                // second name in the request, which the switch and the button check.
                if (grantResults.length > 1
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    swStorage.setChecked(true);
                } else {
                    swStorage.setChecked(false);
                }
                return;
            default:
                // Request codes this activity did not issue are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
