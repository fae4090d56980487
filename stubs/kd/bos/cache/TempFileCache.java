// Stand-in for the platform API (kd.bos): temporary files kept for download through a URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps the stream's bytes and returns a URL they can be read back from. */
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);

    InputStream getInputStream(String url);
}
