// Stand-in for the platform API (kd.bos): a plug-in answering a web-API call with custom parameters.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
