/*
 * Signs in with SettingsSignedInTest's helpers, finds the device this sign-in registered for the
 * user on the CMS, deletes it from the app management screen, and polls until the CMS no longer
 * has that device. The app's services and both servers are stopped in finally.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SettingsActivity;
import com.oblezo.standin.cms.CmsStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testsupport.Kamailio;

/**
 * App management of a signed-in app: deleting the device (uninstall service for device) removes
 * the device from the user's account on the CMS.
 */
@RunWith(AppStart.OwnSandbox.class)
public class UninstallDeviceTest {

    @Test
    public void deleteDeviceRemovesItFromTheAccount() throws Throwable {
        AppStart start = new AppStart();
        Kamailio kamailio = new Kamailio();
        CmsStandInServer cms = new CmsStandInServer();
        try {
            CmsStandInServer.User user = SettingsSignedInTest.signIn(start, kamailio, cms);
            String device = null;
            // Devices are matched on the same user object; if several belong to the user the last
            // one is kept, and if none does, device stays null.
            for (CmsStandInServer.Device d : cms.getDevices())
                if (d.user == user)
                    device = d.uuid;
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            Activity manage = SettingsSignedInTest.appManagement(settings);
            manage.findViewById(R.id.Button_delete_device).performClick();
            SettingsSignedInTest.press(manage.getString(R.string.delete_confirm_popup_proceed));
            long end = System.currentTimeMillis() + 30000;
            // nextScreen with 100 ms only pumps the main looper here; the CMS is polled for up to
            // 30 s.
            while (cms.getDevice(device) != null && System.currentTimeMillis() < end)
                SettingsSignedInTest.nextScreen(manage, 100);
            assertNull(cms.getDevice(device));
        } finally {
            start.stopServices();
            cms.stop();
            kamailio.stop();
        }
    }
}
