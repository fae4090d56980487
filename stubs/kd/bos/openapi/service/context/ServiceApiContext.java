// Stand-in for the platform API (kd.bos): per-thread context of an open-API call.
package kd.bos.openapi.service.context;

import kd.bos.openapi.api.model.OpenApiResponse;

public class ServiceApiContext {

    private static final ThreadLocal<OpenApiResponse<Object>> RESPONSE = new ThreadLocal<>();

    /** The current thread's response, created on first use. */
    public static OpenApiResponse<Object> getResponse() {
        OpenApiResponse<Object> response = RESPONSE.get();
        if (response == null) {
            response = new OpenApiResponse<>();
            RESPONSE.set(response);
        }
        return response;
    }

    public static void clear() {
        RESPONSE.remove();
    }
}
