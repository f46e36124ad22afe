/*
 * Starts a separate Java process that runs the PushBackend.java source, and exposes what that
 * process prints. A daemon thread copies each output line into a queue, and tests read the lines
 * in order with next(). The constructor blocks until the first line starts with "listening", so no
 * request is sent before the process is ready.
 */
package tr.com.lorbenor.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The push backend stand-in from stubs/, run as its own process; its lines say what it handled. */
final class Backend implements AutoCloseable {
    private final Process process;
    /**
     * Filled by the reader thread and drained by the test thread; it is unbounded, so the reader
     * never blocks.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Backend(String... arguments) throws Exception {
        // Runs the current JDK's launcher on the source file, with the keystore path from the
        // push.keystore property and a fixed password, followed by the caller's arguments.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/push-backend/PushBackend.java", System.getProperty("push.keystore"), "changeit"));
        command.addAll(Arrays.asList(arguments));
        // Error output is merged into the queue too, so a failed start shows up in the exception
        // message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
        });
        // A daemon thread, so an open output stream cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // A null here means nothing was printed within 20 seconds.
        String first = next();
        if (first == null || !first.startsWith("listening")) throw new IllegalStateException("backend: " + first);
    }

    /** The next line that the backend printed, or null when none came within 20 seconds. */
    String next() throws InterruptedException {
        return lines.poll(20, TimeUnit.SECONDS);
    }

    @Override public void close() throws Exception {
        process.destroy();
        // Waits for the exit, so the process is gone before another test starts a new one.
        process.waitFor();
    }
}
