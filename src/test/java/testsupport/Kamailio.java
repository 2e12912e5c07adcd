/*
 * Runs kamailio as a child process for a test. start picks one port free for both TCP and UDP,
 * writes a config built around it into a new temp dir, and launches the binary with its output in
 * a log file there. It then polls a TCP connect until it succeeds, the process dies or 30 seconds
 * pass. port and log mean something only after start, stop does nothing on a second call, and the
 * temp dir stays so config and log remain readable.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's kamailio on 127.0.0.1 (UDP and TCP on one free port) as registrar and proxy for the tests.
 * REGISTER is challenged with digest auth (401, realm {@link #DOMAIN}) for the users below; INVITE, MESSAGE,
 * SUBSCRIBE, NOTIFY, REFER (and the other requests) to a registered user are relayed to its contacts,
 * in-dialog requests follow Record-Route. Usage: {@code Kamailio k = new Kamailio(); k.start(); ... k.stop();}
 */
public class Kamailio {
    public static final String HOST = "127.0.0.1";
    public static final String DOMAIN = "127.0.0.1";
    public static final String ALICE = "alice";
    public static final String ALICE_PASSWORD = "alice-secret";
    public static final String BOB = "bob";
    public static final String BOB_PASSWORD = "bob-secret";
    public static final String CAROL = "carol";
    public static final String CAROL_PASSWORD = "carol-secret";

    private Process process;
    private File dir;
    private int port;

