/*
 * Switches the call screen between the call list and a video layout, and attaches local-camera and
 * remote-stream SurfaceViews to that layout through VideoEngine on channel 0. The static
 * videoStateByUser is shared by all instances and reset by initVideoStateByUser. It decides
 * whether the camera may be connected and which icon the stop-send button shows. Views are
 * detached in onPause and reattached in onResume. Every connect creates a fresh SurfaceView, so
 * the code pairs each connect with an earlier disconnect that removes the previous view. A
 * reinvite callback is registered in onCreate and unregistered in onDestroy, and its responses are
 * applied through the inherited handler.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class VideoBaseActivity extends BaseCallActivity {

    public enum VideoStateByUser {
        OPTION_ENABLED_USER_ENABLED,
        OPTION_ENABLED_USER_DISABLED,
        OPTION_DISABLED,
        ;
    }
    /**
     * Static, so the choice outlives any single activity instance; the default allows video but
     * keeps the local camera off until the user turns it on.
     */
    public static VideoStateByUser videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
    private static final String TAG = "VideoBaseActivity";
    private ImageView startVideoBtn;
    private ImageView switchBtn;
    private ImageView stopSendBtn;
    private SurfaceView localSurfaceView;
    private SurfaceView remoteSurfaceView;
    private CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;

    private int channel = 0;
    /**
     * Counts calls to resumeCameraConnection, from both onResume and reinvite responses, and picks
     * the connect order.
     */
    private int onResumeCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        CallBackHandler.registerReiniviteCallback(reiniviteCallback);
        // Any state other than OPTION_DISABLED opens the video layout straight away.
        switchCallVideoView(videoStateByUser != VideoStateByUser.OPTION_DISABLED);
        setCurrectLayout();

        initVideoGUI();
        Log.d(TAG, "onCreate end");

    }

    protected void switchCallVideoView(boolean useVideoView) {
        Log.d( TAG, "VideoStateByUser: " + videoStateByUser );
        View callingView = findViewById(R.id.linearlayout_call_list);
        View videoView = findViewById(R.id.video_layout);
        this.useVideoView = useVideoView;
        if( useVideoView ){
            // The proximity-sensor screen lock is released only on the video branch.
            LockManager.releaseProximitySensorScreenLock();
            callingView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        } else {
            callingView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
    }

    private void initVideoGUI() {
        Log.d(TAG, "initVideoGUI");

        startVideoBtn = (ImageView) findViewById(R.id.start_video_iv);
        // When video is off in preferences, the button keeps its layout visibility and gets no
        // listener.
        if( Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED) ){
            startVideoBtn.setVisibility( View.VISIBLE );
            startVideoBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
                    // Only the state changes here; reiniviteCallback rebuilds the views when a
                    // reinvite response arrives.
                    MVPhoneCommands.reinviteWithVideo(MVPhoneCommands.getCurrentSession());
                }
            });
        }

        switchBtn = (ImageView) findViewById(R.id.switch_video_Button);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchCamera();
            }
        });

        stopSendBtn = (ImageView) findViewById(R.id.stop_send_video_Button);
        stopSendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turning sending off disconnects only the camera, so the remote stream keeps
                // playing. Any other state, including OPTION_DISABLED, becomes USER_ENABLED; the
                // remote view is torn down and rebuilt after the camera, the same order
                // switchCamera uses.
                if( videoStateByUser == VideoStateByUser.OPTION_ENABLED_USER_ENABLED ) {
                    videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
                     disconnectCamera();
                } else {
                    videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
                    disconnectRemote();
                    connectCamera();
                    connectRemote();
                }
                updateStopSendButton();
            }
        });
        updateStopSendButton();
    }
    private void updateStopSendButton() {
        // OPTION_DISABLED matches neither branch and leaves the current background in place.
        if( videoStateByUser == VideoStateByUser.OPTION_ENABLED_USER_ENABLED ) {
            stopSendBtn.setBackgroundDrawable( getResources().getDrawable(R.drawable.icon_close_video) );
        }

        if( videoStateByUser == VideoStateByUser.OPTION_ENABLED_USER_DISABLED ) {
            stopSendBtn.setBackgroundDrawable( getResources().getDrawable(R.drawable.icon_show_video) );
        }
    }

    @Override
    protected void onDestroy() {
        CallBackHandler.unregisterReiniviteCallback(reiniviteCallback);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is attached while video is disabled, so there is nothing to detach here or
        // reattach on resume.
        if( videoStateByUser != VideoStateByUser.OPTION_DISABLED ) {
            Log.d(TAG, "Video activity paused");
            disconnectCamera();
            disconnectRemote();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if( videoStateByUser != VideoStateByUser.OPTION_DISABLED ) {

            Log.d(TAG, "Video activity resumed");
            resumeCameraConnection();
        }
    }

    protected void resumeCameraConnection() {
        // Calls 0 and 1 connect the camera before the remote view, and from call 2 on the order is
        // reversed. For example, the onResume after onCreate is call 0, a following reinvite
        // response is call 1, and the next resume after a pause is call 2.
        if (onResumeCounter < 2 ) {
            Log.d(TAG, "first resume: " + onResumeCounter);
            connectCamera();
            connectRemote();
        }
        else {
            Log.d(TAG, "second resume: " + onResumeCounter);
            connectRemote();
            connectCamera();
        }
        onResumeCounter++;
    }

    /**
     * Both views are detached before facing flips, because connectCamera applies facing through
     * VideoEngine.setCamera only when it reattaches.
     */
    protected void switchCamera() {
        disconnectCamera();
        disconnectRemote();
        if (facing == CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK)
            facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
        else
            facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK;

        connectCamera();
        connectRemote();

    }

    protected void disconnectRemote() {
        try {
            Log.d(TAG, "disconnectRemote");
            // Engine errors are logged and swallowed so that the view is still removed from the
            // layout.
            VideoEngine.disconnectRemoteStreamFromView(channel);
        } catch (Exception e) {
            Log.e(TAG, "disconnectRemote error: " + e);
        }
        LinearLayout remoteViewLL = (LinearLayout) findViewById(R.id.remote_video_layout);
        remoteViewLL.removeView(remoteSurfaceView);
    }

    protected void disconnectCamera() {
        try {
            Log.d(TAG, "disconnectCamera");
            VideoEngine.disconnectCameraFromView(channel);
        } catch (Exception e) {
            Log.e(TAG, "disconnectCamera error: " + e);
        }
        LinearLayout localViewLL = (LinearLayout) findViewById(R.id.local_video_layout);
        localViewLL.removeView(localSurfaceView);
    }
    protected void connectRemote() {
        try {
            Log.d(TAG, "connectRemote");
            LinearLayout remoteViewLL = (LinearLayout) findViewById(R.id.remote_video_layout);
            remoteSurfaceView = new SurfaceView(this);
            VideoEngine.connectRemoteStreamToView(channel, remoteSurfaceView);
            // The view is added to the layout only after the engine accepts it; on an exception
            // nothing is added.
            remoteViewLL.addView(remoteSurfaceView);
        } catch (Exception e) {
            Log.e(TAG, "connectRemote error: " + e);
        }
    }
    protected void connectCamera() {
        // The camera is attached only while the user has video enabled; in other states only the
        // remote stream is shown.
        if( videoStateByUser != VideoStateByUser.OPTION_ENABLED_USER_ENABLED ) {
            Log.d(TAG, "don't connectCamera");
            return;
        }
        try {
            Log.d(TAG, "connectCamera");
            VideoEngine.setCamera(channel, facing);
            LinearLayout localViewLL = (LinearLayout) findViewById(R.id.local_video_layout);
            localSurfaceView = new SurfaceView(this);
            int display_mode = getResources().getConfiguration().orientation; // Landscape =2 ,portrite = 1
            boolean landscape = false;
            // Configuration.ORIENTATION_LANDSCAPE becomes the landscape flag that VideoEngine uses
            // for the preview; any other orientation passes false.
            if (display_mode==android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                landscape = true;
            VideoEngine.connectCameraToView(channel, localSurfaceView, landscape);
            localViewLL.addView(localSurfaceView);
        } catch (Exception e) {
            Log.e(TAG, "connectCamera error: " + e);
        }
    }

    private final CallBackHandler.ReiniviteCallback reiniviteCallback = new CallBackHandler.ReiniviteCallback() {
        @Override
        public void reinviteResponse(final boolean isOutgoingcall, final boolean isVideoEnabled) {
            // Applied on the handler, and responses without video change nothing. An outgoing call
            // sends the camera at once. An incoming call shows the remote stream with the camera
            // off until the user taps stop-send. Views are then rebuilt, and the resume counter
            // advances.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isVideoEnabled) {
                        return;
                    }
                    if (isOutgoingcall) {
                        videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
                    } else {
                        videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
                    }
                    switchCallVideoView(true);
                    disconnectCamera();
                    disconnectRemote();
                    resumeCameraConnection();
                    updateStopSendButton();
                }
            });
        }
    };

    /**
     * Sets the shared state from the VIDEO_ENABLED preference: user-disabled when video is
     * allowed, OPTION_DISABLED otherwise.
     */
    public static void initVideoStateByUser() {
        if( Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED) )
            VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
        else
            VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_DISABLED;
    }

}
