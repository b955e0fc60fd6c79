/*
 * Checks that each settings choice is stored as its list index, shown as a label, and read back
 * when the screen opens again. pick() taps a row, picks a list item in the dialog that opens and
 * returns the label now shown. open() reaches the settings screen through the main screen's
 * button, so the Intent used is the one the main screen builds.
 */
package record.androidhive.floatingview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import info.androidhive.floatingview.R;
import record.androidhive.floatingview.utils.SharedPrefsUtils;

/** The settings screen saves each choice and shows it again after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String pick(SettingActivity screen, int row, int item, int value) {
        screen.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item doubles as position and id. The dialog must close once an item is picked.
        dialog.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return ((TextView) screen.findViewById(value)).getText().toString();
    }

    private SettingActivity open() {
        // Builds a fresh main screen each time, so a second call gives a new settings screen that
        // has to read the stored values.
        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btnSetting).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void choicesAreSavedAndShownAgain() {
        SettingActivity screen = open();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Settings", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Item 2 of the resolution list should show "854x480" and store 2, the same index the
        // recorder test writes.
        assertEquals("854x480", pick(screen, R.id.resolution, 2, R.id.txtResolution));
        assertEquals("60FPS", pick(screen, R.id.fps, 1, R.id.txtFps));
        assertEquals("12Mbps", pick(screen, R.id.bitrate, 1, R.id.txtBitrate));
        assertEquals("5s", pick(screen, R.id.countdown, 2, R.id.txtCountdown));
        ((Switch) screen.findViewById(R.id.switchAudio)).setChecked(false);

        // Cancel leaves the choice as it was.
        screen.findViewById(R.id.fps).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel must leave fps at index 1 from the earlier pick, not reset or change it.
        ShadowLooper.idleMainLooper();
        assertEquals(1, SharedPrefsUtils.getIntegerPreference(app, "fps", 0));

        SettingActivity again = open();
        assertEquals("854x480", ((TextView) again.findViewById(R.id.txtResolution)).getText().toString());
        assertEquals("60FPS", ((TextView) again.findViewById(R.id.txtFps)).getText().toString());
        assertEquals("12Mbps", ((TextView) again.findViewById(R.id.txtBitrate)).getText().toString());
        assertEquals("5s", ((TextView) again.findViewById(R.id.txtCountdown)).getText().toString());
        assertFalse(((Switch) again.findViewById(R.id.switchAudio)).isChecked());
        // What is stored is the picked index (resolution 2, bitrate 1, countdown 2), not the label
        // text.
        assertEquals(2, SharedPrefsUtils.getIntegerPreference(app, "resolution", 0));
        assertEquals(1, SharedPrefsUtils.getIntegerPreference(app, "bitrate", 0));
        assertEquals(2, SharedPrefsUtils.getIntegerPreference(app, "countdown", 0));
    }
}
