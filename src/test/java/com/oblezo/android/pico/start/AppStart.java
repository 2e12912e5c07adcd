/*
 * Runs the app's whole start inside a Robolectric sandbox, with this class acting as Android's
 * activity manager. launch resolves the launcher activity; startActivity builds each activity and
 * walks it through its lifecycle; pump keeps idling the main looper while draining the activities
 * and services the app asked to start. The scenario methods (run, runStandAlone, runShare) start
 * the servers, point the app at them through overrideStrings, then call login, awaitRegistered,
 * call, standby, pushCall or share in turn, each waiting by pumping until a condition holds or a
 * deadline passes. They share the current activity, the controller stack, the started services and
 * the Result that screen and awaitFarEnd fill in.
 */
package com.oblezo.android.pico.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.miniphone.FarEndPhone;
import com.oblezo.standin.cms.CmsStandInServer;

import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;

import testsupport.CmsTestRunner;
import testsupport.Kamailio;
import testsupport.Prosody;

/**
 * The app's start, run under Robolectric as Android runs it: the Application of the manifest
 * (BrandApp) is made by Robolectric before {@link #start}; the driver then launches the manifest's
 * launcher activity and plays the activity manager, starting each activity and service the app
 * asks for. It types the user name and password into the login screen of the configured vendor,
 * waits for the registered state on the main screen, calls a second account from the dial pad and
 * hangs up. Every screen reached is printed with its visible texts. The servers (kamailio, prosody, the
 * CMS stand-in of stubs/, and the far end, a second
 * com.oblezo.miniphone.Phone registered as bob) are started here and stopped at the end.
 *
 * CmsTestRunner is Robolectric with the hessian jar loaded once (the CMS stand-in serves Hessian too);
 * OwnSandbox gives each start class a fresh sandbox.
 *
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Dstart.mode=standalone for the stand-alone mode, -Dstart.mode=push for a start by an
 * incoming call push, -Dstart.mode=share for content sharing)
 */
@RunWith(AppStart.OwnSandbox.class)
public class AppStart {

    /**
     * CmsTestRunner with a Robolectric sandbox of the test class's own: the app keeps its state in
     * static fields, which a sandbox shared with another start would carry over, whereas each
     * start on a device begins in a fresh process.
     */
    public static class OwnSandbox extends CmsTestRunner {
        public OwnSandbox(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The added entry is built from the declaring class's name, so each start class gets a
            // configuration that differs from every other start class's. Robolectric reuses a
            // sandbox only for an equal configuration, so this is what keeps one class's static
            // app state out of another's sandbox.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("sandbox.of." + method.getDeclaringClass().getName())
                    .build();
        }
    }

    /** What the start reached. */
    public static class Result {
        /**
         * One line per call to screen, in call order, in the same "class [texts]" form that is
         * printed.
         */
        public final List<String> screens = new ArrayList<String>();
        /**
         * Each event text that awaitFarEnd got from the far end, in the order they arrived.
         */
        public final List<String> farEnd = new ArrayList<String>();
        /**
         * Set true by awaitRegistered, then overwritten in the scenarios' finally blocks with the
         * engine's state at the end. It stays false if the engine cannot be reached.
         */
        public boolean registered;
        /**
         * Set only by awaitRegistered, after it has waited up to 30 s for the chat connection.
         */
        public boolean chatConnected;
        /**
         * Null when the scenario ran to its end; otherwise the class of the current activity (or
         * "-" when none) followed by the throwable.
         */
        public String stoppedAt;
    }

    /**
     * The far end checks the caller against USER: call fails unless the incoming event text ends
     * with it.
     */
    static final String USER = Kamailio.ALICE;
    static final String PASSWORD = Kamailio.ALICE_PASSWORD;
    static final String CALLEE = Kamailio.BOB;

    @Test
    public void start() throws Exception {
        // An unset or unknown start.mode falls through to run without a push, which is the login,
        // register and call scenario.
        if ("standalone".equals(System.getProperty("start.mode")))
            runStandAlone(System.out);
        else if ("share".equals(System.getProperty("start.mode")))
            runShare(System.out);
        else
            run(System.out, "push".equals(System.getProperty("start.mode")));
    }

