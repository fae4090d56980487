/*
 * Checks in-stock bills before they are saved and fills in values that callers may leave out. For
 * each bill, validate first records errors for missing header fields and for item-line problems.
 * It then resolves org and supplier ids from their numbers, and finally sets defaults for new
 * bills and line statuses. Errors are collected through addErrorMessage and do not stop the later
 * filling steps for the same bill. The item checks also compute line amounts from quantity and
 * unit price, and reject lines whose given amount differs at two decimals.
 */
package kd.imc.rim.formplugin.billmatch.instock.op.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Validates and also changes each bill, so the fields it fills are set directly on the bills being
 * validated.
 */
public class InStockBillSaveValidator extends AbstractValidator {


    @Override
    public void validate() {
        // Bills are handled one at a time: required-field checks come first, then lookups and
        // defaults. Errors from the checks are recorded but do not skip the filling steps for that
        // bill.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //校验必填项
            checkMustInput(extendedDataEntity, dataEntity);
            //校验来源系统
            String system = dataEntity.getString("system");
            if (!checkSystemValidity(system)) {
                String errcSystem = String.format(ResManager.loadKDString("来源系统：%s无效", "InStockBillSaveValidator_15", "imc-rim-formplugin"), system);
                addErrorMessage(extendedDataEntity, errcSystem);
                return;
            }
            //补充基础资料
            completeBasedata(dataEntity);
            //补充其他信息
            completeData(dataEntity);
        }

    }

    /**
     * Resolves the org id from org_no when org is empty, then the supplier id from supplier_no
     * within that org. Both lookups accept only records whose enable is "1".
     */
    private static void completeBasedata(DynamicObject dataEntity) {
        QFilter qFilterCheckEnable = new QFilter("enable", QFilter.equals, "1");
        Object org = dataEntity.get("org");
        long org_id = 0;
        // When org_no matches no enabled org, org stays unset and org_id stays 0, which also skips
        // the supplier lookup below.
        if (org == null) {
            String org_no = dataEntity.getString("org_no");
            QFilter qFilterOrg = new QFilter("number", QFilter.equals, org_no);
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[]{qFilterOrg, qFilterCheckEnable});
            if (orgObj != null) {
                // Only the id is stored on org; the local org_id is what the supplier lookup below
                // uses.
                org_id = DynamicObjectUtil.getDynamicObjectLongValue(orgObj);
                dataEntity.set("org", org_id);
            }
        } else {
            // An org that is already set is kept as is, and its id drives the supplier filter.
            org_id = DynamicObjectUtil.getDynamicObjectLongValue(org);
        }

        Object supplier = dataEntity.get("supplier");
        // Runs only once the org is known, because the supplier filter is scoped by org_id through
        // the bd_supplier base-data filter. A supplier that is already set is left untouched.
        if (supplier == null && org_id != 0) {
            QFilter qFilterSupplier = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", org_id);
            String supplier_no = dataEntity.getString("supplier_no");
            QFilter qFilterSupplierNo = new QFilter("number", QFilter.equals, supplier_no);
            // Combines three filters: base-data scope for the org, an exact number match and
            // enabled status. If nothing matches, supplier stays empty.
            DynamicObject supplierObj = BusinessDataServiceHelper.loadSingle("bd_supplier", "id", new QFilter[]{qFilterSupplier, qFilterSupplierNo, qFilterCheckEnable});
            if (supplierObj != null) {
                dataEntity.set("supplier", DynamicObjectUtil.getDynamicObjectLongValue(supplierObj));
            }
        }
    }

    /**
     * Header defaults are applied only to a bill whose id resolves to 0, while line statuses are
     * filled for every bill.
     */
    private static void completeData(DynamicObject dataEntity) {
        long id = DynamicObjectUtil.getDynamicObjectLongValue(dataEntity);
        // For id 0, creator becomes the current user if empty, match_status becomes "1" if blank,
        // and match_degree becomes zero if null. Existing values are kept.
        if (id == 0L) {
            Object creator = dataEntity.get("creator");
            if (creator == null) {
                dataEntity.set("creator", RequestContext.get().getCurrUserId());
            }
            String match_status = dataEntity.getString("match_status");
            if (StringUtils.isBlank(match_status)) {
                dataEntity.set("match_status", "1");
            }
            Object match_degree = dataEntity.get("match_degree");
            if (match_degree == null) {
                dataEntity.set("match_degree", BigDecimal.ZERO);
            }
        }
        // A bill without item lines has nothing more to fill.
        DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        for (DynamicObject item : items) {
            // Any line with a blank line_match_status gets "1", the same as the header default.
            // Statuses that are not blank are not changed.
            String line_match_status = item.getString("line_match_status");
            if (StringUtils.isBlank(line_match_status)) {
                item.set("line_match_status", "1");
            }
        }

    }


    /**
     * 校验主要信息
     *
     * @param extendedDataEntity
     * @param dataEntity
     */
    private void checkMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Each missing header field adds its own message, so one bill can report several errors at
        // once. Nothing here returns early.
        String billno = dataEntity.getString("billno");
        Date issueDate = dataEntity.getDate("issue_date");
        String orgNo = dataEntity.getString("org_no");
        String supplierNo = dataEntity.getString("supplier_no");
        String supplierName = dataEntity.getString("supplier_name");
        String system = dataEntity.getString("system");

        // Text fields are tested with StringUtils.isBlank, while issue_date is tested only for
        // null.
        if (StringUtils.isBlank(billno)) {
            String errc0 = ResManager.loadKDString("入库单号必填", "InStockBillSaveValidator_0", "imc-rim-formplugin");
            addErrorMessage(extendedDataEntity, errc0);
        }
        if (issueDate == null) {
            String errc1 = ResManager.loadKDString("入库单日期必填", "InStockBillSaveValidator_1", "imc-rim-formplugin");
            addErrorMessage(extendedDataEntity, errc1);
        }
        if (StringUtils.isBlank(orgNo)) {
            String errc2 = ResManager.loadKDString("购方组织编码必填", "InStockBillSaveValidator_2", "imc-rim-formplugin");
            addErrorMessage(extendedDataEntity, errc2);
        }
        if (StringUtils.isBlank(supplierNo)) {
            String errc3 = ResManager.loadKDString("供应商编码必填", "InStockBillSaveValidator_3", "imc-rim-formplugin");
            addErrorMessage(extendedDataEntity, errc3);
        }
        if (StringUtils.isBlank(supplierName)) {
            String errc4 = ResManager.loadKDString("供应商名称必填", "InStockBillSaveValidator_4", "imc-rim-formplugin");
            addErrorMessage(extendedDataEntity, errc4);
        }
        if (StringUtils.isBlank(system)) {
            String errc5 = ResManager.loadKDString("来源系统必填", "InStockBillSaveValidator_5", "imc-rim-formplugin");
            addErrorMessage(extendedDataEntity, errc5);
        }
        // Item-line checks run even when header fields are missing, so header and line errors are
        // reported together.
        checkItemsMustInput(extendedDataEntity, dataEntity);
    }

    private boolean checkSystemValidity(String system) {
        // 可预留枚举选项校验
        return true;
    }

    /**
     * 校验明细信息
     *
     * @param extendedDataEntity
     * @param dataEntity
     */

    private void checkItemsMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {

        // An empty or missing item collection passes without errors, so a bill with no lines is
        // not rejected here.
        DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        // Holds every uniqueid seen so far in this bill, to detect repeats across its lines.
        Set<String> uuidSet = new HashSet<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            String uniqueid = item.getString("uniqueid");
            BigDecimal material_seq = item.getBigDecimal("material_seq");
            String unit_text = item.getString("unit_text");
            BigDecimal num = item.getBigDecimal("num");
            BigDecimal unit_price = item.getBigDecimal("unit_price");
            String material_name = item.getString("material_name");
            BigDecimal order_seq = item.getBigDecimal("order_seq");
            String orderno = item.getString("orderno");

            if (StringUtils.isBlank(uniqueid)) {
                // Row numbers in messages are 1-based: the first line (i = 0) is reported as row
                // 1.
                String errorMessage = String.format(ResManager.loadKDString("入库单明细第%d行：物料行ID必填", "InStockBillSaveValidator_6", "imc-rim-formplugin"), i + 1);
                addErrorMessage(extendedDataEntity, errorMessage);
            }
            if (material_seq == null) {
                String errorMessage = String.format(ResManager.loadKDString("入库单明细第%d行：物料行号必填", "InStockBillSaveValidator_7", "imc-rim-formplugin"), i + 1);
                addErrorMessage(extendedDataEntity, errorMessage);
            }
            if (StringUtils.isBlank(unit_text)) {
                String errorMessage = String.format(ResManager.loadKDString("入库单明细第%d行：单位必填", "InStockBillSaveValidator_8", "imc-rim-formplugin"), i + 1);
                addErrorMessage(extendedDataEntity, errorMessage);
            }
            if (num == null) {
                String errorMessage = String.format(ResManager.loadKDString("入库单明细第%d行：数量必填", "InStockBillSaveValidator_9", "imc-rim-formplugin"), i + 1);
                addErrorMessage(extendedDataEntity, errorMessage);
            }
            if (unit_price == null) {
                String errorMessage = String.format(ResManager.loadKDString("入库单明细第%d行：单价必填", "InStockBillSaveValidator_10", "imc-rim-formplugin"), i + 1);
                addErrorMessage(extendedDataEntity, errorMessage);
            }
            if (StringUtils.isBlank(material_name)) {
                String errorMessage = String.format(ResManager.loadKDString("入库单明细第%d行：物料名称必填", "InStockBillSaveValidator_11", "imc-rim-formplugin"), i + 1);
                addErrorMessage(extendedDataEntity, errorMessage);
            }
            if (order_seq == null) {
                String errorMessage = String.format(ResManager.loadKDString("入库单明细第%d行：订单行号必填", "InStockBillSaveValidator_12", "imc-rim-formplugin"), i + 1);
                addErrorMessage(extendedDataEntity, errorMessage);
            }
            if (StringUtils.isBlank(orderno)) {
                String errorMessage = String.format(ResManager.loadKDString("入库单明细第%d行：订单编号必填", "InStockBillSaveValidator_13", "imc-rim-formplugin"), i + 1);
                addErrorMessage(extendedDataEntity, errorMessage);
            }
            // add returns false when the value is already present, so the second and each later
            // line with the same uniqueid are reported. A blank uniqueid is recorded too, so a
            // second line with the same blank value reports both the missing ID and a duplicate.
            if (!uuidSet.add(uniqueid)) {
                String errorMessage = String.format(ResManager.loadKDString("入库单明细第%d行：物料行ID：%s重复", "InStockBillSaveValidator_14", "imc-rim-formplugin"), i + 1, uniqueid);
                addErrorMessage(extendedDataEntity, errorMessage);
            }
            //填充金额
            BigDecimal amount = item.getBigDecimal("amount");
            // The amount is filled or checked only when both quantity and unit price are present.
            // Otherwise the line keeps its amount unchanged.
            if (num != null && unit_price != null) {
                BigDecimal numMulPrice = num.multiply(unit_price);
                // A missing amount, or a zero amount while quantity times price is not zero, is
                // replaced by the product. For example, num 3 and unit_price 2.5 give an amount of
                // 7.5. The continue then skips the equality check for that line.
                if (amount == null || (amount.compareTo(BigDecimal.ZERO) == 0 && numMulPrice.compareTo(BigDecimal.ZERO) != 0)) {
                    item.set("amount", numMulPrice);
                    continue;
                }
                // 数量*单价的值要与金额相等： 如金额为0，则时不做校验
                if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                    // Both sides are rounded to two decimals, half-up, before comparing, so extra
                    // digits in the product are tolerated. For example, num 3 and unit_price 3.333
                    // give 9.999, which rounds to 10.00; that matches an amount of 10 but not
                    // 9.99.
                    BigDecimal roundedNumMulPrice = numMulPrice.setScale(2, RoundingMode.HALF_UP);
                    BigDecimal roundedAmount = amount.setScale(2, RoundingMode.HALF_UP);
                    if (roundedAmount.compareTo(roundedNumMulPrice) != 0) {
                        String errorMsg = String.format(ResManager.loadKDString("入库单明细第%d行：数量*单价的值与金额不相等，请确认填写是否正确", "InStockBillSaveValidator_17", "imc-rim-formplugin"), i + 1);
                        addErrorMessage(extendedDataEntity, errorMsg);
                    }

                }
            }

        }
    }
}
