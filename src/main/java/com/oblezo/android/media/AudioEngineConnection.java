/*
 * Keeps one process-wide binding to AudioEngineService and passes the engine's remote callbacks on
 * to local listeners. startAudioService starts and binds the service. When the binding arrives,
 * connection stores the IAudioEngineService proxy, notifies the single AudioEngineListener and
 * registers the three Stub callbacks with the service. The two route callbacks pass every report
 * to each registered local callback. channelNotActiveCallback counts consecutive dead reports and
 * notifies ChannelNotActiveCallback holders once the count reaches the threshold set by
 * initDeadChannel. All state is static, so every caller shares the same service reference,
 * listener and callback lists.
 */
package com.oblezo.android.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.service.AudioEngineListener;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IAudioRouteChangedCallback;
import com.oblezo.android.media.service.IAudioRoutesCallback;
import com.oblezo.android.media.service.IRemoteServiceCallback;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;

public class AudioEngineConnection {
    private static final String TAG = "AudioEngineConnection";
    /**
     * Binder proxy set in onServiceConnected and cleared on disconnect or unbind; null means not
     * connected, and startAudioService uses that to decide whether to start.
     */
    private static IAudioEngineService service = null;
    private static AudioEngineListener listener = null;
    /**
     * Dead-channel timeout in seconds; replaced by the configured value in initDeadChannel.
     */
    private static int timeout = 10; //seconds
    /**
     * Number of consecutive not-alive reports that triggers notification; it stays 5 until
     * initDeadChannel recomputes it.
     */
    private static int max_nr_of_dead_channel_calls = 5;
    /**
     * Consecutive not-alive reports so far; any alive report and initDeadChannel reset it to 0.
     */
    public static int counter = 0;
    /**
     * Plain ArrayLists keep duplicates, so a callback added twice is notified twice, and each
     * unregister call removes only the first matching entry.
     */
    private static ArrayList<ChannelNotActiveCallback> channelNotActiveCallbackList = new ArrayList<>();
    private static ArrayList<IAudioRoutesCallback> iAudioRoutesCallbacks = new ArrayList<>();
    private static ArrayList<IAudioRouteChangedCallback> iAudioRouteChangedCallbacks = new ArrayList<>();

    public static void registerChannelNotActiveCallback(ChannelNotActiveCallback mChannelNotActiveCallback) {
        channelNotActiveCallbackList.add(mChannelNotActiveCallback);
    }

    public static void unregisterChannelNotActiveCallback(ChannelNotActiveCallback mChannelNotActiveCallback) {
        channelNotActiveCallbackList.remove(mChannelNotActiveCallback);
    }

    public static void registerIAudioRoutesCallback(IAudioRoutesCallback mIAudioRoutesCallback) {
        iAudioRoutesCallbacks.add(mIAudioRoutesCallback);
    }

    public static void unregisterIAudioRoutesCallback(IAudioRoutesCallback mIAudioRoutesCallback) {
        iAudioRoutesCallbacks.remove(mIAudioRoutesCallback);
    }

    public static void registerIAudioRouteChangedCallback(IAudioRouteChangedCallback mIAudioRouteChangedCallback) {
        iAudioRouteChangedCallbacks.add(mIAudioRouteChangedCallback);
    }

    public static void unregisterIAudioRouteChangedCallback(IAudioRouteChangedCallback mIAudioRouteChangedCallback) {
        iAudioRouteChangedCallbacks.remove(mIAudioRouteChangedCallback);
    }

    public interface ChannelNotActiveCallback {
        void channelNotActive(int channel);
    }

