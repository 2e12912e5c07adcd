/*
 * Routes audio to or from Bluetooth through Android's AudioManager, and reports whether a paired
 * device that can carry audio is present. All state is kept in static fields. init fills the
 * adapter and audio manager once. enable, close and closeBluetoothObject return early while the
 * audio manager is null, so init must run first. isA2dpEnabled reads the audio manager without
 * that check, so it also expects init to have run. closeBluetoothObject turns routing off and
 * clears both fields, so a later init fetches them again.
 */
package com.oblezo.android.pico.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.util.Set;

public class Bluetooth {

    public static String TAG = "Bluetooth";
    /**
     * Holds the last routing state, either set by enable or read back by isA2dpEnabled. Because it
     * is public and static, every caller sees the same value.
     */
    public static boolean enable = false;
    private static BluetoothAdapter bluetoothAdapter;
    private static AudioManager audioManager;

    public static void init() {
        // The guard makes repeated calls keep the existing objects. If getDefaultAdapter returned
        // null, the guard does not stop the next call, and init runs again.
        if (bluetoothAdapter != null)
            return;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static void enable(boolean mode) {
        if (audioManager == null) {
            return;
        }
        enable = mode;
        Log.d(TAG, "enable bluetooth: " + mode);

        if (mode) {
            // With A2DP already on, enabling only sets the normal mode. Otherwise it opens an SCO
            // link and then turns SCO routing on.
            if (audioManager.isBluetoothA2dpOn()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(mode);
            }
        } else {
            Log.d(TAG, "disable bluetooth");
            // With A2DP on, disabling switches to in-call mode rather than normal. Without A2DP,
            // it stops SCO first, then clears routing, then resets the mode to normal.
            if (audioManager.isBluetoothA2dpOn()) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } else {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(mode);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    public static boolean isA2dpEnabled() {
        enable = audioManager.isBluetoothA2dpOn();
        return enable;
    }

    public static void close() {
        if (audioManager == null) {
            return;
        }
        // Without A2DP this runs the full SCO teardown through enable(false). With A2DP it only
        // resets the mode and leaves the enable flag as it was.
        if (!audioManager.isBluetoothA2dpOn()) {
            enable(false);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public static boolean isAvailable() {
        boolean result = false;
        // The result stays false when there is no adapter or Bluetooth is off. Otherwise the first
        // paired device that renders audio, or is a hands-free, headset or car-audio device, makes
        // it true and stops the loop. Devices with no class are skipped.
        if (bluetoothAdapter == null) {
        } else if (!bluetoothAdapter.isEnabled()) {
        } else {
            Set<BluetoothDevice> devs = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice dev : devs) {
                BluetoothClass deviceClass = dev.getBluetoothClass();
                // no device class, ignoring
                if (deviceClass == null) continue;
                if (deviceClass.hasService(BluetoothClass.Service.RENDER)
                        || deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                        || deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                        || deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean isSupported() {
        init();
        // Starts as false, so an exception from the audio manager reports no support. The init
        // call above lets this work before any other setup.
        Boolean supported = false;
        try {
            supported = audioManager.isBluetoothScoAvailableOffCall();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supported;
    }

    static public void closeBluetoothObject() {
        // enable(false) runs only while the audio manager is set. The fields are cleared
        // afterwards so that the next init fetches fresh objects.
        if (audioManager != null) {
            enable(false);
        }
        bluetoothAdapter = null;
        audioManager = null;
    }
}
