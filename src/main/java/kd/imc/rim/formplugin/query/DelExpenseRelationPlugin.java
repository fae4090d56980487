/*
 * Backs a form where users look up invoices and remove or change their links to expense documents.
 * A query button reads the search fields and builds equality filters from them; which fields are
 * visible and filled depends on the chosen invoice type. The result grid gets one row per
 * invoice-to-expense relation, or one bare row for an invoice with no relation. The unbind and
 * change-status operations act on the selected grid rows: unbind asks for confirmation and then
 * deletes relations, while change-status opens a modal form and applies the status it returns.
 * Both send rows whose status is "65" down a voucher-deleting path, log the change, and rerun the
 * query so the grid shows the new state.
 */
package kd.imc.rim.formplugin.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.ExpenseStatusLogService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Form plugin that handles four kinds of events. Toolbar clicks and finished operations start
 * queries and modal steps, the grid's hyperlink opens an invoice, and the org picker is limited to
 * permitted orgs. The two callbacks, confirmCallBack and closedCallBack, finish the unbind and
 * change-status flows once the user answers.
 */
public class DelExpenseRelationPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener{
    private static final Log LOGGER = LogFactory.getLog(DelExpenseRelationPlugin.class);
    /**
     * Key of the invoice-type field on the form; fillPassengerName also uses it as a key into each
     * invoice result map.
     */
    private static final String INVOICE_TYPE_TXT = "invoice_type";
    private static final String EXPENSE_NUM_TXT = "expense_num";

    private static final String INVOICE_CODE_TXT = "invoice_code";
    private static final String INVOICE_NO_TXT = "invoice_no";
    private static final String INVOICE_DATE_TXT = "invoice_date";

    /**
     * Date field shown only for the train type; getqFilters turns it into a filter on the
     * invoice_date column, not on a column of its own name.
     */
    private static final String INVOICE_DATE4_TXT = "invoice_date4";
    private static final String PRINTING_SEQUENCE_NO_TXT = "sequence_no";
    private static final String PASSENGER_NAME_TXT = "passenger_name";
    private static final String TRAIN_NUM_TXT = "train_num";

    private static final String ELECTRONIC_TICKET_NUM_TXT = "eticket_no";
    private static final String PRINT_NUM_TXT = "print_num";
    /**
     * Date field shown only for the air type; like INVOICE_DATE4_TXT it is matched against
     * invoice_date in getqFilters.
     */
    private static final String INVOICE_DATE3_TXT = "invoice_date3";

    private static final String DYNAMICTEXT_EXIT_TXT = "exit";
    private static final String TAX_PAID_PROOF_NO_TXT = "tax_paid_proof_no";
    private static final String CUSTOM_DECLARATION_NO_TXT = "custom_declaration_no";
    private static final String NUMBER_TXT = "number";

    /**
     * Result grid; each of its columns is a result-map key with "2" appended, e.g. serial_no
     * becomes serial_no2.
     */
    private static final String INVOICE_LIST_ENTRYENTITY = "entryentity2";
    /**
     * Modal form opened by the change-status operation; closedCallBack expects it to return a map
     * holding a "status" string.
     */
    private static final String KEY_POP_FORM = "rim_confirm_status";
    /**
     * Invoice-type value for which showOrHideFileds hides and clears every type-specific search
     * field.
     */
    private static final Long INVOICE_TYPE_ALL = 1L;

    /**
     * Loads the localized confirmation text on each call, so it follows the current request's
     * language.
     */
    private static String UNBUNDLING_CONFIRM_TIPS() {
        return ResManager.loadKDString("您好！发票解绑后将删除报销单与选中发票的对应关系，发票的报销状态将全部修改为“未用”状态。请确认修改。", "DelExpenseRelationPlugin_0", "imc-rim-formplugin");
    }

    protected String type;

    /**
     * Hooks this plugin to the toolbar, the grid's hyperlink columns and the org picker; without
     * these registrations itemClick, hyperLinkClick and beforeF7Select would never be called.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        EntryGrid entryGrid = this.getView().getControl("entryentity2");
        entryGrid.addHyperClickListener(this);
        // The org field is a multi-select basedata field, so the F7 list it opens can be narrowed
        // in beforeF7Select.
        MulBasedataEdit base = this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
    }

    /**
     * Runs once for new form data: applies the field layout for whatever invoice type the form
     * starts with, then defaults the org selection to the request's current org.
     */
    private void initFormStyle() {
        // An empty type gives null, which matches no branch in showOrHideFileds and leaves
        // visibility untouched; a non-numeric value would throw NumberFormatException from
        // Long.valueOf.
        Long invoiceTypeCode = ObjectUtils.isEmpty(getModel().getValue(INVOICE_TYPE_TXT))?null:Long.valueOf(getModel().getValue(INVOICE_TYPE_TXT).toString());
        // 加载字段隐藏显示
        showOrHideFileds(invoiceTypeCode);

        // The multi-basedata field takes an array of ids, so the single current org id is wrapped
        // in a one-element array.
        Object[] list = new Object[1];
        list[0] =  RequestContext.get().getOrgId();
        getModel().setValue("org",list);
    }

