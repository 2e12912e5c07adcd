/*
 * Tests BasePrefs' static store. Typed values read back, and neither keys nor string values appear
 * as plain text in the new store. Old plain values move over in updateToEncrypt, and an object
 * saved with putClass comes back with its list and enum fields. Each test starts from
 * BasePrefs.clear, and the two SharedPreferences fields are read by reflection to look at what is
 * actually stored.
 */
package com.oblezo.android.pico.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

// A plain Application: the preferences need only AndroidAdapter's context, not PhApp's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BasePrefsTest {

    @Before
    public void setUp() {
        // init comes first so BasePrefs has a context; clear then empties whatever an earlier test
        // stored.
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        BasePrefs.clear();
    }

    /**
     * Reads a static SharedPreferences field of BasePrefs by name; get takes null because the
     * field is static.
     */
    private static SharedPreferences store(String name) throws Exception {
        Field f = BasePrefs.class.getDeclaredField(name);
        f.setAccessible(true);
        return (SharedPreferences) f.get(null);
    }

    @Test
    public void valuesReadBackAndKeysAndStringsAreStoredEncrypted() throws Exception {
        BasePrefs.putString("USER_NAME", "alice@example");
        BasePrefs.putInt("PORT", 5060);
        BasePrefs.putStringList("CODECS", Arrays.asList("PCMU", "G729"));
        BasePrefs.putEnum("STATE", Thread.State.BLOCKED);

        assertEquals("alice@example", BasePrefs.getString("USER_NAME"));
        assertEquals(5060, BasePrefs.getInt("PORT"));
        assertEquals(Arrays.asList("PCMU", "G729"), BasePrefs.getStringList("CODECS"));
        assertEquals(Thread.State.BLOCKED, BasePrefs.getEnum("STATE", Thread.State.class));
        assertNull(BasePrefs.getString("MISSING"));

        // Takes the raw map of the new store, in which neither the key names nor the user name may
        // show.
        String raw = store("sharedPreferencesNew").getAll().toString();
        assertFalse(raw, raw.contains("USER_NAME"));
        assertFalse(raw, raw.contains("alice"));
        assertFalse(raw, raw.contains("PORT"));
    }

    @Test
    public void oldPlainPreferencesMoveToTheEncryptedStore() throws Exception {
        SharedPreferences old = store("sharedPreferencesOld");
        // commit writes synchronously, so the old values are present when the migration reads
        // them.
        old.edit().putString("SERVER", "127.0.0.1").putBoolean("ENABLED", true).putLong("SINCE", 42L).commit();

        BasePrefs.updateToEncrypt();

        assertEquals("127.0.0.1", BasePrefs.getString("SERVER"));
        assertEquals(true, BasePrefs.getBoolean("ENABLED"));
        assertEquals(42L, BasePrefs.getLong("SINCE"));
        // The migration leaves the old store empty.
        assertEquals(0, old.getAll().size());
    }

    @Test
    public void oldFloatValuesKeepTheirValueInTheEncryptedStore() throws Exception {
        store("sharedPreferencesOld").edit().putFloat("VOLUME", 0.5f).commit();

        BasePrefs.updateToEncrypt();

        // 0.5f must still be present as a Float value in the new store after the move.
        assertTrue(store("sharedPreferencesNew").getAll().containsValue(0.5f));
    }

    /**
     * A public class with public fields and an implicit no-argument constructor; its ArrayList and
     * enum fields are what the round trip checks.
     */
    public static class Saved {
        public ArrayList<String> codecs = new ArrayList<String>();
        public Thread.State state = Thread.State.NEW;
    }

    @Test
    public void aSavedObjectKeepsItsArrayListAndEnumFields() {
        Saved saved = new Saved();
        saved.codecs.add("PCMU");
        saved.state = Thread.State.BLOCKED;
        BasePrefs.putClass("SAVED", saved);

        Saved back = (Saved) BasePrefs.getClass("SAVED");
        assertEquals(Arrays.asList("PCMU"), back.codecs);
        assertEquals(Thread.State.BLOCKED, back.state);
    }
}
