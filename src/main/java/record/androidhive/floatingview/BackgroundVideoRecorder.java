/*
 * Records the screen into an MP4 file by pointing a MediaProjection virtual display at a
 * MediaRecorder input surface. newIntent packs the projection consent result; onStartCommand
 * stores it, posts the control notification and hands the start to a background handler, which
 * calls startRecording when the code is RESULT_OK. onCreate first turns stored preference indexes
 * into resolution, frame rate and bitrate fields that startRecording reads. Screen-on and
 * screen-off broadcasts start and stop recordings, and a rotation listener rebuilds the virtual
 * display. stopRecording releases the capture objects, queues the file for the media scanner and
 * opens ResultActivity with its path; onDestroy runs it and tears down the thread, receiver and
 * notification.
 */
package record.androidhive.floatingview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import info.androidhive.floatingview.R;

import java.io.File;
import java.io.IOException;

import record.androidhive.floatingview.utils.SharedPrefsUtils;

public final class BackgroundVideoRecorder extends Service {
    /**
     * Intent extra keys: the first two carry the projection consent from newIntent to
     * onStartCommand, and FILE_SAVE carries the saved file path to ResultActivity.
     */
    public static final String EXTRA_RESULT_CODE = "resultcode";
    public static final String EXTRA_DATA = "data";
    public static final String FILE_SAVE = "FILE_SAVE";
    private static final String TAG = "RECORDERSERVICE";
    /**
     * Maps a display rotation index (0 to 3) to a degree value.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final String CHANNEL_ID = "CHANNEL_ID";
    private static final int ONGOING_NOTIFICATION_ID = 23;
    /**
     * Id of the custom notification from sendNotification; each call replaces the same
     * notification, and onDestroy cancels it.
     */
    public static final int NOTIFY_ID = 12346;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    private int mScreenDensity;
    private int displayWidth;
    private int displayHeight;
    private int resultCode;
    private Intent data;
    private int rotation;
    private String fileSave;

    /**
     * Field defaults, replaced in onCreate; bitRate is in megabits per second and is multiplied by
     * 1,000,000 before reaching the encoder.
     */
    private boolean isAutoResolution = true;
    private boolean isAudio = true;
    private int fps = 30;
    private int bitRate = 8;

    private ServiceHandler mServiceHandler;
    private OrientationChangeCallback orientationChangeCallback;
    private BroadcastReceiver mScreenStateReceiver;
    NotificationManagerCompat notificationManager;

    static {
        ORIENTATIONS.append(0, 90);
        ORIENTATIONS.append(1, 0);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
    }

    static Intent newIntent(Context context, int resultCode, Intent data) {

        Intent intent = new Intent(context, BackgroundVideoRecorder.class);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        intent.putExtra(EXTRA_DATA, data);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The local fps and bitRate variables hold preference indexes and shadow the fields; the
        // switches below write the translated values through this. A missing preference reads as
        // 0, which gives auto resolution, 15 fps and 8 Mbps.
        int resolution = SharedPrefsUtils.getIntegerPreference(this, "resolution", 0);
        int fps = SharedPrefsUtils.getIntegerPreference(this, "fps", 0);
        int bitRate = SharedPrefsUtils.getIntegerPreference(this, "bitrate", 0);
        isAudio = SharedPrefsUtils.getBooleanPreference(this, "record_audio", true);

        //ResolutionType
        switch (resolution) {
            case 0:
                isAutoResolution = true;
                break;
            // Fixed presets give width then height in portrait order, for example index 1 records
            // 720 by 1280 whatever the screen size.
            case 1:
                isAutoResolution = false;
                displayWidth = 720;
                displayHeight = 1280;
                break;
            case 2:
                isAutoResolution = false;
                displayWidth = 480;
                displayHeight = 854;
                break;
            case 3:
                isAutoResolution = false;
                displayWidth = 360;
                displayHeight = 640;
                break;
            case 4:
                isAutoResolution = false;
                displayWidth = 240;
                displayHeight = 426;
                break;
            default:
                isAutoResolution = true;
                break;
        }

        //FpsType
        switch (fps) {
            case 0:
                this.fps = 15;
                break;
            case 1:
                this.fps = 60;
                break;
            case 2:
                this.fps = 50;
                break;
            case 3:
                this.fps = 48;
                break;
            case 4:
                this.fps = 30;
                break;
            case 5:
                this.fps = 25;
                break;
            case 6:
                this.fps = 20;
                break;
            default:
                this.fps = 15;
                break;
        }

        //Bitrate
        switch (bitRate) {
            case 0:
                this.bitRate = 8;
                break;
            case 1:
                this.bitRate = 12;
                break;
            case 2:
                this.bitRate = 8;
                break;
            case 3:
                this.bitRate = 7;
                break;
            case 4:
                this.bitRate = 5;
                break;
            case 5:
                this.bitRate = 4;
                break;
            case 6:
                this.bitRate = 3;
                break;
            case 7:
                this.bitRate = 2;
                break;
            case 8:
                this.bitRate = 1;
                break;
            default:
                this.bitRate = 8;
                break;
        }

        Intent pre = new Intent(this, BackgroundVideoRecorder.class);
        PendingIntent intent = PendingIntent.getActivity(this,
                0, pre, 0);

        // The Stop action broadcasts to NotificationReceiver with type "stop".
        Intent stopI = new Intent(this, NotificationReceiver.class);
        stopI.putExtra("type", "stop");
        PendingIntent stopPIntent = PendingIntent.getBroadcast(this, 0, stopI, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setContentTitle("DataRecorder")
                .setContentText("Your screen is being recorded and saved to your phone.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent).addAction(R.mipmap.ic_stop, "Stop", stopPIntent).build();


        // Above Android O the foreground notification comes from AppUtils; on O exactly the
        // notification built here is used; below O onCreate makes no foreground call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            AppUtils.startMyOwnForeground(this, FloatingViewService.class.getSimpleName(), ONGOING_NOTIFICATION_ID);
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }

        mMediaRecorder = new MediaRecorder();
        // Registered here and unregistered in onDestroy; screen on and off drive startRecording
        // and stopRecording.
        mScreenStateReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mScreenStateReceiver, filter);

        // The handler thread runs the start request from onStartCommand off the main thread;
        // onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceHandler = new ServiceHandler(thread.getLooper());
    }

