package gr.dorrafen.testsupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts and stops the stand-in server of stubs/server as a separate process on port 80 of the
 * loopback address that the JVM's hosts file (stubs/hosts) gives the project host, so that the
 * app's own addresses reach it.
 */
public final class StandIn {
    private static final String HOST = "demo.project-host.example";
    private static Process process;

    private StandIn() {}

    /** Starts the stand-in from its data file unless one already answers. */
    public static synchronized void start() {
        if (answers()) return;
        try {
            File root = new File(System.getProperty("user.dir"));
            String java = System.getProperty("java.home") + "/bin/java";
            process = new ProcessBuilder(java, "stubs/server/StubServer.java", "80", "stubs/data.json", address())
                    .directory(root).redirectErrorStream(true)
                    .redirectOutput(File.createTempFile("stub-server", ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
            long end = System.currentTimeMillis() + 60000;
            while (!answers()) {
                if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("stand-in did not start");
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops the stand-in that start() began, so the app sees no server. */
    public static synchronized void stop() {
        if (process == null) return;
        process.destroy();
        try {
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

    private static String address() throws IOException {
        String hosts = System.getProperty("jdk.net.hosts.file", "stubs/hosts");
        for (String line : Files.readAllLines(Paths.get(hosts))) {
            if (line.endsWith(" " + HOST)) return line.split(" ")[0];
        }
        return "127.0.0.1";
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address(), 80), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
