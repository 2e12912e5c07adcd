/*
 * Checks under Robolectric that the manifest's package and the generated R class agree: the
 * app_name id read by reflection from that package's R$string equals R.string.app_name and
 * resolves to the app's name.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void manifestAndResourcesLoad() throws Exception {
        assertEquals("com.Galvelor.android.pico", RuntimeEnvironment.getApplication().getPackageName());
        int id = (Integer) Class.forName("com.Galvelor.android.pico.R$string").getField("app_name").get(null);
        assertEquals(R.string.app_name, id);
        assertEquals("Galvelor", RuntimeEnvironment.getApplication().getString(id));
    }
}
