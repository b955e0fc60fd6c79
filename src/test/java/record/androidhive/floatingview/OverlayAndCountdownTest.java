/*
 * Robolectric checks of the floating button and of the path from its tap to a started recorder.
 * startOverlay clicks the main screen's start button and runs the resulting service intent through
 * create and onStartCommand. overlays picks the button's windows out of the window manager, and
 * touch plays a down, move, up sequence. Tests then read the window's layout parameters, the
 * started and stopped components, and the texts a running timer writes as the main looper
 * advances.
 */
package record.androidhive.floatingview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import info.androidhive.floatingview.R;
import record.androidhive.floatingview.utils.SharedPrefsUtils;

/** The floating button, and the consent and countdown that start a recording. */
@RunWith(RobolectricTestRunner.class)
public class OverlayAndCountdownTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(null);
    }

    /**
     * Filtering by root_container keeps windows other than the floating button out of the count.
     */
    private static List<View> overlays(Context context) {
        ShadowWindowManagerImpl windowManager =
                (ShadowWindowManagerImpl) shadowOf((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            if (view.getId() == R.id.root_container) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private static void touch(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // All three events share one time stamp, so only the distance moved differs between cases.
        // Here a move of 2 by 1 pixels counts as a tap, while 200 by 300 is a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private ServiceController<FloatingViewService> startOverlay() {
        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btnStartRecorder).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<FloatingViewService> controller =
                Robolectric.buildService(FloatingViewService.class, start).create().startCommand(0, 1);
        assertEquals(1, overlays(controller.get()).size());
        return controller;
    }

    @Test
    public void dragMovesTheButtonInEveryDirectionWithoutRecording() {
        View overlay = overlays(startOverlay().get()).get(0);
        View root = overlay.findViewById(R.id.root_container);
        // Dragging by (200, 300) moves the window from x 0, y 100 to 200, 400. The drag back by
        // (-200, -300) returns it there.
        touch(root, 50, 50, 250, 350);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(200, params.x);
        assertEquals(400, params.y);
        touch(root, 250, 350, 50, 50);
        assertEquals(0, params.x);
        assertEquals(100, params.y);
        // A drag must not open the countdown screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tapStartsAndStopsRecordingAndCloseEndsTheOverlay() {
        // Half an hour off UTC: the elapsed minutes must not move with the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ServiceController<FloatingViewService> controller = startOverlay();
        View overlay = overlays(controller.get()).get(0);
        View root = overlay.findViewById(R.id.root_container);
        Button button = overlay.findViewById(R.id.collapsed_iv);

        // A 2 by 1 pixel move still counts as a tap and opens Main2Activity.
        touch(root, 40, 40, 42, 41);
        assertEquals(Main2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // While recording, the button shows the stop icon and the close control is hidden.
        assertSame(app.getDrawable(R.mipmap.ic_stop).getConstantState(), button.getBackground().getConstantState());
        assertEquals(View.GONE, overlay.findViewById(R.id.expand_close).getVisibility());
        // Clearing the text first proves that one second on the looper wrote it. The pattern
        // allows 00:00 to 00:09 and fails if the zone offset leaks into the minutes.
        button.setText("");
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(button.getText().toString(), button.getText().toString().matches("00:0\\d"));

        // The second tap stops BackgroundVideoRecorder and brings back the circle and the close
        // control.
        touch(root, 40, 40, 40, 40);
        assertEquals(BackgroundVideoRecorder.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertSame(app.getDrawable(R.drawable.circle).getConstantState(), button.getBackground().getConstantState());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.expand_close).getVisibility());
        // If the text stays unchanged over 3 s, the timer is no longer running.
        button.setText("stopped");
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals("stopped", button.getText().toString());

        // Closed while a recording runs: the timer ends with the overlay.
        touch(root, 40, 40, 40, 40);
        // The tap just before started a new recording, so closing the overlay must also end that
        // timer, stop the service and remove the window.
        overlay.findViewById(R.id.close_btn).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(overlays(controller.get()).isEmpty());
        button.setText("closed");
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals("closed", button.getText().toString());
    }

    private Main2Activity tapToRecord() {
        View root = overlays(startOverlay().get()).get(0).findViewById(R.id.root_container);
        touch(root, 40, 40, 40, 40);
        // setup runs onCreate, which asks for consent, so the next activity started for a result
        // is the consent intent.
        return Robolectric.buildActivity(Main2Activity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void consentStartsRecorderAfterTheChosenCountdown() {
        // Index 2 means a 5 s countdown.
        SharedPrefsUtils.setIntegerPreference(app, "countdown", 2);
        Main2Activity activity = tapToRecord();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent("consent");
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, data);

        // After 4 of the 5 s, 1000 ms are left and (1000 + 999) / 1000 shows 1. The recorder has
        // not started yet.
        ShadowLooper.idleMainLooper(4, SECONDS);
        TextView secondsLeft = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("1", secondsLeft.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        // The fifth second ends the timer. The recorder starts with the result code and the same
        // data intent, identified by its action, and the screen finishes.
        ShadowLooper.idleMainLooper(1, SECONDS);
        Intent recorder = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundVideoRecorder.class.getName(), recorder.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, recorder.getIntExtra(BackgroundVideoRecorder.EXTRA_RESULT_CODE, 0));
        assertEquals("consent", ((Intent) recorder.getParcelableExtra(BackgroundVideoRecorder.EXTRA_DATA)).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedConsentStartsNothing() {
        Main2Activity activity = tapToRecord();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // Even 20 s, longer than the longest countdown of 10 s, starts no service.
        ShadowLooper.idleMainLooper(20, SECONDS);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
