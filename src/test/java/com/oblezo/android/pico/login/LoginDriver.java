/*
 * Lets a test step through login screens under Robolectric, which neither starts requested
 * activities nor runs services on its own. start builds an activity and makes it current, and
 * await, type, click and loadPage all search that activity. follow takes the next activity intent
 * the app queued and starts it. Every wait polls for up to 30 seconds through pump, which idles
 * the main looper and runs queued GCMIntentService intents, so push registration and background
 * callbacks keep progressing. The dialog helpers read or press the latest dialog.
 */
package com.oblezo.android.pico.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.oblezo.android.pico.resource.ResourceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives a vendor's login screens as a user does: starts a screen, types, clicks, waits for the
 * screen the app asks for next (playing the activity manager for the intents the app sends).
 */
public class LoginDriver {

    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Set by start and follow, and by tests that go back to an earlier screen. The instance
     * methods throw if it is null.
     */
    public Activity current;

    public LoginDriver() {
        // Setting the system property login.log sends Robolectric and app logs to standard output
        // at debug level.
        if (Boolean.getBoolean("login.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            com.oblezo.mvutil.Log.setLogLevel(com.oblezo.mvutil.Log.DEBUG);
            com.oblezo.mvutil.Log.setLogOutput(com.oblezo.mvutil.Log.LogOutput.ONLY_NATIVE);
        }
    }

    /** The app's own run-time string override (the sto of ResourceManager), as a language file sets it. */
    public static void overrideStrings(String... nameValues) {
        ResourceManager strings = ResourceManager.getInstance();
        // Reads the override for the local language and makes it current before the pairs are set,
        // then saves it, so the app's later string reads see the new values. An odd number of
        // arguments throws ArrayIndexOutOfBoundsException at the last name.
        strings.setCurrentSto(strings.readSto(ResourceManager.getLocalLanguage()));
        for (int i = 0; i < nameValues.length; i += 2)
            strings.setStringValue(nameValues[i], nameValues[i + 1]);
        strings.saveSto();
    }

    /** The push registration SplashActivity starts before the login screen (through the GCM stand-in). */
    public static void registerPush() throws Exception {
        final com.oblezo.android.pico.gcm.GCMWrapper gcm = com.oblezo.android.pico.gcm.GCMWrapper.getInstance();
        gcm.initGCM(RuntimeEnvironment.getApplication().getString(com.oblezo.android.pico.R.string.c2dm_sender_id));
        // pump, called inside waitUntil, runs the GCMIntentService intent that completes
        // registration.
        waitUntil(new Condition() {
            public boolean met() {
                return gcm.isRegistered();
            }
        });
    }

    public <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views exist
        // on return.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        current = activity;
        return activity;
    }

    /** Runs the main looper; the push registration (the GCM stand-in's intent to the app's GCMIntentService) is delivered. */
    public static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Drains every queued service intent. Only GCMIntentService intents are run, through
        // startCommand; the rest are dropped.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() != null && service.getComponent().getClassName().endsWith(".GCMIntentService"))
                Robolectric.buildService(com.Galvelor.android.pico.GCMIntentService.class, service).create().startCommand(0, 1);
        }
    }

    public static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            // The condition is tried before each deadline check, so it always runs at least once.
            // A timeout fails the test with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            Thread.sleep(20);
        }
    }

    /** Waits until the view is on the current screen and shown, with no progress dialog over it. */
    public View await(final int id) throws Exception {
        waitUntil(new Condition() {
            public boolean met() {
                View v = current.findViewById(id);
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A view covered by a showing progress dialog of the current activity does not
                // count, so clicks wait until that screen's background work ends. A progress
                // dialog owned by another activity does not block.
                return v != null && v.isShown()
                        && !(dialog instanceof android.app.ProgressDialog && dialog.isShowing() && ownerOf(dialog) == current);
            }
        });
        return current.findViewById(id);
    }

    private static Activity ownerOf(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        // Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
        // wrapper. Returns null when no activity is found.
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity))
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    public void type(int id, String text) throws Exception {
        ((EditText) await(id)).setText(text);
    }

    public void click(int id) throws Exception {
        await(id).performClick();
        // Pumping after the click lets the work the click posts run before the next step.
        pump();
    }

    /** Waits for the app to ask for an activity of the given class (others asked for on the way are skipped) and returns its intent. */
    public static Intent awaitStarted(final Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitUntil(new Condition() {
            public boolean met() {
                Intent next;
                // Started-activity intents are consumed as they are checked, so intents for other
                // classes queued before the wanted one are lost. A later awaitStarted for one of
                // them would time out.
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                        found[0] = next;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits for the app to ask for the activity and starts it. */
    public <T extends Activity> T follow(Class<T> type) throws Exception {
        // Starts the activity with the app's own intent, so its extras reach the new activity.
        return start(type, awaitStarted(type));
    }

    /** The terms and conditions screen (upcwebdialog): its page finishes loading, the user presses accept. */
    public void acceptTerms() throws Exception {
        loadPage(com.oblezo.android.pico.R.id.upcdialog_webView);
        click(com.oblezo.android.pico.R.id.upcdialog_btn2);
    }

    /** The page of the screen's web view finishes loading (Robolectric's WebView loads nothing). */
    public void loadPage(final int webViewId) throws Exception {
        waitUntil(new Condition() {
            public boolean met() {
                return current.findViewById(webViewId) != null;
            }
        });
        android.webkit.WebView page = (android.webkit.WebView) current.findViewById(webViewId);
        // Calls the client's onPageFinished with the last URL the view was asked to load, since no
        // page actually loads.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        pump();
    }

    /** Presses the button of the latest dialog that has the given text. */
    public static void clickDialogButton(final String text) throws Exception {
        waitUntil(new Condition() {
            public boolean met() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
                    return false;
                // Checks the positive, negative and neutral buttons in that order and presses the
                // first whose text matches exactly.
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    android.widget.Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && text.equals(button.getText().toString())) {
                        button.performClick();
                        pump();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is an AlertDialog subclass, so it is excluded here. null means the latest
        // dialog carries no message.
        return dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog)
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    public static void awaitMessage(final String expected) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Unlike waitUntil, this loop ends quietly at the deadline, and the assertEquals after it
        // reports both the expected and the actual message.
        while (!expected.equals(latestMessage()) && System.currentTimeMillis() < end) {
            pump();
            Thread.sleep(20);
        }
        org.junit.Assert.assertEquals(expected, latestMessage());
    }
}
