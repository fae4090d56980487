package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.List;

import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票下载常量
 */
public class InvoiceDownloadConstant {

    /**
     * 可下载的同步状态：数据不全、待下载、处理中、重新下载
     */
    public static final List<String> ALLOW_DOWN_STATUS = Arrays.asList("2", "5", "6", "7");

    private InvoiceDownloadConstant() {
    }

    /**
     * 下载参数（rim_config 类型 rim_sch）中的整数，未配置取默认值
     */
    public static int getPageSizeFromConfig(int defaultValue, String key) {
        return RimConfigUtils.getPageSizeFromConfig(defaultValue, "rim_sch", key);
    }

    /**
     * 乐企通道的税号配置为走数电采集（rim_deduction.lq_collect_taxnos）时按新电子平台处理
     */
    public static String convertLqCollect(String taxNo, String dkType) {
        if ("5".equals(dkType) && StringUtils.contains(RimConfigUtils.getConfig("rim_deduction", "lq_collect_taxnos"), taxNo)) {
            return "4";
        }
        return dkType;
    }

    /**
     * 税号是否同步下载（rim_deduction.sync_down_taxnos 含该税号，或配置为 all）
     */
    public static boolean isSyncDown(String taxNo) {
        String taxNos = RimConfigUtils.getConfig("rim_deduction", "sync_down_taxnos");
        return "all".equals(taxNos) || StringUtils.contains(taxNos, taxNo);
    }
}
