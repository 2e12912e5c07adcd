/*
 * Exercises Prefs2's typed keys: PF entries for plain values and PEF entries for enums and
 * JSON-stored objects, all kept in BasePrefs, which is cleared before each test. The first test
 * writes one of each kind plus a value through Prefs, reads them back, and checks the rebuilt JSON
 * object field by field. The second covers what unset keys return and what a getter of the wrong
 * type gives.
 */
package com.oblezo.android.pico.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.pico.data.Enums;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A plain Application: the preferences need only AndroidAdapter's context, not PhApp's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Prefs2Test {

    @Before
    public void setUp() {
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        BasePrefs.clear();
    }

    @Test
    public void typedKeysStoreAndReadBackStringsEnumsAndJsonClasses() {
        Prefs2.setString(Prefs2.PF.BUILD_NUMBER, "1234");
        Prefs2.setLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC, 99L);
        Prefs2.setEnum(Prefs2.PEF.STUN_SETTING, Enums.UserControlled.USER_CONTROLLED);
        // The object is stored as JSON and rebuilt on read, so the type, id and url checked below
        // must survive that round trip.
        Prefs2.setClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE, new CommercialMessageObject(
                CommercialMessageObject.CommercialMessageType.BEZEQ, "m1", "act", "body", "title", "http://127.0.0.1/"));

        Prefs.setSPUuid("uuid-1");                                   // Prefs' accessors sit on Prefs2

        assertEquals("1234", Prefs2.getString(Prefs2.PF.BUILD_NUMBER));
        assertEquals("uuid-1", Prefs.getSPUuid());
        assertEquals(99L, Prefs2.getLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC));
        assertEquals(Enums.UserControlled.USER_CONTROLLED, Prefs2.getEnum(Prefs2.PEF.STUN_SETTING));
        // getClassJson returns Object, so the cast depends on the entry rebuilding the class it
        // was stored with.
        CommercialMessageObject o = (CommercialMessageObject) Prefs2.getClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE);
        assertEquals(CommercialMessageObject.CommercialMessageType.BEZEQ, o.getCommercialMessageType());
        assertEquals("m1", o.getId());
        assertEquals("http://127.0.0.1/", o.getUrl());
    }

    @Test
    public void defaultsAndWrongTypedCalls() {
        // With nothing stored, STUN_SETTING reads back as DISABLED rather than null, while the
        // unset JSON entry gives null.
        assertEquals(Enums.UserControlled.DISABLED, Prefs2.getEnum(Prefs2.PEF.STUN_SETTING));
        assertNull(Prefs2.getClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE));
        Prefs2.setString(Prefs2.PF.BUILD_NUMBER, "1234");
        // A value is stored under this key, yet getInt still gives -1 because the entry is
        // declared with another type.
        assertEquals(-1, Prefs2.getInt(Prefs2.PF.BUILD_NUMBER));   // not an INT entry
    }
}
