package kd.imc.rim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.host.Host;

/**
 * Runs a run file (JSON, single quotes allowed) through the host example and checks the printed lines.
 */
public final class Runs {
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
