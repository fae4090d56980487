// Stand-in for the platform (host example): prints each thing the platform is asked to do, one line each.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Recorder {
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());
    private static PrintStream out = System.out;

    private Recorder() {
    }

    public static void line(String text) {
        LINES.add(text);
        out.println(text);
    }

    /** Every line printed since the last clear (tests read these). */
    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    public static void clear() {
        LINES.clear();
    }

    public static void setOut(PrintStream stream) {
        out = stream;
    }
}
