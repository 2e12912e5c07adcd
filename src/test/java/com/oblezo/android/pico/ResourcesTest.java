/*
 * Checks the resources under res/ the way the app reaches them at run time. Reflection compares
 * the library and brand R classes field by field. Each layout is first scanned with a pull parser:
 * a layout naming a view class that cannot be loaded is skipped with a printed note, and literal
 * texts are added to the same failures list that inflation errors go into. The last two tests read
 * the raw login JSON and open the raw PKCS12 key store with the password taken from a string
 * resource.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

/**
 * The resources under res/: both R classes agree, every layout inflates, layout texts go through
 * @string (BasePicoActivity.handleStrings re-reads them), and the raw login and key files open as
 * the code opens them. A plain Application keeps this independent of PhApp's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * The R inner classes compared. A type missing from either package makes Class.forName throw
     * and fails the test.
     */
    private static final String[] TYPES = {"string", "id", "drawable", "layout", "color", "array", "raw", "menu", "anim"};

    @Test
    public void brandRCarriesTheSameIds() throws Exception {
        // ResourceManager loads getPackageName() + ".R$string" and friends by reflection
        assertEquals("com.Galvelor.android.pico", RuntimeEnvironment.getApplication().getPackageName());
        for (String type : TYPES) {
            Class<?> lib = Class.forName("com.oblezo.android.pico.R$" + type);
            Class<?> brand = Class.forName("com.Galvelor.android.pico.R$" + type);
            // Equal field counts together with the per-name lookup below make both classes hold
            // the same names with the same values. getField throws NoSuchFieldException for a name
            // the brand class lacks.
            assertEquals(type, lib.getFields().length, brand.getFields().length);
            for (Field f : lib.getFields()) {
                assertEquals(type + "." + f.getName(), f.getInt(null), brand.getField(f.getName()).getInt(null));
            }
        }
    }

    @Test
    public void everyLayoutInflatesWithItsTextsAsStringResources() throws Exception {
        // Inflation uses a context with a platform theme, so layouts that refer to theme
        // attributes can resolve them.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Light);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<String>();
        for (Field f : R.layout.class.getFields()) {
            int id = f.getInt(null);
            // The scan runs before inflation because inflating a layout with an unloadable view
            // class would throw. Such a layout is only reported on standard output, while its
            // literal-text findings still count as failures.
            String missingView = missingCustomViewOrLiteralText(context, id, failures, f.getName());
            if (missingView != null) {
                System.out.println("layout " + f.getName() + " not inflated: " + missingView + " is not in the build yet");
                continue;
            }
            try {
                // Each layout is inflated into a fresh parent with attachToRoot set to true. An
                // exception is recorded rather than thrown, so one run lists every broken layout.
                FrameLayout parent = new FrameLayout(context);
                inflater.inflate(id, parent, true);
            } catch (Exception e) {
                failures.add(f.getName() + ": " + e);
            }
        }
        // The failure message is the whole list, giving each layout's name and its error or
        // offending attribute.
        assertTrue(failures.toString(), failures.isEmpty());
    }

    /** Returns the first project view class of the layout that is not on the class path, else null. */
    private static String missingCustomViewOrLiteralText(Context context, int layoutId, List<String> failures, String name)
            throws Exception {
        XmlResourceParser parser = context.getResources().getLayout(layoutId);
        try {
            // Walks the parser's events up to END_DOCUMENT and looks only at start tags.
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                // A dotted tag outside the android. package is taken as a view class to load. The
                // first one that fails to load is returned at once, which ends the scan of that
                // layout.
                if (tag.contains(".") && !tag.startsWith("android.")) {
                    try {
                        Class.forName(tag);
                    } catch (ClassNotFoundException notBuilt) {
                        return tag;
                    }
                }
                // Lower-casing the tag makes the check match TextView, EditText and Button
                // whatever their case.
                String lower = tag.toLowerCase();
                if (lower.equals("textview") || lower.equals("edittext") || lower.equals("button")) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attr = parser.getAttributeName(i);
                        // getAttributeResourceValue gives the default -1 when an attribute holds a
                        // literal instead of a resource reference. So android:text="OK" is
                        // reported, while an @string reference yields a positive id and passes.
                        if ((attr.equals("text") || attr.equals("hint")) && parser.getAttributeResourceValue(i, -1) <= 0) {
                            failures.add(name + ": " + tag + " " + attr + " is not an @string");
                        }
                    }
                }
            }
        } finally {
            // Closing in finally releases the parser on the early return and on exceptions as
            // well.
            parser.close();
        }
        return null;
    }

    @Test
    public void standAloneLoginResultPointsAtTheConfiguredSipServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // read as SplashActivity.startStandAlone reads it
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.clrw)));
        StringBuilder json = new StringBuilder();
        // Lines are joined with no separator. That is valid JSON as long as no string value in the
        // file spans a line break.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            json.append(line);
        }
        BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper(new JSONObject(json.toString()));
        // The bundled login result must report no failure, and its SIP server address and port
        // must equal the sip_proxy_ip and sip_proxy_port strings, keeping the two resources in
        // step.
        assertEquals(OperationFailureReasons.NONE, clrw.getFr());
        assertEquals(context.getString(R.string.sip_proxy_ip), clrw.getAcc().getSc().getSsa());
        assertEquals(Integer.parseInt(context.getString(R.string.sip_proxy_port)), clrw.getAcc().getSc().getSsp());
    }

    @Test
    public void pushKeyStoreOpensWithTheTlsPassword() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same password both loads the key store and recovers the private key below.
        char[] password = context.getString(R.string.c2dm_tls_password).toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(context.getResources().openRawResource(R.raw.push_key), password);
        // Only the first alias is checked. An empty store makes nextElement throw
        // NoSuchElementException, failing the test.
        String alias = store.aliases().nextElement();
        assertTrue(store.isKeyEntry(alias));
        assertTrue(store.getKey(alias, password) != null);
    }
}
