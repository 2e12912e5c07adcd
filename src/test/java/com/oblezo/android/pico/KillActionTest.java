/*
 * Opens two different screens, sends the kill broadcast from one and checks that both are
 * finishing. The main looper is idled before asserting so the queued broadcast reaches both
 * receivers.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The kill action broadcast closes every open screen of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class KillActionTest {

    @Test
    public void killActionClosesTheOpenScreens() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        info.killAllActivities();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(support.isFinishing());
        assertTrue(info.isFinishing());
    }
}
