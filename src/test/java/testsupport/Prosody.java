/*
 * Runs prosody as a child process for a test. start picks two distinct free ports and writes a Lua
 * config that puts data, certificates, pid file and log in a new temp dir. It creates the accounts
 * there with prosodyctl, then launches prosody and polls until both ports accept TCP connections,
 * the process exits or 30 seconds pass. Fields are set by start in that order because config and
 * register read them, and stop does nothing on a second call.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Debian's prosody on 127.0.0.1 as the XMPP server for the tests: its own config and data in a temp
 * dir, c2s on a free port (no TLS, SASL PLAIN), registration off, accounts {@link #ALICE} and {@link #BOB}
 * made with prosodyctl, a MUC service on {@link #CONFERENCE} and an XEP-0114 component port for the
 * {@link #MCAST} rooms service. Usage: {@code Prosody p = new Prosody(); p.start(); ... p.stop();}
 */
public class Prosody {
    public static final String HOST = "127.0.0.1";
    public static final String DOMAIN = "localhost";
    public static final String CONFERENCE = "conference.localhost";
    public static final String MCAST = "mcast.localhost";
    public static final String MCAST_SECRET = "mcast-secret";
    public static final String ALICE = "alice";
    public static final String ALICE_PASSWORD = "alice-secret";
    public static final String BOB = "bob";
    public static final String BOB_PASSWORD = "bob-secret";

    private Process process;
    private File dir;
    /**
     * Set before register, which must pass prosodyctl the same config so the accounts land in the
     * data dir prosody then reads.
     */
    private File cfg;
    private int port;
    private int componentPort;

    /** Writes the config into a temp dir, makes the accounts, starts prosody and waits until its c2s and component ports listen. */
    public void start() throws Exception {
        port = freePort();
        // the system may give the port just closed again; prosody can't serve c2s and components on one port
        do {
            componentPort = freePort();
        } while (componentPort == port);
        dir = Files.createTempDirectory("prosody").toFile();
        new File(dir, "data").mkdirs();
        new File(dir, "certs").mkdirs();
        cfg = new File(dir, "prosody.cfg.lua");
        Files.write(cfg.toPath(), config().getBytes(StandardCharsets.US_ASCII));
        // Accounts are created before prosody is launched, so they exist when it starts.
        register(ALICE, ALICE_PASSWORD);
        register(BOB, BOB_PASSWORD);
        // -F keeps prosody in the foreground, so this Process is prosody and destroy reaches it.
        // Its console output goes to prosody.out, and its log goes to the prosody.log the config
        // names.
        ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config", cfg.getPath());
        pb.directory(dir);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(dir, "prosody.out"));
        process = pb.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IOException("prosody exited: " + log());
            }
            // The component port is awaited too, so a component can connect as soon as start
            // returns.
            if (listens(port) && listens(componentPort)) {
                return;
            }
            Thread.sleep(100);
        }
        stop();
        throw new IOException("prosody did not start: " + log());
    }

    private static boolean listens(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void register(String user, String password) throws Exception {
        // Each call overwrites prosodyctl.out, so only the last registration's output stays there.
        ProcessBuilder pb = new ProcessBuilder("prosodyctl", "--config", cfg.getPath(), "register", user, DOMAIN, password);
        pb.directory(dir);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(dir, "prosodyctl.out"));
        Process p = pb.start();
        // The wait is tested first, so exitValue is read only after the process has ended and
        // can't throw.
        if (!p.waitFor(15, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroyForcibly();
            throw new IOException("prosodyctl register " + user + " failed");
        }
    }

    /** The c2s port on 127.0.0.1. */
    public int port() {
        return port;
    }

    /** The XEP-0114 component port on 127.0.0.1 (for {@link #MCAST}). */
    public int componentPort() {
        return componentPort;
    }

    /** prosody's log so far (for failure messages). */
    public String log() {
        try {
            // Reads the log the config names, not the console output in prosody.out.
            return new String(Files.readAllBytes(new File(dir, "prosody.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
            process = null;
        }
    }

    /**
     * Settings before the first VirtualHost are global, and the two indented lines after the mcast
     * Component apply to that component only. validate_from_addresses = false lets the component
     * send stanzas from addresses outside its own domain, and run_as_root lets prosody start when
     * the tests run as root.
     */
    private String config() {
        String d = dir.getPath();
        return "run_as_root = true\n"
                + "pidfile = \"" + d + "/prosody.pid\"\n"
                + "data_path = \"" + d + "/data\"\n"
                + "certificates = \"" + d + "/certs\"\n"
                + "log = { info = \"" + d + "/prosody.log\" }\n"
                + "c2s_ports = { " + port + " }\n"
                + "c2s_interfaces = { \"" + HOST + "\" }\n"
                + "s2s_ports = { }\n"
                + "component_ports = { " + componentPort + " }\n"
                + "component_interfaces = { \"" + HOST + "\" }\n"
                + "allow_registration = false\n"
                + "c2s_require_encryption = false\n"
                + "allow_unencrypted_plain_auth = true\n"
                + "authentication = \"internal_plain\"\n"
                + "storage = \"internal\"\n"
                + "modules_enabled = { \"roster\"; \"saslauth\"; \"disco\"; \"private\"; \"vcard\"; \"lastactivity\";"
                + " \"ping\"; \"presence\"; \"message\"; \"iq\"; \"offline\" }\n"
                + "modules_disabled = { \"s2s\"; \"tls\" }\n"
                + "disco_items = { { \"" + MCAST + "\", \"rooms\" } }\n"
                + "VirtualHost \"" + DOMAIN + "\"\n"
                + "Component \"" + CONFERENCE + "\" \"muc\"\n"
                + "Component \"" + MCAST + "\"\n"
                + "  component_secret = \"" + MCAST_SECRET + "\"\n"
                + "  validate_from_addresses = false\n";
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) {
            return s.getLocalPort();
        }
    }
}
