/*
 * Runs the Python device script behind socat, which creates a pseudo terminal in raw mode with no
 * echo and links it at the given path, so a program opening that path talks to the script. The
 * script's output and socat's errors go to a temporary log, which log() returns as text. The
 * constructor returns only after polling for the link, and close kills socat and waits for the
 * link to go away so that another instance can use the same path.
 */
package icbox;

import java.io.File;
import java.nio.file.Files;

/** Runs stubs/icbox_device.py behind a socat pty that gnu.io lists under PORT. */
public class SerialStandIn implements AutoCloseable {

    public static final String PORT = new File("target/ttyIcBox").getAbsolutePath();
    public static final String PORT2 = new File("target/ttyIcBox2").getAbsolutePath();

    static {
        // This runs before either path is used, so that gnu.io lists both files under target,
        // which are not in the usual device folder, as serial ports.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT + ":" + PORT2);
    }

    private final Process socat;
    private final File log;
    private final File link;

    public SerialStandIn(String port, String... flags) throws Exception {
        link = new File(port);
        log = File.createTempFile("icbox-device", ".log");
        log.deleteOnExit();
        // With no flags the joined command ends in a space, which trim removes.
        String command = String.join(" ", "python3", "-u", new File("../stubs/icbox_device.py").getAbsolutePath(),
                String.join(" ", flags)).trim();
        socat = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0", "EXEC:" + command)
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls for at most 100 × 50 ms, which is 5 s, then waits 200 ms more before returning.
        for (int i = 0; i < 100 && !link.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** What the stand-in printed, such as the numbers dialled. */
    public String log() throws Exception {
        return Files.readString(log.toPath());
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
        // Waits up to 40 × 50 ms, which is 2 s, for socat to remove the link.
        for (int i = 0; i < 40 && link.exists(); i++) {
            Thread.sleep(50);
        }
    }
}
