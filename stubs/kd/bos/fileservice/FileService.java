// Stand-in for the platform API (kd.bos): the attachment file service (a local folder here).
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileService {
    InputStream getInputStream(String path);

    void download(String path, OutputStream out, String userAgent);

    void delete(String path);

    /** Stores the stream under the path and returns the path. */
    String upload(String path, InputStream in);

    boolean exists(String path);
}
