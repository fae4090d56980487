/*
 * Checks a request to pre-select input invoices for deduction, or to revoke that pre-selection,
 * and applies it to the invoices that pass. getResult first runs checkParam, which throws on
 * request-level errors, resolves each invoice's type code and, for pre-selection, parses the tax
 * period. queryInvoice then looks up each invoice by serial number or by its identifying fields,
 * and checkDeduct compares the stored record with the requested action. Each step writes a numeric
 * selectResult and a description into the same request JSON object. Passing invoices are split
 * into a deduction batch and a transport batch that share one batch number, and the reply lists
 * success and fail entries.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * 发票预勾选
 *
 */
public class ReadySelectService extends AbstractFpdkService {

    /**
     * Stores the given type in the field inherited from AbstractFpdkService.
     */
    public ReadySelectService(String type) {
        this.type = type;
    }

    /**
     * Request invoice objects are changed in place and returned as they are in the success or fail
     * list. Fields added while checking (selectResult, description, serialNo, effectiveTaxAmount)
     * therefore reach the caller, while the internal invoiceTypeLong is removed before either list
     * receives the object.
     */
    @Override
    public ApiResult getResult(JSONObject reqJson) {
        // 校验参数
        checkParam(reqJson);
        String taxNo = reqJson.getString("taxNo");
        // These organisation ids restrict every database lookup in queryInvoice to organisations
        // found for this tax number.
        List<Long> orgIds = getAllOrgIdByTaxNo(taxNo);
        String authenticateFlag = reqJson.getString("authenticateFlag");
        JSONArray invoiceArray = reqJson.getJSONArray("invoices");
        // checkParam puts taxPeriodDate only when authenticateFlag is "1", so for a revocation
        // this is null and tax_period is sent as null.
        Date taxPeriod = reqJson.getDate("taxPeriodDate");
        JSONArray taxDeductInvoiceArray = new JSONArray();
        List<String> transportDeductSerialNos = Lists.newArrayList();
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONObject example = null;
        // Null entries are skipped and appear in neither the success nor the fail list.
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            // Every entry starts as success unless checkParam refused it (10); queryInvoice and
            // checkDeduct only overwrite these fields on failure. Any result other than "1" then
            // goes to the fail list.
            if (!"10".equals(invoice.getString("selectResult"))) {
                invoice.put("selectResult", "1");
                invoice.put("description", ResManager.loadKDString("成功", "ReadySelectService_0", "imc-rim-formplugin"));
            }
            //查询数据库
            queryInvoice(invoice, authenticateFlag, orgIds, taxPeriod);
            if (!"1".equals(invoice.getString("selectResult"))) {
                invoice.remove("invoiceTypeLong");
                fail.add(invoice);
            } else {
                Long invoiceTypeLong = invoice.getLong("invoiceTypeLong");
                invoice.remove("invoiceTypeLong");
                // A successful invoice is always of a deductible or transport-deductible type:
                // queryInvoice marks other stored types with code 3, and checkParam throws for
                // them. Deductible types send a full record to readyDeductSelect, while transport
                // types send only their serial number.
                if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
                    example = new JSONObject();
                    example.put("serial_no", invoice.getString("serialNo"));
                    example.put("invoice_type", invoiceTypeLong);
                    example.put("deduction_purpose", invoice.getString("deductionPurpose"));
                    example.put("not_deductible_type", invoice.getString("notDeductibleType"));
                    // Filled by checkDeduct, which uses the total tax amount when the stored
                    // effective tax amount is zero.
                    example.put("effective_tax_amount", invoice.get("effectiveTaxAmount"));
                    example.put("tax_period", taxPeriod != null ? DateUtils.format(taxPeriod, "yyyyMM") : null);
                    // Request flag "1" (pre-select) becomes stored status "4" for deductible
                    // invoices, and any other flag becomes "0". checkDeduct expects these same
                    // states: a pre-selection needs "0" and a revocation needs "4".
                    example.put("authenticate_flag", "1".equals(authenticateFlag) ? "4" : "0");
                    taxDeductInvoiceArray.add(example);
                } else {
                    transportDeductSerialNos.add(invoice.getString("serialNo"));
                }
                success.add(invoice);
            }
        }
        //对通过校验的发票执行预勾选或撤销预勾选
        ReadyDeductSelectSerive serive = new ReadyDeductSelectSerive();
        // One batch number is shared by both calls below, so the deduction and transport updates
        // of a request carry the same batch.
        String batchNo = UUID.getBatchNo("READY");
        serive.readyDeductSelect(taxDeductInvoiceArray, "1".equals(authenticateFlag) ? "4" : "0", taxPeriod, batchNo);
        // Transport invoices use status "2" for pre-selected, which matches the
        // transport_deduction value that checkDeduct requires before a revocation.
        serive.readyDeductTransport(transportDeductSerialNos, "1".equals(authenticateFlag) ? "2" : "0", taxPeriod, batchNo);
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        // The API result is a success even when every invoice failed; the outcome of each invoice
        // is carried only in its selectResult code.
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        return RimApiHelper.convertApiResult(result);
    }

    /**
     * 检查发票入库状态是否符合预勾选的条件
     */
    private void queryInvoice(JSONObject invoice, String authenticateFlag, List<Long> orgIds, Date taxPeriod) {
        String serialNo = invoice.getString("serialNo");
        // For entries without a serial number, checkParam has already put this type code; for
        // serial-number entries it is replaced below by the stored type.
        Long invoiceTypeLong = invoice.getLong("invoiceTypeLong");
        //查询数据
        QFilter qFilter = new QFilter("org_id", "in", orgIds);
        //优先使用流水号查询发票
        if (StringUtils.isNotEmpty(serialNo)) {
            String selectProperties = "serial_no,invoice_code,invoice_no,authenticate_flag,deduction_flag,invoice_type,transport_deduction,effective_tax_amount,total_tax_amount,invoice_date";
            qFilter.and("serial_no", "=", serialNo);
            DynamicObject main = QueryServiceHelper.queryOne("rim_invoice", selectProperties, qFilter.toArray());
            if (ObjectUtils.isEmpty(main)) {
                invoice.put("selectResult", "2");
                invoice.put("description", ResManager.loadKDString("票据不存在。", "ReadySelectService_1", "imc-rim-formplugin"));
                return;
            }
            // The type comes from the stored record, because checkParam skips type resolution for
            // entries that carry a serial number.
            invoiceTypeLong = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
            if (!InputInvoiceTypeEnum.canDeduction(invoiceTypeLong) && !InputInvoiceTypeEnum.canTransportDeduction(invoiceTypeLong)) {
                invoice.put("selectResult", "3");
                invoice.put("description", ResManager.loadKDString("发票类型错误，不属于可抵扣的发票类", "ReadySelectService_2", "imc-rim-formplugin"));
                return;
            }
            // The deduction-purpose checks are repeated here because checkParam does not check
            // serial-number entries. Here a failure marks the entry with code 4 instead of
            // throwing.
            if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
                String msg = checkTaxInvoiceParam(authenticateFlag, invoice);
                if (StringUtils.isNotEmpty(msg)) {
                    invoice.put("selectResult", "4");
                    invoice.put("description", msg);
                    return;
                }
            }
            String deductionPurpose = invoice.getString("deductionPurpose");
            // A refund purpose ("3") on a type not allowed for refund gets code 10, the same code
            // checkParam sets for entries without a serial number.
            if ("3".equals(deductionPurpose) && !InputInvoiceTypeEnum.canVatDrawbackDeduction(invoiceTypeLong)) {
                invoice.put("selectResult", "10");
                invoice.put("description", String.format(ResManager.loadKDString("目前只支持电子专用、纸质专用、全电专票三种发票类型进行退税预勾选操作，发票号码: %1$s，不属于以上三种类型",
                    "ReadySelectService_21", "imc-rim-formplugin"), main.getString("invoice_no")));
                return;
            }
            // Stored so that checkDeduct and getResult can tell deductible invoices from transport
            // invoices.
            invoice.put("invoiceTypeLong", invoiceTypeLong);
            checkDeduct(main, invoice, authenticateFlag, taxPeriod);
            return;
        }
        //使用四要素查询
        String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeLong);

        //字段选择
        String selectProperties = "serial_no,deduction_flag,transport_deduction,total_tax_amount,effective_tax_amount,invoice_date";
        // Deductible types read authenticate_flag, and the others read transport_deduction. These
        // are exactly the status fields checkDeduct compares for each kind.
        if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
            selectProperties = "serial_no,deduction_flag,authenticate_flag,effective_tax_amount,total_tax_amount,invoice_date";
        }
        //发票查询方式
        boolean needCheck = InputInvoiceTypeEnum.needCheck(invoiceTypeLong);
        DynamicObject invoiceObj;
        // Types that need a check are stored in rim_invoice and matched by type plus code and
        // number; electronic invoices are matched by number alone.
        if (needCheck) {
            qFilter.and("invoice_type", "=", invoiceTypeLong);
            if (InputInvoiceTypeEnum.isEleInvoice(invoiceTypeLong)) {
                qFilter.and("invoice_no", "=", invoice.getString("invoiceNo"));
            } else {
                qFilter.and("invoice_code", "=", invoice.getString("invoiceCode"))
                    .and("invoice_no", "=", invoice.getString("invoiceNo"));
            }

            invoiceObj = QueryServiceHelper.queryOne("rim_invoice", selectProperties, qFilter.toArray());
        } else {
            // Other types are matched on their own fields, with the request's invoiceCode and
            // invoiceNo reused: train tickets by date, train number and sequence number; air
            // tickets by e-ticket and print number; customs payment forms by declaration number
            // only.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeLong)) {
                qFilter.and("invoice_date", "=", invoice.getDate("invoiceDate"))
                    .and("train_num", "=", invoice.getString("invoiceCode"))
                    .and("sequence_no", "=", invoice.getString("invoiceNo"));
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeLong)) {
                qFilter.and("eticket_no", "=", invoice.getString("invoiceCode"))
                    .and("print_num", "=", invoice.getString("invoiceNo"));
            } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeLong)) {
                qFilter.and("custom_declaration_no", "=", invoice.getString("invoiceNo"));
            } else {
                qFilter.and("invoice_code", "=", invoice.getString("invoiceCode"))
                    .and("invoice_no", "=", invoice.getString("invoiceNo"));
            }
            invoiceObj = QueryServiceHelper.queryOne(entity, selectProperties, qFilter.toArray());
        }
        if (ObjectUtils.isEmpty(invoiceObj)) {
            invoice.put("selectResult", "2");
            invoice.put("description", ResManager.loadKDString("票据不存在。", "ReadySelectService_1", "imc-rim-formplugin"));
            return;
        }
        // The stored serial number is copied back so getResult can send it to the transport or
        // deduction batch and the caller sees which record matched.
        invoice.put("serialNo", invoiceObj.getString("serial_no"));
        checkDeduct(invoiceObj, invoice, authenticateFlag, taxPeriod);

    }

    /**
     * 检查发票是否可预勾选
     */
    private void checkDeduct(DynamicObject localInvoice, JSONObject reqInvoice, String authenticateFlag, Date taxPeriod) {
        // Does nothing for a missing record, which leaves selectResult as it is.
        if (ObjectUtils.isEmpty(localInvoice)) {
            return;
        }
        //是否可抵扣
        if (!"1".equals(localInvoice.getString("deduction_flag"))) {
            reqInvoice.put("selectResult", "5");
            reqInvoice.put("description", ResManager.loadKDString("不可抵扣的发票不允许预勾选。", "ReadySelectService_3", "imc-rim-formplugin"));
            return;
        }
        // 预勾选时开票日期不能晚于税款所属期的月末
        if ("1".equals(authenticateFlag)) {
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(taxPeriod);
            Date invoiceDate = localInvoice.getDate("invoice_date");
            if (invoiceDate == null || invoiceDate.compareTo(lastDateOfMonth) > 0) {
                reqInvoice.put("selectResult", "9");
                reqInvoice.put("description", ResManager.loadKDString("发票超出可操作的开票日期范围。", "ReadySelectService_20", "imc-rim-formplugin"));
                return;
            }
        }
        // 发票税额不能为负数
        BigDecimal totalTaxAmount = localInvoice.getBigDecimal("total_tax_amount");
        // A zero total tax amount passes; only a negative one is rejected, with code 8.
        if (totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
            reqInvoice.put("selectResult", "8");
            reqInvoice.put("description", ResManager.loadKDString("税额为负数的发票不允许预勾选。", "ReadySelectService_4", "imc-rim-formplugin"));
            return;
        }
        // 尚未认证状态才允许预勾选
        Long invoiceTypeLong = reqInvoice.getLong("invoiceTypeLong");
        if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
            // The status checks do not return. A rejected invoice still goes on to the
            // effectiveTaxAmount step below, but getResult puts it in the fail list because its
            // code is not "1". Only one of the two checks can apply for a given flag value.
            if (!"0".equals(localInvoice.getString("authenticate_flag")) && "1".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "6");
                reqInvoice.put("description", ResManager.loadKDString("发票为非“未勾选”状态，不允许预勾选。", "ReadySelectService_5", "imc-rim-formplugin"));
            }
            // 预勾选状态才允许撤销预勾选
            if (!"4".equals(localInvoice.getString("authenticate_flag")) && "0".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "7");
                reqInvoice.put("description", ResManager.loadKDString("发票为非“预勾选”状态，不允许撤销预勾选。", "ReadySelectService_6", "imc-rim-formplugin"));
            }
        } else { //可抵扣运输发票
            // Transport invoices keep their state in transport_deduction, where "0" means not
            // selected and "2" means pre-selected.
            if (!"0".equals(localInvoice.getString("transport_deduction")) && "1".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "6");
                reqInvoice.put("description", ResManager.loadKDString("发票为非“未勾选”状态，不允许预勾选。", "ReadySelectService_5", "imc-rim-formplugin"));
            }
            if (!"2".equals(localInvoice.getString("transport_deduction")) && "0".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "7");
                reqInvoice.put("description", ResManager.loadKDString("发票为非“预勾选”状态，不允许撤销预勾选。", "ReadySelectService_6", "imc-rim-formplugin"));
            }
        }

        BigDecimal effectiveTaxAmount = localInvoice.getBigDecimal("effective_tax_amount");
        // Example: a stored effective tax amount of 0 with a total tax of 130.00 sends 130.00 as
        // effectiveTaxAmount; a non-zero effective amount is sent as it is.
        if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            reqInvoice.put("effectiveTaxAmount", totalTaxAmount);
        } else {
            reqInvoice.put("effectiveTaxAmount", effectiveTaxAmount);
        }
    }

    /**
     * 校验入参
     *
     * @param reqJson 请求参数
     */
    private void checkParam(JSONObject reqJson) {
        String authenticateFlag = reqJson.getString("authenticateFlag");

        JSONArray invoiceArray = reqJson.getJSONArray("invoices");
        // 预勾选标志
        if (StringUtils.isEmpty(authenticateFlag)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("预勾选标志不允许为空。", "ReadySelectService_7", "imc-rim-formplugin"));
        } else {
            checkValue(authenticateFlag, "authenticateFlag");
        }
        // The tax period is parsed only for a pre-selection and stored back in reqJson as
        // taxPeriodDate, which is where getResult reads it.
        if ("1".equals(authenticateFlag)) {
            Date taxPeriod = DeductionUtils.getParamTaxPeriod(reqJson.getString("taxPeriod"));
            reqJson.put("taxPeriodDate", taxPeriod);
        }
        // An empty or missing invoice array rejects the request.
        if (CollectionUtils.isEmpty(invoiceArray)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票数据不能为空", "ReadySelectService_8", "imc-rim-formplugin"));
        }

        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            String serialNo = invoice.getString("serialNo");
            //如果有流水号，不校验其他字段
            if (StringUtils.isNotEmpty(serialNo)) {
                continue;
            }
            String invoiceNo = invoice.getString("invoiceNo");
            if (StringUtils.isEmpty(invoiceNo)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票号码不能为空", "ReadySelectService_9", "imc-rim-formplugin"));
            }
            String invoiceType = invoice.getString("invoiceType");
            if (StringUtils.isEmpty(invoiceType)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%s，发票类型不能为空。", "ReadySelectService_10", "imc-rim-formplugin"), invoiceNo));
            }
            //根据aws类型名称获取对应的发票类型
            Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if (!InputInvoiceTypeEnum.canDeduction(invoiceTypeLong) && !InputInvoiceTypeEnum.canTransportDeduction(invoiceTypeLong)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%s，发票类型错误，不属于可抵扣的发票类型", "ReadySelectService_11", "imc-rim-formplugin"), invoiceNo));
            }
            // Saved on the entry so queryInvoice can choose the entity, fields and filter for the
            // lookup.
            invoice.put("invoiceTypeLong", invoiceTypeLong);
            String invoiceCode = invoice.getString("invoiceCode");
            //除电子票和海关缴款书外，检查发票代码是否为空
            if (StringUtils.isEmpty(invoiceCode)
                && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)
                && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
                && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceType)
                && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(invoiceType)
                && !InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)
                ) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%s，发票代码不能为空。", "ReadySelectService_12", "imc-rim-formplugin"), invoiceNo));
            }
            //火车票必填发票日期
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getAwsType().equals(invoiceType)) {
                String invoiceDate = invoice.getString("invoiceDate");
                if (StringUtils.isEmpty(invoiceDate)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%s，火车票日期不能为空。", "ReadySelectService_13", "imc-rim-formplugin"), invoiceNo));
                }
                // The value is parsed here only to reject a bad date early; queryInvoice parses it
                // again for the train ticket lookup.
                try {
                    invoice.getDate("invoiceDate");
                } catch (Exception e) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票:%1$s,%2$s", "ReadySelectService_14", "imc-rim-formplugin"), invoiceNo, ResManager.loadKDString("发票日期不合规,请检查", "ReadySelectService_15", "imc-rim-formplugin")));
                }
            }
            //如果是可抵扣的发票类型，校验一些字段
            if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
                // A bad deduction purpose or non-deduction reason throws for the whole request,
                // with the invoice number added to the message.
                String msg = checkTaxInvoiceParam(authenticateFlag, invoice);
                if (StringUtils.isNotEmpty(msg)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%1$s，,%2$s", "ReadySelectService_16", "imc-rim-formplugin"), invoiceNo, msg));
                }
            }
            //检查退税的问题
            String deductionPurpose = invoice.getString("deductionPurpose");
            // A refund purpose on an unsupported type does not throw. The entry is marked with
            // code 10, which getResult keeps, so the entry ends in the fail list.
            if ("3".equals(deductionPurpose) && !InputInvoiceTypeEnum.canVatDrawbackDeduction(invoiceTypeLong)) {
                invoice.put("selectResult", "10");
                invoice.put("description", String.format(ResManager.loadKDString("目前只支持电子专用、纸质专用、全电专票三种发票类型进行退税预勾选操作，发票号码: %1$s，不属于以上三种类型",
                    "ReadySelectService_21", "imc-rim-formplugin"), invoiceNo));
            }
        }
    }

    /**
     * 如果是可抵扣的发票类型，校验一些字段
     */
    private String checkTaxInvoiceParam(String authenticateFlag, JSONObject invoice) {
        // An empty string means the fields are valid; both callers treat any non-empty result as
        // the error message.
        if (invoice == null) {
            return "";
        }
        String deductionPurpose = invoice.getString("deductionPurpose");
        //抵扣用途校验
        if (!Arrays.asList("1", "2", "3").contains(deductionPurpose)) {
            return ResManager.loadKDString("抵扣用途不合规,请检查", "ReadySelectService_17", "imc-rim-formplugin");
        }
        //抵扣用途为2（不抵扣）时，必填不抵扣原因
        if ("2".equals(deductionPurpose) && "1".equals(authenticateFlag)) {
            String notDeductibleType = invoice.getString("notDeductibleType");
            if (StringUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("抵扣用途为不抵扣时，请填写不抵扣原因。", "ReadySelectService_18", "imc-rim-formplugin");
            }
            // 不抵扣原因
            if (!Arrays.asList("1", "2", "3", "4", "5").contains(notDeductibleType)) {
                return ResManager.loadKDString("不抵扣原因不合规,请检查", "ReadySelectService_19", "imc-rim-formplugin");
            }
        }
        return "";
    }
}
