/*
 * Backs a bill form for manual initialization of invoice downloads, one row per taxpayer in the
 * "userorg" entry. Editing an org or tax number fills that row's name, tax number, auth type and
 * error message. Editing the init fields or a tax number leaves a flag in the page cache.
 * afterBindData caches the loaded tax numbers, and a successful save clears per-taxpayer cache
 * entries. If the bill is enabled and the flag is set, the save also starts a background task that
 * writes init apply logs for each taxpayer, output download kind and invoice type, then executes
 * them.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceApplyLogService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 手工初始化
 */
public class DownInitBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private final static Log LOGGER = LogFactory.getLog(DownInitBillPlugin.class);

    /**
     * Cache key handed to UUID.getNumber together with the date prefix and entity id when a new
     * bill number is produced.
     */
    private final static String CACHE_KEY = "DownInitBillPluginNumber";

    private static final String ORG = "org";
    private static final String TAXNO = "taxNo";
    /**
     * Page-cache key for the comma-joined tax numbers of the entry rows as last loaded or saved;
     * dealDate compares new rows against it.
     */
    private static final String BF_TAXNO = "bf_taxNo";
    private static final String BEGIN = "begin";
    /**
     * Page-cache key for the init flag: "1" when an init field changed, "2" when only a tax number
     * changed; dealDate reads it and then removes it.
     */
    private static final String INIT_FLAG_CACHE = "init_flag";
    /**
     * Field names whose change sets the init flag to "1" in propertyChanged.
     */
    private final static String[] INIT_FILEDS = new String[]{"output_download", "invoice_type", "begin"};

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin so beforeF7Select can narrow the org picker of the taxpayer_org
        // field.
        BasedataEdit base = this.getView().getControl("taxpayer_org");
        base.addBeforeF7SelectListener(this);

        // Both labels route to click(), which toggles the help text.
        Label openflex = this.getControl("openflex");
        openflex.addClickListener(this);
        Label closeflex = this.getControl("closeflex");
        closeflex.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New bills default to the org of the current request.
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue(ORG, orgId);

        // 设置默认初始化时间范围，默认前推12个月
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Subtracting 12 from the month index gives a negative value, e.g. index 2 becomes -10,
        // which the lenient Calendar rolls into the same month of the previous year.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 12);
        date = calendar.getTime();
        this.getModel().setValue(BEGIN, date);

        // 下载频率
        this.getModel().setValue("down_frequency", "5;10;15;20;26");
    }

    private void setNumber() {
        // The prefix is the fixed letters plus today's date as yyyyMMdd; the rest of the number
        // comes from UUID.getNumber.
        String numberPre = "FPYDW" + DateUtils.format(new Date(), "yyyyMMdd");
        String number = UUID.getNumber(numberPre, CACHE_KEY, this.getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 展开折叠说明
        if ("openflex".equals(key)) {
            // Expanding shows the tips and the close label and hides the open label; the closeflex
            // branch reverses all three.
            this.getView().setVisible(Boolean.TRUE, new String[]{"text_tips", "closeflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"openflex"});
        } else if ("closeflex".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"text_tips", "closeflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"openflex"});
        }
    }

    /**
     * F7过滤当前用户权限内的机构
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        // Looks up the orgs the current user may view for the rim_down_init permission item.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_down_init", RimPermItemEnum.ITEM_VIEW.getPermId());
        // The picker gets an id-in filter only when the user lacks permission on all orgs; with
        // full permission it is left unfiltered.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) arg0.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("taxpayer_org".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change in the set is used; its row index tells which entry row to
            // fill.
            ChangeData changeDatum = changeData[0];
            int rowIndex = changeDatum.getRowIndex();
            DynamicObject newValue = (DynamicObject) changeDatum.getNewValue();
            // Clearing the org leaves the row's name, tax number and auth type untouched.
            if (newValue != null) {
                setOrgTaxNo(newValue, rowIndex);

            }
        } else if ("output_download".equals(name)) {
            setMustInput();
        } else if ("taxpayer_tax_no".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            ChangeData changeDatum = changeData[0];
            int rowIndex = changeDatum.getRowIndex();
            String newValue = (String) changeDatum.getNewValue();
            if (newValue != null) {
                // A tax number typed by hand gets its auth type from DeductionConstant instead of
                // the tenant org data.
                String dkType = DeductionConstant.getDkType(newValue);
                setErrMsg(newValue, dkType, rowIndex);
            }
        }
        // 设置初始化标识，1-改了初始化字段，包括销项下载、发票类型、开始日期，2-改了纳税人税号，1优先于2，都会重新手动初始化
        if ("taxpayer_tax_no".equals(name) && StringUtils.isEmpty(this.getPageCache().get(INIT_FLAG_CACHE))) {
            this.getPageCache().put(INIT_FLAG_CACHE, "2");
        }
        if (Arrays.asList(INIT_FILEDS).contains(name)) {
            this.getPageCache().put(INIT_FLAG_CACHE, "1");
        }
    }

    private void setMustInput() {
        String outputDownload = (String) getModel().getValue("output_download");
        // is_check is reset to optional first, so it stays required only while output_download
        // still contains "3".
        ComboEdit isCheck = this.getControl("is_check");
        if (isCheck != null) {
            isCheck.setMustInput(false);
        }
        if (StringUtils.isNotEmpty(outputDownload)) {
            // A substring test on the multi-value string, the same test beforeDoOperation uses to
            // block saving.
            if (outputDownload.contains("3")) {
                ComboEdit control = this.getControl("is_check");
                if (control != null) {
                    control.setMustInput(true);
                }
            }
        }
    }

    /**
     * 设置纳税人名称、税号和认证类型
     *
     * @param org    机构
     * @param rowIdx 当前分录行
     */
    private void setOrgTaxNo(DynamicObject org, int rowIdx) {
        long orgId = org.getLong("id");
        // The returned map is read for the keys taxNo, name and dkType.
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        // With no map or an empty tax number, the row's name, tax number and auth type are all
        // cleared.
        if (null != companyNameAndTaxNo && !StringUtils.isEmpty(companyNameAndTaxNo.get(TAXNO))) {
            this.getModel().setValue("taxpayer_name", companyNameAndTaxNo.get("name"), rowIdx);
            String taxNo = companyNameAndTaxNo.get(TAXNO);
            this.getModel().setValue("taxpayer_tax_no", taxNo, rowIdx);
            String dkType = companyNameAndTaxNo.get("dkType");
            setErrMsg(taxNo, dkType, rowIdx);
        } else {
            this.getModel().setValue("taxpayer_name", null, rowIdx);
            this.getModel().setValue("taxpayer_tax_no", null, rowIdx);
            this.getModel().setValue("authtype", null, rowIdx);
        }
    }

    private void setErrMsg(String taxNo, String dkType, int rowIdx) {
        // 计算认证类型
        if (StringUtils.isEmpty(dkType)) {
            dkType = DeductionConstant.DEFAULT_DK_TYPE;
        }
        dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
        this.getModel().setValue("authtype", dkType, rowIdx);
        // Type "4" needs an account from AllEleAuthUtil; without one the row gets the error text,
        // and in every other case the error is cleared.
        if ("4".equals(dkType)) {
            String eaccount = AllEleAuthUtil.getAllEaccount(taxNo);
            if (StringUtils.isEmpty(eaccount)) {
                this.getModel().setValue("errmsg", ResManager.loadKDString("无可用账号，请检查“发票云-基础资料-企业信息-数电配置”",
                        "DownInitBillPlugin_27",
                        "imc-rim-formplugin", new Object[0]), rowIdx);
            } else {
                this.getModel().setValue("errmsg", null, rowIdx);
            }
        } else {
            this.getModel().setValue("errmsg", null, rowIdx);
        }
    }

    private void refreshauthtype() {
        DynamicObject entity = getModel().getDataEntity();
        DynamicObjectCollection taxNosItems = entity.getDynamicObjectCollection("userorg");
        if (CollectionUtils.isEmpty(taxNosItems)) {
            return;
        }
        // 组装taxnos
        List<String> taxNos = taxNosItems.stream().map(s -> s.getString("taxpayer_tax_no")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(taxNos)) {
            return;
        }
        // 获取dkType
        Map<String, JSONObject> taxNosMap = DeductionUtils.getBatchTaxNoAccount(taxNos);
        for (DynamicObject taxNosItem : taxNosItems) {
            // seq is 1-based while model row indexes are 0-based, so seq 3 writes to row 2.
            int rowIdx = taxNosItem.getInt("seq") - 1;
            String taxNo = taxNosItem.getString("taxpayer_tax_no");
            JSONObject jsonObject = taxNosMap.get(taxNo);
            String errmsg = null;
            // A tax number missing from the map gets the default auth type and no error.
            if (jsonObject != null) {
                String dkType = jsonObject.getString("dkType");
                String account = jsonObject.getString("account");
                this.getModel().setValue("authtype", dkType, rowIdx);
                if ("4".equals(dkType)) {
                    if (StringUtils.isEmpty(account)) {
                        errmsg = ResManager.loadKDString("无可用账号，请检查“发票云-基础资料-企业信息-数电配置”",
                                "DownInitBillPlugin_27",
                                "imc-rim-formplugin", new Object[0]);
                    }
                }

            } else {
                this.getModel().setValue("authtype", DeductionConstant.DEFAULT_DK_TYPE, rowIdx);

            }
            // Written for every row, including null, so stale messages from earlier checks are
            // cleared.
            this.getModel().setValue("errmsg", errmsg, rowIdx);

        }


    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long pkValue = (Long) dataEntity.getPkValue();
        // A key of zero or less marks an unsaved bill, which gets a generated number; saved bills
        // keep theirs.
        if (pkValue <= 0L) {
            setNumber();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、下载频率请查看帮助页面。", "DownInitBillPlugin_26", "imc-rim-formplugin", new Object[0])).append("\n");
        // Hiding the open label at load gives the same state that clicking it leaves: tips shown
        // and only the close label visible.
        this.getView().setVisible(Boolean.FALSE, new String[]{"openflex"});
        Label label = this.getControl("text_tips");
        label.setText(sb.toString());
        setMustInput();
        // The tax numbers are cached as loaded, before refreshauthtype runs, so a later save can
        // tell which rows are new.
        cacheTaxnos();
        refreshauthtype();

    }

    private void cacheTaxnos() {
        DynamicObject entity = getModel().getDataEntity();
        DynamicObjectCollection taxNosItems = entity.getDynamicObjectCollection("userorg");
        if (!CollectionUtils.isEmpty(taxNosItems)) {
            // 组装taxnos
            String taxNos = taxNosItems.stream().map(s -> s.getString("taxpayer_tax_no")).collect(Collectors.joining(","));
            this.getPageCache().put(BF_TAXNO, taxNos);
        } else {
            // With no rows the cache entry is removed, so no tax number counts as previously
            // saved.
            this.getPageCache().remove(BF_TAXNO);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        /** 操作事件类型 **/
        final FormOperate operate = (FormOperate) args.getSource();
        /** key **/
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {
            // 保存时销项下载包含3而未选择是否查验，取消保存
            String outputDownload = (String) this.getModel().getValue("output_download");
            // Cancels the save and stops when output_download contains "3" and is_check is empty.
            if (StringUtils.isNotEmpty(outputDownload) && outputDownload.contains("3")) {
                Object is_check = this.getModel().getValue("is_check");
                if (ObjectUtils.isEmpty(is_check)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择“进项状态更新是否查验”。", "DownInitBillPlugin_13",
                            "imc-rim-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Failed or missing results skip all post-save work.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        if ("save".equals(operateKey)) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            DynamicObject dynamicObject = getModel().getDataEntity();
            // Init logs are queued before the per-taxpayer cache entries are cleared.
            dealDate(dynamicObject);
            DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
            for (DynamicObject object : orgList) {
                // Removes the three cache entries for each row, keyed by org id and tax number.
                CacheHelper.remove("down_check_config_key" + DynamicObjectUtil.getDynamicObjectLongValue(object.get("taxpayer_org")));
                CacheHelper.remove("down_org_taxno_key" + object.getString("taxpayer_tax_no"));
                CacheHelper.remove("down_file_taxno_key" + object.getString("taxpayer_tax_no"));
            }
        } else if ("refreshauthtype".equals(operateKey)) {
            refreshauthtype();
        }
    }

    /**
     * 处理初始化日期
     */
    private void dealDate(DynamicObject dynamicObject) {
        // Disabled bills skip initialization, and neither the flag nor the cached tax numbers
        // change.
        boolean usestate = dynamicObject.getBoolean("usestate");
        if (!usestate) {
            return;
        }
        // Both values are read before cacheTaxnos overwrites BF_TAXNO and the flag is removed, so
        // the next save compares against the rows saved now.
        String flag = this.getPageCache().get(INIT_FLAG_CACHE);
        String bfTaxNos = this.getPageCache().get(BF_TAXNO);
        cacheTaxnos();
        this.getPageCache().remove(INIT_FLAG_CACHE);
        // 改了初始化字段或换了已经保存的纳税人，重新初始化并入库
        if (StringUtils.isNotEmpty(flag)) {
            // Runs once in a background thread that keeps the request context; the lambda reads
            // the saved data entity directly.
            ThreadPools.executeOnceIncludeRequestContext("DownInitBillPlugin.dealDate", () -> {
                DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
                List<Map<String, Date>> initDateList = Lists.newArrayList();
                List<String> outputDownloads = CommonUtils.getMultiValues(dynamicObject.getString("output_download"));
                List<String> invoiceTypes = CommonUtils.getMultiValues(dynamicObject.getString("invoice_type"));
                Date begin = dynamicObject.getDate("begin");
                // The earliest allowed start is the first day of the month twelve months back, and
                // an earlier begin is raised to it.
                Date oneYearDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -12));
                // 只能初始12月
                if (begin.compareTo(oneYearDate) < 0) {
                    begin = oneYearDate;
                }
                InvoiceApplyLogService service = new InvoiceApplyLogService();
                for (DynamicObject orgObj : orgList) {
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
                    String taxNo = orgObj.getString("taxpayer_tax_no");
                    String dkType = DeductionConstant.getDkType(taxNo);
                    // With flag "2", tax numbers already saved are skipped. The commas make only
                    // whole entries match: for a saved list "A,B", the text ",A,B," contains ",B,"
                    // but not ",BX,".
                    if ("2".equals(flag) && StringUtils.contains("," + bfTaxNos + ",", "," + taxNo + ",")) {
                        continue;
                    }

                    InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
                    // The month ranges are built from begin once, at the first row not skipped,
                    // and shared by every later row.
                    if (CollectionUtils.isEmpty(initDateList)) {
                        DateUtils.getMonthGroup(begin, initDateList);
                    }
                    for (String outputDownload : outputDownloads) {
                        List<String> checkInvoiceTypeList = new ArrayList<>(invoiceTypes.size());
                        for (String invoiceType : invoiceTypes) {
                            //是否允许初始化
                            if (!applyService.checkDownCustom(outputDownload, invoiceType, taxNo)) {
                                continue;
                            }
                            // For type "4", allowed invoice types are gathered into one log per
                            // output kind with the types comma-joined; other types get one log per
                            // invoice type.
                            if ("4".equals(dkType)) {
                                checkInvoiceTypeList.add(invoiceType);
                            } else {
                                service.saveInitApplyLog(orgId, taxNo, outputDownload, invoiceType, initDateList);
                            }
                        }
                        if (CollectionUtils.isNotEmpty(checkInvoiceTypeList)) {
                            service.saveInitApplyLog(orgId, taxNo, outputDownload, String.join(",", checkInvoiceTypeList), initDateList);
                        }
                    }
                }
                // Runs the logs saved above, even when every row was skipped.
                service.executeApply();
            });
        }
    }
}
