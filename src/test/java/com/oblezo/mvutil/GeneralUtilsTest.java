package com.oblezo.mvutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

// A plain Application: the register lock needs only a context for the power service.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeneralUtilsTest {

    /** Two registrations overlap: the CPU stays on until the second one is done too. */
    @Test
    public void theRegisterLockIsHeldUntilTheLastOverlappingRegistrationReleasesIt() {
        GeneralUtils.acquireRegisterLock(RuntimeEnvironment.getApplication());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        GeneralUtils.acquireRegisterLock(RuntimeEnvironment.getApplication());

        GeneralUtils.releaseRegisterLock();
        assertTrue("held after the first release", lock.isHeld());
        GeneralUtils.releaseRegisterLock();
        assertFalse("held after the second release", lock.isHeld());
    }
}
