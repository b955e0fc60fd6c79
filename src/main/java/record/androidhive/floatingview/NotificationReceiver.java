/*
 * Maps the "type" extra of a broadcast to one action: stopping the recording service, stopping or
 * restarting the floating button service, or removing the recorder's notification.
 */
package record.androidhive.floatingview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Acts on the buttons of the recorder's notifications, told apart by the "type" extra.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each value must match a case label exactly, including letter case. Any other value falls
        // through the switch and does nothing.
        switch (intent.getStringExtra("type")) {
            case "stop":
            case "Stop Recorder":
                // The recorder's onDestroy ends the recording and opens the result screen.
                context.stopService(new Intent(context, BackgroundVideoRecorder.class));
                break;
            case "Hide Record":
                context.stopService(new Intent(context, FloatingViewService.class));
                break;
            case "Show Record":
                // Restarts the overlay the same way the main screen's start button does.
                ContextCompat.startForegroundService(context, new Intent(context, FloatingViewService.class));
                break;
            case "Stop Notification":
                NotificationManagerCompat.from(context).cancel(BackgroundVideoRecorder.NOTIFY_ID);
                break;
        }
    }
}