    /**
     * Resets the counter and flag, then derives the threshold by dividing the configured timeout
     * by the interval string resource. For example, a timeout of 10 with an interval of 2 gives 5
     * reports, and integer division makes 10 and 3 give 3. The resource must parse as an integer,
     * or Integer.valueOf throws.
     */
    public static void initDeadChannel() {

        counter = 0;                     //counter of alive TRUE or alive False consecutives
        MVPhoneCommands.channelNotActiveFlag = false;

        timeout = CmsAttributeWrapper.getInstance().getSipAlgRtpTimeout();
        int step_in_seconds = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.alg_audio_interval));//interval defined in the string resources
        max_nr_of_dead_channel_calls = timeout / step_in_seconds;
    }

    /**
     * Notifies local callbacks only when counter equals the threshold exactly, passing the channel
     * from the report that reached it. Further dead reports past the threshold do not notify again
     * until an alive report resets the count.
     */
    public static IRemoteServiceCallback channelNotActiveCallback = new IRemoteServiceCallback.Stub() {

        public void channelNotActive(int channel, boolean alive) {
            if (alive == true) counter = 0;
            else {
                AudioEngineConnection.counter++;
                if (AudioEngineConnection.counter == max_nr_of_dead_channel_calls) {
                    Log.d(TAG, "IRemoteServiceCallback channelNotActive");
                    for (ChannelNotActiveCallback mChannelNotActiveCallback : channelNotActiveCallbackList) {
                        mChannelNotActiveCallback.channelNotActive(channel);
                    }
                }
            }
        }
    };

    /**
     * Passes each route report from the service to every registered IAudioRoutesCallback in
     * registration order. A RemoteException from one of them ends the loop and propagates to the
     * binder call.
     */
    public static IAudioRoutesCallback iAudioRoutesCallback = new IAudioRoutesCallback.Stub() {
        @Override
        public void AudioRoutesWrapperCallback(int headsetAudioRoute, int speakerAudioRoute, int bluetoothAudioRoute,
                                               String bluetoothName) throws RemoteException {
            for (IAudioRoutesCallback mIAudioRoutesCallback : iAudioRoutesCallbacks) {
                mIAudioRoutesCallback.AudioRoutesWrapperCallback(headsetAudioRoute, speakerAudioRoute,
                        bluetoothAudioRoute, bluetoothName);
            }
        }
    };

    /**
     * Same relay for route-change events, passing the current route value through unchanged.
     */
    public static IAudioRouteChangedCallback iAudioRouteChangedCallback = new IAudioRouteChangedCallback.Stub() {
        @Override
        public void AudioRouteChangeWrapperCallback(int currentAURoute) throws RemoteException {
            for (IAudioRouteChangedCallback mIAudioRouteChangedCallback : iAudioRouteChangedCallbacks) {
                mIAudioRouteChangedCallback.AudioRouteChangeWrapperCallback(currentAURoute);
            }
        }
    };


    /**
     * Single binding callback shared by startAudioService and bindAudioService; unbindAudioService
     * must pass this same instance to unbindService.
     */
    private static final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Stored before the listener runs, so onServiceStart can already use getService().
            AudioEngineConnection.service = IAudioEngineService.Stub.asInterface(binder);
            if (AudioEngineConnection.listener != null)
                AudioEngineConnection.listener.onServiceStart();
            // Each registration has its own try, so a RemoteException in one is ignored and the
            // remaining registrations still run.
            try {
                /* Pass the timeout and the dead-channel callback to the audio service */
                AudioEngineConnection.service.setChannelNotActive(CmsAttributeWrapper.getInstance().getSipAlgRtpTimeout(),
                        channelNotActiveCallback);
            } catch (RemoteException e) {
            }
            try {
                AudioEngineConnection.service.registerAudioRouteChangeWrapperCallback(iAudioRouteChangedCallback);
            } catch (RemoteException e) {
            }

            try {
                AudioEngineConnection.service.registerAudioRoutesCallback(iAudioRoutesCallback);
            } catch (RemoteException e) {
            }
            Log.i("AudioEngineConnection", "AudioEngineConnection service connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i("AudioEngineConnection", "AudioEngineConnection service disconnected");
            // Clearing service lets a later startAudioService start and bind again.
            AudioEngineConnection.service = null;
        }
    };

    public static void setListener(AudioEngineListener listener) {
        AudioEngineConnection.listener = listener;
    }

    public static void removeListeners() {
        AudioEngineConnection.listener = null;
    }

    public static IAudioEngineService getService() {
        return service;
    }

    public static ServiceConnection getConnection() {
        return connection;
    }

    /**
     * Starting the service before binding keeps it running after unbind until stopService is
     * called; AcAudioManager is created at the same time.
     */
    public static void startAudioService() {
        //only start it when it does not exist
        if (service == null) {
            Context context = AndroidAdapter.getContext();
            Intent audioServiceIntent = new Intent(context, AudioEngineService.class);
            context.startService(audioServiceIntent);
            context.bindService(audioServiceIntent, connection, Context.BIND_AUTO_CREATE);
            AcAudioManager.getInstance().create();
        }
    }

    /**
     * Binds without starting the service and without creating AcAudioManager; with
     * BIND_AUTO_CREATE the service lives only while bound, unless something else started it.
     */
    public static void bindAudioService() {
        Context context = AndroidAdapter.getContext();
        Intent audioServiceIntent = new Intent(context, AudioEngineService.class);
        context.bindService(audioServiceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Destroys AcAudioManager even when not connected, and unbinds only while service is non-null.
     * Android does not call onServiceDisconnected for a client's own unbind, so service is cleared
     * here, even when unbind throws.
     */
    public static void unbindAudioService() {
        AcAudioManager.getInstance().destroy();
        Context context = AndroidAdapter.getContext();
        if (connection != null && service != null) {
            //only unbind while the service is connected
            try {
                context.unbindService(connection);
            } catch (Exception e) {
                Log.e(TAG, "Unbind service exception", e);
            }
            service = null;
        }
    }

    /**
     * Stops the started service only when a context exists; any binding and the service field are
     * left untouched.
     */
    public static void stopService() {
        Log.i("AudioEngineConnection", "stopService()");
        Context context = AndroidAdapter.getContext();
        if (context != null) {
            Log.i("AudioEngineConnection", "context.stopService()");
            Intent audioServiceIntent = new Intent(context, AudioEngineService.class);
            context.stopService(audioServiceIntent);
        }
    }
}
