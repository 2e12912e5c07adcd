package com.ixlator.android.media.auxiliary;

/**
 * The CaptureDeviceParamsAC class represents Media capture device's parameters: device name, video orientation and usage (front\back).
 */
public class CaptureDeviceParamsAC {

    /**
     * respective to video dimensions (frame width above height)
     */
    public enum ACMVE_VIDEO_ORIENTATION {
        ACMVE_CAMERA_ORIENTATION_0,        // i.e. height above width
        ACMVE_CAMERA_ORIENTATION_90,       // i.e. width  above height
        ACMVE_CAMERA_ORIENTATION_180,      // i.e. height above width
        ACMVE_CAMERA_ORIENTATION_270       // i.e. width  above height
    }

    /**
     * Enumerator controls the direction from which the camera faces relative to device's screen
     */
    public enum ACMVE_VIDEO_CAPTURE_FACING {
        ACMVE_CAMERA_FACING_BACK,           // the camera is on the back of device;
        ACMVE_CAMERA_FACING_FRONT           // a front facing (or self facing) camera
    }

    /**
     * Device name
     */
    public String captureDeviceName = null;
    /**
     * Device orientation - values are of type ACMVE_VIDEO_ORIENTATION.
     */
    public int orientation;

    /**
     * Controls the direction from which the camera faces relative to device's screen.
     * Values are of type ACMVE_VIDEO_CAPTURE_FACING
     */
    public int facing;

}