    /**
     * Each branch shows the search fields that belong to one invoice type, hides the others and
     * sets the hidden ones to null. The clearing matters because getqFilters adds a filter for any
     * non-empty field whether or not it is visible. For example, after switching from train to
     * air, a leftover train number would otherwise still narrow the query. A type code that no
     * branch matches changes nothing.
     */
    private void showOrHideFileds(Long invoiceTypeCode) {
        // 增值税发票-递进
        List<Long> incrementFields = Arrays.asList(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),InputInvoiceTypeEnum.ORDINARY_ROLL.getCode(),
                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),
                InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(),InputInvoiceTypeEnum.BOAT_INVOICE.getCode(),
                InputInvoiceTypeEnum.GENERAL_PAPER.getCode(),InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode(),
                InputInvoiceTypeEnum.TAXI_INVOICE.getCode(),InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode(),
                InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode());
        // These types share the code, number and date search fields.
        if (incrementFields.contains(invoiceTypeCode)) {
            getView().setVisible(true,INVOICE_CODE_TXT, INVOICE_NO_TXT,INVOICE_DATE_TXT);
            getView().setVisible(false,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,
                    TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT, INVOICE_DATE3_TXT,
                    DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            // 将原来的控件的值改为null
            getModel().setValue(INVOICE_DATE4_TXT, null);
            getModel().setValue(PRINTING_SEQUENCE_NO_TXT, null);
            getModel().setValue(PASSENGER_NAME_TXT, null);
            getModel().setValue(TRAIN_NUM_TXT, null);
            getModel().setValue(ELECTRONIC_TICKET_NUM_TXT, null);
            getModel().setValue(PRINT_NUM_TXT, null);
            getModel().setValue(INVOICE_DATE3_TXT, null);
            getModel().setValue(DYNAMICTEXT_EXIT_TXT, null);
            getModel().setValue(TAX_PAID_PROOF_NO_TXT, null);
            getModel().setValue(CUSTOM_DECLARATION_NO_TXT, null);
            getModel().setValue(NUMBER_TXT, null);

        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeCode)) {

            // Train: searched by the train date field, printing sequence number, passenger and
            // train number.
            getView().setVisible(true,INVOICE_DATE4_TXT, PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT,
                    TRAIN_NUM_TXT);
            getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,INVOICE_DATE_TXT,
                    ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT, INVOICE_DATE3_TXT,DYNAMICTEXT_EXIT_TXT,
                    TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            getModel().setValue(INVOICE_CODE_TXT, null);
            getModel().setValue(INVOICE_NO_TXT, null);
            getModel().setValue(INVOICE_DATE_TXT, null);
            getModel().setValue(ELECTRONIC_TICKET_NUM_TXT, null);
            getModel().setValue(PRINT_NUM_TXT, null);
            getModel().setValue(INVOICE_DATE3_TXT, null);
            getModel().setValue(DYNAMICTEXT_EXIT_TXT, null);
            getModel().setValue(TAX_PAID_PROOF_NO_TXT, null);
            getModel().setValue(CUSTOM_DECLARATION_NO_TXT, null);
            getModel().setValue(NUMBER_TXT, null);

        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode)) {

            // Air: searched by passenger, e-ticket number, print number and the air date field.
            getView().setVisible(true,PASSENGER_NAME_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT);
            getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,INVOICE_DATE_TXT,
                    INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT, TRAIN_NUM_TXT,DYNAMICTEXT_EXIT_TXT,
                    TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            getModel().setValue(INVOICE_CODE_TXT, null);
            getModel().setValue(INVOICE_NO_TXT, null);
            getModel().setValue(INVOICE_DATE_TXT, null);
            getModel().setValue(INVOICE_DATE4_TXT, null);
            getModel().setValue(PRINTING_SEQUENCE_NO_TXT, null);
            getModel().setValue(TRAIN_NUM_TXT, null);
            getModel().setValue(DYNAMICTEXT_EXIT_TXT, null);
            getModel().setValue(TAX_PAID_PROOF_NO_TXT, null);
            getModel().setValue(CUSTOM_DECLARATION_NO_TXT, null);
            getModel().setValue(NUMBER_TXT, null);

        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceTypeCode)) {
            // Quota: only code and number stay visible; the date field is hidden and cleared too.
            getView().setVisible(true,INVOICE_CODE_TXT,INVOICE_NO_TXT);
            getView().setVisible(false,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,
                    TRAIN_NUM_TXT, ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,
                    DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            getModel().setValue(INVOICE_DATE_TXT, null);
            getModel().setValue(INVOICE_DATE4_TXT, null);
            getModel().setValue(PRINTING_SEQUENCE_NO_TXT, null);
            getModel().setValue(PASSENGER_NAME_TXT, null);
            getModel().setValue(TRAIN_NUM_TXT, null);
            getModel().setValue(ELECTRONIC_TICKET_NUM_TXT, null);
            getModel().setValue(PRINT_NUM_TXT, null);
            getModel().setValue(INVOICE_DATE3_TXT, null);
            getModel().setValue(DYNAMICTEXT_EXIT_TXT, null);
            getModel().setValue(TAX_PAID_PROOF_NO_TXT, null);
            getModel().setValue(CUSTOM_DECLARATION_NO_TXT, null);
            getModel().setValue(NUMBER_TXT, null);

        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceTypeCode)) {
            // Road and bridge: searched by number, date and the exit field.
            getView().setVisible(true,INVOICE_NO_TXT,INVOICE_DATE_TXT,DYNAMICTEXT_EXIT_TXT);
            getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,
                    TRAIN_NUM_TXT, ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,
                    TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            getModel().setValue(INVOICE_CODE_TXT, null);
            getModel().setValue(INVOICE_DATE4_TXT, null);
            getModel().setValue(PRINTING_SEQUENCE_NO_TXT, null);
            getModel().setValue(PASSENGER_NAME_TXT, null);
            getModel().setValue(TRAIN_NUM_TXT, null);
            getModel().setValue(ELECTRONIC_TICKET_NUM_TXT, null);
            getModel().setValue(PRINT_NUM_TXT, null);
            getModel().setValue(INVOICE_DATE3_TXT, null);
            getModel().setValue(TAX_PAID_PROOF_NO_TXT, null);
            getModel().setValue(CUSTOM_DECLARATION_NO_TXT, null);
            getModel().setValue(NUMBER_TXT, null);

        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceTypeCode)) {
            // Tax proof: searched only by its proof number.
            getView().setVisible(true,TAX_PAID_PROOF_NO_TXT);
            getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,TRAIN_NUM_TXT, ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            getModel().setValue(INVOICE_CODE_TXT, null);
            getModel().setValue(INVOICE_NO_TXT, null);
            getModel().setValue(INVOICE_DATE_TXT, null);
            getModel().setValue(DYNAMICTEXT_EXIT_TXT, null);;
            getModel().setValue(INVOICE_DATE4_TXT, null);
            getModel().setValue(PRINTING_SEQUENCE_NO_TXT, null);
            getModel().setValue(PASSENGER_NAME_TXT, null);
            getModel().setValue(TRAIN_NUM_TXT, null);
            getModel().setValue(ELECTRONIC_TICKET_NUM_TXT, null);
            getModel().setValue(PRINT_NUM_TXT, null);
            getModel().setValue(INVOICE_DATE3_TXT, null);
            getModel().setValue(CUSTOM_DECLARATION_NO_TXT, null);
            getModel().setValue(NUMBER_TXT, null);

        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeCode)) {
            // Searched only by the customs declaration number field.
            getView().setVisible(true,CUSTOM_DECLARATION_NO_TXT);
            getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,TRAIN_NUM_TXT, ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,NUMBER_TXT);
            getModel().setValue(INVOICE_CODE_TXT, null);
            getModel().setValue(INVOICE_NO_TXT, null);
            getModel().setValue(INVOICE_DATE_TXT, null);
            getModel().setValue(DYNAMICTEXT_EXIT_TXT, null);;
            getModel().setValue(INVOICE_DATE4_TXT, null);
            getModel().setValue(PRINTING_SEQUENCE_NO_TXT, null);
            getModel().setValue(PASSENGER_NAME_TXT, null);
            getModel().setValue(TRAIN_NUM_TXT, null);
            getModel().setValue(ELECTRONIC_TICKET_NUM_TXT, null);
            getModel().setValue(PRINT_NUM_TXT, null);
            getModel().setValue(INVOICE_DATE3_TXT, null);
            getModel().setValue(TAX_PAID_PROOF_NO_TXT, null);
            getModel().setValue(NUMBER_TXT, null);

        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceTypeCode)) {
            // Train refund: searched only by the number field.
            getView().setVisible(true,NUMBER_TXT);
            getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,TRAIN_NUM_TXT, ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT);
            getModel().setValue(INVOICE_CODE_TXT, null);
            getModel().setValue(INVOICE_NO_TXT, null);
            getModel().setValue(INVOICE_DATE_TXT, null);
            getModel().setValue(DYNAMICTEXT_EXIT_TXT, null);;
            getModel().setValue(INVOICE_DATE4_TXT, null);
            getModel().setValue(PRINTING_SEQUENCE_NO_TXT, null);
            getModel().setValue(PASSENGER_NAME_TXT, null);
            getModel().setValue(TRAIN_NUM_TXT, null);
            getModel().setValue(ELECTRONIC_TICKET_NUM_TXT, null);
            getModel().setValue(PRINT_NUM_TXT, null);
            getModel().setValue(INVOICE_DATE3_TXT, null);
            getModel().setValue(CUSTOM_DECLARATION_NO_TXT, null);
            getModel().setValue(TAX_PAID_PROOF_NO_TXT, null);

        } else if (Arrays.asList(
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode())
                .contains(invoiceTypeCode)) {
            // Searched by number and date, without an invoice code.
            getView().setVisible(true,INVOICE_NO_TXT,INVOICE_DATE_TXT);
            getView().setVisible(false,INVOICE_CODE_TXT,NUMBER_TXT, DYNAMICTEXT_EXIT_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,TRAIN_NUM_TXT, ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT);
            getModel().setValue(INVOICE_CODE_TXT, null);
            getModel().setValue(NUMBER_TXT, null);
            getModel().setValue(DYNAMICTEXT_EXIT_TXT, null);;
            getModel().setValue(INVOICE_DATE4_TXT, null);
            getModel().setValue(PRINTING_SEQUENCE_NO_TXT, null);
            getModel().setValue(PASSENGER_NAME_TXT, null);
            getModel().setValue(TRAIN_NUM_TXT, null);
            getModel().setValue(ELECTRONIC_TICKET_NUM_TXT, null);
            getModel().setValue(PRINT_NUM_TXT, null);
            getModel().setValue(INVOICE_DATE3_TXT, null);
            getModel().setValue(CUSTOM_DECLARATION_NO_TXT, null);
            getModel().setValue(TAX_PAID_PROOF_NO_TXT, null);

        }

        // Checked after the chain rather than inside it, so for this value every type-specific
        // field ends up hidden and null whatever the branches did; getqFilters then returns
        // nothing and queryInvoiceList needs the expense tag to run.
        if (INVOICE_TYPE_ALL.equals(invoiceTypeCode)) {
            getView().setVisible(false, INVOICE_CODE_TXT, INVOICE_NO_TXT, INVOICE_DATE_TXT,DYNAMICTEXT_EXIT_TXT,
                    INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,TRAIN_NUM_TXT,
                    ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT, INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,
                    CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            getModel().setValue(INVOICE_CODE_TXT, null);
            getModel().setValue(INVOICE_NO_TXT, null);
            getModel().setValue(INVOICE_DATE_TXT, null);
            getModel().setValue(DYNAMICTEXT_EXIT_TXT, null);
            getModel().setValue(INVOICE_DATE4_TXT, null);
            getModel().setValue(PRINTING_SEQUENCE_NO_TXT, null);
            getModel().setValue(PASSENGER_NAME_TXT, null);
            getModel().setValue(TRAIN_NUM_TXT, null);
            getModel().setValue(ELECTRONIC_TICKET_NUM_TXT, null);
            getModel().setValue(PRINT_NUM_TXT, null);
            getModel().setValue(INVOICE_DATE3_TXT, null);
            getModel().setValue(TAX_PAID_PROOF_NO_TXT, null);
            getModel().setValue(CUSTOM_DECLARATION_NO_TXT, null);
            getModel().setValue(NUMBER_TXT, null);
        }
    }

    /**
     * New data is the point where the invoice type and org defaults exist in the model, so the
     * initial layout is applied here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initFormStyle();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change to the invoice-type field affects the layout; edits to other fields pass
        // through.
        String fieldKey = e.getProperty().getName();       //获取值改变控件的标识
        if (StringUtils.equals(INVOICE_TYPE_TXT, fieldKey)) {
            //如果是“发票类型”字段值改变，则动态显示或隐藏字段（根据所选的发票类型）
            ChangeData[] changeDatas = e.getChangeSet();
            // Reads only the first entry of the change set, which is enough for a single header
            // field.
            Object newData  = changeDatas[0].getNewValue();
            // Clearing the type gives a null new value, and the previous layout and field values
            // are then kept.
            if (newData != null) {
                Long newInvoiceType = Long.valueOf(newData.toString());                 //发票类型 Id
                //动态显示或隐藏字段（根据所选的发票类型）
                showOrHideFileds(newInvoiceType);
            }
        }
    }
    /**
     * Limits the org picker to orgs where the user holds the view permission for the
     * rim_invoice_debinding form; users with all-org permission get the list unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice_debinding", RimPermItemEnum.ITEM_VIEW.getPermId());
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in",hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter)arg0.getFormShowParameter();
            // Adding the filter to the show parameter's list filter makes the picker list only the
            // permitted org ids.
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

    /**
     * Only the "query" button does work here; reset is left to the framework and the two
     * data-changing actions arrive through afterDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();                    // 获取点击按钮标识
        if("query".equals(itemKey)){
            queryInvoiceList();
        }else if("reset".equals(itemKey)){
            // 重置事件不处理
        }
    }

    /**
     * Handles the two operations that change data, and both need at least one selected grid row.
     * Unbind only opens a confirmation, whose callback id "bar_save" is what confirmCallBack waits
     * for. Change-status only opens a modal, whose close callback id "updatestatus" is what
     * closedCallBack waits for.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();  //获取点击的按钮标识
        if("unbunding".equals(itemKey)){
            EntryGrid qrEntry = this.getControl("entryentity2");
            int[] selectRows = qrEntry.getSelectRows();
            if (selectRows.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要解绑的发票。", "DelExpenseRelationPlugin_1", "imc-rim-formplugin"), 2000);
                return;
            }
            // The map gives the confirmation buttons their localized captions, keyed by the
            // MessageBoxResult values that confirmCallBack later compares against.
            Map<Integer, String> btnMap = new HashMap<>(2);
            // 确认是否删除
            btnMap.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "DelExpenseRelationPlugin_2", "imc-rim-formplugin"));
            btnMap.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "DelExpenseRelationPlugin_3", "imc-rim-formplugin"));
            // Nothing is deleted here; the unbind happens only in confirmCallBack after the user
            // picks Yes.
            getView().showConfirm(UNBUNDLING_CONFIRM_TIPS(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("bar_save"), btnMap);
        } else if ("updatestatus".equals(itemKey)) {
            EntryGrid qrEntry = this.getControl("entryentity2");
            int[] selectRows = qrEntry.getSelectRows();
            if (selectRows.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要修改状态的发票。", "DelExpenseRelationPlugin_4", "imc-rim-formplugin"), 2000);
                return;
            }
            // The modal returns the chosen status through its close callback; the selection is
            // read again when it closes, not passed in.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(KEY_POP_FORM);
            showParameter.setShowTitle(false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "updatestatus"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Applies the status chosen in the modal to the selected rows, grouped by expense id. Example
     * with target "2": row A (expense E1, status "1") goes to serialNosMap {E1:[A]}; row B (E1,
     * status "65") goes to recordedSerialNosMap {E1:[B]}; row C already at "2" is skipped. Each
     * group is then logged and its relation status updated, and the grid is requeried.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Return data is null when the modal is closed without choosing, and in that case nothing
        // happens.
        if (StringUtils.equals("updatestatus", closedCallBackEvent.getActionId()) && null != closedCallBackEvent.getReturnData()) {
            // Casts to HashMap, so the modal must return exactly that map type.
            HashMap<String, Object> returnData = (HashMap<String, Object>)closedCallBackEvent.getReturnData();
            String currentStatus = (String) returnData.get("status");
            EntryGrid qrEntry = this.getControl("entryentity2");
            int[] selectRows = qrEntry.getSelectRows();
            // Stops the whole update if any selected row fails the check; no row is changed.
            if (!validateChangeStatus(currentStatus, selectRows)) {
                return;
            }
            // Both maps are keyed by expense id, because batchUpdateStatus updates relations one
            // expense at a time.
            Map<String, List<String>> serialNosMap = new HashMap<>(8);
            //查验状态为65-已入账发票
            Map<String, List<String>> recordedSerialNosMap = new HashMap<>(8);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject dynamicObject = getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
                if (!ObjectUtils.isEmpty(dynamicObject)) {
                    String serialNo = dynamicObject.getString("serial_no2");
                    String expenseStatus = dynamicObject.getString("expense_status2");
                    // Rows already at the target status are left out, so they get neither a log
                    // entry nor an update.
                    if (currentStatus.equals(expenseStatus)) {
                        continue;
                    }
                    String expenseId = dynamicObject.getString("expense_id2");
                    if ("65".equals(expenseStatus)) {
                        // Get-or-create: a new list is made for the first serial number of an
                        // expense, and later rows append to the same list.
                        List<String> recordedSerialNos = recordedSerialNosMap.get(expenseId);
                        if (recordedSerialNos == null) {
                            recordedSerialNos = new ArrayList<>(8);
                        }
                        recordedSerialNos.add(serialNo);
                        recordedSerialNosMap.put(expenseId, recordedSerialNos);
                    } else {
                        List<String> serialNos = serialNosMap.get(expenseId);
                        if (serialNos == null) {
                            serialNos = new ArrayList<>(8);
                        }
                        serialNos.add(serialNo);
                        serialNosMap.put(expenseId, serialNos);
                    }
                }
            }

            // If every selected row was already at the target status, the method returns without
            // refreshing the grid.
            if (ObjectUtils.isEmpty(serialNosMap) && ObjectUtils.isEmpty(recordedSerialNosMap)) {
                return;
            }
            ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            ExpenseService expenseService = new ExpenseService();
            // For each expense, the change is logged first, then the relation status is updated
            // for that expense's serial numbers, then the invoice main records are updated.
            if (!ObjectUtils.isEmpty(serialNosMap)) {
                for (Map.Entry<String, List<String>> entry : serialNosMap.entrySet()) {
                    List<String> serialNos = entry.getValue();
                    // Expense ids are passed as an empty list here, unlike the delete log in
                    // confirmCallBack.
                    expenseStatusLogService.insertExpenseFormExpense(null, Collections.emptyList(), null, serialNos, "update", Integer.valueOf(currentStatus));
                    expenseRelationService.batchUpdateStatus(serialNos, Integer.valueOf(currentStatus), entry.getKey());
                    expenseService.updateInvoiceMain(serialNos, null);
                }
            }
            // Rows with status "65" follow the same log and relation update, but then go through
            // deleteVouchAndInvoiceMain instead of updateInvoiceMain.
            if (!ObjectUtils.isEmpty(recordedSerialNosMap)) {
                for (Map.Entry<String, List<String>> entry : recordedSerialNosMap.entrySet()) {
                    List<String> recordedSerialNos = entry.getValue();
                    expenseStatusLogService.insertExpenseFormExpense(null, Collections.emptyList(), null, recordedSerialNos, "update", Integer.valueOf(currentStatus));
                    expenseRelationService.batchUpdateStatus(recordedSerialNos, Integer.valueOf(currentStatus), entry.getKey());
                    // A new VoucherService is created for each expense group.
                    VoucherService voucherService = new VoucherService();
                    voucherService.deleteVouchAndInvoiceMain(recordedSerialNos, null);
                }
            }
            // 重刷数据
            queryInvoiceList();
        }
    }

    /**
     * Returns false without a message when no status was chosen. A target above 1 needs every
     * selected row to carry an expense number, while a target of 1 or below passes any row. The
     * first failing row stops the check and its invoice number is shown. currentStatus must parse
     * as an integer, because parseInt is applied to it for each non-empty row.
     */
    private boolean validateChangeStatus(String currentStatus, int[] selectRows){
        if (StringUtils.isBlank(currentStatus)) {
            return false;
        }
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
            if (!ObjectUtils.isEmpty(dynamicObject)) {
                // 已关联报销单号
                String expenseNum = dynamicObject.getString("expense_num2");
                String invoiceNo = dynamicObject.getString("invoice_no2"); //没有报销单号的单据不可以改为其他状态
                // Example: target "3" on a row with a blank expense_num2 fails; target "1" on the
                // same row passes.
                if (Integer.parseInt(currentStatus) > 1 && StringUtils.isBlank(expenseNum)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("修改状态失败：发票号码 “%s ”未关联单据，应修改为其他状态。", "DelExpenseRelationPlugin_5", "imc-rim-formplugin"), invoiceNo), 5000);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the grid from scratch. The grid is cleared first, so any check that fails below
     * leaves it empty rather than showing stale rows. The checks run in order: an org must be
     * chosen, then a type, then some filter or an expense tag, then the fields required by the
     * type when no tag is given. Only then are the rows fetched and written.
     */
    private void queryInvoiceList() {
        // 分录数据清空
        clearListData();

        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("org");
        // fbasedataid_id is the id column of each row in the multi-basedata org collection.
        List<Long> orgIds = orgs.stream().map(c->c.getLong("fbasedataid_id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orgIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算组织！", "DelExpenseRelationPlugin_6", "imc-rim-formplugin"), 2000);
            return;
        }
        // 发票类型条件：必选
        Long invoiceTypeCode = ObjectUtils.isEmpty(getModel().getValue(INVOICE_TYPE_TXT)) ? null : Long.valueOf(getModel().getValue(INVOICE_TYPE_TXT).toString());
        if (invoiceTypeCode == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择发票类型。", "DelExpenseRelationPlugin_7", "imc-rim-formplugin"), 2000);
            return;
        }
        // 报销单标签
        String expenseNum = (String) getModel().getValue("expense_num_tag");
        // The filters come only from non-empty search fields; see getqFilters.
        List<QFilter> qFilters = getqFilters(invoiceTypeCode);
        // Either a search field or the expense tag is enough to get past this check.
        if (CollectionUtils.isEmpty(qFilters) && ObjectUtils.isEmpty(expenseNum)) {
            getView().showTipNotification(ResManager.loadKDString("请输入查询条件。", "DelExpenseRelationPlugin_8", "imc-rim-formplugin"), 2000);
            return;
        }
        // 增值税：至少填写发票代码和号码
        if(!Arrays.asList(InputInvoiceTypeEnum.ROAD_BRIDGE.getCode(),InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(),InputInvoiceTypeEnum.AIR_INVOICE.getCode(),
                InputInvoiceTypeEnum.TAX_PROOF.getCode(),InputInvoiceTypeEnum.HGJKS.getCode(),InputInvoiceTypeEnum.TRAIN_REFUND.getCode(),
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()).contains(invoiceTypeCode) && StringUtils.isBlank(expenseNum)) {
            // With no expense tag, any type outside the list above must have both code and number.
            // TAX_PROOF is on that list but has no branch below, so it only needs the non-empty
            // filter check earlier.
            if (ObjectUtils.isEmpty(getModel().getValue(INVOICE_CODE_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“发票代码”。", "DelExpenseRelationPlugin_9", "imc-rim-formplugin"), 2000);
                return;
            }
            if (ObjectUtils.isEmpty(getModel().getValue(INVOICE_NO_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“发票号码”。", "DelExpenseRelationPlugin_10", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)){
            // Reachable because TRAIN_INVOICE is on the exclusion list of the first branch; each
            // later branch relies on the same exclusion.
            if (ObjectUtils.isEmpty(getModel().getValue(TRAIN_NUM_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“车次”。", "DelExpenseRelationPlugin_11", "imc-rim-formplugin"), 2000);
                return;
            }
            if (ObjectUtils.isEmpty(getModel().getValue(PRINTING_SEQUENCE_NO_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“印刷序号”。", "DelExpenseRelationPlugin_12", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)){
            // Air needs the e-ticket number and the print number field, which reuses the
            // printing-sequence message text.
            if (ObjectUtils.isEmpty(getModel().getValue(ELECTRONIC_TICKET_NUM_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“电子客票号码”。", "DelExpenseRelationPlugin_13", "imc-rim-formplugin"), 2000);
                return;
            }
            if (ObjectUtils.isEmpty(getModel().getValue(PRINT_NUM_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“印刷序号”。", "DelExpenseRelationPlugin_12", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if(InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)){
            // Road and bridge needs the number and the exit field, whose message reuses the
            // train-number wording under a different key.
            if (ObjectUtils.isEmpty(getModel().getValue(INVOICE_NO_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“发票号码”。", "DelExpenseRelationPlugin_10", "imc-rim-formplugin"), 2000);
                return;
            }
            if (ObjectUtils.isEmpty(getModel().getValue(DYNAMICTEXT_EXIT_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“车次”。", "DelExpenseRelationPlugin_14", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)){
            // Needs the customs declaration number.
            if (ObjectUtils.isEmpty(getModel().getValue(CUSTOM_DECLARATION_NO_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“缴款书号码”。", "DelExpenseRelationPlugin_15", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if(InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)){
            // Train refund needs the number field.
            if (ObjectUtils.isEmpty(getModel().getValue(NUMBER_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“收据号码”。", "DelExpenseRelationPlugin_16", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if(Arrays.asList(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode())
                .contains(invoiceTypeCode) && StringUtils.isBlank(expenseNum)){
            // Needs only the invoice number, since these types have no code field.
            if (ObjectUtils.isEmpty(getModel().getValue(INVOICE_NO_TXT))) {
                getView().showTipNotification(ResManager.loadKDString("请输入“发票号码”。", "DelExpenseRelationPlugin_10", "imc-rim-formplugin"), 2000);
                return;
            }
        }

        // Rows come back already expanded to one per invoice-to-expense relation.
        List<Map<String, Object>> resultList = getResultMaps(orgIds, invoiceTypeCode, qFilters, expenseNum);
        // beginInit/endInit let many cells be filled without propertyChanged running for each
        // setValue; updateView then pushes the rows to the client.
        getModel().beginInit();
        for(Map<String, Object> map:resultList){
            // Each result map becomes one new grid row, in result-list order.
            int row = getModel().createNewEntryRow(INVOICE_LIST_ENTRYENTITY);
            // 给新增的行赋初始值
            for (Map.Entry<String, Object> modelEntry : map.entrySet()) {
                // The grid field key is the map key plus "2", e.g. expense_num becomes
                // expense_num2, which valiteEntityProperties and validateChangeStatus later read.
                getModel().setValue(modelEntry.getKey() + "2", modelEntry.getValue(), row);
            }
        }

        getModel().endInit();
        getView().updateView();

        // The empty-result notice appears only after the grid has been refreshed, so the grid is
        // shown empty.
        if(CollectionUtils.isEmpty(resultList)){
            getView().showTipNotification(ResManager.loadKDString("暂无查询结果。", "DelExpenseRelationPlugin_17", "imc-rim-formplugin"), 2000);
            return;
        }
    }

    /**
     * Resolves the expense tag to serial numbers, queries invoices, and turns each invoice into
     * one row per expense relation. If a tag is given and finds nothing, the result is empty at
     * once. If no tag is given, serialNos stays an empty list and the query depends only on orgs,
     * type and filters. Six types are searched through their child table first, and the rest
     * through one main-table query with the filters.
     */
    private List<Map<String, Object>> getResultMaps(List<Long> orgIds, Long invoiceTypeCode, List<QFilter> qFilters, String expenseNum){
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        ExpenseRelationService expenseRelationService = new ExpenseRelationService();
        List<String> serialNos = Lists.newArrayList();

        // 报销单筛选条件
        if(StringUtils.isNotBlank(expenseNum)){
            // A comma in the tag means several expense numbers; without one, the single-number
            // query is used.
            if (expenseNum.contains(",")) {
                // Example: "E1,,E2" splits into ["E1","","E2"] and the filter leaves ["E1","E2"];
                // spaces are not trimmed, so "E1, E2" keeps " E2".
                List<String> expenseNums = Arrays.stream(expenseNum.split(",")).filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toList());
                List<Map<String, Object>> expenseRelations = expenseRelationService.querySerialNoByExpenseNums(expenseNums);
                serialNos = expenseRelations.stream().map(c -> MapUtils.getString(c, "serial_no")).collect(Collectors.toList());
            } else {
                List<Map<String, Object>> expenseRelations = expenseRelationService.querySerialNoByExpenseNum(expenseNum);
                serialNos = expenseRelations.stream().map(c -> MapUtils.getString(c, "serial_no")).collect(Collectors.toList());
            }
            //如果输入了报销单号 没有查到关联发票-直接返回[]
            if(CollectionUtils.isEmpty(serialNos)){
                return  Collections.emptyList();
            }
        }

        String tenantNo = TenantUtils.getTenantNo();
        List<Map<String, Object>> invoiceList;
        // These types keep their searchable fields in a child table, so the filters are applied
        // there rather than to the main invoice query.
        if (Arrays.asList(
                InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(),InputInvoiceTypeEnum.AIR_INVOICE.getCode(),
                InputInvoiceTypeEnum.ROAD_BRIDGE.getCode(), InputInvoiceTypeEnum.TAX_PROOF.getCode(),
                InputInvoiceTypeEnum.HGJKS.getCode(),InputInvoiceTypeEnum.TRAIN_REFUND.getCode()
        )
        .contains(invoiceTypeCode)) {
            // The child query narrows serialNos to entries that match both the type and the
            // filters; its result replaces the tag-derived list.
            List<Map<String, Object>> childInvoiceList = invoiceQueryService.queryChildInvoiceData(invoiceTypeCode, serialNos, qFilters);
            // 剔除子表中不满足条件的数据
            serialNos = childInvoiceList.stream().map(c -> MapUtils.getString(c, "serial_no")).collect(Collectors.toList());
            // Only orgs, tenant and the narrowed serial numbers are passed here; the filters were
            // already applied in the child query.
            invoiceList = invoiceQueryService.queryBySerialNos(orgIds, tenantNo, serialNos);
        } else {
            // Other types apply orgs, type, tenant, tag serial numbers and the filters in one
            // main-table query.
            invoiceList = invoiceQueryService.queryBySerialNosAndFilter(orgIds, invoiceTypeCode, tenantNo, serialNos, qFilters);
        }

        // A linked list keeps insertion order, so rows for the same invoice stay together in the
        // grid.
        List<Map<String, Object>> resultList = Lists.newLinkedList();
        // 填充乘客姓名信息
        fillPassengerName(invoiceList);

        // One relation query runs per invoice, so the number of service calls grows with the
        // result size.
        invoiceList.stream().forEach(invoice -> {
            String serialNo = MapUtils.getString(invoice, "serial_no", null);
            // When a tag is given, only relations matching that expense number are expected back;
            // expenseNum may also be null or blank.
            List<Map<String, Object>> expenseRelationList = expenseRelationService.queryExpenseRelationData(expenseNum, serialNo);
            // An invoice with no relation still gets one row, with null relation fields, so it can
            // be viewed but not unbound.
            if (CollectionUtils.isEmpty(expenseRelationList)) {
                Map<String, Object> temMap = Maps.newLinkedHashMap();
                temMap.putAll(invoice);
                temMap.put("status", null);
                temMap.put("expense_id", null);
                temMap.put("expense_num", null);
                temMap.put("create_time", null);
                // Text shown in the view_invoice2 hyperlink column that hyperLinkClick reacts to.
                temMap.put("view_invoice", ResManager.loadKDString("查看发票", "DelExpenseRelationPlugin_18", "imc-rim-formplugin"));
                resultList.add(temMap);
            }
            // One row per relation; missing relation values default to an empty string, unlike the
            // nulls in the no-relation row.
            expenseRelationList.stream().forEach(relation -> {
                Map<String, Object> temMap1 = Maps.newLinkedHashMap();
                temMap1.putAll(invoice);
                temMap1.put("status", MapUtils.getString(relation, "status", ""));
                temMap1.put("expense_id", MapUtils.getString(relation, "expense_id", ""));
                temMap1.put("expense_num", MapUtils.getString(relation, "expense_num", ""));
                temMap1.put("create_time", MapUtils.getString(relation, "create_time", ""));
                temMap1.put("view_invoice", ResManager.loadKDString("查看发票", "DelExpenseRelationPlugin_18", "imc-rim-formplugin"));
                resultList.add(temMap1);
            });
        });
        return resultList;
    }

    /**
     * Builds one equality filter for each non-empty search field, whether or not the field is
     * visible. This relies on showOrHideFileds clearing hidden fields. Example: invoice_no "123"
     * and the air date field set give invoice_no = "123" and invoice_date = that date.
     */
    private List<QFilter> getqFilters(Long invoiceTypeCode) {
        List<QFilter> qFilters = Lists.newLinkedList();
        if (!ObjectUtils.isEmpty(getModel().getValue(INVOICE_CODE_TXT))) {
            qFilters.add(new QFilter(INVOICE_CODE_TXT, "=", getModel().getValue(INVOICE_CODE_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(INVOICE_NO_TXT))) {
            qFilters.add(new QFilter(INVOICE_NO_TXT, "=", getModel().getValue(INVOICE_NO_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(INVOICE_DATE_TXT))) {
            qFilters.add(new QFilter(INVOICE_DATE_TXT, "=", getModel().getValue(INVOICE_DATE_TXT)));
        }
        // 动态字段 增加
        if (!ObjectUtils.isEmpty(getModel().getValue(INVOICE_DATE4_TXT))) {
            // The train date field filters the shared invoice_date column.
            qFilters.add(new QFilter(INVOICE_DATE_TXT, "=", getModel().getValue(INVOICE_DATE4_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(PRINTING_SEQUENCE_NO_TXT))) {
            qFilters.add(new QFilter(PRINTING_SEQUENCE_NO_TXT, "=", getModel().getValue(PRINTING_SEQUENCE_NO_TXT)));
        }
        // 注意查飞机得查child表
        if (!ObjectUtils.isEmpty(getModel().getValue(PASSENGER_NAME_TXT))) {
            // Air stores the passenger under customer_name, so the same form field maps to a
            // different column for that type.
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode) ){
                qFilters.add(new QFilter("customer_name", "=", getModel().getValue(PASSENGER_NAME_TXT)));
            } else {
                qFilters.add(new QFilter("passenger_name", "=", getModel().getValue(PASSENGER_NAME_TXT)));
            }
        }

        if (!ObjectUtils.isEmpty(getModel().getValue(TRAIN_NUM_TXT))) {
            qFilters.add(new QFilter(TRAIN_NUM_TXT, "=", getModel().getValue(TRAIN_NUM_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(ELECTRONIC_TICKET_NUM_TXT))) {
            qFilters.add(new QFilter(ELECTRONIC_TICKET_NUM_TXT, "=", getModel().getValue(ELECTRONIC_TICKET_NUM_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(PRINT_NUM_TXT))) {
            qFilters.add(new QFilter(PRINT_NUM_TXT, "=", getModel().getValue(PRINT_NUM_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(INVOICE_DATE3_TXT))) {
            // The air date field also filters invoice_date.
            qFilters.add(new QFilter(INVOICE_DATE_TXT, "=", getModel().getValue(INVOICE_DATE3_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(DYNAMICTEXT_EXIT_TXT))) {
            qFilters.add(new QFilter(DYNAMICTEXT_EXIT_TXT, "=", getModel().getValue(DYNAMICTEXT_EXIT_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(TAX_PAID_PROOF_NO_TXT))) {
            qFilters.add(new QFilter(TAX_PAID_PROOF_NO_TXT, "=", getModel().getValue(TAX_PAID_PROOF_NO_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(CUSTOM_DECLARATION_NO_TXT))) {
            qFilters.add(new QFilter(CUSTOM_DECLARATION_NO_TXT, "=", getModel().getValue(CUSTOM_DECLARATION_NO_TXT)));
        }
        if (!ObjectUtils.isEmpty(getModel().getValue(NUMBER_TXT))) {
            qFilters.add(new QFilter(NUMBER_TXT, "=", getModel().getValue(NUMBER_TXT)));
        }
        return qFilters;
    }

    /**
     * For transport, train, air and boat rows, looks up the passenger from each invoice's type
     * data and writes it under passenger_name. Air reads customer_name and the other three read
     * passenger_name. A missing invoice type defaults to 0, which is outside the list, so that row
     * is skipped. One query runs per matching invoice.
     */
    private void fillPassengerName(List<Map<String, Object>> invoiceList) {
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        invoiceList.stream()
                .filter(c -> Arrays.asList(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(), InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(), InputInvoiceTypeEnum.AIR_INVOICE.getCode(), InputInvoiceTypeEnum.BOAT_INVOICE.getCode()).contains(MapUtils.getLong(c, INVOICE_TYPE_TXT, 0L)))
                .forEach(invoice -> {
                   Long invoiceTypeCode1 = MapUtils.getLong(invoice, INVOICE_TYPE_TXT, 0L);
                    Map<String, Object> mainMap = invoiceQueryService.queryNoVatInvoiceData(invoiceTypeCode1, MapUtils.getString(invoice, "serial_no", ""));
                    if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode1)){
                        invoice.put(PASSENGER_NAME_TXT, mainMap.get("customer_name"));
                    }else{
                        invoice.put(PASSENGER_NAME_TXT, mainMap.get("passenger_name"));
                    }
                });
    }

    /**
     * Removes every row of the result grid before a new query fills it.
     */
    private void clearListData(){
        // 删除分录表数据
        getModel().deleteEntryData(INVOICE_LIST_ENTRYENTITY);
    }

    /**
     * Runs the unbind after the user confirms: selected rows are split by whether their status is
     * "65", then their relations are logged and deleted. Other rows then get their invoice main
     * records updated, while status-"65" rows have vouchers and main records removed. If the
     * config flag is "1", each affected expense is then reported with its remaining invoices and
     * highest status. Finally the grid is requeried.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the Yes button of the "bar_save" confirmation acts; Cancel or another callback id
        // does nothing.
        if ("bar_save".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            EntryGrid qrEntry = this.getControl("entryentity2");
            int[] selectRows = qrEntry.getSelectRows();
            // Any selected row without an expense number stops the whole unbind.
            if (!valiteEntityProperties(selectRows)) {
                return;
            }
            // Parallel lists: the serial number and expense id at the same index come from the
            // same grid row, and deleteBySerialNoAndExpenseId receives them as such pairs.
            List<String> serialList = new ArrayList<>(2);
            List<String> expenseIdList = new ArrayList<>(2);
            //查验状态为65-已入账发票
            List<String> recordedSerialNos = new ArrayList<>(2);
            List<String> recordedExpenseIds = new ArrayList<>(2);
            // Keyed by expense id, so an expense shared by several selected rows is reported once;
            // the last row's expense number wins.
            Map<String, String> expenseNumMap = new HashMap<>(2);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject dynamicObject = getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
                if (!ObjectUtils.isEmpty(dynamicObject)) {
                    String serialNo = dynamicObject.getString("serial_no2");
                    String expenseStatus = dynamicObject.getString("expense_status2");
                    String expenseId = dynamicObject.getString("expense_id2");
                    String expenseNum = dynamicObject.getString("expense_num2");
                    expenseNumMap.put(expenseId, expenseNum);
                    // Status-"65" rows are kept apart because they need voucher deletion rather
                    // than the plain main-table update.
                    if ("65".equals(expenseStatus)) {
                        recordedSerialNos.add(serialNo);
                        recordedExpenseIds.add(expenseId);
                    } else {
                        serialList.add(serialNo);
                        expenseIdList.add(expenseId);
                    }
                }
            }
            ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            ExpenseService expenseService = new ExpenseService();
            if (CollectionUtils.isNotEmpty(serialList)) {
                // Logged before the delete; the last argument sets the logged status to 1.
                expenseStatusLogService.insertExpenseFormExpense(null, expenseIdList, null, serialList, "delete", 1);
                // Deletes only the relations whose serial number and expense id pair match the
                // selected rows.
                expenseRelationService.deleteBySerialNoAndExpenseId(serialList, expenseIdList);
                // 主表解绑信息
                expenseService.updateInvoiceMain(serialList, null);
            }
            if (CollectionUtils.isNotEmpty(recordedSerialNos)) {
                // The log for status-"65" rows passes an empty expense id list, while the delete
                // still uses their ids.
                expenseStatusLogService.insertExpenseFormExpense(null, Collections.emptyList(), null, recordedSerialNos, "delete", 1);
                expenseRelationService.deleteBySerialNoAndExpenseId(recordedSerialNos, recordedExpenseIds);
                VoucherService voucherService = new VoucherService();
                voucherService.deleteVouchAndInvoiceMain(recordedSerialNos, null);
            }
            // Reads the rim_config entry with a default of "0"; only the exact value "1" turns on
            // the callbacks below.
            String callBackFlag = ImcConfigUtil.getValue("rim_config", "callback_aws_status", "0");
            if("1".equals(callBackFlag)) {
                for (Map.Entry<String, String> entry : expenseNumMap.entrySet()) {
                    String expenseId = entry.getKey();
                    String expenseNum = entry.getValue();
                    // Rows without an expense number have nothing to report, so they are skipped.
                    if (StringUtils.isNotBlank(expenseNum)) {
                        ExpenseDTO param = new ExpenseDTO();
                        param.setExpenseId(expenseId);
                        param.setExpenseNum(expenseNum);
                        List<String> tureSerialNos = new ArrayList<>();
                        // Starting at 1 makes 1 the reported status when the expense has no
                        // invoices left. Example: remaining statuses "2" and "5" report 5.
                        int status = 1;
                        // 报销单仍关联的发票及其最高报销状态
                        List<Map<String, Object>> expenseRelations = expenseRelationService.querySerialNoByExpenseId(expenseId);
                        List<String> serialNos = expenseRelations.stream().map(c -> MapUtils.getString(c, "serial_no")).collect(Collectors.toList());

                        // Remaining invoices are further limited to the orgs selected on the form.
                        QFilter filter = new QFilter("serial_no", "in", serialNos);
                        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("org");
                        List<Long> orgIds = orgs.stream().map(c->c.getLong("fbasedataid_id")).collect(Collectors.toList());
                        QFilter orgFilter = new QFilter("org_id", "in", orgIds);
                        // Reads each remaining invoice's expense_status from rim_invoice to find
                        // the highest status.
                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_invoice", "expense_num,serial_no,expense_status", new QFilter[]{filter,orgFilter});
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            String serialNo = dynamicObject.getString("serial_no");
                            // Only non-empty serial numbers are sent in the callback list.
                            if (StringUtils.isNotEmpty(serialNo)) {
                                tureSerialNos.add(serialNo);
                            }
                            String expenseStatus = dynamicObject.getString("expense_status");
                            if (StringUtils.isNotEmpty(expenseStatus)) {
                                // parseInt assumes every stored expense status is numeric.
                                int exStatus = Integer.parseInt(expenseStatus);
                                status = Math.max(exStatus, status);
                            }
                        }
                        param.setStatus(String.valueOf(status));
                        String type = "save";
                        ExpenseRelationService service = new ExpenseRelationService();
                        // Sends the remaining serial numbers, the expense id and number, and the
                        // derived status, with the action "save".
                        service.callBackToAWS(tureSerialNos, param, type);
                    }
                }
            }
            // 重刷数据
            queryInvoiceList();
        }
    }

    /**
     * Returns false on the first selected row with a blank expense number and shows a message with
     * its 1-based row number, e.g. grid index 0 reads as row 1. Rows whose entity comes back empty
     * are skipped.
     */
    private boolean valiteEntityProperties(int[] selectRows) {
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
            if (!ObjectUtils.isEmpty(dynamicObject)) {
                // 已关联报销单号
                String expenseNum = dynamicObject.getString("expense_num2");
                if(StringUtils.isBlank(expenseNum) && selectRows[i] > -1) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("解除绑定失败：第%s行发票没有关联报销单，无需解绑。", "DelExpenseRelationPlugin_19", "imc-rim-formplugin"), selectRows[i] +1), 2000);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
        // 点了查看发票
        if (StringUtils.equals("view_invoice2", arg0.getFieldName())) {
            // The clicked row index picks the grid row whose serial number identifies the invoice.
            DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity2", arg0.getRowIndex());
            if (ObjectUtils.isEmpty(dynamicObject)) {
                return;
            }
            // The serial number copied into serial_no2 at query time is what the detail view opens
            // by.
            String serialNo = dynamicObject.getString("serial_no2");
            // 查看发票-打开发票详情界面
            OpenInvoiceDetailService.openEditViewBySerialNo(this, serialNo);
        }
    }
}