    @SuppressLint("RestrictedApi")
    void sendNotification() {

        PendingIntent pre = PendingIntent.getActivity(this,
                0, new Intent(this, BackgroundVideoRecorder.class), 0);

        Intent closeI = new Intent(this, NotificationReceiver.class);
        closeI.putExtra("type", "Stop Notification");

        Intent stopI = new Intent(this, NotificationReceiver.class);
        stopI.putExtra("type", "Stop Recorder");

        Intent showI = new Intent(this, NotificationReceiver.class);
        showI.putExtra("type", "Show Record");
        Intent hideI = new Intent(this, NotificationReceiver.class);
        hideI.putExtra("type", "Hide Record");

        PendingIntent closePIntent = PendingIntent.getBroadcast(this, 0, closeI, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopPIntent = PendingIntent.getBroadcast(this, 1, stopI, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent showPIntent = PendingIntent.getBroadcast(this, 2, showI, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent hidePIntent = PendingIntent.getBroadcast(this, 3, hideI, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.widget_update_notification);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Screen Recorder").setContent(contentView)
                .setSmallIcon(R.mipmap.ic_run)
                .setContentIntent(pre)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true);
        contentView.setOnClickPendingIntent(R.id.btn_stop, stopPIntent);
        contentView.setOnClickPendingIntent(R.id.btn_hide, hidePIntent);
        contentView.setOnClickPendingIntent(R.id.btn_show, showPIntent);
        contentView.setOnClickPendingIntent(R.id.btn_close, closePIntent);

        notificationManager = NotificationManagerCompat.from(this);
        // mActions is a restricted builder field, hence the SuppressLint; clearing it leaves the
        // RemoteViews buttons as the only controls.
        mBuilder.mActions.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This local CHANNEL_ID shadows the class constant, so the builder is moved onto the
            // "screen_recorder_id" channel; creating a channel that already exists keeps the
            // existing one.
            String CHANNEL_ID = "screen_recorder_id";// The id of the channel.
            CharSequence name = "Screen Recorder";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId(CHANNEL_ID);
        }
        notificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing result code extra reads as 0, which is RESULT_CANCELED; that case throws
        // below, after the notification is already posted.
        resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
        data = intent.getParcelableExtra(EXTRA_DATA);
        sendNotification();
        if (resultCode != 0) {

            // The message only triggers handleMessage on the background thread; it reads the
            // stored resultCode and data fields, not the message.
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            mServiceHandler.sendMessage(msg);

        } else {
            throw new IllegalStateException("Result code or data missing.");
        }

        // If the process is killed, the system restarts the service with this same intent, so the
        // consent data is delivered again.
        return START_REDELIVER_INTENT;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startRecording(int resultCode, Intent data) {
        mProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A screen-on broadcast can call this again, so any earlier recorder is released before a
        // new one is made.
        if (mMediaRecorder != null) mMediaRecorder.release();
        mMediaRecorder = new MediaRecorder();
        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);

        //set Audio
        if (isAudio) {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        //Set display
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include the system bar areas, so auto resolution covers the whole physical
        // screen.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        // Auto mode records at the physical pixel size, for example 1080 by 2340; otherwise the
        // preset size from onCreate is kept.
        if (isAutoResolution) {
            displayWidth = metrics.widthPixels;
            displayHeight = metrics.heightPixels;
        }

        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (isAudio)
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoEncodingBitRate(bitRate * 1000 * 1000);
        mMediaRecorder.setVideoFrameRate(fps);
        mMediaRecorder.setVideoSize(displayWidth, displayHeight);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Stored so the orientation listener can tell a real display rotation from a repeat
        // reading.
        rotation = windowManager.getDefaultDisplay().getRotation();
        int orientation = ORIENTATIONS.get(rotation + 90);
        mMediaRecorder.setOrientationHint(orientation);

        String path = Environment.getExternalStorageDirectory()
                + "/ScreenRecorderVideo/";

        File fileCheck = new File(path);
        if (!fileCheck.exists()) {
            fileCheck.mkdirs();
        }
        // Each start makes a new file named with the current millisecond time, so a screen-off and
        // screen-on cycle leaves two files.
        fileSave = path + "/record_" + System.currentTimeMillis() + ".mp4";
        mMediaRecorder.setOutputFile(fileSave);
        try {
            // A prepare failure is printed, and the recording does not start.
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }


        // The input surface exists only after prepare succeeds.
        Surface surface = mMediaRecorder.getSurface();
        // The virtual display uses the video size and the real density, so mirrored frames fill
        // the encoded picture.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("BackgroundVideoRecorder",
                displayWidth, displayHeight, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
        // The listener rebuilds the virtual display when the display rotation changes during
        // recording, and stopRecording disables it.
        orientationChangeCallback = new OrientationChangeCallback(this);
        if (orientationChangeCallback.canDetectOrientation()) {
            orientationChangeCallback.enable();
        }
        mMediaRecorder.start();
        Log.v(TAG, "Started recording");
    }



    /**
     * Asks the media scanner to index fileSave so the video shows in gallery apps; fileSave must
     * be set, which stopRecording checks first.
     */
    private void galleryAddVideo() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(fileSave);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Tears down in dependency order: the listener that rebuilds displays, the display feeding the
     * surface, the recorder, then the projection. Screen-off and onDestroy both call it; below
     * Lollipop it does nothing.
     */
    private void stopRecording() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
            if (orientationChangeCallback != null) orientationChangeCallback.disable();
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }

            if (mMediaRecorder != null) {
                // Clearing the error listener keeps reset and release from calling back into a
                // listener.
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.reset();
                // A released recorder is dropped, so a second stop does not reset it again.
                mMediaRecorder.release();
                mMediaRecorder = null;
            }

            if (mMediaProjection != null) {
                mMediaProjection.stop();
            }
            // Stopped before a recording started: there is no file to scan or show.
            if (fileSave == null) return;

            galleryAddVideo();

            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK
            // replaces whatever that task held.
            Intent resultIntent = new Intent(this, ResultActivity.class);
            resultIntent.putExtra(FILE_SAVE, fileSave);
            resultIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(resultIntent);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        // stopRecording runs while the receiver is still registered and the handler thread still
        // exists; these are then released in turn.
        super.onDestroy();
        stopRecording();
        mServiceHandler.getLooper().quit();
        unregisterReceiver(mScreenStateReceiver);
        stopSelf();
        notificationManager.cancel(NOTIFY_ID);
        Toast.makeText(this, "Recorder Stopped", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sensor callbacks come often, so the display rotation is compared with the stored value and
     * only a real change releases and recreates the virtual display. The recorder keeps running
     * and gets a new display on its same surface at the same size.
     */
    private class OrientationChangeCallback extends OrientationEventListener {

        OrientationChangeCallback(Context context) {
            super(context);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onOrientationChanged(int orientation) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            final int rotation = windowManager.getDefaultDisplay().getRotation();
            if (BackgroundVideoRecorder.this.rotation != rotation) {
                BackgroundVideoRecorder.this.rotation = rotation;
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }

                Surface surface = mMediaRecorder.getSurface();
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("BackgroundVideoRecorder",
                        displayWidth, displayHeight, mScreenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        surface, null, null);
            }
        }
    }

    /**
     * Each screen-on starts a fresh recording and file, each screen-off ends one and opens
     * ResultActivity; configuration changes are received but ignored.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    startRecording(resultCode, data);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    stopRecording();
                    break;
                case Intent.ACTION_CONFIGURATION_CHANGED:
                    break;
            }
        }
    }


    /**
     * Runs on the handler thread's looper, so the start path from onStartCommand stays off the
     * main thread.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void handleMessage(Message msg) {
            // RESULT_OK is -1, so any other nonzero code reaches here but starts nothing.
            if (resultCode == Activity.RESULT_OK) {
                startRecording(resultCode, data);
            }
        }
    }
}
