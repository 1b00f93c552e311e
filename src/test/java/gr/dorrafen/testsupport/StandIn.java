package gr.dorrafen.testsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts and stops the stand-in server of stubs/server as a separate process on port 443 (HTTPS) of the
 * loopback address that the JVM's hosts file (stubs/hosts) gives the project host, so that the
 * app's own addresses reach it. Together with it, the stand-in of the outside video host
 * (stubs/video) on port 443 of the address the hosts file gives that host, when it names one.
 */
public final class StandIn {
    private static final String HOST = "demo.project-host.example";
    private static final String VIDEO_HOST = "www.viddler.com";
    private static Process process;
    private static Process videoProcess;

    private StandIn() {}

    /** Starts the stand-in from its data file unless one already answers. */
    public static synchronized void start() {
        start("stubs/data.json");
    }

    /** Starts the stand-in from the given data file (a path under the project folder) unless one already answers. */
    public static synchronized void start(String dataFile) {
        startVideoHost();
        // When something already answers, the given data file is ignored, so a test that needs
        // other data must stop first.
        if (answers()) return;
        try {
            File root = new File(System.getProperty("user.dir"));
            String java = System.getProperty("java.home") + "/bin/java";
            // Runs the server straight from its source file with this JVM's java, passing port,
            // data file and listening address; its output goes to a temporary log.
            process = new ProcessBuilder(java, "stubs/server/StubServer.java", "443", dataFile, address())
                    .directory(root).redirectErrorStream(true)
                    .redirectOutput(File.createTempFile("stub-server", ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
            // Polls every 100 ms for up to 60 s; a process that dies early fails at once instead
            // of waiting out the minute.
            long end = System.currentTimeMillis() + 60000;
            while (!answers()) {
                if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("stand-in did not start");
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the video host's stand-in unless the hosts file names no address for it or one already answers there. */
    private static void startVideoHost() {
        try {
            String address = address(VIDEO_HOST);
            if (address == null || answers(address, 443)) return;
            String java = System.getProperty("java.home") + "/bin/java";
            videoProcess = new ProcessBuilder(java, "stubs/video/VideoHost.java", address, "443")
                    .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true)
                    .redirectOutput(File.createTempFile("video-host", ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
            long end = System.currentTimeMillis() + 60000;
            while (!answers(address, 443)) {
                if (System.currentTimeMillis() > end || !videoProcess.isAlive()) throw new IllegalStateException("video host did not start");
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops the stand-ins that start() began, so the app sees no server. */
    public static synchronized void stop() {
        if (videoProcess != null) {
            videoProcess.destroy();
            try {
                videoProcess.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            videoProcess = null;
        }
        if (process == null) return;
        process.destroy();
        try {
            // After the process exits, the port is polled until it refuses connections, so a
            // following start cannot mistake the dying server for a live one.
            process.waitFor();
            while (answers()) Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    /** Starts it afresh, with the state of its data file. */
    public static void restart() {
        stop();
        start();
    }

    /**
     * Calls an api path of the project stand-in as another device would: a GET, or a POST of the
     * JSON body. Answers the body of the reply, an error's too.
     */
    public static String call(String path, String jsonBody) throws IOException {
        // HttpURLConnection sends a GET unless the method and doOutput are set, which turns the
        // request into a POST of the JSON body.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + HOST + "/api/" + path).openConnection();
        if (jsonBody != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status of 400 or above is read from the error stream, so the caller gets the error
        // body instead of an IOException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String address() throws IOException {
        String address = address(HOST);
        return address != null ? address : "127.0.0.1";
    }

    /** The address the hosts file gives the host, or null. */
    private static String address(String host) throws IOException {
        // Defaults to stubs/hosts when the property is unset; the first line ending in a space and
        // the host name wins, and its first space-separated field is the address.
        String hosts = System.getProperty("jdk.net.hosts.file", "stubs/hosts");
        for (String line : Files.readAllLines(Paths.get(hosts))) {
            if (line.endsWith(" " + host)) return line.split(" ")[0];
        }
        return null;
    }

    private static boolean answers() {
        try {
            return answers(address(), 443);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean answers(String address, int port) {
        try (Socket socket = new Socket()) {
            // A TCP connect within 300 ms counts as answering; any failure, refused or timed out,
            // counts as silent.
            socket.connect(new InetSocketAddress(address, port), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
