/*
 * Chooses the deduction service for a channel type. Channel 4 gets the platform subclass, and any
 * other value gets the base service carrying that type. The select splitter and agricultural
 * handler are built per channel as well.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 按收票通道取抵扣服务
 */
public class DeductServiceFactory {

    private DeductServiceFactory() {
    }

    /**
     * 页面上的抵扣服务，通道为空时返回null
     */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId, AbstractFormPlugin plugin) {
        // Only this overload rejects an empty channel; the two-argument overload builds a base
        // service even for null.
        if (StringUtils.isEmpty(dkType)) {
            return null;
        }
        DeductService service = newInstanceForDeduct(dkType, orgId);
        service.setPlugin(plugin);
        return service;
    }

    public static DeductService newInstanceForDeduct(String authType, Long orgId) {
        if ("4".equals(authType)) {
            return new NewEtaxDeductService(orgId);
        }
        return new DeductService(authType, orgId);
    }

    /**
     * No channel check is needed here, because the batch size limit is decided inside the select
     * service.
     */
    public static DeductSelectService newInstanceForDeductSelect(String dkType) {
        return new DeductSelectService(dkType);
    }

    /**
     * 农产品上传确认只有新电子税务局平台（4）和乐企（5）支持，其他通道返回null
     */
    public static AgricInvoiceHandleService newInstanceForAgricInvoiceHandle(String dkType) {
        if (DeductionConstant.isTaxPlatform(dkType)) {
            return new AgricInvoiceHandleService(dkType);
        }
        return null;
    }
}
