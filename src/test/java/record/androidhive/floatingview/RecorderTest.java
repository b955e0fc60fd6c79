/*
 * Drives the recording service under Robolectric through start, settings, screen off and on, the
 * notification's buttons and failing starts. The projection shadow turns any consent into a mocked
 * projection, so the service can build its virtual display with no real device. record() creates
 * and starts the service with a granted result, and awaitRecorder() runs the service's own handler
 * and then the main looper before reading the recorder by reflection. The field names
 * "mServiceHandler" and "mMediaRecorder" must match the service. Preferences are written before
 * record() because the checks expect the service to use them when it starts.
 */
package record.androidhive.floatingview;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import info.androidhive.floatingview.R;
import record.androidhive.floatingview.utils.SharedPrefsUtils;

/** Recording, screen off and on, the notification's buttons, the result screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderTest.ShadowProjectionManager.class)
public class RecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's screen capture, granted for the consent the test gives. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        /**
         * Ignores resultCode and data, so any consent, even an empty Intent, yields a projection.
         */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            MediaProjection projection = mock(MediaProjection.class);
            VirtualDisplay display = mock(VirtualDisplay.class);
            // Any name, size, density, flags, surface, callback and handler give the same mocked
            // display; all other projection calls keep Mockito's defaults of null, zero or false.
            when(projection.createVirtualDisplay(anyString(), anyInt(), anyInt(), anyInt(), anyInt(),
                    any(), any(), any())).thenReturn(display);
            return projection;
        }
    }

    /**
     * Start flags 0 and startId 1. The controller comes back only after the recorder has been set
     * up on the service's thread.
     */
    private ServiceController<BackgroundVideoRecorder> record() {
        ServiceController<BackgroundVideoRecorder> controller = Robolectric.buildService(BackgroundVideoRecorder.class,
                BackgroundVideoRecorder.newIntent(app, Activity.RESULT_OK, new Intent())).create().startCommand(0, 1);
        awaitRecorder(controller.get());
        return controller;
    }

    /**
     * The service handler's looper is drained first and the main looper after it, so tasks queued
     * on either have run. The shadow wraps whatever recorder the field holds at that moment, which
     * after a restart is the new one.
     */
    private static ShadowMediaRecorder awaitRecorder(BackgroundVideoRecorder service) {
        Handler handler = ReflectionHelpers.getField(service, "mServiceHandler");
        shadowOf(handler.getLooper()).idle();
        ShadowLooper.idleMainLooper();
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mMediaRecorder"));
    }

    @Test
    public void recordsWithSavedSettingsAndOpensResultOnStop() {
        // Settings are stored as choice indexes. Resolution 2, fps 1 and bitrate 1 should give 480
        // by 854, 60 frames and 12,000,000 bits per second, as the checks below expect.
        SharedPrefsUtils.setIntegerPreference(app, "resolution", 2);
        SharedPrefsUtils.setIntegerPreference(app, "fps", 1);
        SharedPrefsUtils.setIntegerPreference(app, "bitrate", 1);
        SharedPrefsUtils.setBooleanPreference(app, "record_audio", false);
        ServiceController<BackgroundVideoRecorder> controller = record();
        // A second wait only drains empty loopers, so it returns the same recorder that record()
        // set up.
        ShadowMediaRecorder recorder = awaitRecorder(controller.get());
        assertEquals(480, recorder.getVideoWidth());
        assertEquals(854, recorder.getVideoHeight());
        assertEquals(60, recorder.getVideoFrameRate());
        assertEquals(12_000_000, recorder.getVideoEncodingBitRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // With record_audio false, the microphone must not be the audio source.
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        String path = recorder.getOutputPath();
        // The file sits under a ScreenRecorderVideo folder (one or more slashes) as record_ plus
        // digits plus .mp4.
        assertTrue(path, path.matches(".*/ScreenRecorderVideo/+record_\\d+\\.mp4"));

        // Destroying the service ends the recording. It must then open the result screen, passing
        // the same path under FILE_SAVE.
        controller.destroy();
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(path, result.getStringExtra(BackgroundVideoRecorder.FILE_SAVE));
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        // The play button must forward that path to the video screen under "videoUrl".
        screen.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra("videoUrl"));
    }

    @Test
    public void screenOffStopsAndScreenOnRecordsANewFile() {
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        // Gives the shadow sensor manager an accelerometer. The count of 1 below shows the service
        // registered exactly one listener.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ServiceController<BackgroundVideoRecorder> controller = record();
        ShadowMediaRecorder first = awaitRecorder(controller.get());
        assertEquals(1, sensors.getListeners().size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Also moves the main clock one second ahead, so tasks delayed up to a second after screen
        // off have run.
        ShadowLooper.idleMainLooper(1, SECONDS);
        // Screen off must release the recorder, drop the sensor listener and open the result
        // screen, as a stop does.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(ResultActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // Screen on builds a new recorder, and the reflection read now returns it rather than the
        // released one.
        ShadowMediaRecorder second = awaitRecorder(controller.get());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, second.getState());
        // Each recording gets its own digit-stamped file, so the two paths differ.
        assertNotEquals(first.getOutputPath(), second.getOutputPath());
        assertEquals(1, sensors.getListeners().size());
    }

    /** The device's recorder refusing to prepare. */
    @Implements(MediaRecorder.class)
    public static class ShadowRefusingRecorder extends ShadowMediaRecorder {
        /**
         * Extends ShadowMediaRecorder, so every call except prepare is still tracked as usual.
         */
        @Implementation
        @Override
        protected void prepare() {
            throw new IllegalStateException("prepare failed");
        }
    }

    @Test
    @Config(shadows = ShadowRefusingRecorder.class)
    public void failedPrepareStartsNoRecording() {
        ServiceController<BackgroundVideoRecorder> controller = record();
        // Prepare throws, so the recorder must never reach the recording state. The destroy that
        // follows must still go through.
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, awaitRecorder(controller.get()).getState());
        controller.destroy();
    }

    @Test
    public void stopBeforeRecordingStartsOpensNothing() {
        ServiceController<BackgroundVideoRecorder> controller = Robolectric.buildService(BackgroundVideoRecorder.class,
                BackgroundVideoRecorder.newIntent(app, Activity.RESULT_OK, new Intent())).create();
        Handler handler = ReflectionHelpers.getField(controller.get(), "mServiceHandler");
        // Pausing the service's looper keeps the start command's queued work from running, so
        // destroy comes before any recording begins.
        shadowOf(handler.getLooper()).pause();
        controller.startCommand(0, 1).destroy();
        // Nothing was recorded, so no result screen may open.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationButtonsStopHideShowAndClose() {
        record();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(BackgroundVideoRecorder.NOTIFY_ID);
        // Inflates the notification's RemoteViews into real views, whose clicks fire the same
        // pending intents the buttons would.
        View buttons = notification.contentView.apply(app, new FrameLayout(app));

        buttons.findViewById(R.id.btn_hide).performClick();
        ShadowLooper.idleMainLooper();
        // Each getNext call takes the oldest queued intent off the list, so the clicks must come
        // in this order to match.
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        buttons.findViewById(R.id.btn_show).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        buttons.findViewById(R.id.btn_stop).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(BackgroundVideoRecorder.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        buttons.findViewById(R.id.btn_close).performClick();
        ShadowLooper.idleMainLooper();
        // Close must cancel the notification with NOTIFY_ID.
        assertNull(shadowOf(manager).getNotification(BackgroundVideoRecorder.NOTIFY_ID));
    }

    @Test
    public void startWithoutResultCodeFails() {
        ServiceController<BackgroundVideoRecorder> controller =
                Robolectric.buildService(BackgroundVideoRecorder.class, new Intent()).create();
        // An Intent without the result-code extra must make the start command throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> controller.startCommand(0, 1));
    }
}
