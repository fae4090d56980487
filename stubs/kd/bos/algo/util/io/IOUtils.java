// Stand-in for the platform API (kd.bos): stream helpers.
package kd.bos.algo.util.io;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    public static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException ignored) {
            // quiet by contract
        }
    }
}
