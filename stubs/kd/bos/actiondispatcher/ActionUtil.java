// Stand-in for the platform API (kd.bos): helpers for HTTP actions.
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletResponse;

public class ActionUtil {

    /** Writes the JSON text as UTF-8 to the response body. */
    public static void writeResponseJson(HttpServletResponse resp, String json) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        OutputStream out = resp.getOutputStream();
        out.write((json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
