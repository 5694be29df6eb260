/*
 * Runs an Android service that keeps a draggable floating bubble on top of other apps and drives
 * screen recording, audio-only recording, screenshots, a floating camera preview and a foreground
 * notification. Control arrives mainly as broadcasts with action ACTION_RUNNING_BACKGROUND, which
 * controlReceiver routes by their boolean or int extras. A start request runs an optional
 * countdown overlay, then startRecordingFlow, which calls startScreenRecording (MediaRecorder fed
 * by a VirtualDisplay from the static mediaProjection), addCameraView and showRecordPanel. Pause,
 * resume and stop extras go through recordingController or recordingSession, and stopRecording
 * tears the overlays and recorder down. onCreate must run first because it sets windowManager,
 * bubbleView, bubbleParams, sharedPreferences and the menu views that the other methods use.
 * Whether mediaProjection is non-null is shared state that onClick, onStartCommand and the
 * orientation listener read to tell whether a recording is active.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import androidx.core.app.NotificationCompat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
import static android.view.WindowManager.LayoutParams.MATCH_PARENT;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_PHONE;
import static android.view.WindowManager.LayoutParams.WRAP_CONTENT;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import camera.CameraOrientation;
import camera.StickerView;

import controller.RecordingController;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ko.screen.videorecorder.capture.video.screenrecorder.activities.GalleryActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.MainActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.RecordingActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.ShowVideoDialogActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.SplashActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.float_camera.StickerCameraView2;
import ko.screen.videorecorder.capture.video.screenrecorder.receivers.BroadcastReceiverAudioRecording;
import ko.screen.videorecorder.capture.video.screenrecorder.receivers.BroadcastReceiverPauseRecord;
import ko.screen.videorecorder.capture.video.screenrecorder.receivers.BroadcastReceiverResumeRecord;
import ko.screen.videorecorder.capture.video.screenrecorder.receivers.BroadcastReceiverScreenShot;
import ko.screen.videorecorder.capture.video.screenrecorder.receivers.BroadcastReceiverStopBubble;
import ko.screen.videorecorder.capture.video.screenrecorder.receivers.BroadcastReceiverStopRecord;
import ko.screen.videorecorder.capture.video.screenrecorder.receivers.BroadcastReceiverVideoRecording;

import models.AudioFile;
import models.EventLog;
import models.ExternalRecording;

import io.reactivex.observers.DisposableSingleObserver;

import recording.MediaRecorderSession;
import recording.RecordingSession;

import repository.EventRepository;

import utils.EventTracker;
import utils.Logger;
import utils.MenuButton;
import utils.SettingsManager;
import utils.StorageUtils;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

/**
 * Implements View.OnClickListener so the full-screen menu window (menuView) can route its
 * background taps to onClick, which closes the menu while nothing is recording.
 */
public class FloatingService extends Service implements View.OnClickListener {

    /**
     * Boolean extras on the ACTION_RUNNING_BACKGROUND broadcast; controlReceiver tests them in a
     * fixed order and acts on the first one that is true.
     */
    public static final String EXTRA_SHOW_FLOAT_BUBBLE = "ShowFloating";
    /**
     * Int extra naming which action to start; its value is one of the ACTION_TYPE_* codes and is
     * copied into actionType.
     */
    public static final String EXTRA_ACTION_TYPE = "main_floating_action_type";
    public static final String EXTRA_SHOW_FLOAT_BUBBLE_NO_CAMERA = "NoCameraAccess";
    public static final String EXTRA_SHOW_FLOAT_BUBBLE_ONLY = "NeShowFloatingBubble";
    /**
     * Action codes carried in EXTRA_ACTION_TYPE; actionType keeps the current one so stopRecording
     * and showRecordPanel can tell audio, draw and plain recordings apart.
     */
    public static final int ACTION_TYPE_RECORD = 1341;
    public static final int ACTION_TYPE_SCREEN_SHOT = 1340;
    public static final int ACTION_TYPE_AUDIO_RECORD = 1343;
    public static final int ACTION_TYPE_DRAW = 1344;
    public static final String EXTRA_SHOW_GALLERY = "showGallery";
    public static final String EXTRA_PAUSE_RECORDING = "PauseRecording";
    public static final String EXTRA_RESUME_RECORDING = "ResumeRecording";
    /**
     * Intent action that controlReceiver is registered for in onCreate; sendControl and the
     * internal stop broadcasts use it.
     */
    public static final String ACTION_RUNNING_BACKGROUND = "RunningSerovericeCheck";
    /**
     * Values of menuState; toggleMenu opens when the state is MENU_STATE_CLOSED and closes
     * otherwise.
     */
    private static final int MENU_STATE_OPEN = 1;
    private static final int MENU_STATE_CLOSED = 0;
    /**
     * Notification channel id, created once on Android O and later the first time showNotification
     * runs.
     */
    private static final String CHANNEL_ID = "ko.screen.videorecorder.capture.video.screenrecorder.APP_CHANNEL_ID";

