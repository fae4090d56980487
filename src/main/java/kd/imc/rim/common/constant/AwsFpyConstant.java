/*
 * Builds interface paths by putting "/api/" before an interface name; for example "check" gives
 * "/api/check".
 */
package kd.imc.rim.common.constant;

/**
 * 发票云接口地址
 */
public class AwsFpyConstant {

    private AwsFpyConstant() {
    }

    /**
     * 接口名对应的地址（拼在发票云基础地址之后）
     */
    public static String getUrl(String apiKey) {
        return "/api/" + apiKey;
    }
}
