package kd.imc.rim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.host.Recorder;

/**
 * Runs a run file (JSON, single quotes allowed) through the host example and checks the printed lines.
 */
public final class Runs {
    static {
        // the lines are read back from the recorder; the console stays quiet
        Recorder.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
    }

    private Runs() {
    }

    public static List<String> run(String json) {
        return Host.run(json);
    }

    /** Asserts that some printed line contains every part. */
    public static void assertLine(List<String> lines, String... parts) {
        for (String line : lines) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return;
            }
        }
        assertTrue(false, "no line with " + String.join(" + ", parts) + " in\n" + String.join("\n", lines));
    }

    public static void assertNoLine(List<String> lines, String part) {
        for (String line : lines) {
            assertTrue(!line.contains(part), "unexpected line " + line);
        }
    }
}