    /**
     * Landscape-ordered output size; updateVideoResolution overwrites both from the chosen
     * resolution, and portrait recordings pass them swapped as (videoHeight, videoWidth). Static,
     * so the last chosen size persists across service instances in the process.
     */
    public static int videoWidth = 640;
    public static int videoHeight = 480;
    /**
     * Set outside this class; while it is non-null a recording is treated as active, so bubble
     * taps are ignored, onStartCommand leaves the bubble alone and orientation changes are
     * tracked.
     */
    public static MediaProjection mediaProjection;
    /**
     * Density passed to createVirtualDisplay; it is not assigned in this class.
     */
    public static int screenDensity;
    public View closeView;
    public TextView tipTextOne;
    public TextView tipTextThree;
    public ImageView floatImage;
    public TextView tutorialText;
    public TextView tipTextFour;
    /**
     * When true, the next onClick is swallowed and the flag is cleared, so exactly one tap is
     * ignored.
     */
    public boolean clickSuppressed;
    public TextView timerText;
    /**
     * Set by moveRecordPanel when the panel's x passes half the display width; picks the snap edge
     * and mirrors the control angles in the timer click handler.
     */
    public boolean onRightSide;
    /**
     * Copied from EXTRA_SHOW_FLOAT_BUBBLE_NO_CAMERA when a stop is requested and passed on to
     * ShowVideoDialogActivity as "isUnAspected".
     */
    public boolean stoppedUnexpectedly;
    public Handler cameraHandler;
    public View pauseButtonView;
    public HandlerThread cameraThread;
    public View stopButtonView;
    public Camera legacyCamera;
    public View cameraButtonView;
    public CameraDevice cameraDevice;
    public View drawButtonView;
    public View cameraLayout;
    public int buttonWidth;
    public String outputPath;
    public WindowManager windowManager;
    public NotificationManager notificationManager;
    /**
     * True while the pause, stop and camera controls are fanned out around the record panel;
     * dragging and the shrink task only act while it is false.
     */
    public boolean controlsVisible;
    public int windowType;
    public ImageReader imageReader;
    public MediaRecorder mediaRecorder;
    public View menuView;
    public ImageView menuImage;
    public OrientationEventListener orientationListener;
    public CaptureRequest.Builder requestBuilder;
    public CameraCaptureSession captureSession;
    public Camera.Size previewSize;
    public RecordingController recordingController;
    public TextureView previewTexture;
    public VirtualDisplay virtualDisplay;
    public Animation scaleUpAnimation;
    public WindowManager.LayoutParams pauseParams;
    public Animation fadeOutAnimation;
    public WindowManager.LayoutParams stopParams;
    /**
     * Last action code received; defaults to 0, which matches none of the ACTION_TYPE_* values.
     */
    public int actionType;
    public WindowManager.LayoutParams cameraParams;
    public AudioRecorder audioRecorder;
    public WindowManager.LayoutParams drawParams;
    /**
     * Read by the bubble long-click handler, which skips its action when the bubble has been
     * dragged.
     */
    public boolean bubbleDragged;
    /**
     * Latest orientation in degrees from the orientation listener, 0 to 359, or -1 when the sensor
     * reports an unknown orientation; stays 0 if orientation cannot be detected.
     */
    public int sensorRotation;
    public WindowManager.LayoutParams backParams;
    public Camera.Parameters cameraParameters;
    public View backView;
    public WindowManager.LayoutParams bubbleParams;
    public WindowManager.LayoutParams closeParams;
    public WindowManager.LayoutParams overlayParams;
    /**
     * Parallel to buttonPositions: index 0 starts a recording, 1 a screenshot, 2 opens the gallery
     * and 3 starts audio recording.
     */
    public MenuButton[] bubbleButtons;
    public WindowManager.LayoutParams recordPanelParams;
    public Camera previewCamera;
    /**
     * Set on pause; nothing in this class clears it on resume.
     */
    public boolean paused;
    /**
     * Set when the user closes the floating camera so the camera-device callbacks do not treat the
     * disconnect as a failure and stop the recording.
     */
    public boolean cameraClosed;
    public Point[] buttonPositions;
    public int cameraId;
    public SharedPreferences sharedPreferences;
    /**
     * Latched true when the device turns between portrait and landscape during a recording; reset
     * at every start and stop, and forwarded to ShowVideoDialogActivity.
     */
    public boolean changeOrientation;
    public int radius;
    /**
     * sensorRotation captured when recording starts; the orientation listener compares later
     * readings against it.
     */
    public int lastOrientation;
    /**
     * Seconds left on the countdown overlay; read from preferences and decremented by
     * FadeOutAnimationListener.
     */
    public int countDown;
    public View recordPanelView;
    public View countDownView;
    public TextView countDownText;
    /**
     * Milliseconds shown by timerTask; reset to 0 by showRecordPanel and kept as is across pause
     * so resume continues the count.
     */
    public int elapsedTime;
    public RecordingSession recordingSession;
    public View bubbleView;
    public TextView tipTextTwo;
    /**
     * Receives every ACTION_RUNNING_BACKGROUND broadcast; the if/else chain means one broadcast
     * performs at most one of: refresh the idle notification, pause, resume, stop and show the
     * bubble, or start an action.
     */
    public BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Showing the gallery only reposts the idle notification (type 0); no activity is
                // started here.
                if (intent.getBooleanExtra(EXTRA_SHOW_GALLERY, false)) {
                    showNotification(0);
                } else if (intent.getBooleanExtra(EXTRA_PAUSE_RECORDING, false)) {
                    // Pausing prefers recordingController; recordingSession exists only on Android
                    // N and later, where startScreenRecording creates it.
                    if (recordingController != null) {
                        recordingController.setRecording(false);
                    } else if (recordingSession != null) {
                        recordingSession.pause();
                    }
                    // From here the pause button shows the play icon and its tag "Resume" makes
                    // its next tap send the resume broadcast.
                    paused = true;
                    if (pauseButtonView != null) {
                        ImageView imgOption = pauseButtonView.findViewById(R.id.img_option);
                        imgOption.setImageResource(R.drawable.play_recorder_selector);
                        pauseButtonView.findViewById(R.id.img_option).setTag("Resume");
                        // The timer text blinks, fading 0 to 1 and back every 450 ms, until resume
                        // clears the animation.
                        Animation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(450);
                        animation.setStartOffset(20);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(Animation.INFINITE);
                        timerText.startAnimation(animation);
                    }
                    showNotification(4);
                    // Stopping timerTask freezes elapsedTime at its current value.
                    mainHandler.removeCallbacks(timerTask);
                } else if (intent.getBooleanExtra(EXTRA_RESUME_RECORDING, false)) {
                    // Sends ACTION_CLOSE_SYSTEM_DIALOGS, which collapses the notification shade
                    // where the resume button may have been tapped.
                    closeSystemDialogs();
                    if (recordingController != null) {
                        recordingController.setRecording(true);
                    } else if (recordingSession != null) {
                        recordingSession.resume();
                    }
                    if (pauseButtonView != null) {
                        ImageView imgOption = pauseButtonView.findViewById(R.id.img_option);
                        imgOption.setImageResource(R.drawable.pause_recorder_selector);
                        pauseButtonView.findViewById(R.id.img_option).setTag("Pause");
                        // Restarts the one-second timer after 10 ms; it continues from the frozen
                        // elapsedTime.
                        mainHandler.postDelayed(timerTask, 10);
                    }
                    showNotification(1);
                    if (timerText != null) {
                        timerText.clearAnimation();
                    }
                    // When the controls are fanned out, a click on the timer collapses them, so
                    // resuming hides the controls again.
                    if (timerText != null && controlsVisible) {
                        timerText.callOnClick();
                    }
                } else if (intent.getBooleanExtra(EXTRA_SHOW_FLOAT_BUBBLE, false)) {
                    // Clearing recordingSession first makes stopRecording skip its pause branch
                    // and take the full teardown that releases the projection and recorder, unless
                    // recordingController is set.
                    onStopRequested();
                    stoppedUnexpectedly = intent.getBooleanExtra(EXTRA_SHOW_FLOAT_BUBBLE_NO_CAMERA, false);
                    stopRecording();
                    // Orientation tracking is reset so the next recording starts with no detected
                    // turn.
                    lastOrientation = 0;
                    changeOrientation = false;
                    // The camera is only torn down when the camera overlay setting is on, matching
                    // startRecordingFlow, which only adds it in that case.
                    if (SettingsManager.getInstance().isCameraEnabled()) {
                        // releaseCamera also releases mediaRecorder, which stopRecording has
                        // already nulled in the teardown path.
                        releaseCamera();
                        stopCameraThread();
                        releaseCameras();
                    }
                    try {
                        // Reapplies the bubble layout; updateViewLayout throws when the bubble is
                        // not attached, which is caught and logged.
                        windowManager.updateViewLayout(bubbleView, bubbleParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bubbleView != null) {
                        bubbleView.setVisibility(View.VISIBLE);
                    }
                } else if (!intent.getBooleanExtra(EXTRA_SHOW_FLOAT_BUBBLE_ONLY, false)) {
                    if (bubbleView != null) {
                        bubbleView.setVisibility(View.GONE);
                    }
                    if (intent.hasExtra(EXTRA_ACTION_TYPE)) {
                        // hasExtra has been checked, so the -1 default only applies if the extra
                        // holds a non-int value.
                        actionType = intent.getIntExtra(EXTRA_ACTION_TYPE, -1);
                        // An open menu is closed first so its full-screen dimmed window is not
                        // left over the recording.
                        if (menuState == MENU_STATE_OPEN) {
                            toggleMenu();
                        }
                        // Screenshots run at once; the three recording types share the countdown
                        // and start logic.
                        switch (actionType) {
                            case ACTION_TYPE_SCREEN_SHOT:
                                takeScreenshot(false);
                                break;
                            case ACTION_TYPE_RECORD:
                            case ACTION_TYPE_AUDIO_RECORD:
                            case ACTION_TYPE_DRAW:
                                // Countdown length comes from a string preference defaulting to
                                // "3" seconds.
                                countDown = Integer.parseInt(sharedPreferences.getString("example_list_count_down", "3"));
                                // A countdown of 0 skips the overlay and starts immediately.
                                if (countDown != 0) {
                                    if (countDownView == null) {
                                        countDownView = LayoutInflater.from(FloatingService.this).inflate(R.layout.layout_count_down_timer, null);
                                    }
                                    try {
                                        // If adding the overlay fails (for example when it is
                                        // still attached), the catch starts recording without a
                                        // countdown.
                                        windowManager.addView(countDownView, overlayParams);
                                        if (countDownText == null) {
                                            countDownText = countDownView.findViewById(R.id.txt_count_down);
                                        }
                                        countDownText.setText(String.valueOf(countDown));
                                        scaleUpAnimation = AnimationUtils.loadAnimation(FloatingService.this, R.anim.scale_up);
                                        fadeOutAnimation = AnimationUtils.loadAnimation(FloatingService.this, R.anim.fade_out_200);
                                        scaleUpAnimation.setAnimationListener(new ScaleUpAnimationListener());
                                        fadeOutAnimation.setAnimationListener(new FadeOutAnimationListener());
                                        // Starts the chain ScaleUpAnimationListener, then
                                        // FadeOutAnimationListener, which counts down and finally
                                        // calls startRecordingFlow.
                                        countDownText.startAnimation(scaleUpAnimation);
                                        // This break leaves the first switch only, so first-use
                                        // tracking below still runs when a countdown is shown.
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        startRecordingFlow();
                                        break;
                                    }
                                }
                                // With no countdown the return skips the first-use tracking; for
                                // example countDown 3 records first use, countDown 0 does not.
                                startRecordingFlow();
                                return;
                            default:
                                break;
                        }
                        // First-use tracking fires once for whichever action comes first, because
                        // the tracked flag is shared by all action types.
                        switch (actionType) {
                            case ACTION_TYPE_SCREEN_SHOT:
                                if (!SettingsManager.getInstance().isFirstUseTracked()) {
                                    EventTracker.getInstance().trackFirstUse("Image");
                                    SettingsManager.getInstance().setFirstUseTracked(true);
                                }
                                break;
                            case ACTION_TYPE_RECORD:
                                if (!SettingsManager.getInstance().isFirstUseTracked()) {
                                    // A recording counts as "iVideo" when the camera overlay is
                                    // enabled and "Video" otherwise.
                                    if (SettingsManager.getInstance().isCameraEnabled())
                                        EventTracker.getInstance().trackFirstUse("iVideo");
                                    else
                                        EventTracker.getInstance().trackFirstUse("Video");
                                    SettingsManager.getInstance().setFirstUseTracked(true);
                                }
                                break;
                            case ACTION_TYPE_AUDIO_RECORD:
                                if (!SettingsManager.getInstance().isFirstUseTracked()) {
                                    EventTracker.getInstance().trackFirstUse("Audio");
                                    SettingsManager.getInstance().setFirstUseTracked(true);
                                }
                                break;
                            case ACTION_TYPE_DRAW:
                                if (!SettingsManager.getInstance().isFirstUseTracked()) {
                                    EventTracker.getInstance().trackFirstUse("tutorial");
                                    SettingsManager.getInstance().setFirstUseTracked(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    Logger.getInstance().log("broadcastReceiver else");
                }
            }
        }
    };
    /**
     * Registered by startScreenRecording when the "notifications_screen_off" preference is on; its
     * filter also includes screen-on, but only screen-off stops the recording.
     */
    public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                try {
                    // Logs the stop event and ignores the result; an error is only printed.
                    EventRepository.getInstance().logEvent(context, "Stop Recording By User").subscribe(new DisposableSingleObserver<EventLog>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onSuccess(EventLog eventLog) {
                        }
                    });
                    // Sends the same show-bubble broadcast as the bubble's stop path, so
                    // controlReceiver performs the full stop and shows the bubble again.
                    Intent showBubble = new Intent(ACTION_RUNNING_BACKGROUND);
                    showBubble.putExtra(EXTRA_SHOW_FLOAT_BUBBLE, true);
                    context.sendBroadcast(showBubble);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Disposed in onDestroy.
     */
    public CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Start delays in milliseconds for the four menu buttons by index; with these values button 3
     * expands after 10 ms and button 2 last after 40 ms. The sixth entry is not reached with four
     * buttons.
     */
    public int[] expandDelays = {20, 30, 40, 10, 0, 50};
    /**
     * Collapse delays by button index; button 2 starts collapsing immediately and button 3 after
     * 30 ms.
     */
    public int[] collapseDelays = {20, 10, 0, 30, 40, 50};
    /**
     * File names are the local date, a dash and the time to the second, plus a literal extension;
     * two files created in the same second get the same name. Locale.US keeps the digits ASCII.
     */
    public final DateFormat videoNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss'.mp4'", Locale.US);
    public final DateFormat imageNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss'.jpg'", Locale.US);
    /**
     * Created while the service is constructed, so its runnables run on the main thread.
     */
    public Handler mainHandler = new Handler();
    /**
     * Blocks onClick while a menu open or close animation is running.
     */
    public boolean menuClickable = true;
    /**
     * One-permit lock around camera2 device state; the device callbacks release it and
     * releaseCamera acquires and releases it.
     */
    public Semaphore cameraLock = new Semaphore(1);
    /**
     * Reused buffer for the display size; showRecordPanel and the snap animation refill it, and
     * moveRecordPanel compares against it.
     */
    public final Point displaySize = new Point();
    /**
     * Raw touch position at ACTION_DOWN on the timer; drags add the finger's offset from here to
     * recordPanelStart.
     */
    public final PointF recordTouchStart = new PointF();
    public final Point recordPanelStart = new Point();
    /**
     * camera2 device callbacks: a disconnect or error releases the lock, closes the device and
     * camera views, and unless the user closed the preview, stops the recording through a
     * broadcast.
     */
    private CameraDevice.StateCallback cameraDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            // The lock must be released before closing, or a later releaseCamera would block on
            // acquire forever.
            cameraLock.release();
            camera.close();
            releaseCameras();
            cameraDevice = null;
            // The 20 ms delayed broadcast carries EXTRA_SHOW_FLOAT_BUBBLE_NO_CAMERA, so the stop
            // is marked unexpected and ShowVideoDialogActivity learns that the camera failed.
            if (!cameraClosed) {
                Single.just(Boolean.TRUE).delay(20, TimeUnit.MILLISECONDS).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        Intent intent = new Intent(ACTION_RUNNING_BACKGROUND);
                        intent.putExtra(EXTRA_SHOW_FLOAT_BUBBLE, true);
                        intent.putExtra(EXTRA_SHOW_FLOAT_BUBBLE_NO_CAMERA, true);
                        sendBroadcast(intent);
                    }
                });
            }
        }

        @Override
        public void onError(CameraDevice camera, int i) {
            cameraLock.release();
            camera.close();
            releaseCameras();
            cameraDevice = null;
            if (!cameraClosed) {
                Single.just(Boolean.TRUE).delay(20, TimeUnit.MILLISECONDS).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        Intent intent = new Intent(ACTION_RUNNING_BACKGROUND);
                        intent.putExtra(EXTRA_SHOW_FLOAT_BUBBLE, true);
                        intent.putExtra(EXTRA_SHOW_FLOAT_BUBBLE_NO_CAMERA, true);
                        sendBroadcast(intent);
                    }
                });
            }
        }

        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before startPreviewSession, which returns early while
            // cameraDevice is null.
            cameraDevice = camera;
            startPreviewSession();
            cameraLock.release();
            // Orientation is corrected once the texture exists; configureDisplayOrientation itself
            // does nothing unless the legacy previewCamera is also set.
            if (previewTexture != null) {
                configureDisplayOrientation(windowManager.getDefaultDisplay().getRotation(), previewTexture.getWidth(),
                        previewTexture.getHeight());
            }
        }
    };
    /**
     * Shows elapsedTime as minutes:seconds and then adds a second, so the first tick shows 00:00;
     * for example 75000 ms shows "01:15". Reposts itself every second until removeCallbacks stops
     * it.
     */
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Minutes are not wrapped at 60, so 3,600,000 ms shows "60:00".
            long second = elapsedTime / 1000 % 60;
            timerText.setText(String.format("%02d:%02d", elapsedTime / (60 * 1000), second));
            elapsedTime += 1000;
            mainHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Shrinks the record panel to 70 % after inactivity, anchored on the edge it sits against; it
     * skips while the controls are fanned out.
     */
    public Runnable shrinkRecordTask = new Runnable() {
        @Override
        public void run() {
            if (!controlsVisible && recordPanelParams != null) {
                // The threshold is the midpoint of the free horizontal space; for a 1080 px screen
                // and a 200 px panel it is 440, so x 300 anchors on the left.
                if (recordPanelParams.x < (((windowManager.getDefaultDisplay().getWidth()) - recordPanelView.getWidth()) / 2)) {
                    recordPanelView.setPivotX(0);
                } else {
                    // On the right the pivot sits 6 % in from the right edge, so the shrunken
                    // panel stays close to that edge.
                    recordPanelView.setPivotX(recordPanelView.getWidth() - (int) (.06 * recordPanelView.getWidth()));
                }
                recordPanelView.animate().scaleX(0.7f).scaleY(0.7f).setDuration(400).start();
            }
        }
    };
    /**
     * Same left/right pivot choice as shrinkRecordTask for the idle bubble, and once shrunk the
     * image is dimmed to half opacity.
     */
    public Runnable shrinkBubbleTask = new Runnable() {
        @Override
        public void run() {
            if (bubbleParams.x < (((windowManager.getDefaultDisplay().getWidth()) - bubbleView.getWidth()) / 2)) {
                bubbleView.setPivotX(0);
            } else {
                bubbleView.setPivotX(bubbleView.getWidth() - (int) (.06 * bubbleView.getWidth()));
            }
            bubbleView.animate().scaleX(0.7f).scaleY(0.7f).setDuration(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    floatImage.setAlpha(0.5f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    };
    /**
     * Menu image origin plus 50 px, set by toggleMenu when opening; the menu buttons start their
     * fan-out from here and return to it.
     */
    public int bubbleCenterX = 0;
    public int bubbleCenterY = 0;
    public Point screenSize = new Point();
    /**
     * Starts closed; onStartCommand may force it open so that the next toggleMenu takes its
     * closing branch.
     */
    public int menuState = MENU_STATE_CLOSED;

    /**
     * Adds the floating camera preview as a 300 px overlay window at (20, 100) that can be
     * dragged, tapped to toggle its controls, resized, switched or closed. The camera opens when
     * the TextureView reports its surface, and a background handler thread is started for camera2
     * callbacks. Any failure is logged and leaves no preview.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void addCameraView() {
        try {
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, windowType,
                    FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            // Top-left gravity makes params.x and params.y absolute offsets from the screen's
            // top-left, which the drag math relies on.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 20;
            params.y = 100;
            cameraLayout = LayoutInflater.from(this).inflate(R.layout.camera_layout, null);
            final StickerCameraView2 cameraView = cameraLayout.findViewById(R.id.camera_preview);
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                public long downTime;
                public final PointF touchStart = new PointF();
                public final Point viewStart = new Point();

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Drag state lives in the listener's own fields, so each gesture measures from
                    // its own ACTION_DOWN.
                    int actionMasked = event.getActionMasked();
                    if (actionMasked == MotionEvent.ACTION_DOWN) {
                        downTime = System.currentTimeMillis();
                        // A null window token means the view is not attached, and updateViewLayout
                        // would throw.
                        if (cameraLayout.getWindowToken() != null) {
                            windowManager.updateViewLayout(cameraLayout, params);
                        }
                        viewStart.set(params.x, params.y);
                        touchStart.set(event.getRawX(), event.getRawY());
                    } else if (actionMasked == MotionEvent.ACTION_MOVE) {
                        if (cameraLayout.getWindowToken() != null) {
                            // New position is start plus finger offset; with a start of (20, 100)
                            // and the finger moved +30, -10 the window goes to (50, 90).
                            int newY = viewStart.y + (int) (event.getRawY() - touchStart.y);
                            params.x = viewStart.x + (int) (event.getRawX() - touchStart.x);
                            params.y = newY;
                            windowManager.updateViewLayout(cameraLayout, params);
                        }
                        return true;
                    } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                        // a short tap toggles the camera controls
                        if (System.currentTimeMillis() - downTime < 300L) {
                            // Taps shorter than 300 ms toggle the controls; longer presses are
                            // treated as drags only.
                            cameraView.setControlItemsHidden(!cameraView.isControlItemsHidden());
                        }
                    }
                    return true;
                }
            };
            cameraView.setOnScaleView(new StickerView.OnScaleListener() {
                // Remembered size restored by onRestoreSize; the 300 default matches the size the
                // window gets after it is added.
                public int savedHeight = 300;
                public int savedWidth = 300;

                @Override
                public void onRestoreSize() {
                    if (cameraLayout != null && cameraLayout.getWindowToken() != null) {
                        params.width = savedWidth;
                        params.height = savedHeight;
                        windowManager.updateViewLayout(cameraLayout, params);
                    }
                }

                @Override
                public void onEnlarge() {
                    if (cameraLayout != null && cameraLayout.getWindowToken() != null) {
                        // Enlarged size is a fixed 600 by 600 px.
                        params.width = 600;
                        params.height = 600;
                        windowManager.updateViewLayout(cameraLayout, params);
                    }
                }

                @Override
                public void onClose() {
                    // Set before releasing so the device callbacks see a user close rather than a
                    // failure.
                    cameraClosed = true;
                    releaseCameras();
                }

                @Override
                public void onSizeChanged(int height, int width) {
                    savedHeight = height;
                    savedWidth = width;
                }

                @Override
                public void onSwitchCamera() {
                    // The legacy camera must be released before another can be opened; openCamera
                    // then picks a different id through findNextCameraId.
                    if (previewCamera != null) {
                        previewCamera.release();
                        cameraParameters = null;
                        previewCamera = null;
                    }
                    try {
                        openCamera(previewTexture.getWidth(), previewTexture.getHeight());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            previewTexture = (TextureView) cameraView.getMainView();
            previewTexture.setOnTouchListener(touchListener);
            // Facing values 0 and 1 are the back and front camera constants, so the switch button
            // appears only when both exist.
            if (hasCamera(0) && hasCamera(1)) {
                cameraView.showSwitchButton();
            }
            windowManager.addView(cameraLayout, params);
            // Window and preview size are set after addView, so the window starts at 300 by 300
            // px.
            cameraLayout.getLayoutParams().width = 300;
            cameraLayout.getLayoutParams().height = 300;
            cameraView.getLayoutParams().width = 300;
            cameraView.getLayoutParams().height = 300;
            // With cameraId 0, openCamera's findNextCameraId chooses the first other camera; on a
            // device with back 0 and front 1 the preview opens on the front camera.
            cameraId = 0;
            previewTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    try {
                        // The camera opens only once the surface exists; openCamera throws if the
                        // texture is still missing.
                        openCamera(width, height);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    configureDisplayOrientation(windowManager.getDefaultDisplay().getRotation(), width, height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the TextureView release its SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });
            // The camera2 preview session posts its callbacks and repeating requests to this
            // thread's handler.
            startCameraThread();
            // Flips the view's initial hidden-controls state once the preview is in place.
            cameraView.setControlItemsHidden(!cameraView.isControlItemsHidden());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the video path in MediaStore under raw column names (title, mime_type, _data) and
     * returns the new row's Uri; the insert may throw, which both callers catch.
     */
    public Uri insertVideo(File file, String title) {
        ContentValues values = new ContentValues(3);
        values.put("title", title);
        values.put("mime_type", "video/mp4");
        values.put("_data", file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Builds the four menu buttons as invisible 20 px views at the origin of floating_lay and
     * computes initial positions on an arc. The arc steps 60 degrees (2π/6 radians) from
     * angleOffset, which is in radians, around (80, screen middle minus 100). toggleMenu
     * recomputes these positions each time it opens. Each button closes the menu and, 260 ms
     * later, just after toggleMenu's 250 ms collapse step, starts its activity.
     */
    public final void createMenuButtons(int radius, int angleOffset, View view) {
        buttonPositions = new Point[4];
        int centerY = windowManager.getDefaultDisplay().getHeight() / 2;
        for (int i = 0; i < 4; i++) {
            // For example with angleOffset 11 and i = 2 the angle is about 13.09 radians.
            double angle = angleOffset + i * 2 * Math.PI / 6.0;
            buttonPositions[i] = new Point((int) (Math.cos(angle) * radius) + 80,
                    (int) (radius * Math.sin(angle)) + centerY - 100);
        }
        bubbleButtons = new MenuButton[buttonPositions.length];
        for (int i = 0; i < bubbleButtons.length; i++) {
            bubbleButtons[i] = new MenuButton(this);
            // The 20 px size is a placeholder; animateButtonIn grows each button to buttonWidth.
            bubbleButtons[i].setLayoutParams(new RelativeLayout.LayoutParams(20, 20));
            bubbleButtons[i].setX(0.0f);
            bubbleButtons[i].setY(0.0f);
            // The tag holds the button index.
            bubbleButtons[i].setTag(i);
            bubbleButtons[i].getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            bubbleButtons[i].setVisibility(View.INVISIBLE);
            ((RelativeLayout) view.findViewById(R.id.floating_lay)).addView(bubbleButtons[i]);
            if (i == 0) {
                bubbleButtons[i].getImageView().setImageResource(R.drawable.video_selector);
                bubbleButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        // Recording starts by launching RecordingActivity with the record action
                        // rather than calling startRecordingFlow directly.
                        toggleMenu();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventRepository.getInstance().logEvent(FloatingService.this, "Start Recording By User from Floating")
                                        .subscribe(new DisposableSingleObserver<EventLog>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onSuccess(EventLog eventLog) {
                                    }
                                });
                                Intent intent = new Intent(FloatingService.this, RecordingActivity.class);
                                intent.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_RECORD);
                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // service context; CLEAR_TASK replaces any existing task of that
                                // activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }, 260);
                    }
                });
            } else if (i == 1) {
                bubbleButtons[i].getImageView().setImageResource(R.drawable.camera_selector);
                bubbleButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        toggleMenu();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(FloatingService.this, RecordingActivity.class);
                                intent.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_SCREEN_SHOT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }, 260);
                    }
                });
            } else if (i == 2) {
                bubbleButtons[i].getImageView().setImageResource(R.drawable.gallery_selector);
                bubbleButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        toggleMenu();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(FloatingService.this, GalleryActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }, 260);
                    }
                });
            } else if (i == 3) {
                bubbleButtons[i].getImageView().setImageResource(R.drawable.ic_audio_record_selector);
                bubbleButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        toggleMenu();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(FloatingService.this, RecordingActivity.class);
                                intent.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_AUDIO_RECORD);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }, 260);
                    }
                });
            }
        }
    }

    /**
     * Opening swaps the bubble window for a full-screen dimmed menu window, places the menu image
     * where the bubble was and fans the buttons out from it. Closing fans them back in, re-adds
     * the bubble, and after 250 ms removes the menu, snaps the bubble to the nearer side and saves
     * its position. Clicks stay blocked during each transition through menuClickable.
     */
    public final void toggleMenu() {
        if (menuState == MENU_STATE_CLOSED) {
            Logger.getInstance().log("clicked() if");
            // Full-screen, non-focusable window, so the dimmed background covers the screen and
            // its taps reach onClick.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(MATCH_PARENT, MATCH_PARENT, windowType,
                    FLAG_WATCH_OUTSIDE_TOUCH | FLAG_LAYOUT_NO_LIMITS | FLAG_LAYOUT_IN_SCREEN | FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.x = 0;
            params.y = 0;
            int bubbleX = bubbleParams.x;
            int bubbleY = bubbleParams.y;
            int height = windowManager.getDefaultDisplay().getHeight();
            // Clamps the image's y: a bubble above 200 places it at 200; otherwise it uses the
            // bubble's y, capped at height minus 350. On a 2000 px tall screen, y 100 gives 200, y
            // 900 gives 900 and y 1800 gives 1650.
            int menuY = 200;
            if (bubbleY >= 200) {
                menuY = height - 350;
                if (bubbleY <= menuY) {
                    menuY = bubbleParams.y;
                }
            }
            menuImage.setX(bubbleX);
            menuImage.setY(menuY);
            menuView.setBackgroundColor(Color.parseColor("#AA000000"));
            try {
                // The menu is added before the bubble is removed, so one of the two windows is on
                // screen throughout.
                windowManager.addView(menuView, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                windowManager.removeViewImmediate(bubbleView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            menuImage.setVisibility(View.VISIBLE);
            // The fan-out centre is taken 50 px into the menu image.
            bubbleCenterX = (int) menuImage.getX() + 50;
            bubbleCenterY = (int) menuImage.getY() + 50;
            // All buttons start stacked at the centre, so the fan-out animation starts from one
            // point.
            for (MenuButton button : bubbleButtons) {
                button.setX(bubbleCenterX);
                button.setY(bubbleCenterY);
                button.setVisibility(View.VISIBLE);
            }
            // Arc centre x is at least 80 px. Centre y is at least 50 and at most height minus 50,
            // so with height 2000 a centre y of 1980 becomes 1950.
            int centerX = 80;
            if (bubbleCenterX >= 80) {
                centerX = bubbleCenterX;
            }
            int centerY = 50;
            if (bubbleCenterY >= 50) {
                centerY = height - 50;
                if (bubbleCenterY <= centerY) {
                    centerY = bubbleCenterY;
                }
            }
            // Left of x 500 the whole arc uses the same fixed 11-radian offset around the centre;
            // from x 500 on, two buttons are shifted further left.
            if (bubbleCenterX < 500) {
                for (int i = 0; i < 4; i++) {
                    double angle = i * 2 * Math.PI / 6.0 + 11.0;
                    buttonPositions[i] = new Point((int) (Math.cos(angle) * radius) + centerX,
                            (int) (radius * Math.sin(angle)) + centerY - 70);
                }
            } else {
                // near the right edge the middle buttons are moved to the left side
                for (int i = 0; i < 4; i++) {
                    double angle = i * 2 * Math.PI / 6.0 + 11.0;
                    if (i != 1 && i != 2) {
                        buttonPositions[i] = new Point((int) (Math.cos(angle) * radius) + centerX - 10,
                                (int) (radius * Math.sin(angle)) + centerY - 70);
                    } else {
                        // Buttons 1 and 2 move 310 px left while 0 and 3 move only 10 px.
                        buttonPositions[i] = new Point((int) (Math.cos(angle) * radius) + centerX - 310,
                                (int) (radius * Math.sin(angle)) + centerY - 70);
                    }
                }
            }
            // Any earlier tutorial label is removed so it is not added twice.
            if (tutorialText != null) {
                ((RelativeLayout) menuView.findViewById(R.id.floating_lay)).removeView(tutorialText);
            }
            // Highlight is reset here and turned on again only if the tutorial is shown.
            bubbleButtons[0].stopHighlight();
            for (int i = 0; i < bubbleButtons.length; i++) {
                animateButtonIn(bubbleButtons[i], i);
            }
            // Clicks are blocked until the delayed task 490 ms later, which covers the 200 ms
            // animations plus the longest start delay.
            menuClickable = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuClickable = true;
                    SharedPreferences prefs = getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);
                    // The hint shows only when the "first_time" key exists and is false; it then
                    // writes true, so it appears once. When the key is missing, no hint is shown.
                    if (prefs.contains("first_time") && !prefs.getBoolean("first_time", false)) {
                        int buttonY = (int) bubbleButtons[0].getY();
                        tutorialText = new TextView(FloatingService.this);
                        tutorialText.setText(R.string.tap_start_recording);
                        tutorialText.setTextColor(Color.WHITE);
                        tutorialText.setPadding(5, 5, 5, 5);
                        tutorialText.setBackgroundColor(Color.parseColor("#20000000"));
                        tutorialText.setX(0.0f);
                        tutorialText.setGravity(Gravity.CENTER);
                        // Places the hint 140 px above the record button's current y.
                        tutorialText.setY(buttonY - 140);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        ((RelativeLayout) menuView.findViewById(R.id.floating_lay)).addView(tutorialText, layoutParams);
                        bubbleButtons[0].startHighlight();
                        prefs.edit().putBoolean("first_time", true).apply();
                        return;
                    }
                    bubbleButtons[0].stopHighlight();
                }
            }, 490);
            // State is set right away, although the buttons are still animating.
            menuState = MENU_STATE_OPEN;
            return;
        }
        Logger.getInstance().log("clicked() else");
        // Closing branch: each button returns to the centre with its own delay.
        for (int i = 0; i < bubbleButtons.length; i++) {
            animateButtonOut(bubbleButtons[i], i);
        }
        menuState = MENU_STATE_CLOSED;
        menuClickable = false;
        menuImage.setVisibility(View.INVISIBLE);
        try {
            // Re-adding fails with an exception if the bubble is still attached; that is caught
            // and logged.
            windowManager.addView(bubbleView, bubbleParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A pending shrink is cancelled so it cannot run during the snap; a new one is
                    // posted when the snap ends.
                    mainHandler.removeCallbacks(shrinkBubbleTask);
                    try {
                        windowManager.removeViewImmediate(menuView);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    int width = windowManager.getDefaultDisplay().getWidth();
                    int targetX;
                    // Snap target is the nearer edge; on a 1080 px wide screen with a 150 px
                    // bubble the threshold is 465, so x 600 snaps to 930.
                    if (bubbleParams.x < (width - bubbleView.getWidth()) / 2) {
                        targetX = 0;
                    } else {
                        targetX = width - bubbleView.getWidth();
                    }
                    ValueAnimator animator = ValueAnimator.ofInt(bubbleParams.x, targetX);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            bubbleParams.x = (Integer) animation.getAnimatedValue();
                            try {
                                windowManager.updateViewLayout(bubbleView, bubbleParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The bubble shrinks and dims 1.5 s after it stops at the edge.
                            mainHandler.postDelayed(shrinkBubbleTask, 1500);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    });
                    animator.setDuration(370);
                    animator.start();
                    SharedPreferences prefs = getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);
                    if (prefs != null) {
                        // Saved position is read back by onCreate's delayed restore.
                        prefs.edit().putInt("posX", targetX).putInt("posY", bubbleParams.y).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clicks are re-enabled even when the steps above threw.
                menuClickable = true;
            }
        }, 250);
    }

    /**
     * Closes the camera2 session and device plus mediaRecorder and recordingSession while holding
     * cameraLock. acquire blocks until the device callbacks have released the permit, and finally
     * releases it again. mediaRecorder is the same field screen recording writes to, so calling
     * this during a recording releases that recorder. Any throwable, including an interrupt during
     * acquire, is swallowed.
     */
    public final void releaseCamera() {
        try {
            cameraLock.acquire();
            closeCaptureSession();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (recordingSession != null) {
                recordingSession.release();
            }
        } catch (Throwable e) {
            // ignored, the lock is released below
        } finally {
            cameraLock.release();
        }
    }

    /**
     * Closing the old session before starting a new one; startPreviewSession depends on this.
     */
    public final void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Rotates the legacy camera preview to match the display. It first asks the camera to rotate
     * by getDisplayOrientation's value, and only when that throws does it scale and center the
     * texture with a matrix. It does nothing unless the texture, previewSize and previewCamera are
     * all set.
     */
    public final void configureDisplayOrientation(int rotation, int width, int height) {
        if (previewTexture != null && previewSize != null && previewCamera != null) {
            // Converts a Surface.ROTATION_* constant to degrees through rotationToDegrees.
            int degrees = rotationToDegrees(rotation);
            try {
                previewCamera.setDisplayOrientation(getDisplayOrientation(degrees, cameraId));
            } catch (Throwable e) {
                // fall back to transforming the texture when the camera refuses the orientation
                Matrix matrix = new Matrix();
                RectF viewRect = new RectF(0.0f, 0.0f, width, height);
                RectF bufferRect;
                // For 0 and 180 degrees the buffer's width and height are swapped to fit a
                // portrait view.
                if (90 != degrees && 270 != degrees) {
                    bufferRect = new RectF(0.0f, 0.0f, previewSize.height, previewSize.width);
                } else {
                    bufferRect = new RectF(0.0f, 0.0f, previewSize.width, previewSize.height);
                }
                float centerX = viewRect.centerX();
                float centerY = viewRect.centerY();
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                // Maps the view onto the buffer rectangle centered in the view, then scales up to
                // cover; for a 300 by 300 view and a 640x480 preview the scale is max(300/480,
                // 300/640) = 0.625.
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scale = Math.max((float) height / previewSize.height, (float) width / previewSize.width);
                matrix.postScale(scale, scale, centerX, centerY);
                previewTexture.setTransform(matrix);
            }
        }
    }

    /**
     * Builds a timestamped image path, registers it in MediaStore and returns the absolute path
     * even if registration fails. UnsupportedOperationException from the insert shows a permission
     * toast.
     */
    public final String createImagePath() throws PackageManager.NameNotFoundException {
        String directory = StorageUtils.getImageDirectory(getApplicationContext());
        String fileName = imageNameFormat.format(new Date());
        Logger.getInstance().log("DirPath: " + directory + " Time: " + fileName);
        File file = new File(directory + fileName);
        try {
            insertImage(file, file.getPath());
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.no_permission_allow_save_img, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Builds a timestamped .mp4 path under the video directory and registers it in MediaStore
     * before anything is written; the path is returned even when the insert fails.
     */
    public final String createVideoPath() throws PackageManager.NameNotFoundException {
        String directory = StorageUtils.getVideoDirectory(getApplicationContext());
        String fileName = videoNameFormat.format(new Date());
        File file = new File(directory + fileName);
        // Setting permissions before the file exists affects nothing; these calls just return
        // false in that case.
        file.setReadable(true);
        file.setWritable(true);
        try {
            insertVideo(file, file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Mirrors the projection into the recorder's input surface at the given size; getSurface only
     * works after prepare, so prepareMediaRecorder must run first.
     */
    public final VirtualDisplay newVirtualDisplay(int width, int height) {
        return mediaProjection.createVirtualDisplay("RecordScreen", width, height, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    /**
     * Converts using the horizontal dpi rather than the density bucket, so 50 dp on a 320 xdpi
     * screen is 100 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / 160.0f));
    }

    /**
     * Returns the first front- or back-facing camera whose id differs from cameraId, or cameraId
     * when no other exists; with cameras 0 and 1 repeated calls alternate between them.
     */
    public final int findNextCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            int facing = info.facing;
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT && i != cameraId) {
                return i;
            }
            if (facing == Camera.CameraInfo.CAMERA_FACING_BACK && i != cameraId) {
                return i;
            }
        }
        return cameraId;
    }

    /**
     * Polar-to-screen offsets, degrees counterclockwise from the right; y is negated because
     * screen y grows downward. At 45 degrees and distance 200 the offsets are (141, -141).
     */
    public int getOffsetX(float angle, int distance) {
        return Double.valueOf(distance * Math.cos(Math.toRadians(angle))).intValue();
    }

    public int getOffsetY(float angle, int distance) {
        return Double.valueOf((distance * -1) * Math.sin(Math.toRadians(angle))).intValue();
    }

    public final void closeSystemDialogs() {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Configures mediaRecorder for screen capture in the order MediaRecorder requires: sources,
     * output format, encoders, size and bit rate, then the output file. Audio is added only when
     * the setting is on and the microphone probe succeeds; if the probe throws, audio is assumed
     * available. Output size comes from updateVideoResolution and the orientation setting. prepare
     * is left to the caller.
     */
    public final void configureRecorder() {
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        boolean audioAvailable;
        try {
            audioAvailable = isAudioAvailable();
        } catch (Throwable e) {
            e.printStackTrace();
            audioAvailable = true;
        }
        if (!SettingsManager.getInstance().isAudioEnabled()) {
            // With audio disabled a capture rate of 30 is set, and no audio source is configured.
            mediaRecorder.setCaptureRate(30.0);
        } else if (audioAvailable) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (SettingsManager.getInstance().isAudioEnabled() && audioAvailable) {
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Frame rate preference is stored as a string, defaulting to 30.
        mediaRecorder.setVideoFrameRate(Integer.parseInt(sharedPreferences.getString("example_list_frame_rate", String.valueOf(30))));
        // The "notifications_green" preference picks MPEG-4 SP instead of H.264.
        mediaRecorder.setVideoEncoder(sharedPreferences.getBoolean("notifications_green", false)
                ? MediaRecorder.VideoEncoder.MPEG_4_SP : MediaRecorder.VideoEncoder.H264);
        updateVideoResolution();
        String orientation = SettingsManager.getInstance().getOrientation();
        // In Auto mode orientation follows sensorRotation. Ranges near 0 and 180 degrees give
        // portrait, and ranges near 90 and 270 give landscape. Boundary values (60, 130, 240, 310)
        // and -1 fall to the final else and record in portrait. For example 90 with 1280x720 gives
        // 1280 by 720, and 60 gives 720 by 1280.
        if (orientation.equalsIgnoreCase("Auto")) {
            int rotation = sensorRotation;
            if (rotation > 310 && rotation < 360 || rotation >= 0 && rotation < 60 || rotation > 130 && rotation < 240) {
                mediaRecorder.setVideoSize(videoHeight, videoWidth);
            } else if (rotation > 240 && rotation < 310 || rotation > 60 && rotation < 130) {
                mediaRecorder.setVideoSize(videoWidth, videoHeight);
            } else {
                mediaRecorder.setVideoSize(videoHeight, videoWidth);
            }
        } else if (orientation.equalsIgnoreCase("LandScape")) {
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
        } else {
            mediaRecorder.setVideoSize(videoHeight, videoWidth);
        }
        // Bit rate preference is a string in bits per second, defaulting to 1,000,000.
        mediaRecorder.setVideoEncodingBitRate(Integer.parseInt(sharedPreferences.getString("example_list_bit_rate", String.valueOf(1000000))));
        try {
            outputPath = createVideoPath();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If createVideoPath throws, outputPath keeps its previous value; this check only stops
        // when no earlier path exists, and then the recorder has no output file.
        if (outputPath == null) {
            Toast.makeText(this, R.string.id_output_path_error_msg, Toast.LENGTH_LONG).show();
            return;
        }
        // Records the path on a pending external recording request, if there is one.
        saveExternalRecordingPath(outputPath);
        mediaRecorder.setOutputFile(outputPath);
    }

    /**
     * Picks a camera size that has the given aspect ratio and fits within the maxima: the smallest
     * one meeting the minimums, else the largest one below them, else the first choice. The ratio
     * test uses integer arithmetic; for aspect 4000x3000, 1280x960 matches because 1280*3000/4000
     * is exactly 960.
     */
    public final Camera.Size chooseOptimalSize(List<Camera.Size> choices, int minWidth, int minHeight, int maxWidth,
                                               int maxHeight, Camera.Size aspectRatio) {
        List<Camera.Size> bigEnough = new ArrayList<>();
        List<Camera.Size> notBigEnough = new ArrayList<>();
        int width = aspectRatio.width;
        int height = aspectRatio.height;
        for (Camera.Size option : choices) {
            int optionWidth = option.width;
            if (optionWidth <= maxWidth) {
                int optionHeight = option.height;
                if (optionHeight <= maxHeight && optionHeight == optionWidth * height / width) {
                    if (optionWidth >= minWidth && optionHeight >= minHeight) {
                        bigEnough.add(option);
                        continue;
                    }
                    notBigEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            // AreaComparator orders by width times height.
            return Collections.min(bigEnough, new AreaComparator());
        }
        if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new AreaComparator());
        }
        // Reached when no size matches the ratio within the limits; an empty list throws here.
        return choices.get(0);
    }

    /**
     * Standard legacy-camera display rotation. Front cameras add and mirror the sensor angle; back
     * cameras subtract. A front camera at 270 with a display at 90 gives 0, and a back camera at
     * 90 with a display at 0 gives 90.
     */
    public final int getDisplayOrientation(int degrees, int camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // If the lookup fails, info keeps its defaults, facing 0 and orientation 0, so the
            // back-camera formula is used.
            Camera.getCameraInfo(camera, info);
        } catch (Exception e) {
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * True if any camera has the given facing value; cameras whose info cannot be read are
     * skipped.
     */
    public final boolean hasCamera(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                Camera.getCameraInfo(i, info);
                if (facing == info.facing) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Opens the next legacy camera into the preview texture: it picks the camera, chooses sizes,
     * sets buffer size and parameters, and starts the preview. Orientation is applied in a posted
     * runnable, after this method returns. Any failure, including a missing surface, removes the
     * camera window and, after 20 ms, broadcasts the no-camera stop.
     */
    public final void openCamera(final int width, final int height) throws IOException {
        try {
            SurfaceTexture surfaceTexture = previewTexture.getSurfaceTexture();
            if (surfaceTexture == null) {
                // Thrown on purpose so the catch below runs the same cleanup as a failed open.
                throw new RuntimeException("Texture NULL");
            }
            cameraId = findNextCameraId();
            previewCamera = Camera.open(cameraId);
            if (previewCamera != null) {
                setUpCameraParameters(width, height);
                surfaceTexture.setDefaultBufferSize(width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        configureDisplayOrientation(windowManager.getDefaultDisplay().getRotation(), width, height);
                    }
                });
                try {
                    // A rejected parameter set is logged, and the preview still starts with the
                    // camera's current parameters.
                    previewCamera.setParameters(cameraParameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                previewCamera.setPreviewTexture(surfaceTexture);
                // Re-reads the parameters the camera actually accepted.
                cameraParameters = previewCamera.getParameters();
                previewCamera.startPreview();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                windowManager.removeViewImmediate(cameraLayout);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            Single.just(Boolean.TRUE).delay(20, TimeUnit.MILLISECONDS).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    Intent intent = new Intent(ACTION_RUNNING_BACKGROUND);
                    intent.putExtra(EXTRA_SHOW_FLOAT_BUBBLE, true);
                    intent.putExtra(EXTRA_SHOW_FLOAT_BUBBLE_NO_CAMERA, true);
                    sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Animates one button from the fan-out centre to its computed position while growing it from 5
     * px to buttonWidth, all over 200 ms after the button's start delay. The x animation runs on
     * button centres, and setX subtracts half the current width so the button's centre follows the
     * path as it grows.
     */
    public final void animateButtonIn(final MenuButton button, int index) {
        AnimatorSet set = new AnimatorSet();
        ValueAnimator xAnimator = ValueAnimator.ofFloat(bubbleCenterX + button.getLayoutParams().width / 2, buttonPositions[index].x);
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                button.setX((Float) animation.getAnimatedValue() - button.getLayoutParams().width / 2);
                button.requestLayout();
            }
        });
        xAnimator.setDuration(200);
        ValueAnimator yAnimator = ValueAnimator.ofFloat(bubbleCenterY + 5, buttonPositions[index].y);
        yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                button.setY((Float) animation.getAnimatedValue());
                button.requestLayout();
            }
        });
        yAnimator.setDuration(200);
        ValueAnimator sizeAnimator = ValueAnimator.ofInt(5, buttonWidth);
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                button.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                button.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                button.requestLayout();
            }
        });
        sizeAnimator.setDuration(200);
        set.play(xAnimator).with(yAnimator).with(sizeAnimator);
        set.setStartDelay(expandDelays[index]);
        set.start();
    }

    /**
     * Reverse of animateButtonIn: the button moves back to the centre while shrinking to 5 px.
     * Here the animated x is applied directly, without the half-width correction.
     */
    public final void animateButtonOut(final MenuButton button, int index) {
        AnimatorSet set = new AnimatorSet();
        ValueAnimator xAnimator = ValueAnimator.ofFloat(buttonPositions[index].x - button.getLayoutParams().width / 2, bubbleCenterX);
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                button.setX((Float) animation.getAnimatedValue());
                button.requestLayout();
            }
        });
        xAnimator.setDuration(200);
        ValueAnimator yAnimator = ValueAnimator.ofFloat(buttonPositions[index].y, bubbleCenterY + 5);
        yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                button.setY((Float) animation.getAnimatedValue());
                button.requestLayout();
            }
        });
        yAnimator.setDuration(200);
        ValueAnimator sizeAnimator = ValueAnimator.ofInt(buttonWidth, 5);
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                button.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                button.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                button.requestLayout();
            }
        });
        sizeAnimator.setDuration(200);
        set.play(xAnimator).with(yAnimator).with(sizeAnimator);
        set.setStartDelay(collapseDelays[index]);
        set.start();
    }

    /**
     * An IOException, usually from an unwritable output path, shows a save-permission toast; both
     * failures are only logged, and the caller goes on to create the virtual display and start.
     */
    public final void prepareMediaRecorder() {
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.no_permission_allow_save, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Probes the microphone by recording one minimum-size buffer of 44.1 kHz mono 16-bit PCM. It
     * counts as available unless read returns ERROR_INVALID_OPERATION or 0, so other negative
     * error codes still count as available. Construction failures, such as an invalid buffer size,
     * return false, and the recorder is released on every path.
     */
    public final boolean isAudioAvailable() {
        AudioRecord record = null;
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            record.startRecording();
            int read = record.read(new short[minBufferSize], 0, minBufferSize);
            boolean available = read != AudioRecord.ERROR_INVALID_OPERATION && read != 0;
            record.release();
            return available;
        } catch (Exception e) {
            if (record != null) {
                record.release();
            }
            return false;
        }
    }

    /**
     * Releases both legacy cameras and removes the camera window. Removing a view that is not
     * attached throws IllegalArgumentException, which is caught, so repeated calls only log.
     */
    public final void releaseCameras() {
        try {
            if (legacyCamera != null) {
                legacyCamera.release();
                legacyCamera = null;
            }
            if (previewCamera != null) {
                previewCamera.release();
                cameraParameters = null;
                previewCamera = null;
            }
            if (cameraLayout != null) {
                windowManager.removeView(cameraLayout);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets JPEG pictures, picture and preview sizes matching the aspect ratio of the largest
     * picture size, and continuous video focus when supported. The caps are the display size
     * limited to 1920 and 1080, passed to chooseOptimalSize in height, width order. For a 1080 by
     * 2340 display both caps are 1080.
     */
    public final void setUpCameraParameters(int width, int height) {
        if (previewCamera != null) {
            cameraParameters = previewCamera.getParameters();
            cameraParameters.setPictureFormat(ImageFormat.JPEG);
            Camera.Size largest = Collections.max(cameraParameters.getSupportedPictureSizes(), new AreaComparator());
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            int displayWidth = point.x;
            int displayHeight = point.y;
            int maxWidth = displayWidth <= 1920 ? displayWidth : 1920;
            int maxHeight = displayHeight <= 1080 ? displayHeight : 1080;
            Camera.Size size = chooseOptimalSize(cameraParameters.getSupportedPictureSizes(), width, height, maxHeight,
                    maxWidth, largest);
            cameraParameters.setPictureSize(size.width, size.height);
            // previewSize is kept for configureDisplayOrientation's matrix fallback and for
            // startPreviewSession.
            previewSize = chooseOptimalSize(cameraParameters.getSupportedPreviewSizes(), width, height, maxHeight,
                    maxWidth, largest);
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
    }

    /**
     * On first use it stores the first resolution title that fits the real screen, then maps the
     * stored width to a fixed output size. A width outside the listed values leaves videoWidth and
     * videoHeight unchanged.
     */
    public final void updateVideoResolution() {
        if (!SettingsManager.getInstance().isResolutionSet()) {
            // pick the first listed resolution that fits on the screen
            String[] titles = getResources().getStringArray(R.array.pref_resolution_list_titles);
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            int realHeight = point.y;
            int realWidth = point.x;
            List<String> supported = new ArrayList<>();
            for (String title : titles) {
                // Each title must have the form WIDTHxHEIGHT; a title without "x" throws at split
                // index 1.
                String first = title.split("x")[0];
                String second = title.split("x")[1];
                // The first number is compared to the longer screen side; on a 1080 by 2340
                // portrait screen "1920x1080" fits because 1920 ≤ 2340 and 1080 ≤ 1080.
                if (realHeight > realWidth) {
                    if (Integer.parseInt(first) <= realHeight && Integer.parseInt(second) <= realWidth) {
                        supported.add(title);
                    }
                } else if (Integer.parseInt(second) <= realHeight && Integer.parseInt(first) <= realWidth) {
                    supported.add(title);
                }
            }
            String[] resolutions = supported.toArray(new String[supported.size()]);
            // If nothing fits, no resolution is stored and getResolution returns whatever is
            // already saved.
            if (resolutions.length > 0) {
                SettingsManager.getInstance().setResolution(resolutions[0]);
            }
        }
        String resolution = SettingsManager.getInstance().getResolution();
        int width;
        if (resolution.contains("x")) {
            // A stored value without "x" is parsed as a bare width.
            width = Integer.parseInt(resolution.split("x")[0]);
        } else {
            width = Integer.parseInt(resolution);
        }
        if (width == 426) {
            videoWidth = 426;
            videoHeight = 240;
        } else if (width == 640) {
            videoWidth = 640;
            videoHeight = 360;
        } else if (width == 854) {
            videoWidth = 854;
            videoHeight = 480;
        } else if (width == 1024) {
            videoWidth = 1024;
            videoHeight = 600;
        } else if (width == 1280) {
            videoWidth = 1280;
            videoHeight = 720;
        } else if (width == 1920) {
            videoWidth = 1920;
            videoHeight = 1080;
        } else if (width == 2048) {
            videoWidth = 2048;
            videoHeight = 1536;
        } else if (width == 2220) {
            videoWidth = 2220;
            videoHeight = 1080;
        } else if (width == 2560) {
            videoWidth = 2560;
            videoHeight = 1440;
        } else if (width == 2960) {
            videoWidth = 2960;
            videoHeight = 1440;
        }
    }

    /**
     * Full automatic 3A control for the camera2 preview request.
     */
    public final void setAutoMode(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    }

    /**
     * Moves one control window from (startX, startY) to (endX, endY) over 100 ms. Codes are 1
     * pause, 2 stop, 3 camera and 4 draw. Controls 1 to 3 sit 20 px above the given y; code 3
     * falls through so the draw button follows without that offset.
     */
    public final void animateControl(final int control, float endX, float endY, float startX, float startY) {
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("posX", startX, endX),
                PropertyValuesHolder.ofFloat("posY", startY, endY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float posX = (Float) animation.getAnimatedValue("posX");
                float posY = (Float) animation.getAnimatedValue("posY");
                switch (control) {
                    case 1:
                        if (pauseParams != null && pauseButtonView != null) {
                            pauseParams.x = (int) posX;
                            pauseParams.y = (int) posY - 20;
                            windowManager.updateViewLayout(pauseButtonView, pauseParams);
                        }
                        break;
                    case 2:
                        if (stopParams != null && stopButtonView != null) {
                            stopParams.x = (int) posX;
                            stopParams.y = (int) posY - 20;
                            windowManager.updateViewLayout(stopButtonView, stopParams);
                        }
                        break;
                    case 3:
                        if (cameraParams != null && cameraButtonView != null) {
                            cameraParams.x = (int) posX;
                            cameraParams.y = (int) posY - 20;
                            windowManager.updateViewLayout(cameraButtonView, cameraParams);
                        }
                        // the draw button follows the camera button
                    case 4:
                        if (drawParams != null && drawButtonView != null) {
                            drawParams.x = (int) posX;
                            drawParams.y = (int) posY;
                            windowManager.updateViewLayout(drawButtonView, drawParams);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        animator.setDuration(100);
        animator.start();
    }

    /**
     * Builds the recording overlay: a timer panel that reuses the bubble's layout params, pause,
     * stop, screenshot and draw controls, and a full-screen backdrop that collapses them on tap.
     * Tapping the timer fans the controls out around the panel or folds them back, and dragging
     * moves the panel while they are folded. The timer starts from 0 and the panel shrinks after
     * 600 ms. Any exception is logged and leaves the overlay partly built.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void showRecordPanel() {
        try {
            elapsedTime = 0;
            // recordPanelParams is the same object as bubbleParams, so moving the panel also
            // changes the position the bubble reuses.
            recordPanelParams = bubbleParams;
            // backParams starts wrap-content; expanding sets it to -1 (match parent) so the
            // backdrop catches outside taps, and collapsing sets it to 0.
            backParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, windowType,
                    FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            pauseParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, windowType,
                    FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            stopParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, windowType,
                    FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            cameraParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, windowType,
                    FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            drawParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, windowType,
                    FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            pauseParams.gravity = Gravity.TOP | Gravity.LEFT;
            pauseParams.x = 0;
            // All controls start stacked 50 px above the vertical middle at the left edge and
            // hidden.
            pauseParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            stopParams.gravity = Gravity.TOP | Gravity.LEFT;
            stopParams.x = 0;
            stopParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            cameraParams.gravity = Gravity.TOP | Gravity.LEFT;
            cameraParams.x = 0;
            cameraParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            drawParams.gravity = Gravity.TOP | Gravity.LEFT;
            drawParams.x = 0;
            drawParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            recordPanelView = LayoutInflater.from(this).inflate(R.layout.lay_record, null);
            backView = LayoutInflater.from(this).inflate(R.layout.lay_record_back, null);
            backView.setBackgroundColor(Color.TRANSPARENT);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A backdrop tap forwards to the timer click, which collapses the controls
                    // when they are out.
                    backView.setBackgroundColor(Color.TRANSPARENT);
                    timerText.callOnClick();
                }
            });
            windowManager.getDefaultDisplay().getSize(displaySize);
            timerText = recordPanelView.findViewById(R.id.txt_timer);
            pauseButtonView = LayoutInflater.from(this).inflate(R.layout.lay_float1, null);
            ((ImageView) pauseButtonView.findViewById(R.id.img_option)).setImageResource(R.drawable.pause_recorder_selector);
            // Record mode "1" hides the pause icon.
            if (SettingsManager.getInstance().getRecordMode().equalsIgnoreCase("1")) {
                pauseButtonView.findViewById(R.id.img_option).setVisibility(View.GONE);
            }
            pauseButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (timerText != null) {
                        timerText.callOnClick();
                    }
                    if (pauseButtonView != null) {
                        // The pause icon's tag tracks the state: "Pause" sends the pause receiver
                        // broadcast, "Resume" the resume one; controlReceiver swaps the tag.
                        String tag = (String) pauseButtonView.findViewById(R.id.img_option).getTag();
                        if (tag.equalsIgnoreCase("Pause")) {
                            sendBroadcast(new Intent(FloatingService.this, BroadcastReceiverPauseRecord.class));
                        } else if (tag.equalsIgnoreCase("Resume")) {
                            sendBroadcast(new Intent(FloatingService.this, BroadcastReceiverResumeRecord.class));
                        }
                    }
                }
            });
            pauseButtonView.findViewById(R.id.img_option).setTag("Pause");
            stopButtonView = LayoutInflater.from(this).inflate(R.layout.lay_float1, null);
            ((ImageView) stopButtonView.findViewById(R.id.img_option)).setImageResource(R.drawable.stop_recorder_selector);
            stopButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stop goes through BroadcastReceiverStopRecord rather than calling
                    // stopRecording directly.
                    sendBroadcast(new Intent(FloatingService.this, BroadcastReceiverStopRecord.class));
                }
            });
            cameraButtonView = LayoutInflater.from(this).inflate(R.layout.lay_float1, null);
            ((ImageView) cameraButtonView.findViewById(R.id.img_option)).setImageResource(R.drawable.camera_selector);
            cameraButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (timerText != null) {
                        timerText.callOnClick();
                    }
                    // Passes true so the screenshot is marked as taken during a recording.
                    takeScreenshot(true);
                }
            });
            drawButtonView = LayoutInflater.from(this).inflate(R.layout.lay_float1, null);
            ((ImageView) drawButtonView.findViewById(R.id.img_option)).setImageResource(R.drawable.camera_selector);
            drawButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (timerText != null) {
                        timerText.callOnClick();
                    }
                    EventTracker.getInstance().track("DrawOnRecording");
                }
            });
            // Audio recordings hide pause, screenshot and draw; draw mode hides only the draw
            // button.
            if (actionType == ACTION_TYPE_AUDIO_RECORD) {
                pauseButtonView.findViewById(R.id.img_option).setVisibility(View.GONE);
                cameraButtonView.findViewById(R.id.img_option).setVisibility(View.GONE);
                drawButtonView.findViewById(R.id.img_option).setVisibility(View.GONE);
            } else if (actionType == ACTION_TYPE_DRAW) {
                drawButtonView.findViewById(R.id.img_option).setVisibility(View.GONE);
            }
            // Returns false for every event, so the timer's click listener also receives taps.
            timerText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        int actionMasked = event.getActionMasked();
                        if (actionMasked == MotionEvent.ACTION_DOWN) {
                            // A touch restores full size, undoing shrinkRecordTask.
                            recordPanelView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                            if (recordPanelParams != null) {
                                recordPanelStart.set(recordPanelParams.x, recordPanelParams.y);
                                recordTouchStart.set(event.getRawX(), event.getRawY());
                            }
                        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
                            // Dragging only works while the controls are folded; moveRecordPanel
                            // clamps y and sets onRightSide.
                            if (!controlsVisible) {
                                moveRecordPanel(recordPanelStart.x + (int) (event.getRawX() - recordTouchStart.x),
                                        recordPanelStart.y + (int) (event.getRawY() - recordTouchStart.y));
                            }
                            return false;
                        } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                            // snap the panel to the nearest side
                            windowManager.getDefaultDisplay().getSize(displaySize);
                            // On release the panel snaps to x 0 or to the right edge, depending on
                            // onRightSide from the last move.
                            ValueAnimator animator = ValueAnimator.ofInt(recordPanelParams.x,
                                    onRightSide ? displaySize.x - recordPanelView.getWidth() : 0);
                            animator.setDuration(300);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int value = (Integer) animation.getAnimatedValue();
                                    if (recordPanelParams != null) {
                                        recordPanelParams.x = value;
                                        windowManager.updateViewLayout(recordPanelView, recordPanelParams);
                                        // Folded controls follow the panel's x so they stay
                                        // stacked behind it.
                                        if (!controlsVisible) {
                                            pauseParams.x = value;
                                            stopParams.x = value;
                                            cameraParams.x = value;
                                            windowManager.updateViewLayout(pauseButtonView, pauseParams);
                                            windowManager.updateViewLayout(stopButtonView, stopParams);
                                            windowManager.updateViewLayout(cameraButtonView, cameraParams);
                                        }
                                    }
                                }
                            });
                            animator.start();
                            if (!controlsVisible) {
                                mainHandler.postDelayed(shrinkRecordTask, 600);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            // Margin and fan radius are in dp; controlDistance 80 dp on a 320 xdpi screen is 160
            // px.
            final int edgeMargin = dpToPx(3);
            final int controlDistance = dpToPx(80);
            timerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backView.setBackgroundColor(Color.TRANSPARENT);
                    int bottomLimit = windowManager.getDefaultDisplay().getHeight() - edgeMargin;
                    if (recordPanelParams == null) {
                        return;
                    }
                    if (controlsVisible) {
                        // collapse the controls back into the panel
                        int stopX = getOffsetX(onRightSide ? 135.0f : 45.0f, controlDistance) + recordPanelParams.x;
                        int stopY = getOffsetY(onRightSide ? 135.0f : 45.0f, controlDistance) + recordPanelParams.y;
                        int cameraX = getOffsetX(onRightSide ? -135.0f : -45.0f, controlDistance) + recordPanelParams.x;
                        int cameraY = getOffsetY(onRightSide ? -135.0f : -45.0f, controlDistance) + recordPanelParams.y;
                        float panelX = recordPanelParams.x;
                        float panelY = recordPanelParams.y;
                        float pauseX = getOffsetX(onRightSide ? 180.0f : 0.0f, controlDistance) + recordPanelParams.x;
                        // Collapsing animates from the fanned positions back to the panel; the
                        // views are hidden 250 ms later, after the 100 ms move.
                        animateControl(1, panelX, panelY, pauseX,
                                getOffsetY(onRightSide ? 180.0f : 0.0f, controlDistance) + recordPanelParams.y);
                        animateControl(2, recordPanelParams.x, recordPanelParams.y, stopX, stopY);
                        animateControl(3, recordPanelParams.x, recordPanelParams.y, cameraX, cameraY);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pauseButtonView != null) {
                                    pauseButtonView.setVisibility(View.INVISIBLE);
                                }
                                if (stopButtonView != null) {
                                    stopButtonView.setVisibility(View.INVISIBLE);
                                }
                                if (cameraButtonView != null) {
                                    cameraButtonView.setVisibility(View.INVISIBLE);
                                }
                                if (recordPanelView != null) {
                                    recordPanelView.findViewById(R.id.back_lay_record)
                                            .setBackgroundResource(R.drawable.circle_color_opacity_back);
                                }
                                controlsVisible = false;
                            }
                        }, 250);
                        // Shrinking the backdrop to 0 lets taps reach apps below again.
                        if (backParams != null && backView != null) {
                            backParams.height = 0;
                            backParams.width = 0;
                            backView.setBackgroundColor(Color.TRANSPARENT);
                            windowManager.updateViewLayout(backView, backParams);
                        }
                        controlsVisible = false;
                        // Tip labels are only removed if attached, since removeView throws for
                        // detached views.
                        if (tipTextThree != null && tipTextThree.getWindowToken() != null) {
                            windowManager.removeView(tipTextThree);
                            tipTextThree = null;
                        }
                        if (tipTextFour != null && tipTextFour.getWindowToken() != null) {
                            windowManager.removeView(tipTextFour);
                            tipTextFour = null;
                        }
                        if (tipTextOne != null && tipTextOne.getWindowToken() != null) {
                            windowManager.removeView(tipTextOne);
                            tipTextOne = null;
                        }
                        if (tipTextTwo != null && tipTextTwo.getWindowToken() != null) {
                            windowManager.removeView(tipTextTwo);
                            tipTextTwo = null;
                        }
                        if (!controlsVisible) {
                            mainHandler.postDelayed(shrinkRecordTask, 600);
                        }
                    } else if (recordPanelParams.y <= bottomLimit && recordPanelParams.y >= edgeMargin) {
                        // expand the controls around the panel
                        int pauseX = getOffsetX(onRightSide ? 180.0f : 0.0f, controlDistance) + recordPanelParams.x;
                        int pauseY = getOffsetY(onRightSide ? 180.0f : 0.0f, controlDistance) + recordPanelParams.y;
                        int stopX = getOffsetX(onRightSide ? 135.0f : 45.0f, controlDistance) + recordPanelParams.x;
                        int stopY = getOffsetY(onRightSide ? 135.0f : 45.0f, controlDistance) + recordPanelParams.y;
                        int cameraX = getOffsetX(onRightSide ? -135.0f : -45.0f, controlDistance) + recordPanelParams.x;
                        int cameraY = getOffsetY(onRightSide ? -135.0f : -45.0f, controlDistance) + recordPanelParams.y;
                        pauseButtonView.setVisibility(View.VISIBLE);
                        stopButtonView.setVisibility(View.VISIBLE);
                        cameraButtonView.setVisibility(View.VISIBLE);
                        backParams.height = -1;
                        backParams.width = -1;
                        // The backdrop goes full screen before the controls fan out, so a tap
                        // outside them collapses them.
                        windowManager.updateViewLayout(backView, backParams);
                        animateControl(1, pauseX, pauseY, recordPanelParams.x, recordPanelParams.y);
                        animateControl(2, stopX, stopY, recordPanelParams.x, recordPanelParams.y);
                        animateControl(3, cameraX, cameraY, recordPanelParams.x, recordPanelParams.y);
                        controlsVisible = true;
                    } else {
                        // move the panel away from the screen edge first, then expand
                        ValueAnimator animator = ValueAnimator.ofInt(recordPanelParams.y,
                                recordPanelParams.y < edgeMargin ? edgeMargin : bottomLimit);
                        animator.setDuration(300);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int value = (Integer) animation.getAnimatedValue();
                                if (recordPanelParams != null) {
                                    recordPanelParams.y = value;
                                    windowManager.updateViewLayout(recordPanelView, recordPanelParams);
                                    if (!controlsVisible) {
                                        // The stacked controls keep their 20 px upward offset
                                        // while they move with the panel.
                                        value -= 20;
                                        pauseParams.y = value;
                                        stopParams.y = value;
                                        cameraParams.y = value;
                                        windowManager.updateViewLayout(pauseButtonView, pauseParams);
                                        windowManager.updateViewLayout(stopButtonView, stopParams);
                                        windowManager.updateViewLayout(cameraButtonView, cameraParams);
                                    }
                                }
                            }
                        });
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (recordPanelParams != null) {
                                    int pauseX = getOffsetX(onRightSide ? 180.0f : 0.0f, controlDistance) + recordPanelParams.x;
                                    int pauseY = getOffsetY(onRightSide ? 180.0f : 0.0f, controlDistance) + recordPanelParams.y;
                                    int stopX = getOffsetX(onRightSide ? 135.0f : 45.0f, controlDistance) + recordPanelParams.x;
                                    int stopY = getOffsetY(onRightSide ? 135.0f : 45.0f, controlDistance) + recordPanelParams.y;
                                    int cameraX = getOffsetX(onRightSide ? -135.0f : -45.0f, controlDistance) + recordPanelParams.x;
                                    int cameraY = getOffsetY(onRightSide ? -135.0f : -45.0f, controlDistance) + recordPanelParams.y;
                                    pauseButtonView.setVisibility(View.VISIBLE);
                                    stopButtonView.setVisibility(View.VISIBLE);
                                    cameraButtonView.setVisibility(View.VISIBLE);
                                    animateControl(1, pauseX, pauseY, recordPanelParams.x, recordPanelParams.y);
                                    animateControl(2, stopX, stopY, recordPanelParams.x, recordPanelParams.y);
                                    animateControl(3, cameraX, cameraY, recordPanelParams.x, recordPanelParams.y);
                                    backParams.height = -1;
                                    backParams.width = -1;
                                    windowManager.updateViewLayout(backView, backParams);
                                    controlsVisible = true;
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                            }
                        });
                        animator.start();
                    }
                }
            });
            try {
                // Windows are added in this order so the record panel, added last, stacks above
                // the controls and the backdrop.
                windowManager.addView(backView, backParams);
                windowManager.addView(pauseButtonView, pauseParams);
                windowManager.addView(stopButtonView, stopParams);
                windowManager.addView(cameraButtonView, cameraParams);
                windowManager.addView(drawButtonView, drawParams);
                windowManager.addView(recordPanelView, recordPanelParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Controls start hidden; the first timer tap shows them.
            pauseButtonView.setVisibility(View.INVISIBLE);
            stopButtonView.setVisibility(View.INVISIBLE);
            cameraButtonView.setVisibility(View.INVISIBLE);
            drawButtonView.setVisibility(View.INVISIBLE);
            elapsedTime = 0;
            // Removing before posting guarantees a single timer chain even if the panel is shown
            // again.
            mainHandler.removeCallbacks(timerTask);
            mainHandler.post(timerTask);
            controlsVisible = false;
            mainHandler.postDelayed(shrinkRecordTask, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the foreground notification for a state code: 0 idle with shortcut buttons, 1
     * recording, 2 image captured, 3 video recorded, 4 paused, 5 audio recording. Other codes do
     * nothing. Each call runs startForeground with the same id, replacing the previous
     * notification instead of adding one.
     */
    public final void showNotification(int type) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on Android O and later only when it does not exist yet, so
        // repeated calls reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notification_channel_description));
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder;
        switch (type) {
            case 0: {
                // Every PendingIntent uses request code 0; they stay distinct because each targets
                // a different component.
                PendingIntent videoIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverVideoRecording.class), 0);
                PendingIntent audioIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverAudioRecording.class), 0);
                PendingIntent screenshotIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverScreenShot.class), 0);
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent galleryIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent closeIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverStopBubble.class), 0);
                PendingIntent splashIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.custom_notifcation_buttons);
                views.setOnClickPendingIntent(R.id.btn_camera, screenshotIntent);
                views.setOnClickPendingIntent(R.id.btn_video, videoIntent);
                views.setOnClickPendingIntent(R.id.btn_gallery, galleryIntent);
                views.setOnClickPendingIntent(R.id.btn_close, closeIntent);
                views.setOnClickPendingIntent(R.id.btn_audio_record, audioIntent);
                views.setOnClickPendingIntent(R.id.img_app_icon, splashIntent);
                views.setOnClickPendingIntent(R.id.lay_show_bubble, splashIntent);
                // The collapsed layout has the same buttons except the app-icon and show-bubble
                // targets.
                RemoteViews smallViews = new RemoteViews(getPackageName(), R.layout.custom_notifcation_buttons_small);
                smallViews.setOnClickPendingIntent(R.id.btn_camera, screenshotIntent);
                smallViews.setOnClickPendingIntent(R.id.btn_video, videoIntent);
                smallViews.setOnClickPendingIntent(R.id.btn_gallery, galleryIntent);
                smallViews.setOnClickPendingIntent(R.id.btn_close, closeIntent);
                smallViews.setOnClickPendingIntent(R.id.btn_audio_record, audioIntent);
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setSmallIcon(R.mipmap.ic_launcher_foreground);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground));
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.app_started));
                builder.setCustomBigContentView(views);
                builder.setCustomContentView(smallViews);
                builder.setAutoCancel(false);
                break;
            }
            case 1: {
                PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverStopRecord.class),
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pauseIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverPauseRecord.class),
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.custom_notifcation_button1);
                // The pause button in the recording notification is wired only in record mode "2".
                if (SettingsManager.getInstance().getRecordMode().equalsIgnoreCase("2")) {
                    views.setOnClickPendingIntent(R.id.btnResume, pauseIntent);
                }
                views.setOnClickPendingIntent(R.id.btnStop, stopIntent);
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setSmallIcon(R.mipmap.ic_launcher_foreground);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground));
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.record_start));
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCustomContentView(views);
                builder.setAutoCancel(false);
                break;
            }
            case 2: {
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtra("Imagegallery", true);
                // The "VideopPlay" extra carries the current outputPath.
                intent.putExtra("VideopPlay", outputPath);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setSmallIcon(R.mipmap.ic_launcher_foreground);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground));
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.image_capture));
                builder.setTicker(getString(R.string.image_capture));
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setAutoCancel(false);
                builder.setContentIntent(activity);
                break;
            }
            case 3: {
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtra("Imagegallery", false);
                intent.putExtra("VideopPlay", outputPath);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setSmallIcon(R.mipmap.ic_launcher_foreground);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground));
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.video_recorded));
                builder.setTicker(getString(R.string.video_recorded));
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setAutoCancel(false);
                builder.setContentIntent(activity);
                break;
            }
            case 4: {
                PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverStopRecord.class),
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent resumeIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverResumeRecord.class),
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.custom_notifcation_button1);
                views.setOnClickPendingIntent(R.id.btnResume, resumeIntent);
                // Paused state reuses the recording layout with a play icon wired to the resume
                // receiver.
                views.setImageViewResource(R.id.btnResume, R.mipmap.ic_play_recorder);
                views.setOnClickPendingIntent(R.id.btnStop, stopIntent);
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setSmallIcon(R.mipmap.ic_launcher_foreground);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground));
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.id_noti_recording_paused_msg));
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCustomContentView(views);
                builder.setAutoCancel(false);
                break;
            }
            case 5: {
                PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverStopRecord.class),
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setSmallIcon(R.mipmap.ic_launcher_foreground);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground));
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.id_noti_audio_record_start_message));
                builder.setTicker(getString(R.string.id_noti_audio_record_start_message));
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setContentIntent(stopIntent);
                builder.setAutoCancel(false);
                builder.setContentIntent(stopIntent);
                builder.addAction(R.mipmap.ic_stop_recorder, getString(R.string.stop_recording), stopIntent);
                break;
            }
            default:
                builder = null;
                break;
        }
        if (builder != null) {
            // startForeground keeps the service in the foreground; onCreate calls this with type 0
            // right away.
            startForeground(3411, builder.build());
        }
    }

    /**
     * Creates the camera2 callback thread; stopCameraThread quits and joins it.
     */
    public final void startCameraThread() {
        cameraThread = new HandlerThread("CameraBackground");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * Starts a camera2 preview on the texture at previewSize; it needs a device, an available
     * texture and a chosen size, otherwise it does nothing. The configured session is stored and
     * its repeating request is started in updatePreview on cameraHandler.
     */
    public final void startPreviewSession() {
        if (cameraDevice != null && previewTexture.isAvailable() && previewSize != null) {
            try {
                // Any earlier session is closed first so only one session targets the texture.
                closeCaptureSession();
                SurfaceTexture surfaceTexture = previewTexture.getSurfaceTexture();
                surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(new Surface(surfaceTexture));
                cameraDevice.createCaptureSession(Arrays.asList(new Surface[]{new Surface(surfaceTexture)}),
                        new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        captureSession = session;
                        updatePreview();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                    }
                }, cameraHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the chosen recording. Audio uses AudioRecorder, whose constructor schedules its own
     * start. Screen recording runs after 110 ms on the main thread: the recorder and virtual
     * display, then the optional camera overlay, the record panel unless controls are hidden, and
     * the system show_touches setting.
     */
    public final void startRecordingFlow() {
        lastOrientation = 0;
        changeOrientation = false;
        if (actionType == ACTION_TYPE_AUDIO_RECORD) {
            audioRecorder = new AudioRecorder();
        } else {
            Observable.timer(110L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Long>() {
                @Override
                public void onNext(Long value) {
                    try {
                        // The orientation at start is saved so the listener can detect a later
                        // portrait or landscape change.
                        lastOrientation = sensorRotation;
                        changeOrientation = false;
                        startScreenRecording();
                        if (SettingsManager.getInstance().isCameraEnabled()) {
                            addCameraView();
                        }
                        if (!SettingsManager.getInstance().isControlsHidden()) {
                            showRecordPanel();
                        }
                        try {
                            if (SettingsManager.getInstance().isShowTouches()) {
                                // Writing the system show_touches setting needs the write-settings
                                // permission; without it the exception is logged and recording
                                // continues.
                                Settings.System.putInt(getContentResolver(), "show_touches", 1);
                            } else {
                                Settings.System.putInt(getContentResolver(), "show_touches", 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    }

    /**
     * Creates and prepares mediaRecorder, mirrors the projection into it at the same size
     * configureRecorder chose, and starts it. It then shows the recording notification, registers
     * the screen-off receiver when enabled and logs the start. The Flowable has no scheduler, so
     * all of this runs synchronously on the subscribing thread, here the main thread, including
     * the 200 ms sleep.
     */
    public final void startScreenRecording() {
        Flowable.create(new FlowableOnSubscribe<Void>() {
            @Override
            public void subscribe(FlowableEmitter<Void> emitter) {
                try {
                    mediaRecorder = new MediaRecorder();
                    configureRecorder();
                    prepareMediaRecorder();
                    String orientation = SettingsManager.getInstance().getOrientation();
                    // The same Auto ranges as configureRecorder, so the virtual display size
                    // always matches the recorder's video size.
                    if (orientation.equalsIgnoreCase("Auto")) {
                        if (sensorRotation > 310 && sensorRotation < 360
                                || sensorRotation >= 0 && sensorRotation < 60
                                || sensorRotation > 130 && sensorRotation < 240) {
                            virtualDisplay = newVirtualDisplay(videoHeight, videoWidth);
                        } else if (sensorRotation > 240 && sensorRotation < 310
                                || sensorRotation > 60 && sensorRotation < 130) {
                            virtualDisplay = newVirtualDisplay(videoWidth, videoHeight);
                        } else {
                            virtualDisplay = newVirtualDisplay(videoHeight, videoWidth);
                        }
                    } else if (orientation.equalsIgnoreCase("LandScape")) {
                        virtualDisplay = newVirtualDisplay(videoWidth, videoHeight);
                    } else {
                        virtualDisplay = newVirtualDisplay(videoHeight, videoWidth);
                    }
                    Thread.sleep(200);
                    mediaRecorder.start();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // MediaRecorderSession enables pause and resume, which MediaRecorder
                        // supports from Android N.
                        recordingSession = new MediaRecorderSession(mediaRecorder);
                    }
                    showNotification(1);
                    // The screen-off stop is on unless the preference is set to false.
                    if (sharedPreferences.getBoolean("notifications_screen_off", true)) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(Intent.ACTION_SCREEN_ON);
                        filter.addAction(Intent.ACTION_SCREEN_OFF);
                        registerReceiver(screenOffReceiver, filter);
                    }
                    EventRepository.getInstance().logEvent(FloatingService.this, "Recording Starts").subscribe(new DisposableSingleObserver<EventLog>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onSuccess(EventLog eventLog) {
                        }
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (bubbleView != null) {
                        bubbleView.setVisibility(View.VISIBLE);
                    }
                    if (mediaProjection != null) {
                        mediaProjection.stop();
                    }
                    mediaProjection = null;
                    mediaRecorder = null;
                    releaseCameras();
                }
            }
        }, BackpressureStrategy.BUFFER).subscribe(new DisposableSubscriber<Void>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Void value) {
            }
        });
    }

    /**
     * quitSafely lets queued camera messages finish, and join waits for the thread to end before
     * the fields are cleared.
     */
    public final void stopCameraThread() {
        try {
            if (cameraThread != null) {
                cameraThread.quitSafely();
                cameraThread.join();
            }
            cameraThread = null;
            cameraHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the current recording: it releases the virtual display, removes the recording overlays
     * and resets the recorder. It then pauses through recordingController or recordingSession if
     * either is set, and otherwise tears down the projection and recorder and saves the result.
     * Screen recordings in record mode "1" or "2" then open ShowVideoDialogActivity; audio
     * recordings only read the file details. Any throwable is logged.
     */
    public final void stopRecording() {
        try {
            closeSystemDialogs();
            releaseVirtualDisplay();
            if (actionType == ACTION_TYPE_AUDIO_RECORD) {
                // Audio recordings switch back to the idle notification here; screen recordings
                // leave it as is.
                showNotification(0);
            }
            try {
                // All removals share one try, so if one view is not attached the exception skips
                // the rest, including the resets below.
                if (recordPanelView != null) {
                    windowManager.removeView(recordPanelView);
                }
                if (pauseButtonView != null) {
                    windowManager.removeView(pauseButtonView);
                }
                if (stopButtonView != null) {
                    windowManager.removeView(stopButtonView);
                }
                if (cameraButtonView != null) {
                    windowManager.removeView(cameraButtonView);
                }
                if (drawButtonView != null) {
                    windowManager.removeView(drawButtonView);
                }
                if (backView != null) {
                    windowManager.removeView(backView);
                }
                if (tipTextThree != null) {
                    windowManager.removeView(tipTextThree);
                }
                if (tipTextFour != null) {
                    windowManager.removeView(tipTextFour);
                }
                if (tipTextOne != null) {
                    windowManager.removeView(tipTextOne);
                }
                if (tipTextTwo != null) {
                    windowManager.removeView(tipTextTwo);
                }
                recordPanelParams = null;
                tipTextThree = null;
                tipTextFour = null;
                tipTextOne = null;
                tipTextTwo = null;
                pauseParams = null;
                stopParams = null;
                cameraParams = null;
                drawParams = null;
                recordPanelView = null;
                pauseButtonView = null;
                stopButtonView = null;
                cameraButtonView = null;
                drawButtonView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mediaRecorder != null) {
                // reset stops the recorder and returns it to its initial state.
                mediaRecorder.reset();
            }
            // With a controller or a session, stopping only pauses and keeps the projection;
            // controlReceiver clears recordingSession first so its stop reaches the teardown
            // below.
            if (recordingController != null) {
                recordingController.setRecording(false);
            } else if (recordingSession != null) {
                recordingSession.pause();
            } else {
                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
                try {
                    // show_touches is turned off again; without permission the write fails
                    // silently.
                    Settings.System.putInt(getContentResolver(), "show_touches", 0);
                } catch (Exception e) {
                    // writing system settings may not be permitted
                }
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
                mediaProjection = null;
                mediaRecorder = null;
                // Screen recordings are counted and saved with different values depending on
                // whether the camera overlay was on.
                if (actionType == ACTION_TYPE_RECORD) {
                    if (SettingsManager.getInstance().isCameraEnabled()) {
                        StorageUtils.updateRecordCount(getApplicationContext(), 2);
                        EventRepository.getInstance().addRecording(getApplicationContext(), 3, outputPath,
                                SettingsManager.getInstance().getRecordMode());
                    } else {
                        StorageUtils.updateRecordCount(getApplicationContext(), 1);
                        EventRepository.getInstance().addRecording(getApplicationContext(), 2, outputPath,
                                SettingsManager.getInstance().getRecordMode());
                    }
                }
                EventRepository.getInstance().logEvent(this, "Recording Stops").subscribe(new DisposableSingleObserver<EventLog>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onSuccess(EventLog eventLog) {
                    }
                });
                try {
                    // Unregistering fails when the receiver was never registered; that is caught.
                    unregisterReceiver(screenOffReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaProjection = null;
                mediaRecorder = null;
                String mode = SettingsManager.getInstance().getRecordMode();
                if (actionType == ACTION_TYPE_AUDIO_RECORD) {
                    // After 40 ms the audio file's name, path, time and size are read, if the
                    // recorder produced a path.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioRecorder != null && !TextUtils.isEmpty(audioRecorder.getFilePath())) {
                                File file = new File(audioRecorder.getFilePath());
                                AudioFile audioFile = new AudioFile();
                                audioFile.setFileName(file.getName());
                                audioFile.setFilePath(file.getAbsolutePath());
                                audioFile.setFileCreated(file.lastModified());
                                audioFile.setFileSize(file.length());
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(getApplicationContext(), Uri.fromFile(file));
                                try {
                                    retriever.release();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 40);
                    return;
                }
                // Only record modes "1" and "2" show the result dialog.
                if (!mode.equalsIgnoreCase("1") && !mode.equalsIgnoreCase("2")) {
                    return;
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog gets the output path, the unexpected-stop flag and whether
                        // the orientation changed.
                        Intent intent = new Intent(FloatingService.this, ShowVideoDialogActivity.class);
                        intent.putExtra("VideoPath", outputPath);
                        intent.putExtra("isUnAspected", stoppedUnexpectedly);
                        intent.putExtra("changeOrientation", changeOrientation);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }, 40);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing ends the mirroring into the recorder surface; the field keeps its reference.
     */
    public final void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
    }

    /**
     * Handles taps on the menu window's background: it is ignored during transitions, closes the
     * menu when no projection is active, and a pending clickSuppressed flag consumes one tap
     * instead.
     */
    @Override
    public void onClick(View view) {
        if (!menuClickable) {
            return;
        }
        if (!clickSuppressed && mediaProjection == null) {
            toggleMenu();
        } else {
            clickSuppressed = false;
        }
    }

    /**
     * On rotation, screenSize is refreshed, an open menu is closed and the menu buttons are built
     * again with the new screen height.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        screenSize.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
        if (menuState != MENU_STATE_CLOSED) {
            toggleMenu();
        }
        createMenuButtons(radius, 11, menuView);
    }

    /**
     * Sets up everything the other methods rely on: window type, foreground notification, control
     * receiver, preferences, window manager, the 50 dp bubble, the countdown overlay params, the
     * hidden close target, bubble touch and long-click handling, the menu and the orientation
     * listener. A failure anywhere shows a toast and leaves later fields unset.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate() {
        super.onCreate();
        try {
            // TYPE_APPLICATION_OVERLAY is the required overlay type from Android O; older versions
            // use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = TYPE_APPLICATION_OVERLAY;
            } else {
                windowType = TYPE_PHONE;
            }
            // Going foreground early, with the idle notification, keeps the service running while
            // its overlays are shown.
            showNotification(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later the receiver is not exported, so only broadcasts limited
                // to this app reach it, as sendControl makes them.
                registerReceiver(controlReceiver, new IntentFilter(ACTION_RUNNING_BACKGROUND), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(controlReceiver, new IntentFilter(ACTION_RUNNING_BACKGROUND));
            }
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences prefs = getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            bubbleView = LayoutInflater.from(this).inflate(R.layout.floating_layout22, null);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(dpToPx(50), dpToPx(50), windowType,
                    FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            bubbleParams = params;
            // Initial gravity is top-right; onStartCommand later switches it to top-left.
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = 0;
            params.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            try {
                windowManager.addView(bubbleView, bubbleParams);
                // After 20 ms the saved position from toggleMenu's snap replaces the default; with
                // nothing saved the bubble goes to x 0 and 50 px above the middle.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bubbleParams.x = prefs.getInt("posX", 0);
                        bubbleParams.y = prefs.getInt("posY", windowManager.getDefaultDisplay().getHeight() / 2 - 50);
                        windowManager.updateViewLayout(bubbleView, bubbleParams);
                    }
                }, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Centered params used for the countdown overlay.
            overlayParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, windowType,
                    FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            overlayParams.gravity = Gravity.CENTER;
            addCloseView();
            // The close target is added now but stays hidden.
            closeView.setVisibility(View.GONE);
            floatImage = bubbleView.findViewById(R.id.img_float);
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            screenSize.set(width, height);
            floatImage.setOnTouchListener(new BubbleTouchListener(this, height, prefs));
            floatImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                @SuppressLint("WrongConstant")
                public boolean onLongClick(View view) {
                    if (!bubbleDragged) {
                        // Long-click preference as a string: "0" does nothing, 1 and 2 start a
                        // recording with different logged events, 3 a screenshot, 4 the gallery, 5
                        // the gallery with its settings extra.
                        int longClickAction = Integer.parseInt(sharedPreferences.getString("example_list_long_click", "0"));
                        if (longClickAction != 0) {
                            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100L);
                            if (longClickAction == 1) {
                                EventRepository.getInstance().logEvent(FloatingService.this, "Start Recording By User from Floating")
                                        .subscribe(new DisposableSingleObserver<EventLog>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onSuccess(EventLog eventLog) {
                                    }
                                });
                                Intent intent = new Intent(FloatingService.this, RecordingActivity.class);
                                intent.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_RECORD);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (longClickAction == 2) {
                                EventRepository.getInstance().logEvent(FloatingService.this,
                                        "Start Recording Interactive By User from Floating").subscribe(new DisposableSingleObserver<EventLog>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onSuccess(EventLog eventLog) {
                                    }
                                });
                                Intent intent = new Intent(FloatingService.this, RecordingActivity.class);
                                intent.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_RECORD);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (longClickAction == 3) {
                                Intent intent = new Intent(FloatingService.this, RecordingActivity.class);
                                intent.putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_SCREEN_SHOT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (longClickAction == 4) {
                                Intent intent = new Intent(FloatingService.this, GalleryActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (longClickAction == 5) {
                                Intent intent = new Intent(FloatingService.this, GalleryActivity.class);
                                intent.putExtra("Settings", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
            // Button size and arc radius come from dimension resources in pixels.
            buttonWidth = (int) getResources().getDimension(R.dimen.button_width);
            radius = (int) getResources().getDimension(R.dimen.radius);
            menuView = LayoutInflater.from(this).inflate(R.layout.floating_layout2, null);
            menuImage = menuView.findViewById(R.id.img_float);
            // 11 is the arc's start angle in radians, also used when rotating.
            createMenuButtons(radius, 11, menuView);
            menuView.setOnClickListener(this);
            // Each reading corrects the camera preview's rotation, stores sensorRotation and,
            // while a projection is active, latches changeOrientation once the device has turned
            // from the start orientation's class into the other.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (previewTexture != null && previewTexture.isAvailable()) {
                        configureDisplayOrientation(windowManager.getDefaultDisplay().getRotation(),
                                previewTexture.getWidth(), previewTexture.getHeight());
                    }
                    sensorRotation = orientation;
                    // remember whether the device was turned between portrait and landscape while recording
                    if (orientation > 310 && orientation < 360 || orientation >= 0 && orientation < 60
                            || orientation > 130 && orientation < 240) {
                        if (!changeOrientation && mediaProjection != null) {
                            changeOrientation = lastOrientation > 240 && lastOrientation < 310
                                    || lastOrientation > 60 && lastOrientation < 130;
                        }
                    } else if ((orientation > 240 && orientation < 310 || orientation > 60 && orientation < 130)
                            && !changeOrientation && mediaProjection != null) {
                        // Landscape class: if the recording started in a portrait range the flag
                        // becomes true; lastOrientation 0 and a reading of 90 sets it. Readings of
                        // -1 or on a boundary change nothing.
                        changeOrientation = lastOrientation > 310 && lastOrientation < 360
                                || lastOrientation >= 0 && lastOrientation < 60
                                || lastOrientation > 130 && lastOrientation < 240;
                    }
                    if (changeOrientation && legacyCamera != null) {
                        CameraOrientation.apply(getApplicationContext(), 0, legacyCamera);
                    }
                }
            };
            // Without an orientation sensor no readings arrive, sensorRotation stays 0 and Auto
            // mode records in portrait.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.show_bubble_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tears down overlays, cameras, the camera thread, any recorder, session or controller, the
     * projection and both receivers. Removals of detached views and the recorder calls are wrapped
     * so a failure in one does not stop the rest.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orientationListener != null) {
            orientationListener.disable();
        }
        subscriptions.dispose();
        // Unlike the screen-off receiver below, this unregister is not wrapped; it expects
        // onCreate to have registered the receiver.
        unregisterReceiver(controlReceiver);
        try {
            if (menuView != null) {
                windowManager.removeView(menuView);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            if (bubbleView != null) {
                windowManager.removeView(bubbleView);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            if (closeView != null) {
                windowManager.removeView(closeView);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        releaseCameras();
        stopCameraThread();
        try {
            if (recordingSession != null) {
                recordingSession.release();
            } else {
                if (mediaRecorder != null) {
                    // stop throws if the recorder was never started; the catch then skips reset,
                    // release and the virtual display release.
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    releaseVirtualDisplay();
                }
                mediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (recordingController != null) {
                recordingController.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        try {
            unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each start while not recording moves the bubble to the left side at x 10, 50 px above the
     * middle, and re-enables clicks. With a pending external recording request, toggleMenu runs
     * 500 ms later. While a projection is active the bubble is left untouched.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (mediaProjection != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        bubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
        bubbleParams.x = 10;
        bubbleParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
        try {
            // addView throws if the bubble is already attached; updateViewLayout below then
            // applies the new position either way.
            windowManager.addView(bubbleView, bubbleParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            windowManager.updateViewLayout(bubbleView, bubbleParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        menuClickable = true;
        clickSuppressed = false;
        if (MainActivity.externalRecording != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With "started_from_other_apps", menuState is forced open so toggleMenu takes
                    // its closing branch, re-adding and snapping the bubble; without it the menu
                    // opens.
                    if (intent != null && intent.hasExtra("started_from_other_apps")
                            && intent.getBooleanExtra("started_from_other_apps", false)) {
                        menuState = MENU_STATE_OPEN;
                    }
                    toggleMenu();
                }
            }, 500);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Waits 700 ms, then runs ScreenshotFunction on the main thread with the during-recording
     * flag; errors are only printed.
     */
    public final void takeScreenshot(boolean duringRecording) {
        prepareScreenshot();
        Observable.timer(700L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(new ScreenshotFunction(this, duringRecording))
                .subscribe(new DisposableObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Boolean value) {
            }
        });
    }

    /**
     * Sets auto mode and starts the repeating preview request on cameraHandler; it needs
     * captureSession from startPreviewSession's onConfigured.
     */
    public final void updatePreview() {
        if (cameraDevice != null) {
            try {
                setAutoMode(requestBuilder);
                new HandlerThread("CameraPreview").start();
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the panel and all stacked controls to (x, y). y is clamped between 150 and screen
     * height minus 300, and the controls sit 20 px higher. On a 2000 px tall screen y 1900 becomes
     * 1700 and the controls go to 1680. onRightSide is set from x against half of displaySize.
     */
    public final void moveRecordPanel(int x, int y) {
        onRightSide = x > displaySize.x / 2;
        int height = windowManager.getDefaultDisplay().getHeight();
        if (y < 150) {
            y = 150;
        } else {
            height -= 300;
            if (y > height) {
                y = height;
            }
        }
        recordPanelParams.x = x;
        recordPanelParams.y = y;
        pauseParams.x = x;
        y -= 20;
        pauseParams.y = y;
        stopParams.x = x;
        stopParams.y = y;
        cameraParams.x = x;
        cameraParams.y = y;
        drawParams.x = x;
        drawParams.y = y;
        windowManager.updateViewLayout(recordPanelView, recordPanelParams);
        windowManager.updateViewLayout(pauseButtonView, pauseParams);
        windowManager.updateViewLayout(stopButtonView, stopParams);
        windowManager.updateViewLayout(cameraButtonView, cameraParams);
        windowManager.updateViewLayout(drawButtonView, drawParams);
    }

    /**
     * Adds the close target near the bottom middle, 100 px above the bottom edge. It is inflated
     * but not laid out, so getWidth is 0 and x is half the screen width.
     */
    public final void addCloseView() {
        closeView = LayoutInflater.from(this).inflate(R.layout.floating_close_lay, null);
        closeParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, windowType, FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        closeParams.gravity = Gravity.TOP | Gravity.LEFT;
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        closeParams.x = width / 2 - closeView.getWidth();
        closeParams.y = height - 100;
        try {
            windowManager.addView(closeView, closeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same MediaStore registration as insertVideo, in the image table with a wildcard image MIME
     * type.
     */
    public Uri insertImage(File file, String title) {
        ContentValues values = new ContentValues(3);
        values.put("title", title);
        values.put("mime_type", "image/*");
        values.put("_data", file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * If an external app has a pending recording request, this stores the path on it and appends
     * it to the JSON list saved under "SavedFilesForVideorecordingFromOtherApp".
     * SaveRecordingsFunction turns the list into the JSON that is written back, and the pending
     * request is then cleared. With nothing pending it does nothing.
     */
    public final void saveExternalRecordingPath(String path) {
        ExternalRecording recording = MainActivity.externalRecording;
        if (recording != null) {
            recording.setVideoPath(path);
            final Gson gson = new Gson();
            final SharedPreferences prefs = getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);
            Single.create(new SingleOnSubscribe<ArrayList<ExternalRecording>>() {
                @Override
                public void subscribe(SingleEmitter<ArrayList<ExternalRecording>> emitter) {
                    // A missing key starts an empty list; otherwise Gson restores the saved list.
                    String json = prefs.getString("SavedFilesForVideorecordingFromOtherApp", null);
                    if (json == null) {
                        emitter.onSuccess(new ArrayList<>());
                        return;
                    }
                    emitter.onSuccess(new ArrayList<>(gson.fromJson(json, new TypeToken<List<ExternalRecording>>() {
                    }.getType())));
                }
            }).map(new Function<ArrayList<ExternalRecording>, ArrayList<ExternalRecording>>() {
                public ArrayList<ExternalRecording> addPendingRecording(ArrayList<ExternalRecording> list) {
                    // Adds MainActivity.externalRecording as it is when the map runs, the same
                    // object whose path was set above.
                    list.add(MainActivity.externalRecording);
                    return list;
                }

                @Override
                public ArrayList<ExternalRecording> apply(ArrayList<ExternalRecording> list) {
                    addPendingRecording(list);
                    return list;
                }
            }).flatMap(new SaveRecordingsFunction(this, gson)).subscribe(new DisposableSingleObserver<String>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onSuccess(String json) {
                    prefs.edit().putString("SavedFilesForVideorecordingFromOtherApp", json).apply();
                    MainActivity.externalRecording = null;
                }
            });
        }
    }

    /**
     * Dropping recordingSession routes the next stopRecording to its full teardown.
     */
    public final void onStopRequested() {
        recordingSession = null;
    }

    /**
     * Maps Surface.ROTATION_* to degrees; any other value, including ROTATION_0, gives 0.
     */
    public final int rotationToDegrees(int rotation) {
        if (rotation != Surface.ROTATION_90) {
            if (rotation != Surface.ROTATION_180) {
                if (rotation != Surface.ROTATION_270) {
                    return 0;
                }
                return 270;
            }
            return 180;
        }
        return 90;
    }

    public final void prepareScreenshot() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    /** Has the running service's controlReceiver act on a boolean extra, such as EXTRA_PAUSE_RECORDING. */
    public static void sendControl(Context context, String extra) {
        Intent intent = new Intent(ACTION_RUNNING_BACKGROUND);
        intent.putExtra(extra, true);
        // setPackage limits delivery to this app, which also lets the receiver registered as not
        // exported on Android 13 and later receive it.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Orders camera sizes by pixel area for Collections.min and max in chooseOptimalSize.
     */
    public static class AreaComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size size, Camera.Size other) {
            return compareByArea(size, other);
        }

        public int compareByArea(Camera.Size size, Camera.Size other) {
            int width = size.width;
            int height = size.height;
            int otherWidth = other.width;
            int otherHeight = other.height;
            int result;
            // Areas are compared as long so large sizes cannot overflow int; 50000 by 50000 would
            // exceed the int range.
            if ((long) width * height > (long) otherWidth * otherHeight) {
                result = 1;
            } else if ((long) width * height == (long) otherWidth * otherHeight) {
                result = 0;
            } else {
                result = -1;
            }
            if (result == 0) {
                return 0;
            }
            return result > 0 ? 1 : -1;
        }
    }

    /**
     * Runs after each fade-out of the countdown number: it decrements and restarts the scale-up
     * while more than one second is left, otherwise it removes the overlay and starts recording.
     * From 3 it shows 3, 2 and 1, then starts.
     */
    public class FadeOutAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (countDown > 1) {
                countDown = countDown - 1;
                countDownText.setText(String.valueOf(countDown));
                countDownText.startAnimation(scaleUpAnimation);
                return;
            }
            // Removal must come first so the countdown overlay does not appear in the recording.
            windowManager.removeView(countDownView);
            startRecordingFlow();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Audio-only recording reusing the service's mediaRecorder field: construction schedules
     * startRecording and the record panel after 110 ms on the main thread. stopRecording later
     * reads filePath to find the file.
     */
    public class AudioRecorder {
        public final DateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss'.aac'", Locale.US);
        /**
         * Starts empty, so stopRecording's empty check skips recorders that never reached prepare.
         */
        public String filePath = "";

        public AudioRecorder() {
            Observable.timer(110L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Long>() {
                @Override
                public void onNext(Long value) {
                    try {
                        startRecording();
                        showRecordPanel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }

        /**
         * Registers the audio file in MediaStore without a MIME type; the caller catches failures.
         */
        public Uri insertAudio(File file, String title) {
            ContentValues values = new ContentValues(2);
            values.put("title", title);
            values.put("_data", file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        /**
         * Builds a timestamped .aac path in the audio directory and registers it; the path is
         * returned even if registration fails.
         */
        public final String createAudioPath() throws PackageManager.NameNotFoundException {
            String directory = StorageUtils.getAudioDirectory();
            String fileName = fileNameFormat.format(new Date());
            File file = new File(directory + fileName);
            file.setWritable(true);
            file.setReadable(true);
            try {
                insertAudio(file, file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file.getAbsolutePath();
        }

        public String getFilePath() {
            return filePath;
        }

        /**
         * Configures mediaRecorder for AAC audio in an MPEG-4 container at 44.1 kHz and 96 kbps,
         * sets the output file and prepares it. When the microphone probe fails no source or
         * encoder is set. A probe that throws counts as available. An IOException from prepare
         * shows the save-permission toast.
         */
        public final void prepare() {
            boolean audioAvailable;
            try {
                audioAvailable = isAudioAvailable();
            } catch (Throwable e) {
                e.printStackTrace();
                audioAvailable = true;
            }
            if (audioAvailable) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (audioAvailable) {
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioEncodingBitRate(96000);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            try {
                filePath = createAudioPath();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // createAudioPath does not return null, so this check only stops when filePath has
            // been set to null elsewhere.
            if (filePath == null) {
                Toast.makeText(FloatingService.this, R.string.id_output_path_error_msg, Toast.LENGTH_LONG).show();
                return;
            }
            mediaRecorder.setOutputFile(filePath);
            try {
                mediaRecorder.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(FloatingService.this, R.string.no_permission_allow_save, Toast.LENGTH_LONG).show();
            }
        }

        public final void startRecording() {
            // Same synchronous Flowable pattern as startScreenRecording; failures other than
            // IllegalArgumentException and NullPointerException restore the bubble and drop the
            // projection and recorder.
            Flowable.create(new FlowableOnSubscribe<Void>() {
                @Override
                public void subscribe(FlowableEmitter<Void> emitter) {
                    try {
                        mediaRecorder = new MediaRecorder();
                        prepare();
                        Thread.sleep(200);
                        mediaRecorder.start();
                        // Type 5 shows the audio notification, whose tap and action both send the
                        // stop broadcast.
                        showNotification(5);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (bubbleView != null) {
                            bubbleView.setVisibility(View.VISIBLE);
                        }
                        if (mediaProjection != null) {
                            mediaProjection.stop();
                        }
                        mediaProjection = null;
                        mediaRecorder = null;
                    }
                }
            }, BackpressureStrategy.BUFFER).subscribe(new DisposableSubscriber<Void>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onNext(Void value) {
                }
            });
        }
    }

    /**
     * First half of each countdown step: the number becomes visible when scaling starts, and the
     * fade-out starts when it ends, which hands control to FadeOutAnimationListener.
     */
    public class ScaleUpAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            countDownText.startAnimation(fadeOutAnimation);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            countDownText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