    /**
     * The stand-alone mode: stand_alone_enable set to 1 through the app's own string override (the
     * language file (sto) of ResourceManager, which a downloaded language file sets the same way);
     * the account comes from R.raw.clrw, and no server is started.
     */
    public static Result runStandAlone(PrintStream out) throws Exception {
        Result result = new Result();
        AppStart start = new AppStart(out, result);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // This must come before launch, because the app reads its stored language file when it
            // starts.
            overrideStrings("stand_alone_enable", "1");
            out.println("[start] stand-alone mode, no server");
            wifiOnLoopback(app);
            start.launch(app);
            long end = System.currentTimeMillis() + 30000;
            // Either screen counts as reached, because in stand-alone mode the account may need
            // setting up before the main tabs appear.
            while (!start.isCurrent("com.oblezo.android.pico.login.PicoStartTab")
                    && !start.isCurrent("com.oblezo.android.pico.AccountActivity")) {
                start.pump(100);
                if (System.currentTimeMillis() > end)
                    throw new IllegalStateException("main screen not reached");
            }
            // One more second of pumping lets the screen finish its delayed work before its texts
            // are printed.
            start.pump(1000);
            start.screen(start.current);
        } catch (Throwable t) {
            // Failures are recorded rather than rethrown, so the registration state is still read
            // and the services still destroyed in finally.
            result.stoppedAt = (start.current == null ? "-" : start.current.getClass().getName()) + ": " + t;
            out.println("[start] stopped at " + result.stoppedAt);
            t.printStackTrace(out);
        } finally {
            try {
                result.registered = start.registered();
            } catch (Throwable t) {
                // the engine is not in the build
            }
            out.println("[start] registration state: " + (result.registered ? "registered" : "not registered"));
            // No servers run in this mode, so destroying the app's services is the only cleanup.
            start.stopServices();
        }
        return result;
    }

    /** What the content sharing mode reached: the content id and token bob got, and the bytes. */
    public static class Shared {
        public String contentId;
        public String accessToken;
        public byte[] uploaded;
        public byte[] downloaded;
    }

    static final String IMEI = "356938035643809";

    /**
     * The content sharing mode: a CMMS build (vendor PEERLESS, cmms_enable, content_sharing_enable
     * and the stand-ins' addresses through the app's string override), signed in by the device's
     * IMEI at the CMMS stand-in, whose login hands out kamailio's SIP account (alice, which registers)
 * and prosody's chat account. The user adds bob,
     * opens the conversation, attaches a picture of the gallery (Attach, Image) and sends it: it is
     * uploaded to the content sharing stand-in and bob (a Smack client) gets the content message;
     * he sends it back, and the app downloads the picture.
     */
    public static Shared runShare(PrintStream out) throws Exception {
        Result result = new Result();
        Shared shared = new Shared();
        Application app = RuntimeEnvironment.getApplication();
        Prosody prosody = new Prosody();
        Kamailio kamailio = new Kamailio();
        com.oblezo.standin.cmms.CmmsStandInServer cmms = new com.oblezo.standin.cmms.CmmsStandInServer(Prosody.DOMAIN);
        com.oblezo.standin.cs.CsStandInServer cs = new com.oblezo.standin.cs.CsStandInServer(app.getString(R.string.content_sharing_end_point));
        org.jivesoftware.smack.XMPPConnection bob = null;
        AppStart start = new AppStart(out, result);
        try {
            prosody.start();
            kamailio.start();
            testsupport.HostMediaStore.install();
            cmms.setXmppServer(Prosody.HOST, prosody.port());
            cmms.setSipServer(Kamailio.HOST, kamailio.port());
            com.oblezo.standin.cmms.CmmsStandInServer.Subscriber alice = cmms.addSubscriber("+15550001");
            alice.imei = IMEI;
            alice.userName = Prosody.ALICE;
            alice.password = Prosody.ALICE_PASSWORD;
            cmms.setLanguageFile(app.getString(R.string.default_domain_name), "en", 1, "<strings/>");
            cmms.start(0);
            // the operator's content sharing server knows the CMMS accounts
            cs.addUser(alice.userName, alice.password);
            cs.start(0);
            overrideStrings("vendor", "PEERLESS", "cmms_enable", "1", "content_sharing_enable", "1",
                    "content_sharing_port", String.valueOf(cs.getPort()));
            // cmms_urls is a string list, not a single string, so it goes straight into the sto's
            // string arrays and is saved a second time.
            ResourceManager.getInstance().getCurrentSto().getStringArrayList().put("cmms_urls",
                    java.util.Arrays.asList("http://" + Prosody.HOST + ":" + cmms.getPort()));
            ResourceManager.getInstance().saveSto();
            out.println("[start] content sharing mode: prosody on " + Prosody.HOST + ":" + prosody.port() + ", CMMS stand-in on "
                    + cmms.getPort() + ", content sharing stand-in on " + cs.getPort());
            // The device id is set before launch, so the app reads this IMEI when it signs in.
            shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
            wifiOnLoopback(app);

            start.launch(app);
            start.awaitView(R.id.continue_btn, 30000);
            start.screen(start.current);
            out.println("[start] continue");
            start.current.findViewById(R.id.continue_btn).performClick();
            start.awaitCurrent("com.oblezo.android.pico.login.PicoStartTab", 30000);
            start.pumpUntil("not registered", start::registered);
            out.println("[start] registration state: registered (the CMMS account at kamailio " + kamailio.port() + ")");
            // Bob connects only after the app's chat is up, so the app is online when the contact
            // is added and messages flow.
            start.pumpUntil("chat not connected", start::chatConnected);
            out.println("[start] chat (XMPP) connected");
            org.jivesoftware.smack.ConnectionConfiguration config = new org.jivesoftware.smack.ConnectionConfiguration(Prosody.HOST,
                    prosody.port(), Prosody.DOMAIN);
            // Prosody runs without TLS here, matching the app's side, which also has TLS turned
            // off.
            config.setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled);
            bob = new org.jivesoftware.smack.XMPPConnection(config);
            bob.connect();
            bob.login(Prosody.BOB, Prosody.BOB_PASSWORD, "buddy");
            start.share(bob, cs, shared);
        } catch (Throwable t) {
            result.stoppedAt = (start.current == null ? "-" : start.current.getClass().getName()) + ": " + t;
            out.println("[start] stopped at " + result.stoppedAt);
            t.printStackTrace(out);
        } finally {
            start.stopServices();
            // bob stays null if the failure came before the connection object was made.
            if (bob != null)
                bob.disconnect();
            cs.stop();
            cmms.stop();
            prosody.stop();
            kamailio.stop();
        }
        return shared;
    }

    /**
     * Adds bob on the add contact screen, opens the conversation with him, attaches a picture of
     * the gallery and sends it; bob gets it and sends it back; the app downloads it.
     */
    void share(org.jivesoftware.smack.XMPPConnection bob, com.oblezo.standin.cs.CsStandInServer cs, Shared shared) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String bobJid = Prosody.BOB + "@" + Prosody.DOMAIN;
        // The collector is created before anything is sent, so no message to bob can arrive before
        // it is listening.
        org.jivesoftware.smack.PacketCollector toBob = bob.createPacketCollector(
                new org.jivesoftware.smack.filter.PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
        // The add contact screen is started directly through the driver, not through the app's own
        // navigation.
        startActivity(new Intent().setClassName(app, "com.oblezo.android.pico.xmpp.XMPPAddContactActivity"));
        ((EditText) current.findViewById(R.id.group_name_et)).setText(Prosody.BOB);
        out.println("[start] add contact " + Prosody.BOB);
        current.findViewById(R.id.save_button).performClick();
        // Waits until the engine's roster holds bob's JID. The conversation needs a known contact.
        pumpUntil("bob not added", () -> com.oblezo.android.engine.xmpp.XMPPAdapter.getInstance().getContactRoster().getContact(bobJid) != null);
        startActivity(new Intent().setClassName(app, "com.oblezo.android.pico.xmpp.XMPPConversationActivity")
                .putExtra(com.oblezo.android.pico.BasePicoActivity.JID, bobJid));
        // the gallery holds a picture the camera took
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DCIM), "beach.jpg");
        // Creates DCIM on the shadow external storage if it is not there yet.
        picture.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 640; x++)
            for (int y = 0; y < 480; y++)
                image.setRGB(x, y, (x * 255 / 640) << 16 | (y * 255 / 480) << 8 | 0x80);
        javax.imageio.ImageIO.write(image, "jpg", picture);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.Images.Media.DATA, picture.getPath());
        // The row's DATA column holds the file path. The returned content Uri is what the gallery
        // hands back as the picked picture.
        android.net.Uri picked = app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        out.println("[start] attach: Image");
        // Clicking the attach action opens a PopupMenu; Robolectric keeps the latest one, which is
        // read next.
        shadowOf(current).clickMenuItem(R.id.action_attach);
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The Image item is chosen by calling the menu's listener directly, because the shadow
        // popup is never shown on screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.attach_image));
        // Gives the app time to start the gallery pick for a result before that intent is read.
        pump(200);
        // the gallery answers the pick with the picture
        Activity attaching = current;
        Intent pick = shadowOf(attaching).getNextStartedActivityForResult().intent;
        out.println("[start] (gallery) " + pick + " -> " + picked);
        // Delivers RESULT_OK with the picked Uri to onActivityResult, as the gallery would on a
        // device.
        shadowOf(attaching).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Waits for the attached image view; the check at the next line then waits for its
        // background.
        awaitView(R.id.attached_image, 30000);
        // the screen shows the picture once its resized copy is made
        pumpUntil("the picture is not shown", () -> current.findViewById(R.id.attached_image).getBackground() != null);
        screen(current);
        ((EditText) current.findViewById(R.id.conversation_message_et)).setText("the beach");
        out.println("[start] send");
        current.findViewById(R.id.conversation_send_btn).performClick();

        org.jivesoftware.smack.packet.Message[] received = new org.jivesoftware.smack.packet.Message[1];
        // Polls the collector on each pump. Messages without the oob extension are consumed and
        // dropped, and the first one with it is kept through the one-element array.
        pumpUntil("bob got no content message", () -> {
            org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) toBob.pollResult();
            if (m != null && m.getExtension("urn:ixlator:xmpp:oob") != null)
                received[0] = m;
            return received[0] != null;
        });
        org.jivesoftware.smack.packet.Message got = received[0];
        com.oblezo.android.engine.xmpp.ContentSharingMessage content = (com.oblezo.android.engine.xmpp.ContentSharingMessage) got
                .getExtension("urn:ixlator:xmpp:oob");
        shared.contentId = content.getContentSharingMessageDetails().getContentId();
        shared.accessToken = content.getContentSharingMessageDetails().getAccessToken();
        shared.uploaded = cs.contents.get(shared.accessToken).bytes;
        out.println("[start] bob got \"" + got.getBody() + "\" with content " + shared.contentId + ", token " + shared.accessToken
                + " (" + shared.uploaded.length + " bytes on the stand-in, uploaded as " + cs.contents.get(shared.accessToken).owner + ")");

        // bob sends it back, as a buddy passes a picture on: the app downloads it
        org.jivesoftware.smack.packet.Message back = new org.jivesoftware.smack.packet.Message(got.getFrom(),
                org.jivesoftware.smack.packet.Message.Type.chat);
        back.setBody("nice");
        // The same extension is sent back, so the app sees the content id and access token it
        // uploaded itself.
        back.addExtension(content);
        bob.sendPacket(back);
        // Scans bob's conversation for incoming messages with an attachment whose content URI
        // resolves to a local path. The file is read once that path exists, and the last such
        // message wins.
        pumpUntil("the app did not download the content", () -> {
            java.util.List<com.oblezo.android.engine.xmpp.messages.XMPPMessage> messages = com.oblezo.android.engine.xmpp.db.XMPPMessagesTable
                    .getInstance().getMessages(bobJid);
            for (com.oblezo.android.engine.xmpp.messages.XMPPMessage message : messages) {
                com.oblezo.android.pico.contentsharing.CSObject attached = message.isAttached && !message.isOutgoing
                        ? com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable.getInstance().getMessages(message.recordId) : null;
                String path = attached == null || attached.getContentURI() == null ? null
                        : com.oblezo.android.pico.contentsharing.CSUtils.getRealPathFromURI(app, attached.getContentURI());
                if (path != null)
                    shared.downloaded = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
            }
            return shared.downloaded != null;
        });
        // Compares bytes, so a match means the download returned exactly the upload.
        out.println("[start] the app downloaded " + shared.downloaded.length + " bytes: "
                + (java.util.Arrays.equals(shared.uploaded, shared.downloaded) ? "the same as uploaded" : "NOT the same as uploaded"));
    }

    /** Starts the servers and the app, and drives the app as far as it goes. */
    public static Result run(PrintStream out) throws Exception {
        return run(out, false);
    }

    /**
     * push: after the login the user puts the app on standby (Settings, Exit, Standby), then an
     * incoming call push arrives as the push service delivers it (the cmpns START broadcast with
     * the message) and the far end calls.
     */
    public static Result run(PrintStream out, boolean push) throws Exception {
        return run(out, push, null);
    }

    /** What a test does on the registered app instead of the start's own call (a hook for the screens' tests). */
    public interface Steps {
        /**
         * Called after login and registration have succeeded, instead of the call or the push; it
         * receives kamailio's port for its own SIP targets.
         */
        void run(AppStart start, FarEndPhone farEnd, int kamailioPort) throws Exception;

        /** Sets the CMS stand-in's data of the user before the app starts (nothing by default). */
        default void before(CmsStandInServer cms, CmsStandInServer.User user) {
        }
    }

    /** Logs in and registers as run does, then runs steps (when given) with the far end bob. */
    public static Result run(PrintStream out, boolean push, Steps steps) throws Exception {
        Result result = new Result();
        Kamailio kamailio = new Kamailio();
        CmsStandInServer cms = new CmsStandInServer();
        FarEndPhone farEnd = new FarEndPhone();
        Prosody prosody = new Prosody();
        // Stays null until the rooms service has been built, so finally stops it only once it
        // exists.
        com.mv.muc.McastService mcast = null;
        AppStart start = new AppStart(out, result);
        try {
            kamailio.start();
            prosody.start();
            // the rooms service, joined to prosody as its component
            mcast = new com.mv.muc.McastService(Prosody.HOST, prosody.componentPort(), Prosody.MCAST, Prosody.MCAST_SECRET);
            mcast.start();
            // The account's domain carries kamailio's port: with port 5070 it is Kamailio.DOMAIN +
            // ":5070". The login name and the language file below both use it.
            String domain = Kamailio.DOMAIN + ":" + kamailio.port();
            Application app = RuntimeEnvironment.getApplication();
            out.println("[start] application " + app.getClass().getName());
            cms.setSipServer(Kamailio.HOST, kamailio.port());
            CmsStandInServer.User user = cms.addUser(USER, PASSWORD, domain, "1");
            if (steps != null)
                steps.before(cms, user);
            // the chat account the CMS hands out with the login (xmpp_enable is on): prosody's
            cms.setAttribute("com.oblezo.xmpp.host", Prosody.HOST);
            cms.setAttribute("com.oblezo.xmpp.port", String.valueOf(prosody.port()));
            cms.setAttribute("com.oblezo.xmpp.domain", Prosody.DOMAIN);
            cms.setAttribute("com.oblezo.xmpp.jid", Prosody.ALICE);
            cms.setAttribute("com.oblezo.xmpp.password", Prosody.ALICE_PASSWORD);
            cms.setAttribute("com.oblezo.xmpp.tls.enabled", "false");
            cms.setAttribute("com.oblezo.xmpp.presence.priority.android", "25");
            // the CMS stand-in runs on a free port; the app is pointed at it through its own string
            // override (the sto of ResourceManager), and the language files the server hands out
            // carry the same URL, so a downloaded language file keeps it
            cms.start(0);
            String url = "http://" + Kamailio.HOST + ":" + cms.getPort();
            overrideStrings("cms", url, "token_service", url);
            String language = "<file_info domain_id=\"%s\" language=\"en\" version=\"1\" os=\"Android\">"
                    + "<id string_name=\"cms\">" + url + "</id><id string_name=\"token_service\">" + url + "</id></file_info>";
            String defaultDomain = app.getString(R.string.default_domain_name);
            cms.setLanguageFile(defaultDomain, "en", 1, String.format(language, defaultDomain));
            // One language file for the default domain and one for the account's domain, so
            // whichever the app downloads, it keeps the URL.
            cms.setLanguageFile(domain, "en", 1, String.format(language, domain));
            out.println("[start] kamailio on " + Kamailio.HOST + ":" + kamailio.port() + ", prosody on " + Prosody.HOST + ":"
                    + prosody.port() + " (rooms service " + Prosody.MCAST + "), CMS stand-in on " + url);
            // The far end registers before the app launches, so bob is reachable when the call is
            // placed.
            farEnd.start(kamailio.port(), CALLEE, Kamailio.BOB_PASSWORD);
            out.println("[start] far end " + CALLEE + " registered");
            wifiOnLoopback(app);

            start.launch(app);
            // The login name is the user plus the domain with port, e.g. USER + "@" +
            // Kamailio.DOMAIN + ":5070".
            start.login(USER + "@" + domain, PASSWORD);
            start.awaitRegistered();
            if (steps != null) {
                steps.run(start, farEnd, kamailio.port());
            } else if (push) {
                start.standby();
                start.pushCall(kamailio.port());
            } else {
                start.call(farEnd, CALLEE);
            }
            out.println("[start] done: registered=" + result.registered);
        } catch (Throwable t) {
            result.stoppedAt = (start.current == null ? "-" : start.current.getClass().getName()) + ": " + t;
            out.println("[start] stopped at " + result.stoppedAt);
            t.printStackTrace(out);
        } finally {
            try {
                result.registered = start.registered();
            } catch (Throwable t) {
                // the engine is not in the build
            }
            out.println("[start] registration state: " + (result.registered ? "registered" : "not registered"));
            // Cleanup runs in the reverse order of start-up: app services, far end, CMS, rooms,
            // prosody, then kamailio.
            start.stopServices();
            farEnd.stop();
            cms.stop();
            if (mcast != null)
                mcast.stop();
            prosody.stop();
            kamailio.stop();
        }
        return result;
    }

    /** Sets strings (name, value, ...) in the app's stored language file (sto), read at start. */
    static void overrideStrings(String... nameValues) {
        ResourceManager strings = ResourceManager.getInstance();
        // Re-reads the stored local language file first, so the overrides go on top of what is
        // already stored rather than onto the in-memory one.
        strings.setCurrentSto(strings.readSto(ResourceManager.getLocalLanguage()));
        // Arguments come as name, value pairs. An odd count ends with
        // ArrayIndexOutOfBoundsException at the unpaired name.
        for (int i = 0; i < nameValues.length; i += 2)
            strings.setStringValue(nameValues[i], nameValues[i + 1]);
        // Saved so the values are in place when the app reads the file at start.
        strings.saveSto();
    }

    private final PrintStream out;
    private final Result result;
    /**
     * Controllers of the live activities in start order; the last one is the top of the stack that
     * pump falls back to.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * The time of the last idle, so each idle advances the looper's clock by the real time that
     * has passed since then.
     */
    private long clock = System.currentTimeMillis();
    /**
     * Every service started through startService. stopServices destroys all of them.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
    /**
     * The activity on top, which every wait and click acts on; null once every activity has
     * finished.
     */
    Activity current;
    /**
     * The tab activity hosted last by tabs. Because tabs runs from the last tab down, this ends as
     * the first tab's activity, which call uses as the dial pad.
     */
    Activity tab;
    /**
     * Maps each tab's tag to its hosted activity. standby looks up "Settings" here, and pump
     * watches these for finishing.
     */
    final java.util.Map<String, Activity> tabsByTag = new java.util.HashMap<String, Activity>();

    public AppStart() {
        // For tests that drive a single step: output goes to System.out and results to a fresh
        // Result.
        this(System.out, new Result());
    }

    private AppStart(PrintStream out, Result result) {
        this.out = out;
        this.result = result;
    }

    /** The device is on a Wi-Fi whose address (and DNS) is this machine's loopback. */
    public static void wifiOnLoopback(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi with subtype 0 that reports itself available; it is made both the
        // Wi-Fi network and the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        int loopback = 127 | (1 << 24); // 127.0.0.1, low byte first as DhcpInfo holds it
        // Written as an int, that is 127 + 16777216 = 16777343, whose bytes from lowest to highest
        // read 127, 0, 0, 1.
        dhcp.ipAddress = loopback;
        dhcp.dns1 = loopback;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Starts the activity the manifest declares as MAIN/LAUNCHER. */
    void launch(Application app) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only activities of the app's own package match. If several do, the first one is taken.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty())
            throw new IllegalStateException("no launcher activity in the manifest");
        main.setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
        // Binders are registered before the launcher starts, so a bind made in its onCreate
        // already finds them.
        bindableServices(app);
        startActivity(main);
    }

    /**
     * The services the manifest runs in a process of their own are the ones the app binds to: they
     * are created as Android would on the first bind, and their binder handed to bindService.
     */
    void bindableServices(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            // Services with no process name, or in the app's own process, are left to startService
            // in pump.
            if (service.processName == null || service.processName.equals(app.getApplicationInfo().processName))
                continue;
            Intent intent = new Intent().setClassName(app, service.name);
            // Only create runs, as on a first bind; onStartCommand is never called for these
            // services.
            Service created = Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), intent).create().get();
            // From here, bindService with an equal intent connects to this binder under this
            // component name.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), created.onBind(intent));
            out.println("[start] service " + service.name + " (process " + service.processName + ")");
        }
    }

    /** Waits for the login form, types the name and password and presses the login button. */
    void login(String userName, String password) throws Exception {
        // The login screen may come after splash screens, so this waits for the name field to be
        // shown.
        awaitView(R.id.upc_usernameET, 30000);
        EditText user = (EditText) current.findViewById(R.id.upc_usernameET);
        EditText pass = (EditText) current.findViewById(R.id.upc_passwordET);
        screen(current);
        user.setText(userName);
        pass.setText(password);
        // Each character of the password prints as a star, e.g. "secret" prints as "******".
        out.println("[start] typed " + userName + " / " + password.replaceAll(".", "*") + " on " + name(current));
        current.findViewById(R.id.upc_loginBtn).performClick();
        // the terms and conditions screen comes on a first login: accept them
        String main = "com.oblezo.android.pico.login.PicoStartTab";
        long end = System.currentTimeMillis() + 30000;
        // The accept button already pressed. It is not pressed again while its screen closes, even
        // though it is still found.
        View accepted = null;
        while (!isCurrent(main)) {
            pump(100);
            // current is null whenever every activity has finished, for example between two
            // screens.
            View accept = current == null ? null : current.findViewById(R.id.upcdialog_btn2);
            // Only a shown button on a live screen whose text is the accept label is pressed, so
            // other dialogs that reuse the same button id are left alone.
            if (accept != null && accept != accepted && accept.isShown() && !current.isFinishing()
                    && ((TextView) accept).getText().toString().equals(current.getString(R.string.upc_login_accept))) {
                accepted = accept;
                // as on a device, the terms page's web view finishes its page (or its error page),
                // which closes the page's loading dialog, before the user can press accept
                android.webkit.WebView page = (android.webkit.WebView) current.findViewById(R.id.upcdialog_webView);
                // Only when the page has a WebViewClient; otherwise the loading dialog is never
                // closed by this.
                if (shadowOf(page).getWebViewClient() != null)
                    shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
                screen(current);
                out.println("[start] accept: " + ((TextView) accept).getText());
                accept.performClick();
            }
            // Checked after each pass, so a slow accept step still counts against the same 30 s.
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("main screen not reached");
        }
    }

    /** Waits until the engine reports the account registered. */
    void awaitRegistered() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!registered()) {
            // Each pass runs the looper for 100 ms, which lets the engine's delayed work fall due.
            pump(100);
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("not registered within 20 s");
        }
        result.registered = true;
        out.println("[start] registration state: registered");
        // Chat gets its own 30 s. Unlike registration it is not required: the outcome is only
        // recorded.
        long chat = System.currentTimeMillis() + 30000;
        while (!chatConnected() && System.currentTimeMillis() < chat)
            pump(100);
        result.chatConnected = chatConnected();
        out.println("[start] chat (XMPP) " + (result.chatConnected ? "connected" : "not connected"));
        screen(current);
        // Tabs are hosted only once registration is confirmed.
        tabs();
    }

    /**
     * The main screen's tabs, each tapped in turn. Robolectric's TabHost does not run the tab's
     * content: the driver hosts the tab's activity with the main screen as its parent, as the
     * main screen's LocalActivityManager does on a device.
     */
    void tabs() throws Exception {
        Activity main = current;
        TabHost tabHost = (TabHost) main.findViewById(R.id.main_tabhost);
        ShadowTabHost shadow = Shadow.extract(tabHost);
        // Counts the tabs by selecting indices until no spec comes back or the TabHost throws, up
        // to 20. With four tabs, selecting index 4 stops the count at 4.
        int count = 0;
        try {
            while (count < 20) {
                tabHost.setCurrentTab(count);
                if (shadow.getCurrentTabSpec() == null)
                    break;
                count++;
            }
        } catch (RuntimeException e) {
            // past the last tab
        }
        // Runs from the last tab down, so the tab field ends as tab 0's activity.
        for (int i = count - 1; i >= 0; i--) {
            tabHost.setCurrentTab(i);
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadow.getCurrentTabSpec());
            Intent intent = spec.getContentAsIntent();
            try {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // Giving it the main screen as parent lets getParent and finishFromChild in pump
                // work as in an activity group.
                shadowOf(controller.get()).setParent(main);
                controller.setup();
                tab = controller.get();
                // Keyed by the selected tab's tag; standby uses the "Settings" entry.
                tabsByTag.put(tabHost.getCurrentTabTag(), tab);
                pump(200);
                out.print("[tab " + tabHost.getCurrentTabTag() + "] ");
                screen(tab);
            } catch (Throwable t) {
                out.println("[tab " + tabHost.getCurrentTabTag() + "] " + intent.getComponent().getClassName() + " failed: " + t);
                t.printStackTrace(out);
            }
        }
    }

    /** Types the callee on the dial pad tab, presses call, lets the far end answer, then hangs up. */
    void call(FarEndPhone farEnd, String callee) throws Exception {
        // The tab field holds the first tab's activity, where the dial pad fields are looked up.
        Activity tabs = tab;
        ((EditText) tabs.findViewById(R.id.dialnumber_number_et)).setText(callee);
        out.println("[start] dial " + callee);
        tabs.findViewById(R.id.dialnumber_call_button).performClick();
        pump(200);
        // The text of the far end's incoming event. It is checked at the end to name USER as the
        // caller.
        String incoming = awaitFarEnd(farEnd, "incoming");
        farEnd.send("answer");
        // The call counts as answered once the far end reports its state as OPEN; only then does
        // the in-call screen matter.
        awaitFarEnd(farEnd, "state OPEN");
        long end = System.currentTimeMillis() + 30000;
        while (!isCurrent("com.oblezo.android.pico.ConnectedActivity")) {
            pump(100);
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("in-call screen not reached");
        }
        awaitView(R.id.call_buttons_end_call, 30000);
        out.println("[start] hang up");
        current.findViewById(R.id.call_buttons_end_call).performClick();
        // The far end must see the call end; a hang-up that stays only on the app's side times out
        // here.
        awaitFarEnd(farEnd, "terminated");
        pump(500);
        screen(current);
        // This check runs last, so a wrong caller still goes through the whole call and hang-up
        // first.
        if (!incoming.endsWith(USER))
            throw new IllegalStateException("far end got a call from " + incoming);
    }

    /** Settings tab, the exit screen's standby button, and the confirmation. */
    void standby() throws Exception {
        // Needs tabs to have hosted the Settings tab; without that entry the lookup gives null and
        // this throws.
        tabsByTag.get("Settings").findViewById(R.id.Button_shutdown).performClick();
        awaitCurrent("com.oblezo.android.pico.ExitActivity", 30000);
        awaitView(R.id.standby_Button, 30000);
        current.findViewById(R.id.standby_Button).performClick();
        pump(200);
        // The standby button's confirmation, which is the last dialog shown anywhere in the app.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        screen(current);
        String proceed = current.getString(R.string.exit_warning_proceed);
        // The proceed label may be on either button, so both are checked and the one that carries
        // it is clicked.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = confirm.getButton(which);
            if (button != null && proceed.equals(button.getText().toString())) {
                out.println("[start] " + proceed);
                button.performClick();
            }
        }
        long end = System.currentTimeMillis() + 30000;
        // Standby is done only when registration has dropped and the app's state reads CLOSED.
        while (registered() || !"CLOSED".equals(appState())) {
            pump(100);
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("app not closed: " + appState());
        }
        out.println("[start] standby: app state " + appState() + ", registration state: not registered");
    }

    /**
     * The incoming call push, as the push service broadcasts it: the app starts from its main
     * screen through splash to the incoming call screen. (The call itself would then be picked up
     * from the push server's SIP host, which has no stand-in here.)
     */
    void pushCall(int sipPort) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONArray attributes = new JSONArray();
        // Name and value pairs, each turned into a {name, value} object in attributes. The SIP
        // host and port are kamailio's.
        String[] values = {"messageType", "c.a.n.i.c", "callId", "push-call-1", "callerId", CALLEE, "localTag", "",
                "remoteTag", "", "MvpnsSipHost", Kamailio.HOST, "MvpnsSipPort", String.valueOf(sipPort), "SswTransportType", "UDP"};
        for (int i = 0; i < values.length; i += 2)
            attributes.put(new JSONObject().put("name", values[i]).put("value", values[i + 1]));
        String message = new JSONObject().put("type", "c.a.n.i.c").put("body", "").put("messageId", "1")
                .put("attributes", attributes).toString();
        // Sent only to the app's own package, as the push service addresses it.
        Intent push = new Intent("com.ixlator.android.cmpns.action.START").setPackage(app.getPackageName())
                .putExtra("message", message);
        out.println("[start] push: incoming call from " + CALLEE);
        app.sendBroadcast(push);
        // From here the start goes through the main screen and splash, which pump launches as the
        // app asks for them.
        awaitCurrent("com.oblezo.android.pico.IncomingCallActivity", 30000);
    }

    void awaitCurrent(String className, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Checked before each pump, so a screen that is already current returns at once.
        while (!isCurrent(className)) {
            pump(100);
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException(className + " not reached");
        }
    }

    String appState() throws Exception {
        // Read by reflection, and String.valueOf turns a null state into "null", which never
        // equals CLOSED.
        return String.valueOf(Class.forName("com.oblezo.android.pico.login.LoginManager").getMethod("getAppState").invoke(null));
    }

    String awaitFarEnd(final FarEndPhone farEnd, String event) throws Exception {
        final String[] got = new String[1];
        final Throwable[] failed = new Throwable[1];
        final String prefix = event;
        // The far end's await blocks, so it runs on its own thread while this thread keeps
        // pumping; otherwise the app could not reach the step the far end is waiting for.
        Thread waiter = new Thread(new Runnable() {
            public void run() {
                try {
                    got[0] = farEnd.await(prefix, 30);
                } catch (Throwable t) {
                    failed[0] = t;
                }
            }
        });
        waiter.start();
        while (waiter.isAlive())
            pump(50);
        // The far end's failure, such as its own timeout, is rethrown here on the driver's thread
        // with its text.
        if (failed[0] != null)
            throw new IllegalStateException(String.valueOf(failed[0]));
        result.farEnd.add(got[0]);
        out.println("[start] far end: " + got[0]);
        return got[0];
    }

    boolean chatConnected() throws Exception {
        // Looked up by reflection. When the engine class is missing this throws
        // ClassNotFoundException, which the scenarios' finally blocks catch around registered.
        Object xmpp = Class.forName("com.oblezo.android.engine.xmpp.XMPPAdapter").getMethod("getInstance").invoke(null);
        return (Boolean) xmpp.getClass().getMethod("isConnected").invoke(xmpp);
    }

    boolean registered() throws Exception {
        // Reflection, as in chatConnected: the engine's static registration flag, read fresh on
        // each call.
        return (Boolean) Class.forName("com.oblezo.android.engine.MVPhoneCommands").getMethod("isRegistered").invoke(null);
    }

    // ------------------------------------------------------------ playing the activity manager

    /**
     * Runs the main looper for about ms, starting the activities and services the app asks for. The
     * looper's clock follows the time that passes, as a device's does, so delayed work comes due;
     * an activity that finishes is paused, stopped and destroyed, and the one below it is current
     * (a tab's activity that finishes finishes its main screen, as Activity.finish does in a group).
     */
    void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so pump(0), used by startActivity, still makes one full pass.
        do {
            idle();
            Application app = RuntimeEnvironment.getApplication();
            Intent next;
            // Started services are drained before started activities. An activity started during
            // an activity's start is picked up by the pump(0) inside startActivity.
            while ((next = shadowOf(app).getNextStartedService()) != null)
                startService(next);
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                startActivity(next);
            // a tab's activity that finishes finishes the main screen that hosts it, as on a device
            for (Activity child : tabsByTag.values())
                if (child.isFinishing() && child.getParent() != null && !child.getParent().isFinishing())
                    child.getParent().finishFromChild(child);
            // Iterates over a copy, because finished controllers are removed from the list inside
            // the loop.
            for (ActivityController<? extends Activity> finished : new ArrayList<ActivityController<? extends Activity>>(activities)) {
                // remove returns true only the first time, so a finished activity is torn down
                // once.
                if (finished.get().isFinishing() && activities.remove(finished)) {
                    // An activity destroyed right after onCreate (see startActivity) is not paused
                    // or stopped again.
                    if (!finished.get().isDestroyed())
                        finished.pause().stop().destroy();
                    // The top remaining activity becomes current, as after a back press; if none
                    // is left, current is null.
                    if (finished.get() == current)
                        current = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
                }
            }
            // Lets real time pass for the app's and the servers' own threads between passes.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // A last idle after the loop runs work that fell due during the final sleep.
        idle();
    }

    /** Runs the main looper with its clock moved on by the time passed since the last run. */
    private void idle() {
        long now = System.currentTimeMillis();
        // If the last idle was at 1000 ms and now is 1130 ms, the looper runs 130 ms of its clock.
        // Math.max stops it from going backwards if the wall clock steps back.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
    }

    /** Pumps until done holds; after 30 s without, fails with what. */
    void pumpUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // done is checked before any pump, so a condition that already holds costs nothing.
        while (!done.call()) {
            pump(100);
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException(what);
        }
    }

    void awaitView(int id, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The view must exist on the current screen and be shown; a view inside a hidden parent
        // does not count.
        while (current == null || current.findViewById(id) == null || !current.findViewById(id).isShown()) {
            pump(100);
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
                        + " not shown");
        }
    }

    boolean isCurrent(String className) {
        // An exact class name match, so a subclass of the named activity is not current.
        return current != null && current.getClass().getName().equals(className);
    }

    private void startActivity(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // Implicit intents have no component and are only printed; nothing outside the app is
        // started.
        if (component == null) {
            out.println("[start] (outside the app) " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        // Same class on top, not finishing, and started with SINGLE_TOP or REORDER_TO_FRONT:
        // nothing new is built and the intent is dropped.
        if (current != null && current.getClass() == type && !current.isFinishing()
                && (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0) {
            return;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (current != null && !current.isFinishing())
            current.onWindowFocusChanged(false);
        // as Android does, an activity that finishes in onCreate is not started or resumed
        controller.create();
        if (controller.get().isFinishing())
            controller.destroy();
        else
            controller.start().postCreate(null).resume().visible();
        // Even an activity destroyed in onCreate becomes current for a moment; the pump(0) below
        // removes it and falls back to the activity below.
        current = controller.get();
        screen(controller.get());
        activities.add(controller);
        pump(0);
    }

    private void startService(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null)
            return;
        Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
        // startCommand(0, 1) delivers no flags and start id 1. The controller is kept for
        // stopServices.
        services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        out.println("[start] service " + type.getName());
    }

    /** At the end the app's services are destroyed, as Android does when it ends the app. */
    void stopServices() {
        for (ServiceController<? extends Service> service : services) {
            try {
                // Each service is destroyed on its own, so one failure is printed and the rest are
                // still destroyed.
                service.destroy();
            } catch (Throwable t) {
                out.println("[start] stopping " + service.get().getClass().getName() + ": " + t);
            }
        }
    }

    /** Prints the screen: the activity class and the texts shown on it (and on its dialog). */
    void screen(Activity activity) {
        if (activity == null)
            return;
        List<String> texts = new ArrayList<String>();
        texts(activity.getWindow().getDecorView(), texts);
        // Robolectric's latest dialog comes from any screen; its texts are added only while it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null)
            texts(dialog.getWindow().getDecorView(), texts);
        // For example "com.oblezo.android.pico.login.PicoStartTab [Dial, Settings]", with "
        // (finished)" after the name when the activity is finishing.
        String line = name(activity) + (activity.isFinishing() ? " (finished)" : "") + " " + texts;
        result.screens.add(line);
        out.println("[screen] " + line);
    }

    private static String name(Activity activity) {
        return activity.getClass().getName();
    }

    private static void texts(View view, List<String> texts) {
        // Hidden views are skipped together with all their children.
        if (!view.isShown())
            return;
        // Buttons and EditTexts are TextViews too, so labels and typed text are collected. Texts
        // are trimmed, and blank ones are skipped.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first in child order, so texts appear in the layout's order.
            for (int i = 0; i < group.getChildCount(); i++)
                texts(group.getChildAt(i), texts);
        }
    }
}
