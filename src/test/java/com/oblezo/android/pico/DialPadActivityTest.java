package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Typing on the dial pad: the keys build the number in the number field, and back deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class DialPadActivityTest {

    @Test
    public void keysTypeTheNumberAndBackDeletesTheLastDigit() {
        DialPadActivity activity = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        int[] keys = { R.id.dialnumber_0_number_ib, R.id.dialnumber_5_number_ib, R.id.dialnumber_0_number_ib,
                R.id.dialnumber_1_number_ib, R.id.dialnumber_2_number_ib, R.id.dialnumber_hash_number_ib };
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        EditText number = (EditText) activity.findViewById(R.id.dialnumber_number_et);
        assertEquals("05012#", number.getText().toString());

        activity.findViewById(R.id.dialnumber_backbutton_down).performClick();
        assertEquals("05012", number.getText().toString());
    }
}
