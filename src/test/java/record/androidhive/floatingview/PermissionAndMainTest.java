/*
 * Robolectric checks of SetPermissionActivity and MainActivity. The start button names the first
 * missing permission in a dialog, in the order overlay, audio, storage, and opens the main screen
 * once all three are held. The audio switch requests its permission and turns itself off when
 * refused. The main screen's buttons start the overlay service and open screens titled with their
 * labels.
 */
package record.androidhive.floatingview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import info.androidhive.floatingview.R;

/** The permission screen and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionAndMainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String dialogMessage() {
        // android.R.id.message is the view an AlertDialog shows its message in. The latest dialog
        // is the one the last click opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startButtonNamesFirstMissingPermissionThenOpensMain() {
        SetPermissionActivity activity = Robolectric.setupActivity(SetPermissionActivity.class);
        // No permission is held yet, so creating the screen opens nothing on its own.
        assertNull(shadowOf(app).getNextStartedActivity());

        activity.findViewById(R.id.let_start).performClick();
        assertEquals("Please enable draw overlay permission.", dialogMessage());
        // Each grant removes the first entry of the order, and the next click names the following
        // one.
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.let_start).performClick();
        assertEquals("Please enable record audio permission.", dialogMessage());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.let_start).performClick();
        assertEquals("Please enable storage permission.", dialogMessage());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.let_start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A new launch with everything held goes straight on.
        Robolectric.setupActivity(SetPermissionActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void audioSwitchRequestsPermissionAndFollowsTheAnswer() {
        SetPermissionActivity activity = Robolectric.setupActivity(SetPermissionActivity.class);
        Switch swAudio = activity.findViewById(R.id.switchRecordAudio);
        swAudio.setChecked(true);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The answer is delivered directly with request code 145, and a denial turns the switch
        // back off.
        activity.onRequestPermissionsResult(145, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(swAudio.isChecked());
    }

    @Test
    public void mainScreenStartsOverlayAndOpensScreensWithTitles() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnStartRecorder).performClick();
        // The click only requests the service start. The check reads that intent, not a running
        // service.
        assertEquals(FloatingViewService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        main.findViewById(R.id.btnSetting).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // The title extras are the button labels: "Settings" here and "My Videos" below.
        assertEquals("Settings", settings.getStringExtra("title"));

        main.findViewById(R.id.btnGallery).performClick();
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("My Videos", gallery.getStringExtra("title"));
    }
}