    /** Writes the config into a temp dir, starts kamailio and waits until it listens. */
    public void start() throws Exception {
        port = freePort();
        dir = Files.createTempDirectory("kamailio").toFile();
        File cfg = new File(dir, "kamailio.cfg");
        Files.write(cfg.toPath(), config(port, moduleDir()).getBytes(StandardCharsets.US_ASCII));
        File pid = new File(dir, "kamailio.pid");
        // -DD keeps kamailio in the foreground, so this Process is kamailio itself and destroy
        // reaches it. -E logs to stderr, which the redirects put in kamailio.log. -Y and -P keep
        // the runtime dir and pid file in the temp dir. -m 32 and -M 8 set shared and per-process
        // memory in megabytes.
        ProcessBuilder pb = new ProcessBuilder(binary(), "-DD", "-E", "-f", cfg.getPath(),
                "-Y", dir.getPath(), "-P", pid.getPath(), "-m", "32", "-M", "8");
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(dir, "kamailio.log"));
        process = pb.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // An early exit fails at once with the log in the message instead of waiting out the
            // 30 s.
            if (!process.isAlive()) {
                throw new IOException("kamailio exited: " + log());
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(HOST, port), 200);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        stop();
        throw new IOException("kamailio did not start: " + log());
    }

    /** The UDP and TCP port kamailio listens on (127.0.0.1). */
    public int port() {
        return port;
    }

    /** kamailio's output so far (for failure messages). */
    public String log() {
        try {
            return new String(Files.readAllBytes(new File(dir, "kamailio.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // If kamailio has not exited 5 s after destroy, it is killed and waited for, so the
            // process is gone when stop returns.
            if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
            process = null;
        }
    }

    private static String binary() {
        // Tries the usual install paths, then the bare name, which ProcessBuilder looks up on
        // PATH; if that fails too, start throws from pb.start.
        for (String p : new String[] {"/usr/sbin/kamailio", "/usr/local/sbin/kamailio"}) {
            if (new File(p).canExecute()) {
                return p;
            }
        }
        return "kamailio";
    }

    private static String moduleDir() throws IOException {
        // Each /usr/lib subdirectory is tried first, which finds multiarch layouts like
        // /usr/lib/x86_64-linux-gnu/kamailio/modules. tm.so marks a module dir because the config
        // loads it.
        File lib = new File("/usr/lib");
        File[] archs = lib.listFiles();
        if (archs != null) {
            for (File a : archs) {
                File m = new File(a, "kamailio/modules");
                if (new File(m, "tm.so").exists()) {
                    return m.getPath();
                }
            }
        }
        for (String p : new String[] {"/usr/lib/kamailio/modules", "/usr/lib64/kamailio/modules",
                "/usr/local/lib/kamailio/modules", "/usr/local/lib64/kamailio/modules"}) {
            if (new File(p, "tm.so").exists()) {
                return p;
            }
        }
        throw new IOException("kamailio modules not found");
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a TCP port, and the same number is then tried for UDP, since
        // the config listens on both with one number. Up to 50 picks are made.
        for (int i = 0; i < 50; i++) {
            try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                int p = ss.getLocalPort();
                // Both sockets are only probes and are closed on return, so kamailio can bind the
                // port afterwards.
                try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(HOST, p))) {
                    return p;
                } catch (IOException e) {
                    // UDP port taken: try another
                }
            }
        }
        throw new IOException("no free port");
    }

    private static String config(int port, String mpath) {
        // Requests with a To tag follow their Route headers; failing that, they go on if not for
        // this host, or else get 404. CANCEL and in-dialog ACK pass only with a matching
        // transaction. REGISTER picks the password by auth user, so an unknown user gets an empty
        // one and another challenge, and a user may only register its own To user. Initial
        // requests lose their Route headers and must target this host, and a user with no contact
        // gets 404. INVITE, SUBSCRIBE and REFER are record-routed, so later in-dialog requests
        // return through kamailio.
        return "#!KAMAILIO\n"
                + "debug=2\nlog_stderror=yes\nchildren=2\ntcp_children=2\nauto_aliases=no\n"
                + "listen=udp:" + HOST + ":" + port + "\n"
                + "listen=tcp:" + HOST + ":" + port + "\n"
                + "alias=\"" + DOMAIN + ":" + port + "\"\n"
                + "mpath=\"" + mpath + "/\"\n"
                + "loadmodule \"tm.so\"\nloadmodule \"sl.so\"\nloadmodule \"rr.so\"\nloadmodule \"pv.so\"\n"
                + "loadmodule \"maxfwd.so\"\nloadmodule \"textops.so\"\nloadmodule \"siputils.so\"\nloadmodule \"xlog.so\"\n"
                + "loadmodule \"usrloc.so\"\nloadmodule \"registrar.so\"\nloadmodule \"auth.so\"\n"
                + "modparam(\"usrloc\", \"db_mode\", 0)\n"
                + "modparam(\"rr\", \"enable_full_lr\", 1)\n"
                + "request_route {\n"
                + "  if (!mf_process_maxfwd_header(\"10\")) { sl_send_reply(\"483\", \"Too Many Hops\"); exit; }\n"
                + "  if (has_totag()) {\n"
                + "    if (loose_route()) { t_relay(); exit; }\n"
                + "    if (is_method(\"ACK\")) { if (t_check_trans()) { t_relay(); } exit; }\n"
                + "    if (uri != myself) { t_relay(); exit; }\n"
                + "    sl_send_reply(\"404\", \"Not here\"); exit;\n"
                + "  }\n"
                + "  if (is_method(\"CANCEL\")) { if (t_check_trans()) { t_relay(); } exit; }\n"
                + "  t_check_trans();\n"
                + "  remove_hf(\"Route\");\n"
                + "  if (is_method(\"REGISTER\")) {\n"
                + "    $var(pw) = \"\";\n"
                + "    if ($au == \"" + ALICE + "\") { $var(pw) = \"" + ALICE_PASSWORD + "\"; }\n"
                + "    if ($au == \"" + BOB + "\") { $var(pw) = \"" + BOB_PASSWORD + "\"; }\n"
                + "    if ($au == \"" + CAROL + "\") { $var(pw) = \"" + CAROL_PASSWORD + "\"; }\n"
                + "    if (!pv_www_authenticate(\"" + DOMAIN + "\", \"$var(pw)\", \"0\")) {\n"
                + "      www_challenge(\"" + DOMAIN + "\", \"0\"); exit;\n"
                + "    }\n"
                + "    if ($au != $tU) { sl_send_reply(\"403\", \"Forbidden\"); exit; }\n"
                + "    consume_credentials();\n"
                + "    if (!save(\"location\")) { sl_reply_error(); }\n"
                + "    exit;\n"
                + "  }\n"
                + "  if (uri != myself) { sl_send_reply(\"403\", \"Relay forbidden\"); exit; }\n"
                + "  if (is_method(\"INVITE|SUBSCRIBE|REFER\")) { record_route(); }\n"
                + "  if (!lookup(\"location\")) { sl_send_reply(\"404\", \"Not Found\"); exit; }\n"
                + "  if (!t_relay()) { sl_reply_error(); }\n"
                + "  exit;\n"
                + "}\n";
    }
}
