/*
 * Drives the edit form of an automatic deduction task. It numbers new and copied records, keeps
 * groups of option checkboxes in step with comma-separated code fields, and fills in the taxpayer
 * name and tax number when an organisation is picked on an entry row. It also recomputes the
 * deductible input tax when an amount field changes, and blocks saving when required amounts are
 * missing or tax numbers are rejected. Form events are the entry points, and propertyChanged
 * routes each change by field key to the drop-down, organisation or amount helper. The checkbox
 * logic depends on a naming rule: each option box is the parent field key plus an option code, and
 * code 000 means all, which the parent stores as -1.
 */
package kd.imc.rim.formplugin.deduction;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * @description 自动抵扣任务配置
 */
public class AutoDeductTaskEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     *生成单据编号
     */
    private static final String CACHE_KEY = "AutoDeductTaskEditNumber";

    /**
     * Organisation field on the taxpayer entry rows; its F7 list is filtered by permission, and a
     * change fills that row's taxpayer name and tax number.
     */
    private static final String DYM_ACCOUNTINGORG = "taxpayer_org";

    /**
     * 纳税人识别号
     */
    private static final String TEXT_TAXNO = "taxno";

    /**
     * 纳税人名称
     */
    private static final String TEXT_TAXNAME = "taxname";

    /**
     * 包含-全部-的下拉单字段集合
     */
    private static final Collection<String> MULDROP;

    /**
     * 参与计算抵扣进项税额的金额字段
     */
    private static final Collection<String> AMOUNT;

    /**
     * 核算模式，必须填写的金额/比例字段
     */
    private static final Map<String, String> MUST_INPUT_AMOUNT;

    static {
        // Each key is a parent field holding the selected codes as a comma-separated string; its
        // option checkboxes are named key plus a numeric code, which isMulDropDown relies on when
        // it strips trailing digits.
        List<String> muldrop = Lists.newArrayListWithExpectedSize(6);
        muldrop.add("invoiceresouce");
        muldrop.add("invoicetype");
        muldrop.add("receipttype");
        muldrop.add("pretick");
        muldrop.add("invovicestatus");
        muldrop.add("tick");
        muldrop.add("audit_result");
        muldrop.add("check_status");
        muldrop.add("preiod");
        muldrop.add("risk_level");
        muldrop.add("invoice_status");
        muldrop.add("deduction_flag");
        muldrop.add("tax_recorded_status");
        MULDROP = Collections.unmodifiableCollection(muldrop);

        // A change to any of these fields triggers refreshAmount; tax_burden_rate is a percentage
        // and is divided by 100 there.
        List<String> amount = Lists.newArrayListWithExpectedSize(6);
        amount.add("begin_period_amount");
        amount.add("input_out_amount");
        amount.add("exit_return_taxamount");
        amount.add("tax_burden_rate");
        amount.add("current_period_taxamount");
        amount.add("current_period_amount");
        AMOUNT = Collections.unmodifiableCollection(amount);

        // Maps field key to the label shown in the save error; since this is a HashMap, the order
        // of labels in the joined message is not fixed.
        Map<String, String> mustInputAmount = Maps.newHashMap();
        mustInputAmount.put("tax_burden_rate", ResManager.loadKDString("“税负率(%)”",
                "AutoDeductTaskEditPlugin_0", "imc-rim-formplugin"));
        mustInputAmount.put("current_period_taxamount", ResManager.loadKDString("“当期销项税额”",
                "AutoDeductTaskEditPlugin_1", "imc-rim-formplugin"));
        mustInputAmount.put("current_period_amount", ResManager.loadKDString("“当期应税销售收入”",
                "AutoDeductTaskEditPlugin_2", "imc-rim-formplugin"));
        MUST_INPUT_AMOUNT = Collections.unmodifiableMap(mustInputAmount);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the F7 listener so that beforeF7Select can limit the
        // organisations offered.
        BasedataEdit accountingorg = this.getControl(DYM_ACCOUNTINGORG);
        accountingorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initNnmber();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so the checkboxes already reflect the stored comma-separated values
        // when the form is shown.
        initMulti();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copy gets a fresh number as well, so it never keeps the number of the record it was
        // copied from.
        initNnmber();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        if (StringUtils.equals(operateKey, "save")) {
            // 核算模式为“1”时，“税负率”、“当期销项税额”、“当期应税销售收入”必须填写非零的金额或比例
            String deductconfig = (String) this.getModel().getValue("deductconfig");
            List<String> tipsList = Lists.newArrayListWithExpectedSize(MUST_INPUT_AMOUNT.size());
            if (StringUtils.equals(deductconfig, "1")) {
                for (Map.Entry<String, String> entry : MUST_INPUT_AMOUNT.entrySet()) {
                    BigDecimal value = (BigDecimal) this.getModel().getValue(entry.getKey());
                    // Zero counts as missing, just like null; for example, a rate of 0 and an
                    // empty sales income give two labels, joined by a comma into one notification.
                    if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
                        tipsList.add(entry.getValue());
                    }
                }

                if (!tipsList.isEmpty()) {
                    String tips = ResManager.loadKDString("请填写%s。",
                            "AutoDeductTaskEditPlugin_3", "imc-rim-formplugin");
                    this.getView().showErrorNotification(String.format(tips,
                            tipsList.stream().collect(Collectors.joining(","))));
                    // Save is cancelled here, but the tax number check below still runs, so one
                    // save can show both notices.
                    args.setCancel(true);
                }
            }

            // 校验纳税人税号：小规模纳税人及税号状态
            DynamicObjectCollection userorg = (DynamicObjectCollection) this.getModel().getValue("userorg");
            if (!ObjectUtils.isEmpty(userorg)) {
                StringBuilder resultMessage = new StringBuilder();
                // Every row's tax number is collected, small-scale or not, for the status check
                // that appends to the same message.
                List<String> taxNos = new ArrayList<>(8);
                for (DynamicObject dynamicObject : userorg) {
                    String taxNo = dynamicObject.getString("taxpayer_tax_no");
                    taxNos.add(taxNo);
                    // 判断税号是否属于小规模纳税人
                    if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                        resultMessage.append(taxNo).append("：")
                                .append(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName()).append(ViewUtil.LINE_SEPARATOR);
                    }
                }
                OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
                // checkTaxStatus appends its findings to resultMessage, tagged with the task name,
                // so one message holds both kinds of problem.
                DeductionUtils.checkTaxStatus(taxNos, resultMessage, name.getLocaleValue());

                // Any text in the builder, from either check, cancels the save.
                if (StringUtils.isNotBlank(resultMessage.toString())) {
                    this.getView().showMessage(resultMessage.toString());
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A checkbox key such as invoicetype3 resolves to parent invoicetype and option code 3;
        // the parent key itself resolves to an empty code, which refreshMultiOfDropDown ignores.
        if (isMulDropDown(key) != null) {
            String mulDropKey = isMulDropDown(key);
            String value = key.replace(mulDropKey, "");
            refreshMultiOfDropDown(key, mulDropKey, value);
        } else if (StringUtils.equals(DYM_ACCOUNTINGORG, key)) {
            // Only the first change entry is handled; clearing the organisation (null) leaves that
            // row's name and tax number as they were.
            ChangeData changeDatum = e.getChangeSet()[0];
            int rowIndex = changeDatum.getRowIndex();
            DynamicObject org = (DynamicObject) changeDatum.getNewValue();
            if(org != null){
                setOrgTaxNo(org, rowIndex);
            }
        } else if (AMOUNT.contains(key)) {
            refreshAmount();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (StringUtils.equals(key, DYM_ACCOUNTINGORG)) {
            long orgId = RequestContext.get().getOrgId();
            if (this.getModel().getValue("createorg") != null) {
                orgId = (long) ((DynamicObject) this.getModel().getValue("createorg")).getPkValue();
            }
            long userId = Long.parseLong(RequestContext.get().getUserId());
            QFilter filter;
            // Super and admin users get an always-true filter, so every organisation is offered;
            // other users are limited to the ids of their permitted organisations.
            if (PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId)) {
                filter = new QFilter("1", "=", 1);
            } else {
                HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
                filter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            }
            event.getCustomQFilters().add(filter);
        }

    }

    /**
     * 初始化单据编号
     */
    private void initNnmber() {
        // The prefix is FPY plus the current date as yyyyMMdd; UUID.getNumber builds the full
        // number from it, the cache key and the entity id.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String numberPre = "FPY" + sdf.format(new Date());
        String number = UUID.getNumber(numberPre, CACHE_KEY, this.getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    /**
     * 刷新-全部-下拉单选项
     */
    private void refreshMultiOfDropDown(String optionKey, String key, String value) {
        // An empty code means the parent field itself changed, as happens when this method writes
        // the parent at its end, so handling stops here instead of running again.
        if (StringUtils.isBlank(value)) {
            return;
        }

        String selectedDropDown = (String) this.getModel().getValue(key);
        if (selectedDropDown == null) {
            selectedDropDown = "";
        }
        // The parent holds codes such as 1,3, or -1 for all; -1 and blanks are dropped so the set
        // holds only real option codes.
        Set<String> selectedSet = Sets.newHashSet(selectedDropDown.split(","));
        boolean isSelected = (boolean) this.getModel().getValue(optionKey);
        selectedSet.remove("-1");
        selectedSet.remove("");
        boolean isUnlimited = StringUtils.equals(value, "000");
        // 选择-全部-
        if (isSelected && isUnlimited) {
            getModel().setValue(key, "-1");
            // Checkbox writes are made in init mode so they do not fire propertyChanged again,
            // which is why each box's view is refreshed explicitly afterwards.
            getModel().beginInit();
            for (String select : selectedSet) {
                this.getModel().setValue(key + select, Boolean.FALSE);
            }
            this.initMulti(key);
            getModel().endInit();
            for (String select : selectedSet) {
                this.getView().updateView(key + select);
            }
            return;
        }

        // Example: with parent 1,3, checking box 2 gives the set {1,2,3}; unchecking the only
        // selected box leaves the set empty.
        if (isSelected) {
            selectedSet.add(value);
        } else {
            selectedSet.remove(value);
        }
        // An uncheck of the 000 box also lands here; once 000 is removed, an empty set falls back
        // to -1 with the all box re-checked, so all cannot end up unchecked with nothing selected.
        selectedSet.remove("000");
        getModel().beginInit();
        if (selectedSet.size() > 0) {
            this.getModel().setValue(key + "000", Boolean.FALSE);
        } else {
            selectedSet.add("-1");
            this.getModel().setValue(key + "000", Boolean.TRUE);
        }
        getModel().endInit();
        this.getView().updateView(key + "000");

        // A HashSet keeps no order, so the stored codes can come out in any order; blanks are
        // filtered out before joining.
        String newValue = selectedSet.stream()
                .filter(v -> StringUtils.isNotBlank(v)).collect(Collectors.joining(","));
        getModel().setValue(key, newValue);

    }

    /**
     * 根据已选值初始化各下拉单的选项勾选状态
     */
    private void initMulti() {
        for (String key : MULDROP) {
            // Only keys that exist as properties on this entity are initialised, so the shared
            // list may name fields that this form lacks.
            if (this.getModel().getDataEntity(true).getDynamicObjectType().getProperty(key) != null) {
                initMulti(key);
            }
        }
    }

    /**
     * Sets the checkbox of each stored code to true, never false; -1 and empty entries map to the
     * 000 box, so an empty string checks all, while null checks nothing.
     */
    private void initMulti(String key) {
        String value = (String) this.getModel().getValue(key);
        if (value != null) {
            String[] selectedArr = value.split(",");
            for (String selected : selectedArr) {
                if (StringUtils.equals(selected, "-1") || StringUtils.isEmpty(selected)) {
                    selected = "000";
                }
                if (StringUtils.isNotBlank(selected)) {
                    this.getModel().setValue(key + selected, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 判断是否为封装的下拉单选项，是则返回下拉单字段标识，否则返回null
     */
    private String isMulDropDown(String key) {
        // Trailing digits are stripped, so invoicetype12 becomes invoicetype; a key whose base is
        // not in MULDROP yields null.
        String regex = "[0-9]+$";
        key = key.replaceAll(regex, "");
        if (MULDROP.contains(key)) {
            return key;
        }
        return null;
    }

    /**
     * 带出机构名称税号 name, taxNo
     */
    private void setOrgTaxNo(DynamicObject org, int rowIndex) {
        // Name and tax number are written only when the lookup returns a non-empty tax number;
        // otherwise both are cleared on that row, even if a name was found.
        long orgId = org.getLong("id");
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        if (companyNameAndTaxNo != null && !StringUtils.isEmpty(companyNameAndTaxNo.get("taxNo"))) {
            this.getModel().setValue("taxpayer_name", companyNameAndTaxNo.get("name"), rowIndex);
            this.getModel().setValue("taxpayer_tax_no", companyNameAndTaxNo.get("taxNo"), rowIndex);
        } else {
            this.getModel().setValue("taxpayer_name", null, rowIndex);
            this.getModel().setValue("taxpayer_tax_no", null, rowIndex);
        }
    }

    /**
     * 按加减乘除计算 抵扣进项税额
     */
    private void refreshAmount() {
        BigDecimal begin_period_amount = (BigDecimal) this.getModel().getValue("begin_period_amount");
        // Each operand treats null as zero, so a result is always produced even with empty fields.
        begin_period_amount = begin_period_amount == null ? BigDecimal.ZERO : begin_period_amount;
        BigDecimal current_period_taxamount = (BigDecimal) this.getModel().getValue("current_period_taxamount");
        current_period_taxamount = current_period_taxamount == null ? BigDecimal.ZERO : current_period_taxamount;
        BigDecimal input_out_amount = (BigDecimal) this.getModel().getValue("input_out_amount");
        input_out_amount = input_out_amount == null ? BigDecimal.ZERO : input_out_amount;
        BigDecimal exit_return_taxamount = (BigDecimal) this.getModel().getValue("exit_return_taxamount");
        exit_return_taxamount = exit_return_taxamount == null ? BigDecimal.ZERO : exit_return_taxamount;
        BigDecimal tax_burden_rate = (BigDecimal) this.getModel().getValue("tax_burden_rate");
        tax_burden_rate = tax_burden_rate == null ? BigDecimal.ZERO : tax_burden_rate;
        BigDecimal current_period_amount = (BigDecimal) this.getModel().getValue("current_period_amount");
        current_period_amount = current_period_amount == null ? BigDecimal.ZERO : current_period_amount;
        // 本期税负率算减额
        BigDecimal curentTax = tax_burden_rate.multiply(current_period_amount).divide(new BigDecimal(100));
        // 实际抵扣销项税
        BigDecimal realDeducTax = current_period_taxamount.subtract(curentTax);
        // 抵扣进项税额= 实际抵扣销项税+进项转出金额+出口退税销项税抵扣进项税额-期初待抵扣进项税额
        BigDecimal input_taxamount = realDeducTax
                .add(input_out_amount)
                .add(exit_return_taxamount)
                .subtract(begin_period_amount);
        // Continuing the example: output tax 1300 minus 300 is 1000; adding a transfer-out of 50
        // and an export refund of 20, then subtracting an opening balance of 200, gives 870.
        this.getModel().setValue("input_taxamount", input_taxamount);
    }

}
