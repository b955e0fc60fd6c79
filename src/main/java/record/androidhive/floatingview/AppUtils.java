/*
 * Puts a service into the foreground on Android O and later by registering a low-importance
 * notification channel, building an ongoing notification on that channel and passing it to
 * startForeground. Callers must check the API level themselves, because NotificationChannel needs
 * O.
 */
package record.androidhive.floatingview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import info.androidhive.floatingview.R;

public class AppUtils {

    /**
     * Makes the service a foreground service: creates the channel FloatingViewService.CHANNEL_ID
     * under channelName and shows an ongoing notification on it with the given id.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void startMyOwnForeground(Service service, String channelName, int notificationId) {
        NotificationChannel channel = new NotificationChannel(FloatingViewService.CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_LOW);
        // A channel must exist before a notification is posted to it from O on. Calling this again
        // with the same id does not add a second channel.
        service.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(service, FloatingViewService.CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Screen Recorder is running")
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        service.startForeground(notificationId, notification);
    }
}
