/*
 * Checks the ringtone screen through its effect on Prefs2. chooseAndSave builds a fresh activity,
 * clicks one adapter row's view and then Save, after which the test reads the stored call sound
 * and the specific-ringtone flag. The second test seeds the stored list of added tones and checks
 * the titles the screen parses back out of it.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The ringtone screen from settings: the brand's own tone and the default tone are offered first,
 * and the one tapped is what Save stores for incoming calls.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneActivityTest {

    private static void chooseAndSave(int row) {
        RingtoneActivity activity = Robolectric.buildActivity(RingtoneActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ringtones_lv);
        // The row view is built by the adapter and clicked directly, so no layout pass of the list
        // is needed.
        list.getAdapter().getView(row, null, list).performClick();
        activity.findViewById(R.id.ringtone_save).performClick();
    }

    @Test
    public void theTappedToneIsStoredForCalls() {
        chooseAndSave(0);
        assertEquals(RingtoneActivity.SPECIFIC_RINGTONE, Prefs2.getString(Prefs2.PF.SIP_CALL_SOUND));
        assertEquals(Enums.BooleanExtended.TRUE, Prefs2.getEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE));

        // Row 1 must undo row 0's choice: the stored call sound becomes null and the flag becomes
        // FALSE.
        chooseAndSave(1);
        assertNull(Prefs2.getString(Prefs2.PF.SIP_CALL_SOUND));
        assertEquals(Enums.BooleanExtended.FALSE, Prefs2.getEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE));
    }

    @Test
    public void addedTonesWithAmpersandOrAtSignInTheirPathsAreRestored() {
        // Entries are joined by "@" and each pairs a content URI with a file path by "&". Both
        // paths also contain those characters, so a split on every occurrence would produce wrong
        // titles.
        Prefs2.setString(Prefs2.PF.ADDED_RINGTONES_CALL, "content://media/external/audio/media/1&/sdcard/Tom & Jerry.mp3"
                + "@content://media/external/audio/media/2&/sdcard/me@home.mp3");
        RingtoneActivity activity = Robolectric.buildActivity(RingtoneActivity.class).setup().get();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.ringtones_lv)).getAdapter();
        // The added tones are expected as the last two rows, in stored order, each titled by its
        // file name without the directory.
        int n = adapter.getCount();
        assertEquals("Tom & Jerry.mp3", ((RingtoneActivity.RingtoneHolder) adapter.getItem(n - 2)).title);
        assertEquals("me@home.mp3", ((RingtoneActivity.RingtoneHolder) adapter.getItem(n - 1)).title);
    }
}
