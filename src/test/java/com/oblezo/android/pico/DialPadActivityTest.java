/*
 * Drives the dial pad screen through clicks on its key views under Robolectric and checks the
 * number field and the country flag views. Each test builds a fresh activity with setup(), so it
 * has been created, started and resumed before any key is clicked.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Typing on the dial pad: the keys build the number in the number field, and back deletes; a
 * number with a country code shows that country's flag (assets/flags, by the app's country list).
 */
@RunWith(RobolectricTestRunner.class)
public class DialPadActivityTest {

    @Test
    public void keysTypeTheNumberAndBackDeletesTheLastDigit() {
        DialPadActivity activity = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        // The expected text is the keys' characters in click order, 0, 5, 0, 1, 2, with the hash
        // key adding "#".
        int[] keys = { R.id.dialnumber_0_number_ib, R.id.dialnumber_5_number_ib, R.id.dialnumber_0_number_ib,
                R.id.dialnumber_1_number_ib, R.id.dialnumber_2_number_ib, R.id.dialnumber_hash_number_ib };
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        EditText number = (EditText) activity.findViewById(R.id.dialnumber_number_et);
        assertEquals("05012#", number.getText().toString());

        // Back removes only the last character: "05012#" becomes "05012".
        activity.findViewById(R.id.dialnumber_backbutton_down).performClick();
        assertEquals("05012", number.getText().toString());
    }

    @Test
    public void aCountryCodeShowsThatCountrysFlag() {
        DialPadActivity activity = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        // A long click on the 0 key enters "+" instead of "0", which the leading "+" in the
        // assertion below requires.
        activity.findViewById(R.id.dialnumber_0_number_ib).performLongClick(); // "+"
        for (int key : new int[] { R.id.dialnumber_9_number_ib, R.id.dialnumber_7_number_ib, R.id.dialnumber_2_number_ib }) {
            activity.findViewById(key).performClick();
        }
        assertEquals("+972", ((EditText) activity.findViewById(R.id.dialnumber_number_et)).getText().toString());
        ImageView flag = (ImageView) activity.findViewById(R.id.dialnumber_countrycodes_iv);
        // Once +972 is typed, the flag image turns visible and the text view beside it shows the
        // code ISR.
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals("ISR", ((TextView) activity.findViewById(R.id.dialnumber_countrycodes_tv)).getText().toString());
        // assets/flags/ISR.png is one solid colour
        assertEquals(Color.rgb(0x00, 0x38, 0xB8), ((BitmapDrawable) flag.getBackground()).getBitmap().getPixel(0, 0));
    }
}
