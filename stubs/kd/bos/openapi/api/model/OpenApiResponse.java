// Stand-in for the platform API (kd.bos): HTTP response of an open-API call.
package kd.bos.openapi.api.model;

import java.util.Map;

public class OpenApiResponse<T> {

    private Map<String, String> responseHeaders;

    /** Null until headers are set. */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
