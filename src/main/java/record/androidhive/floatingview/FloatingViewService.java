package record.androidhive.floatingview;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import info.androidhive.floatingview.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The services that shows floating widget over other apps. This service
 * is responsible for creating and inflating "layout_floating_widget" layout which was
 * displayed as overlay.
 */

public class FloatingViewService extends Service {
    /**
     * Id of this service's foreground notification.
     */
    private static final int NOTIFY_ID = 1888;
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    /**
     * The view that was shown as overlay. also called as Floating Widget
     */
    private View mFloatingView;
    private TextView txtName;

    /**
     * WindowManager that used to attach overlay view
     */
    private WindowManager mWindowManager;

    /**
     * View hidden while recording
     */
    private View expandedView;

    private FrameLayout bgApp;

    public FloatingViewService() {
    }

    private boolean isRecording = false;

    private long startTime = 0;

    // Posts the recording timer.
    private Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Above API 26 AppUtils supplies the foreground notification, while exactly 26 uses an
        // empty Notification. Below 26 the service is not made foreground.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            AppUtils.startMyOwnForeground(this, FloatingViewService.class.getSimpleName(), NOTIFY_ID);


        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            startForeground(NOTIFY_ID, new Notification());
        }


        //Inflate the floating view layout we created
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

        //Add the view to the window.
        WindowManager.LayoutParams params;
        // From O on, overlays must use TYPE_APPLICATION_OVERLAY, and older versions use
        // TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            //noinspection deprecation
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        // The widget starts 100 px below the top-left corner.
        params.x = 0;
        params.y = 100;

        //Add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingView, params);

        bgApp = mFloatingView.findViewById(R.id.bgApp);

        expandedView = mFloatingView.findViewById(R.id.expand_close);

        final Button collapsedButton = mFloatingView.findViewById(R.id.collapsed_iv);
        txtName = mFloatingView.findViewById(R.id.txtName);
        //Set the close button
        ImageView closeButtonCollapsed = mFloatingView.findViewById(R.id.close_btn);
        closeButtonCollapsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close the service and remove the view from the window

                stopSelf();
            }
        });
        // The touch listener moves the widget by changing x and y on this same params object.
        //Drag and move floating view using user's touch action.
        mFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            //Shows the elapsed recording time on the button every second
            private Runnable runnableCount = new Runnable() {
                @Override
                public void run() {
                    // The elapsed time since startTime is shown as minutes and
                    // seconds. For example, 75,000 ms shows 01:15, and minutes wrap after an hour.
                    // The elapsed time is read in UTC, so no time zone offset shifts the minutes.
                    long diff = Calendar.getInstance().getTimeInMillis() - startTime;
                    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    date.setTimeInMillis(diff);
                    collapsedButton.setText(DateFormat.format("mm:ss", date));
                    // The runnable reposts itself, so the text updates every second until the
                    // stopping tap or onDestroy removes it.
                    handler.postDelayed(runnableCount, 1000);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:


                        // Both offsets are measured from the ACTION_DOWN position.
                        int xDiff = (int) (event.getRawX() - initialTouchX);
                        int yDiff = (int) (event.getRawY() - initialTouchY);

                        //The check for Xdiff <10 && YDiff< 10 because sometime elements moves a little while clicking.
                        //So that is click event. A drag left or up gives negative offsets, hence abs.
                        if (Math.abs(xDiff) < 10 && Math.abs(yDiff) < 10) {
                            if (isViewCollapsed()) {

                                //A click toggles recording: start opens the recorder activity
                                //and the timer, stop ends the recorder service.

                                isRecording = !isRecording;
                                if (isRecording) {
                                    collapsedButton.setBackgroundResource(R.mipmap.ic_stop);
                                    expandedView.setVisibility(View.GONE);

                                    // An activity cannot be started from a service without
                                    // NEW_TASK. The timer starts from the moment of the tap.
                                    Intent resultIntent = new Intent(FloatingViewService.this, Main2Activity.class);
                                    resultIntent.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(resultIntent);
                                    startTime = Calendar.getInstance().getTimeInMillis();
                                    runnableCount.run();
                                } else {
                                    // Stopping BackgroundVideoRecorder runs its onDestroy, which
                                    // ends the recording and opens the result screen.
                                    stopService(new Intent(FloatingViewService.this, BackgroundVideoRecorder.class));
                                    handler.removeCallbacks(runnableCount);
                                    collapsedButton.setBackgroundResource(R.drawable.circle);
                                    expandedView.setVisibility(View.VISIBLE);
                                }

                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);


                        //Update the layout with new X & Y coordinates
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                return false;
            }


        });
    }

    /**
     * Detect if the floating view is collapsed or expanded.
     *
     * @return true if the floating view is collapsed.
     */
    private boolean isViewCollapsed() {
        // A missing floating view counts as collapsed.
        return mFloatingView == null || mFloatingView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // The close button's stopSelf ends up here, and this is where the overlay is removed from
        // the window.
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
