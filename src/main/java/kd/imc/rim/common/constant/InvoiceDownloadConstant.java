/*
 * Reads invoice-download settings from the rim_deduction configuration group. It returns numeric
 * page sizes, tells whether a tax number is listed for synchronous download, and reroutes channel
 * 5 to 4 for tax numbers that are not listed for its collection. ALLOW_DOWN_STATUS fixes which
 * sync-log statuses allow a download.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 进项发票下载的常量和参数（参数在收票参数 rim_deduction 分组，税号清单在发票云参数 rim_deduction 分组，逗号分隔）
 */
public class InvoiceDownloadConstant {

    private static final String GROUP = "rim_deduction";

    /** 可下载的同步日志税局状态 */
    public static final Set<String> ALLOW_DOWN_STATUS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("2", "5", "6", "7")));

    private InvoiceDownloadConstant() {
    }

    /** 整数参数，未配置或不是正整数时返回默认值 */
    public static int getPageSizeFromConfig(int defaultValue, String key) {
        return RimConfigUtils.getPageSizeFromConfig(defaultValue, GROUP, key);
    }

    /**
     * 乐企通道（5）的税号只有在 leqi_collect_taxno 清单中时才通过乐企采集，否则采集走新电子税务局（4）
     */
    public static String convertLqCollect(String taxNo, String dkType) {
        // For example, dkType "5" with a tax number missing from the list gives "4", while "5"
        // with a listed number or any other dkType is returned unchanged.
        if ("5".equals(dkType) && !inList("leqi_collect_taxno", taxNo)) {
            return "4";
        }
        return dkType;
    }

    /** 税号是否同步下载（sync_down_taxno 清单） */
    public static boolean isSyncDown(String taxNo) {
        return inList("sync_down_taxno", taxNo);
    }

    /**
     * Splits on commas with no trimming, so entries must match the tax number exactly; an unset
     * key or a null tax number gives false.
     */
    private static boolean inList(String key, String taxNo) {
        String list = ImcConfigUtil.getValue(GROUP, key);
        return list != null && taxNo != null && Arrays.asList(list.split(",")).contains(taxNo);
    }
}
