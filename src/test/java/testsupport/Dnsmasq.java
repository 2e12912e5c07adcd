/*
 * Runs a dnsmasq child process as a DNS server for tests. Records are gathered as config lines by
 * the builder methods. start writes them to a temp config file, picks a port free for both UDP and
 * TCP, launches dnsmasq in the foreground with its output in a log file, and polls that log until
 * it reports startup. stop ends the process.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Debian's dnsmasq on 127.0.0.1 (UDP and TCP on one free port) serving only the records the test
 * adds, nothing from /etc/hosts or upstream. Usage:
 * {@code Dnsmasq d = new Dnsmasq(); d.hostRecord("sip.test", "127.0.0.1"); d.start(); ... d.stop();}
 */
public class Dnsmasq {
    public static final String HOST = "127.0.0.1";

    /**
     * Config lines in call order; only lines added before start reach the config file.
     */
    private final List<String> lines = new ArrayList<String>();
    private Process process;
    private File dir;
    private int port;

    /** A and AAAA: name, address. */
    public Dnsmasq hostRecord(String name, String address) {
        lines.add("host-record=" + name + "," + address);
        return this;
    }

    /** SRV: _service._proto.domain, target, port, priority, weight. */
    public Dnsmasq srvHost(String name, String target, int port, int priority, int weight) {
        // Fields are joined with commas as given, so a value containing a comma would split into
        // extra fields.
        lines.add("srv-host=" + name + "," + target + "," + port + "," + priority + "," + weight);
        return this;
    }

    /** NAPTR: name, order, preference, flags, service, regexp, replacement. */
    public Dnsmasq naptrRecord(String name, int order, int preference, String flags, String service,
            String regexp, String replacement) {
        lines.add("naptr-record=" + name + "," + order + "," + preference + "," + flags + "," + service + ","
                + regexp + "," + replacement);
        return this;
    }

    /** Writes the config into a temp dir, starts dnsmasq and waits until it answers. */
    public void start() throws Exception {
        // The same port number must be free on both UDP and TCP, since dnsmasq serves both on it.
        port = freePort();
        dir = Files.createTempDirectory("dnsmasq").toFile();
        File conf = new File(dir, "dnsmasq.conf");
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            sb.append(l).append('\n');
        }
        Files.write(conf.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
        // Uses /usr/sbin/dnsmasq when it is executable, otherwise whatever "dnsmasq" resolves to
        // on the PATH.
        String binary = new File("/usr/sbin/dnsmasq").canExecute() ? "/usr/sbin/dnsmasq" : "dnsmasq";
        // --no-daemon keeps dnsmasq as this child process so stop can end it; --no-resolv and
        // --no-hosts leave only the records in the config; --bind-interfaces with --listen-address
        // binds just 127.0.0.1.
        ProcessBuilder pb = new ProcessBuilder(binary, "--no-daemon", "--port=" + port,
                "--listen-address=" + HOST, "--bind-interfaces", "--no-resolv", "--no-hosts",
                "--pid-file=" + new File(dir, "dnsmasq.pid").getPath(), "-C", conf.getPath());
        pb.redirectErrorStream(true);
        // stdout and stderr both go to the log file, which start polls and which error messages
        // quote.
        pb.redirectOutput(new File(dir, "dnsmasq.log"));
        process = pb.start();
        // Waits up to 30 seconds, checking every 50 ms; a process that exits early fails at once
        // with its log.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IOException("dnsmasq exited: " + log());
            }
            if (log().contains("started")) {
                // dnsmasq logs "started" once its sockets are bound
                return;
            }
            Thread.sleep(50);
        }
        // Stops the process before failing, so a dnsmasq that never logged its start does not keep
        // running.
        stop();
        throw new IOException("dnsmasq did not start: " + log());
    }

    /** The port dnsmasq listens on (127.0.0.1, UDP and TCP). */
    public int port() {
        return port;
    }

    public String log() {
        try {
            return new String(Files.readAllBytes(new File(dir, "dnsmasq.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Empty if the log can't be read, for example before start has created it.
            return "";
        }
    }

    public void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Asks the process to end and waits 5 seconds, then kills it forcibly; clearing the
            // field makes a second stop do nothing.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
            process = null;
        }
    }

    /**
     * Up to 50 tries: take a UDP port from the system, then check that TCP can bind the same
     * number. Both sockets are closed on return, so the port could be taken again before dnsmasq
     * binds it.
     */
    private static int freePort() throws IOException {
        for (int i = 0; i < 50; i++) {
            try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), 0))) {
                int p = ds.getLocalPort();
                try (java.net.ServerSocket ss = new java.net.ServerSocket(p, 1, InetAddress.getByName(HOST))) {
                    return p;
                } catch (IOException e) {
                    // TCP port taken: try another
                }
            }
        }
        throw new IOException("no free port");
    }
}
