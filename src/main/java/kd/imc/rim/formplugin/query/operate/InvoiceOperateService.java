/*
 * Builds the toolbar of the invoice query list pages and decides which operations the current user
 * may run, checking permissions against the rim_invoice entity. addToolItems picks the operation
 * keys for a query type, reorders or hides them from a published rim_query_config entry, turns
 * them into BarItemAp controls, folds related operations into dropdowns, and adds one control per
 * group. getPermItem links an operation key to its permission items; checkPermission passes when
 * any item and org grants, while checkMustAllPermission stops at the first org that lacks one and
 * returns a message. The instance hooks have empty bodies here, so subclasses override them, and
 * verifySelectParam gathers the selection errors for a record into a shared StringBuilder.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 抽取各个页面中的按钮和按钮按钮的组合
 */
public class InvoiceOperateService {

  /**
   * Used in the shown code only to log how many milliseconds addToolItems took.
   */
  private static Log logger = LogFactory.getLog(InvoiceOperateService.class);
  // 维护报销状态
  public static final String OPERATE_TYPE_EXPENSE = "add_expense";
  // 维护入账信息
  public static final String OPERATE_TYPE_VOUCH = "add_vouch";
  // 导出
  public static final String OPERATE_TYPE_EXPORT = "export";
  // 不含明细导出
  public static final String OPERATE_TYPE_EXPORT_HEAD = "export_head";
  // 发票勾选
  public static final String OPERATE_TYPE_SELECT = "deduction_select";
  // 撤销勾选
  public static final String OPERATE_TYPE_UNSELECT = "deduction_unselect";
  // 旅客运输税额抵扣
  public static final String OPERATE_TYPE_TAX_SELECT = "deduction_tax";
  // 撤销旅客运输税额抵扣
  public static final String OPERATE_TYPE_TAX_UNSELECT = "undeduction_tax";
  // 发票签收
  public static final String OPERATE_TYPE_INVOICE_SIGN = "invoice_sign";
  // 生成凭证
  public static final String OPERATE_TYPE_GENERATE_VOUCHER = "generatevoucher";
  // 删除
  public static final String OPERATE_TYPE_DELETE = "delete_invoice";
  // 更改核算组织信息
  public static final String OPERATE_TYPE_CHANGE_ROG = "change_org";
  // 更改税务组织信息
  public static final String OPERATE_TYPE_CHANGE_TAXROG = "change_taxorg";
  // 导出发票文件
  public static final String OPERATE_TYPE_DOWNLOAD = "download_invoice";
  // 导出税局数电票源文件
  public static final String OPERATE_TYPE_DOWNLOAD_XML = "download_xml";
  //导出发票及附件
  public static final String OPERATE_TYPE_DOWNLOAD_INV_ATTACH = "download_inv_attach";
  // 发票导入ITEM
  public static final String OPERATE_IMPORT_ITEM = "item_import";
  // 发票引入模板下载
  public static final String OPERATE_DOWNLOAD_TEMPLATE = "download_template";
  // 引入发票
  public static final String OPERATE_IMPORT_INVOICE = "import_invoice";
  // 查看引入结果
  public static final String OPERATE_IMPORT_RESULT = "import_result";
  // 发票反签收
  public static final String OPERATE_TYPE_INVOICE_UNSIGN = "invoice_unsign";
  // 发票明细
  public static final String OPERATE_TYPE_INVOICE_DETAIL = "invoice_detail";
  // 发票标注
  public static final String OPERATE_TYPE_INVOICE_TAG = "invoice_tag";
  // 下载税局源文件
  public static final String OPERATE_TYPE_DOWN_TAX_FILE = "down_tax_file";
  // 上传确认
  public static final String OPERATE_TYPE_AGRIC_HANDLE = "agric_handle";
  //修改是否可抵扣
  public static final String OPERATE_TYPE_MODIFY_DEDUCTION_FLAG = "modify_deduction_flag";
  //导出模板配置
  public static final String OPERATE_TYPE_EXPORT_CONFIG = "export_config";
  //抵扣勾选登录
  public static final String OPERATE_TYPE_DEDUCT_LOGIN = "deduct_login";
  //抵扣勾选登录
  public static final String OPERATE_TYPE_DEDUCT_LOGIN_SELECT = "deduct_login_select";
  //抵扣批量抵扣登录
  public static final String OPERATE_TYPE_DEDUCT_LOGIN_BATCH_DEDUCT = "deduct_login_batch_deduct";
  //批量下载平台发票登录
  public static final String OPERATE_TYPE_DEDUCT_LOGIN_DOWN_INVOICE = "deduct_login_down_invoice";
  //预勾选登录
  public static final String OPERATE_TYPE_DEDUCT_LOGIN_READY_SELECT = "deduct_login_ready_select";
  //获取异步结果登录
  public static final String OPERATE_TYPE_DEDUCT_LOGIN_GET_ASYNC_RESULT =
      "deduct_login_get_async_result";
  //下载重新申请登录
  public static final String OPERATE_TYPE_DOWN_REAPPLY_LOGIN = "down_reapply_login";
  //勾选重新申请登录
  public static final String OPERATE_TYPE_SELECT_REAPPLY_LOGIN = "select_reapply_login";
  // 引入清单勾选
  public static final String OPERATE_TYPE_EXCEL_SELECT = "excel_select";
  // excel引入清单模板下载
  public static final String OPERATE_TYPE_EXCEL_SELECT_DOWN = "excel_select_upload";
  // 查看引入结果
  public static final String OPERATE_TYPE_EXCEL_SELECT_RESULT = "excel_select_result";
  //预勾选
  public static final String OPERATE_TYPE_READY_SELECT = "deduction_ready_select";
  //撤销预勾选
  public static final String OPERATE_TYPE_READY_SELECT_CANCEL = "deduction_ready_select_cancel";
  //发票采集
  public static final String OPERATE_TYPE_COLLECT_INVOICE = "collect_invoice";
  //发票指派
  public static final String OPERATE_TYPE_RELAY_INVOICE = "relay_invoice";
  //删除
  public static final String OPERATE_TYPE_DEL_PERSON_INVOICE = "delete_person_invoice";
  //更新凭证信息
  public static final String OPERATE_TYPE_UPDATE_VOUCH = "update_vouch";
  //维护标签
  public static final String OPERATE_TYPE_CLASS_INVOICE = "class_invoice";
  //发票查验
  public static final String OPERATE_TYPE_INVOICE_CHECK = "invoice_check";
  // 提交入账
  public static final String OPERATE_TYPE_RECORDED_COMMIT = "recorded_commit";
  // 入账更新
  public static final String OPERATE_TYPE_RECORDED_UPDATE = "recorded_update";
  // 撤销入账
  public static final String OPERATE_TYPE_RECORDED_REVOKE = "recorded_revoke";
  // 更新税局入账
  public static final String RECORDED_ETAX_CALLBACK = "recorded_etax_callback";
  // 维护入账用途
  public static final String OPERATE_TYPE_RECORDED_PURPOSE = "maintain_recorded_purpose";
  // 维护入账时间
  public static final String OPERATE_TYPE_RECORDED_TIME = "maintain_recorded_time";
  // 进度条
  public static final String RIM_PROGRESS_WINDOW = "rim_progress_window";


  /**
   * The form plugin this operation serves. checkInvoiceOrgsPermission calls plugin.getView(), so
   * the field must be set before that method runs or it throws a NullPointerException.
   */
  protected AbstractFormPlugin plugin;

  /**
   * Operation key that the no-argument checkPermission() passes to getPermItem.
   */
  protected String type;

  protected Long currentOrgId;

  protected Consumer<String> showResult;

  /**
   * Each call builds a new mutable list, so getToolItemsDefault can add the deduction-flag item
   * and the refresh and close keys without changing any other caller's list. When no configuration
   * is published, this order becomes the toolbar order of the ticket pool page.
   */
  protected static final List<String> OPERATE_LIST_TICKETPOOL() {
    List<String> list = new ArrayList<>(16);
    list.add(InvoiceOperateService.OPERATE_TYPE_DELETE);
    list.add(InvoiceOperateService.OPERATE_TYPE_EXPENSE);
    list.add(InvoiceOperateService.OPERATE_TYPE_VOUCH);
    list.add(InvoiceOperateService.OPERATE_TYPE_UPDATE_VOUCH);
    list.add(InvoiceOperateService.OPERATE_TYPE_EXPORT);
    list.add(InvoiceOperateService.OPERATE_TYPE_CHANGE_ROG);
    list.add(InvoiceOperateService.OPERATE_TYPE_CHANGE_TAXROG);
    list.add(InvoiceOperateService.OPERATE_TYPE_DOWNLOAD);
    list.add(InvoiceOperateService.OPERATE_TYPE_DOWNLOAD_XML);
    list.add(InvoiceOperateService.OPERATE_TYPE_DOWNLOAD_INV_ATTACH);
    list.add(InvoiceOperateService.OPERATE_TYPE_DOWN_TAX_FILE);
    list.add(InvoiceOperateService.OPERATE_DOWNLOAD_TEMPLATE);
    list.add(InvoiceOperateService.OPERATE_IMPORT_RESULT);
    list.add(InvoiceOperateService.OPERATE_TYPE_INVOICE_SIGN);
    list.add(InvoiceOperateService.OPERATE_TYPE_INVOICE_UNSIGN);
    list.add(InvoiceOperateService.OPERATE_TYPE_INVOICE_DETAIL);
    list.add(InvoiceOperateService.OPERATE_TYPE_INVOICE_TAG);
    return list;
  }

  /**
   * Operation keys for the person ticket page. Each call returns a new list that the caller may
   * extend.
   */
  protected static final List<String> OPERATE_LIST_PERSON_TICKET() {
    List<String> list = new ArrayList<>(8);
    list.add(InvoiceOperateService.OPERATE_TYPE_COLLECT_INVOICE);
    list.add(InvoiceOperateService.OPERATE_TYPE_CLASS_INVOICE);
    list.add(InvoiceOperateService.OPERATE_TYPE_RELAY_INVOICE);
    list.add(InvoiceOperateService.OPERATE_TYPE_INVOICE_DETAIL);
    list.add(InvoiceOperateService.OPERATE_TYPE_INVOICE_CHECK);
    list.add(InvoiceOperateService.OPERATE_TYPE_DEL_PERSON_INVOICE);
    return list;
  }

  /**
   * Base list for the deduction, undeduction, drawback and ready-select deduction pages.
   * getToolItemsDefault removes the Excel selection entry for drawback or withholding, and the two
   * ready-select entries for the ready-select pages, drawback or withholding.
   */
  protected static final List<String> OPERATE_LIST_DEDUCTION() {
    List<String> list = new ArrayList<>(4);
    list.add(InvoiceOperateService.OPERATE_TYPE_READY_SELECT);
    list.add(InvoiceOperateService.OPERATE_TYPE_READY_SELECT_CANCEL);
    list.add(InvoiceOperateService.OPERATE_TYPE_SELECT);
    list.add(InvoiceOperateService.OPERATE_TYPE_UNSELECT);
    list.add(InvoiceOperateService.OPERATE_TYPE_EXPORT);
    list.add(InvoiceOperateService.OPERATE_TYPE_EXCEL_SELECT);
    return list;
  }

  /**
   * Base list for the passenger-transport tax deduction pages. The two ready-select entries are
   * removed again when the query type is readyselect_taxdeduction.
   */
  protected static final List<String> OPERATE_LIST_TAXDEDUCTION() {
    List<String> list = new ArrayList<>(4);
    list.add(InvoiceOperateService.OPERATE_TYPE_READY_SELECT);
    list.add(InvoiceOperateService.OPERATE_TYPE_READY_SELECT_CANCEL);
    list.add(InvoiceOperateService.OPERATE_TYPE_TAX_SELECT);
    list.add(InvoiceOperateService.OPERATE_TYPE_TAX_UNSELECT);
    list.add(InvoiceOperateService.OPERATE_TYPE_GENERATE_VOUCHER);
    list.add(InvoiceOperateService.OPERATE_TYPE_EXPORT);
    return list;
  }

  /**
   * Operation keys for the two agricultural handling query types: upload confirmation plus export.
   */
  protected static final List<String> OPERATE_LIST_ARGIC_HANDLE() {
    List<String> list = new ArrayList<>(4);
    list.add(InvoiceOperateService.OPERATE_TYPE_AGRIC_HANDLE);
    list.add(InvoiceOperateService.OPERATE_TYPE_EXPORT);
    return list;
  }

  /**
   * Operation keys for the current period page: generate voucher (with its voucher dropdown) plus
   * export.
   */
  protected static final List<String> OPERATE_LIST_CURRENT_PERIOD() {
    List<String> list = new ArrayList<>(2);
    list.add(InvoiceOperateService.OPERATE_TYPE_GENERATE_VOUCHER);
    list.add(InvoiceOperateService.OPERATE_TYPE_EXPORT);
    return list;
  }

  /**
   * Fallback for any query type that no branch of getToolItemsDefault matches, so every page gets
   * at least the export button.
   */
  protected static final List<String> OPERATE_LIST_DEFAULT() {
    List<String> list = new ArrayList<>(1);
    list.add(InvoiceOperateService.OPERATE_TYPE_EXPORT);
    return list;
  }

  /**
   * 操作执行前的操作
   */
  public void operate() {
  }

  ;

  /**
   * 操作执行前的操作
   */
  public void operate(ListSelectedRow listSelectedRow) {
  }

  ;


  /**
   * 弹出页面关闭后的回调
   */
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
  }

  ;

  /**
   * 操作的提示
   */
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
  }

  ;

  /**
   * 操作的载入
   */
  public void afterUpload(UploadEvent evt) {
  }

  ;

  /**
   * 向工具栏添加按钮
   */
  public static void addToolItems(String queryType, String invoiceType, Toolbar toolbar,
      List<Long> orgs) {
    // Start time for the elapsed-time log line written at the end of the method.
    long start = System.currentTimeMillis();
    // Every branch of getToolItemsDefault returns a list that already ends with refresh and close.
    List<String> items = getToolItems(queryType, invoiceType);
    if (items != null) {

      // Published configuration rows for this query type, ordered by their entry sequence; an
      // empty list leaves the default order unchanged.
      List<Map<String, Object>> itemConfigList = getToolItemsConfig(queryType, invoiceType);
      // Example: items [a, b, c, d] with config rows c shown and b hidden become [c, a, d]. Shown
      // rows come first in config order, hidden ones are dropped, and unconfigured items keep
      // their default order at the end.
      items = sortTollItems(items, itemConfigList);

      // Builds the controls once, keyed by control key. Operations folded into a dropdown have no
      // entry of their own under their own key.
      Map<String, BarItemAp> itemApMap = createBarItemAp(queryType, invoiceType, items, orgs);
      // Controls are added in the order of items, so each grouped button appears where the first
      // member of its group stands in the sorted list.
      List<Map<String, Object>> list = new ArrayList<>(items.size());
      Set<String> set = new HashSet<>();
      for (String item : items) {
        // getItemGroup maps both org-change keys to "item_org" and the template and import-result
        // keys to "item_import". These are the keys of the grouped buttons that createBarItemAp
        // builds for them.
        String group = getItemGroup(item);
        // set.add returns false for a group that has already been placed, so a group of two items
        // yields only one control.
        if (group != null && set.add(group)) {
          BarItemAp ap = itemApMap.get(group);
          // A missing control is skipped. This happens when the item was hidden for lack of
          // permission, or when it only lives as a dropdown entry under another key. Example: on
          // the ticket pool page invoice_sign comes first, so the sign button is keyed
          // invoice_sign, and the lookup for invoice_unsign finds nothing.
          if (ap != null) {
            list.add(ap.createControl());
          }
        }
      }
      // A single addControls call places all built controls on the toolbar.
      toolbar.addControls(list);
    }
    logger.info("addToolItems:" + (System.currentTimeMillis() - start));
  }

  /**
   * 创建按钮
   *
   * @param queryType
   * @param invoiceType
   * @param items
   * @param orgs
   * @return Map<String, BarItemAp>
   */
  private static Map<String, BarItemAp> createBarItemAp(String queryType, String invoiceType,
      List<String> items, List<Long> orgs) {
    Map<String, BarItemAp> result = new HashMap<>(items.size());
    List<BarItemAp> list = new ArrayList<>(items.size());
    BarItemAp importItemAp = null;
    BarItemAp orgItemAp = null;
    BarItemAp signItemAp = null;
    BarItemAp downItemAp = null;
    BarItemAp readySelectAp = null;

    int singBtnSize = 0;
    int downBtnSize = 0;
    int readySelectSize = 0;
    // Whether to hide buttons the user lacks permission for. It is read for the request's org, not
    // for the orgs passed in, and applies to every item in the loop.
    boolean isEnableNoPermBtn = PermissionUtils.genEnableNoPermBtnHide(RequestContext.get().getOrgId());
    for (String item : items) {
      // A button is dropped only when the user lacks the permission and the switch to hide such
      // buttons is on; with the switch off it is built anyway. The export button checks its two
      // permissions itself.
      if (!OPERATE_TYPE_EXPORT.equals(item) && !checkPermission(item, orgs) && isEnableNoPermBtn) {
        // 没有权限，且启用无权限按钮隐藏
        continue;
      }
      // The export control may be null when neither export permission is granted and hiding is on;
      // then no export button is built.
      if (OPERATE_TYPE_EXPORT.equals(item)) {
        BarItemAp exportItemAp = createExportBarItemAp(queryType, invoiceType, orgs);
        if (exportItemAp != null) {
          list.add(exportItemAp);
        }
      } else if (OPERATE_TYPE_READY_SELECT.equals(item) || OPERATE_TYPE_READY_SELECT_CANCEL.equals(
          item)) {
        // The first ready-select key that survives the permission check becomes the main button,
        // with no operation key (null is passed) and operation style 1. The second becomes a
        // dropdown entry. Example: on the deduction page the button is deduction_ready_select and
        // deduction_ready_select_cancel sits in its dropdown.
        if (readySelectAp == null) {
          readySelectAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
          readySelectAp.setOperationStyle(1);
        } else {
          DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
          downItem.setIsSwitch(true);
          readySelectAp.getDropdownItems().add(downItem);
        }
      } else if (OPERATE_TYPE_EXCEL_SELECT.equals(item)) {
        // A single Excel-selection button that carries the template-download and import-result
        // entries itself.
        BarItemAp exportItemAp = createExcelSelectBarItemAp(queryType, invoiceType);
        list.add(exportItemAp);
      } else if (OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(item) || OPERATE_TYPE_EXCEL_SELECT_RESULT
          .equals(item)) {
        // Both Excel template and result keys share the first one's button as a dropdown and are
        // also added as plain buttons under the same key. The plain button is later overwritten in
        // the result map because importItemAp is appended after the loop.
        if (importItemAp == null) {
          importItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
        }
        DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
        downItem.setIsSwitch(true);
        importItemAp.getDropdownItems().add(downItem);
        list.add(createBarItemAp(item, getOperationKey(item), new LocaleString(getItemName(item))));
      } else if (OPERATE_TYPE_DOWNLOAD.equals(item) || OPERATE_TYPE_DOWNLOAD_XML.equals(item) || OPERATE_TYPE_DOWNLOAD_INV_ATTACH.equals(item)) {
        // Only the first permitted download item creates the main button. Its operation key is the
        // item itself for the invoice-file and XML downloads, and empty (left unset) for
        // invoice-plus-attachment export.
        if (downBtnSize == 0) {
          if (!OPERATE_TYPE_DOWNLOAD.equals(item) && !OPERATE_TYPE_DOWNLOAD_XML.equals(item)) {
            downItemAp = createBarItemAp(item, "", new LocaleString(getItemName(item)));
          } else {
            downItemAp = createBarItemAp(item, item, new LocaleString(getItemName(item)));
          }
        }
        // downBtnSize counts only items that passed the permission check. If download_invoice is
        // hidden, download_xml becomes the main button instead.
        downBtnSize++;

        // Items after the first go into the main button's dropdown. Example on the ticket pool
        // page: the main button is download_invoice, with download_xml (operation key
        // download_xml) and download_inv_attach (blank operation key) in its dropdown.
        if (downBtnSize > 1) {
          String operateKey = item;
          if (OPERATE_TYPE_DOWNLOAD_INV_ATTACH.equals(item)) {
            operateKey = "";
          }
          DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", operateKey, " ");
          downItem.setIsSwitch(true);
          downItemAp.getDropdownItems().add(downItem);
        }
      } else {
        //明细发票操作不用维护
        if (OPERATE_TYPE_INVOICE_DETAIL.equals(item) && !"0".equals(invoiceType)) {
          if (!Arrays.asList(InputInvoiceTypeEnum.getDetialType())
              .contains(InputInvoiceTypeEnum.getInvoiceType(invoiceType))) {
            continue;
          }
        }
        if (OPERATE_DOWNLOAD_TEMPLATE.equals(item) || OPERATE_IMPORT_RESULT.equals(item)) {
          // Template download and import result share one upload-enabled button keyed item_import
          // whose operation is import_invoice. This key matches getItemGroup, so addToolItems
          // finds the button when either item is reached.
          if (importItemAp == null) {
            importItemAp =
                createBarItemAp(OPERATE_IMPORT_ITEM, OPERATE_IMPORT_INVOICE,
                    new LocaleString(getItemName(OPERATE_IMPORT_INVOICE)));
            importItemAp.setUploadable(true);
          }
          DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
          downItem.setIsSwitch(true);
          importItemAp.getDropdownItems().add(downItem);
        } else if (OPERATE_TYPE_CHANGE_TAXROG.equals(item) || OPERATE_TYPE_CHANGE_ROG
            .equals(item)) {
          // Both org changes share one button keyed item_org, with no operation key and a fixed
          // label. Each permitted change becomes a switch entry in its dropdown.
          if (orgItemAp == null) {
            orgItemAp = new BarItemAp();
            orgItemAp.setKey(getItemGroup(item));
            orgItemAp.setName(new LocaleString(
                ResManager.loadKDString("维护组织信息", "InvoiceOperateService_0", "imc-rim-formplugin")));
          }
          DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
          downItem.setIsSwitch(true);
          orgItemAp.getDropdownItems().add(downItem);
        } else if (OPERATE_TYPE_INVOICE_SIGN.equals(item) || OPERATE_TYPE_INVOICE_UNSIGN
            .equals(item)) {
          // Only once both sign and unsign are permitted does the button get the sign operation
          // key and the unsign dropdown entry. With just one of them permitted, the button has
          // that key as its control key but no operation key and no dropdown.
          singBtnSize++;

          if (signItemAp == null) {
            signItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
          }

          if (singBtnSize > 1) {
            signItemAp.setOperationKey(OPERATE_TYPE_INVOICE_SIGN);
            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_INVOICE_UNSIGN,
                getItemName(OPERATE_TYPE_INVOICE_UNSIGN), " ", " ",
                " ");
            downItem.setIsSwitch(true);
            signItemAp.getDropdownItems().add(downItem);
          }
        } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(item)) {
          // Generate voucher always brings its preview, trace and delete voucher dropdown entries,
          // and createVouchItem sets no permission of its own for them.
          BarItemAp generatevouchAp = createVouchItem();
          list.add(generatevouchAp);
        } else {
          // Plain button. getOperationKey gives refresh and close an operation key equal to their
          // name; every other key gets "", which createBarItemAp leaves unset.
          list.add(createBarItemAp(item, getOperationKey(item), new LocaleString(getItemName(item))));
        }
      }
    }

    // 非主按钮单独处理
    if (importItemAp != null) {
      // Grouped buttons are appended after the plain ones. For duplicate keys in the loop at the
      // end, the later put wins, so a grouped button replaces a plain button with the same key.
      list.add(importItemAp);
    }
    if (readySelectAp != null) {
      list.add(readySelectAp);
    }
    if (orgItemAp != null) {
      list.add(orgItemAp);
    }
    if (signItemAp != null) {
      list.add(signItemAp);
    }
    if (downItemAp != null) {
      list.add(downItemAp);
    }
    // Keys are control keys, not item keys. This is why addToolItems looks up by group and gets
    // null for keys that were folded into a dropdown.
    for (BarItemAp ap : list) {
      result.put(ap.getKey(), ap);
    }
    return result;
  }

  private static List<String> sortTollItems(List<String> items,
      List<Map<String, Object>> configItemList) {
    // With no published configuration the default order is kept as is, including every item.
    if (configItemList == null || configItemList.isEmpty()) {
      return items;
    }
    List<String> newitems = new ArrayList<>(items.size());
    List<String> hideItmes = new ArrayList<>(items.size());
    String itemKey;
    // Config keys not offered by this page are ignored, so configuration cannot add buttons. A key
    // listed twice as shown would be added twice; addToolItems then places it once through its
    // group set.
    for (Map<String, Object> entry : configItemList) {
      itemKey = (String) entry.get("itemkey");
      if (!items.contains(itemKey)) {
        continue;
      }
      // Only Boolean.TRUE counts as shown; a false or null show value hides the item.
      if (Boolean.TRUE.equals(entry.get("show"))) {
        newitems.add(itemKey);
      } else {
        hideItmes.add(itemKey);
      }
    }

    // Items the configuration does not mention keep their default relative order and go after the
    // configured ones.
    for (String item : items) {
      if (!newitems.contains(item) && !hideItmes.contains(item)) {
        newitems.add(item);
      }
    }
    return newitems;
  }

  public static List<String> getToolItems(String queryType, String invoiceType) {
    // Delegates to getToolItemsDefault, so the items do not depend on any configuration; only
    // addToolItems applies rim_query_config.
    return getToolItemsDefault(queryType, invoiceType);
  }

  private static List<Map<String, Object>> getToolItemsConfig(String queryType,
      String invoiceType) {

    // Only rows with configtype "1", billstatus "B" and a matching querytype are read. invoiceType
    // does not enter the filter.
    QFilter filter1 = new QFilter("configtype", "=", "1");
    QFilter filter2 = new QFilter("billstatus", "=", "B");
    QFilter filter3 = new QFilter("querytype", "=", queryType);

    DynamicObjectCollection collect = QueryServiceHelper
        .query("rim_query_config",
            "entryentity.itemkey as itemkey,entryentity.itemname as itemname,entryentity.show as show,entryentity.seq as seq",
            new QFilter[]{filter1, filter2, filter3}, "entryentity.seq");
    List<Map<String, Object>> resultMap = new ArrayList<>(collect.size());
    // Rows with an empty item key are skipped. A blank configured name falls back to getItemName,
    // and a key that getItemName does not know (empty text) drops the row entirely.
    for (DynamicObject obj : collect) {
      String itemkey = obj.getString("itemkey");
      if (StringUtils.isNotEmpty(itemkey)) {
        String itemname = obj.getString("itemname");
        if (StringUtils.isEmpty(itemname)) {
          itemname = getItemName(itemkey);
        }
        if (StringUtils.isEmpty(itemname)) {
          continue;
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("itemname", itemname);
        map.put("itemkey", itemkey);
        // Name and seq are stored, but sortTollItems reads only itemkey and show; the order comes
        // from the query's sort on entry seq.
        map.put("seq", obj.getInt("seq"));
        map.put("show", obj.getBoolean("show"));
        resultMap.add(map);
      }
    }
    return resultMap;
  }

  private static List<String> getToolItemsDefault(String queryType, String invoiceType) {
    List<String> items = null;
    if ("ticket_pool".equals(queryType)) {
      // The deduction-flag item is appended after the ticket pool base list. It is added when the
      // mapped type supports transport deduction or ordinary deduction, is the ordinary paper
      // type, or stands for all invoices, either as the literal "all" or as the ALL_INVOICE code.
      items = OPERATE_LIST_TICKETPOOL();
      // 仅可抵扣类票种、普通纸质发票或全部票种时可修改是否可抵扣
      Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
      if (InputInvoiceTypeEnum.canTransportDeduction(type) || InputInvoiceTypeEnum
          .canDeduction(type) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type)
          || "all".equals(invoiceType) || InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(type)) {
        items.add(OPERATE_TYPE_MODIFY_DEDUCTION_FLAG);
      }
    } else if ("person_ticket".equals(queryType)) {
      items = OPERATE_LIST_PERSON_TICKET();
    } else if ("deduction".equals(queryType)
        || "undeduction".equals(queryType) || "drawback".equals(queryType)
        || "readyselect_deduction".equals(queryType)
        || "readyselect_undeduction".equals(queryType)
    ) {
      items = OPERATE_LIST_DEDUCTION();
      // The Excel selection button is removed for drawback, or when invoiceType as a string equals
      // the withholding code. This check compares the raw string, while the ready-select check
      // below maps invoiceType through getInvoiceTypeByAwsType first.
      if ("drawback".equals(queryType) || String
          .valueOf(InputInvoiceTypeEnum.WITHHOLDING.getCode())
          .equals(invoiceType)) {
        items.remove(InvoiceOperateService.OPERATE_TYPE_EXCEL_SELECT);
      }
      if ("readyselect_deduction".equals(queryType)
          || "readyselect_undeduction".equals(queryType)
          || "drawback".equals(queryType)
          || InputInvoiceTypeEnum.WITHHOLDING.getCode()
          .equals(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType))) {
        // List.remove(Object) removes the first matching string and does nothing when it is
        // absent, so these calls are harmless on lists that lack the keys.
        items.remove(InvoiceOperateService.OPERATE_TYPE_READY_SELECT);
        items.remove(InvoiceOperateService.OPERATE_TYPE_READY_SELECT_CANCEL);
      }
    } else if ("taxdeduction".equals(queryType)
        || "readyselect_taxdeduction".equals(queryType)) {
      items = OPERATE_LIST_TAXDEDUCTION();
      if ("readyselect_taxdeduction".equals(queryType)) {
        items.remove(InvoiceOperateService.OPERATE_TYPE_READY_SELECT);
        items.remove(InvoiceOperateService.OPERATE_TYPE_READY_SELECT_CANCEL);
      }
    } else if ("current_period".equals(queryType)) {
      items = OPERATE_LIST_CURRENT_PERIOD();
    } else if ("agric_handle_selfproduced".equals(queryType)
        || "agric_handle_smallscale_special".equals(queryType)) {
      items = OPERATE_LIST_ARGIC_HANDLE();
    } else if ("recorded".equals(queryType)) {
      items = OPERATE_LIST_TAX_RECORDED();
    } else {
      items = OPERATE_LIST_DEFAULT();
    }
    // Every page ends with refresh and close. createBarItemAp gives these two their own names as
    // operation keys, and getPermItem has no entry for them, so permission checks pass.
    items.add("refresh");
    items.add("close");
    return items;
  }

  /**
   * Recorded-page operations. Purpose and time maintenance have no permission item in getPermItem,
   * so their checks pass for every user.
   */
  private static List<String> OPERATE_LIST_TAX_RECORDED() {
    List<String> list = new ArrayList<>(4);
    list.add(InvoiceOperateService.OPERATE_TYPE_RECORDED_COMMIT);
    list.add(InvoiceOperateService.OPERATE_TYPE_RECORDED_UPDATE);
    list.add(InvoiceOperateService.OPERATE_TYPE_RECORDED_REVOKE);
    list.add(InvoiceOperateService.OPERATE_TYPE_RECORDED_PURPOSE);
    list.add(InvoiceOperateService.OPERATE_TYPE_RECORDED_TIME);
    return list;
  }

  private static BarItemAp createBarItemAp(String item, String operationKey, LocaleString itemName) {
    BarItemAp barItemAp = new BarItemAp();
    barItemAp.setKey(item);
    barItemAp.setName(itemName);
    // A null or empty operation key leaves the button without one. Grouped main buttons rely on
    // this to act only as dropdown holders.
    if (StringUtils.isNotEmpty(operationKey)) {
      barItemAp.setOperationKey(operationKey);
    }
    return barItemAp;
  }

  private static BarItemAp createExportBarItemAp(String queryType,
      String invoiceType, List<Long> orgs) {
    // Same hiding switch as in createBarItemAp, read again for the request's org.
    boolean isEnableNoPermBtn = PermissionUtils.genEnableNoPermBtnHide(RequestContext.get().getOrgId());
    // 判断是否有整表导出权限
    String typeEntity = InputInvoiceTypeEnum
        .getEntity(BigDecimalUtil.transDecimal(invoiceType).longValue());
    Boolean hasItem = Boolean.FALSE;
    if ("rim_inv_ordinary".equals(typeEntity)
        || "rim_inv_special".equals(typeEntity)
        || "rim_inv_toll".equals(typeEntity)
        || "rim_inv_electric".equals(typeEntity)) {
      hasItem = Boolean.TRUE;
    }
    boolean checkPerm = InvoiceOperateService.checkPermission(OPERATE_TYPE_EXPORT, orgs);
    // Full export: the button is built when the user has export permission, or when hiding is off.
    // It has the export operation, a head-only dropdown entry when hasItem is true, and always the
    // template-configuration entry.
    if (checkPerm || !isEnableNoPermBtn) {
      BarItemAp exportItemAp = new BarItemAp();
      exportItemAp.setKey(OPERATE_TYPE_EXPORT);
      exportItemAp.setOperationKey(OPERATE_TYPE_EXPORT);
      exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXPORT)));
      DropdownItem downItem;
      if (hasItem) {
        downItem = new DropdownItem(OPERATE_TYPE_EXPORT_HEAD, getItemName(OPERATE_TYPE_EXPORT_HEAD), " ",
            OPERATE_TYPE_EXPORT_HEAD, " ");
        downItem.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem);
      }
      downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ",
          " ");
      downItem.setIsSwitch(true);
      exportItemAp.getDropdownItems().add(downItem);
      return exportItemAp;
    }
    // Fallback when full export is denied and hiding is on. The export_head permission lists two
    // items, one of them export's own, and passes if either is granted. The button keeps the
    // export key, but its operation and label switch to export_head when hasItem is true.
    if (InvoiceOperateService.checkPermission(OPERATE_TYPE_EXPORT_HEAD, orgs)) {
      String operkey = OPERATE_TYPE_EXPORT;
      if (hasItem) {
        operkey = OPERATE_TYPE_EXPORT_HEAD;
      }
      BarItemAp exportItemAp = new BarItemAp();
      exportItemAp.setKey(OPERATE_TYPE_EXPORT);
      exportItemAp.setOperationKey(operkey);
      exportItemAp.setName(new LocaleString(getItemName(operkey)));
      DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ",
          " ");
      downItem.setIsSwitch(true);
      exportItemAp.getDropdownItems().add(downItem);
      return exportItemAp;
    }
    // Null tells createBarItemAp not to add any export button.
    return null;
  }

  private static BarItemAp createExcelSelectBarItemAp(String queryType,
      String invoiceType) {
    // Upload-enabled button with operation style 1 and no operation key. Its dropdown always holds
    // the template download and the import result entries, regardless of their own permissions.
    BarItemAp exportItemAp = new BarItemAp();
    exportItemAp.setKey(OPERATE_TYPE_EXCEL_SELECT);
    exportItemAp.setOperationStyle(1);
    exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXCEL_SELECT)));
    DropdownItem downItem;
    exportItemAp.setUploadable(true);
    downItem = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_DOWN,
        getItemName(OPERATE_TYPE_EXCEL_SELECT_DOWN), " ", " ",
        " ");
    downItem.setIsSwitch(true);
    exportItemAp.getDropdownItems().add(downItem);
    DropdownItem downItem2 = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_RESULT,
        getItemName(OPERATE_TYPE_EXCEL_SELECT_RESULT), " ", " ", " ");
    downItem2.setIsSwitch(true);
    exportItemAp.getDropdownItems().add(downItem2);
    return exportItemAp;
  }

  private static BarItemAp createVouchItem() {
    // Voucher button with the generatevoucher operation. Its three dropdown entries use operation
    // keys equal to their item keys (previewvoucher, tracevoucher, deletevoucher).
    BarItemAp orgItemAp = new BarItemAp();
    orgItemAp.setKey(OPERATE_TYPE_GENERATE_VOUCHER);
    orgItemAp.setName(
        new LocaleString(ResManager.loadKDString("生成凭证", "InvoiceOperateService_3", "imc-rim-formplugin")));
    orgItemAp.setOperationKey(OPERATE_TYPE_GENERATE_VOUCHER);
    DropdownItem downItem;
    downItem =
        new DropdownItem("previewvoucher", ResManager.loadKDString("预览凭证", "InvoiceOperateService_4", "imc-rim-formplugin"), " ",
            "previewvoucher", " ");
    downItem.setIsSwitch(true);
    orgItemAp.getDropdownItems().add(downItem);

    downItem = new DropdownItem("tracevoucher",
        ResManager.loadKDString("联查凭证", "InvoiceOperateService_5", "imc-rim-formplugin"), " ", "tracevoucher", " ");
    downItem.setIsSwitch(true);
    orgItemAp.getDropdownItems().add(downItem);

    downItem = new DropdownItem("deletevoucher",
        ResManager.loadKDString("删除凭证", "InvoiceOperateService_6", "imc-rim-formplugin"), " ", "deletevoucher", " ");
    downItem.setIsSwitch(true);
    orgItemAp.getDropdownItems().add(downItem);
    return orgItemAp;
  }

  public static String getItemName(String item) {
    // Localized label for an operation key. An unknown key returns "", which getToolItemsConfig
    // treats as a reason to drop the row. A null key would throw a NullPointerException, since
    // switch on a String dereferences it.
    switch (item) {
      case OPERATE_TYPE_EXPENSE:
        return ResManager.loadKDString("维护报销状态", "InvoiceOperateService_7", "imc-rim-formplugin");
      case OPERATE_TYPE_VOUCH:
        return ResManager.loadKDString("维护入账信息", "InvoiceOperateService_8", "imc-rim-formplugin");
      case OPERATE_TYPE_EXPORT:
        return ResManager.loadKDString("导出发票", "InvoiceOperateService_9", "imc-rim-formplugin");
      case OPERATE_TYPE_EXPORT_HEAD:
        return ResManager
            .loadKDString("不含明细导出", "InvoiceOperateService_10", "imc-rim-formplugin");
      case OPERATE_TYPE_INVOICE_SIGN:
        return ResManager.loadKDString("发票签收", "InvoiceOperateService_11", "imc-rim-formplugin");
      case OPERATE_TYPE_INVOICE_UNSIGN:
        return ResManager.loadKDString("发票反签收", "InvoiceOperateService_12", "imc-rim-formplugin");
      case OPERATE_TYPE_DELETE:
        return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin");
      case OPERATE_TYPE_CHANGE_ROG:
        return ResManager.loadKDString("核算组织", "InvoiceOperateService_14", "imc-rim-formplugin");
      case OPERATE_TYPE_CHANGE_TAXROG:
        return ResManager.loadKDString("税务组织", "InvoiceOperateService_15", "imc-rim-formplugin");
      case OPERATE_TYPE_GENERATE_VOUCHER:
        return ResManager.loadKDString("生成凭证", "InvoiceOperateService_3", "imc-rim-formplugin");
      case OPERATE_TYPE_SELECT:
        return ResManager.loadKDString("发票勾选", "InvoiceOperateService_16", "imc-rim-formplugin");
      case OPERATE_TYPE_UNSELECT:
        return ResManager.loadKDString("撤销勾选", "InvoiceOperateService_17", "imc-rim-formplugin");
      case OPERATE_TYPE_TAX_SELECT:
        return ResManager
            .loadKDString("旅客运输税额抵扣", "InvoiceOperateService_18", "imc-rim-formplugin");
      case OPERATE_TYPE_TAX_UNSELECT:
        return ResManager
            .loadKDString("撤销旅客运输税额抵扣", "InvoiceOperateService_19", "imc-rim-formplugin");
      case OPERATE_TYPE_DOWNLOAD:
        return ResManager.loadKDString("导出发票文件", "InvoiceOperateService_20", "imc-rim-formplugin");
      case OPERATE_TYPE_DOWNLOAD_XML:
        return ResManager
            .loadKDString("导出税局数电票源文件", "InvoiceOperateService_28", "imc-rim-formplugin");
      case OPERATE_TYPE_DOWNLOAD_INV_ATTACH:
        return ResManager
            .loadKDString("导出发票及关联附件文件", "InvoiceOperateService_42", "imc-rim-formplugin");
      case OPERATE_DOWNLOAD_TEMPLATE:
        return ResManager
            .loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin");
      case OPERATE_IMPORT_INVOICE:
        return ResManager.loadKDString("引入发票", "InvoiceOperateService_22", "imc-rim-formplugin");
      case OPERATE_IMPORT_RESULT:
        return ResManager
            .loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin");
      case OPERATE_TYPE_EXPORT_CONFIG:
        return ResManager
            .loadKDString("设置导出模板", "InvoiceOperateService_24", "imc-rim-formplugin");
      case OPERATE_TYPE_INVOICE_DETAIL:
        return ResManager
            .loadKDString("查看发票明细", "InvoiceOperateService_25", "imc-rim-formplugin");
      case OPERATE_TYPE_INVOICE_TAG:
        return ResManager.loadKDString("维护标注", "InvoiceOperateService_26", "imc-rim-formplugin");
      case OPERATE_TYPE_EXCEL_SELECT:
        return ResManager
            .loadKDString("引入清单勾选", "InvoiceOperateService_27", "imc-rim-formplugin");
      case OPERATE_TYPE_EXCEL_SELECT_DOWN:
        return ResManager
            .loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin");
      case OPERATE_TYPE_EXCEL_SELECT_RESULT:
        return ResManager
            .loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin");
      case OPERATE_TYPE_COLLECT_INVOICE:
        return ResManager.loadKDString("发票采集", "InvoiceOperateService_30", "imc-rim-formplugin");
      case OPERATE_TYPE_RELAY_INVOICE:
        return ResManager.loadKDString("发票指派", "InvoiceOperateService_31", "imc-rim-formplugin");
      case OPERATE_TYPE_INVOICE_CHECK:
        return ResManager.loadKDString("发票查验", "InvoiceOperateService_33", "imc-rim-formplugin");
      case OPERATE_TYPE_RECORDED_COMMIT:
        return ResManager.loadKDString("提交入账", "InvoiceOperateService_36", "imc-rim-formplugin");
      case OPERATE_TYPE_RECORDED_UPDATE:
        return ResManager.loadKDString("入账更新", "InvoiceOperateService_40", "imc-rim-formplugin");
      case OPERATE_TYPE_RECORDED_REVOKE:
        return ResManager.loadKDString("撤销入账", "InvoiceOperateService_37", "imc-rim-formplugin");
      case OPERATE_TYPE_RECORDED_PURPOSE:
        return ResManager
            .loadKDString("维护入账用途", "InvoiceOperateService_38", "imc-rim-formplugin");
      case OPERATE_TYPE_RECORDED_TIME:
        return ResManager
            .loadKDString("维护入账时间", "InvoiceOperateService_39", "imc-rim-formplugin");
      // Person-ticket delete shares the resource id and text of the ordinary delete label.
      case OPERATE_TYPE_DEL_PERSON_INVOICE:
        return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin");
      case OPERATE_TYPE_UPDATE_VOUCH:
        return ResManager
            .loadKDString("更新凭证信息", "InvoiceOperateService_41", "imc-rim-formplugin");
      case OPERATE_TYPE_CLASS_INVOICE:
        return ResManager.loadKDString("维护标签", "InvoiceOperateService_32", "imc-rim-formplugin");
      case "refresh":
        return ResManager.loadKDString("刷新", "InvoiceOperateService_1", "imc-rim-formplugin");
      case "close":
        return ResManager.loadKDString("退出", "InvoiceOperateService_2", "imc-rim-formplugin");
      case OPERATE_TYPE_DOWN_TAX_FILE:
        return ResManager
            .loadKDString("下载税局源文件", "InvoiceOperateService_34", "imc-rim-formplugin");
      case OPERATE_TYPE_AGRIC_HANDLE:
        return ResManager.loadKDString("上传确认", "InvoiceOperateService_35", "imc-rim-formplugin");
      case OPERATE_TYPE_MODIFY_DEDUCTION_FLAG:
        return ResManager
            .loadKDString("修改是否可抵扣", "InvoiceOperateService_43", "imc-rim-formplugin");
      case OPERATE_TYPE_READY_SELECT:
        return ResManager
            .loadKDString("预勾选", "InvoiceOperateService_44", "imc-rim-formplugin");
      case OPERATE_TYPE_READY_SELECT_CANCEL:
        return ResManager
            .loadKDString("撤销预勾选", "InvoiceOperateService_45", "imc-rim-formplugin");
      default:
        return "";
    }
  }

  private static String getItemGroup(String item) {
    // Group key used to find a control in createBarItemAp's result. The two org changes and the
    // two import helpers collapse to their shared button keys; every other item is its own group.
    if (OPERATE_TYPE_CHANGE_ROG.equals(item)
        || OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
      return "item_org";
    } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(item) || OPERATE_IMPORT_RESULT.equals(item)) {
      return "item_import";
    } else {
      return item;
    }
  }

  private static String getOperationKey(String item) {
    // Only refresh and close carry an operation key. Every other plain button gets "" and so no
    // operation key.
    switch (item) {
      case "refresh":
        return "refresh";
      case "close":
        return "close";
      default:
        return "";
    }
  }

  /**
   * 判断当前用户是否有此操作权限
   *
   * @return boolean
   */
  public boolean checkPermission() {
    // Uses the instance field type, so the field must be set before this is called; a null type
    // has no permission item and passes.
    return checkPermission(type);
  }

  /**
   * 判断当前用户是否有此操作权限
   *
   * @param type
   * @return boolean
   */
  public static boolean checkPermission(String type) {
    // Checks the current user at the request's org only. When the permission string holds a comma,
    // it is split and the first granted item returns true. A single item passes when the helper
    // returns a positive value.
    RequestContext request = RequestContext.get();
    String permItem = getPermItem(type);
    if (permItem != null) {
      if (permItem.indexOf(',') > 0) {
        String[] pers = permItem.split(",");
        for (String per : pers) {
          int checkPerm = PermissionServiceHelper
              .checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim",
                  "rim_invoice", per);
          if (checkPerm > 0) {
            return true;
          }
        }
        return false;
      } else {
        int checkPerm = PermissionServiceHelper
            .checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim",
                "rim_invoice", permItem);
        return checkPerm > 0;
      }
    }
    // Operations without a permission item, such as refresh or close, are always allowed.
    return true;
  }

  /**
   * 判断是否所有组织都有权限
   *
   * @param type
   * @param orgs
   * @return Pair<String, Boolean>
   */
  public static Pair<String, Boolean> checkMustAllPermission(String type,
      List<Long> orgs) {
    // A null or empty org list falls back to the request-org check and carries an empty message.
    if (CollectionUtils.isEmpty(orgs)) {
      return Pair.of("", checkPermission(type));
    }
    String permItem = getPermItem(type);
    if (permItem != null) {
      if (permItem.indexOf(',') > 0) {
        String[] pers = permItem.split(",");
        // Every listed permission must be granted in every org. The first missing pair returns
        // false with a message naming the org and the operation, unlike checkPermission(type,
        // orgs), which needs just one grant.
        for (String per : pers) {
          for (Long orgId : orgs) {
            int checkPerm = PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), orgId, "rim",
                    "rim_invoice", per);
            if (checkPerm <= 0) {
              boolean isRealItemName = true;
              String realItemName = "";
              // The message shows the sign label for unsign, and the shared import label for the
              // import, import-invoice, template and result keys, instead of getItemName(type).
              if (InvoiceOperateService.OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
                //反签收
                isRealItemName = false;
                realItemName = InvoiceOperateService.getItemName(OPERATE_TYPE_INVOICE_SIGN);
              } else if (InvoiceOperateService.OPERATE_IMPORT_ITEM.equals(type)
                  || InvoiceOperateService.OPERATE_IMPORT_INVOICE.equals(type)) {
                isRealItemName = false;
                realItemName = ResManager
                    .loadKDString("全票池引入", "InvoiceListPlugin_2", "imc-rim-formplugin");
              } else if (InvoiceOperateService.OPERATE_DOWNLOAD_TEMPLATE.equals(type)
                  || OPERATE_IMPORT_RESULT.equals(type)) {
                // 下载引入模板、查看引入结果
                isRealItemName = false;
                realItemName = ResManager
                    .loadKDString("全票池引入", "InvoiceListPlugin_2", "imc-rim-formplugin");
              }

              // getOrgName may return null for an unknown org id; String.format then prints "null"
              // in place of the name.
              return Pair.of(String.format(
                  ResManager.loadKDString("组织【%1$s】无“发票主表”的“%2$s”权限",
                      "InvoiceOperateService_46", "imc-rim-formplugin"),
                  getOrgName(orgId), isRealItemName ? getItemName(type) : realItemName),
                  Boolean.FALSE);
            }
          }
        }
        return Pair.of("", Boolean.TRUE);
      } else {
        // Single-item path with the same rule: all orgs must be granted, and the first org that is
        // not stops the loop with its message.
        for (Long orgId : orgs) {
          int checkPerm = PermissionServiceHelper
              .checkPermission(RequestContext.get().getCurrUserId(), orgId, "rim",
                  "rim_invoice", permItem);
          if (checkPerm <= 0) {
            boolean isRealItemName = true;
            String realItemName = "";
            if (InvoiceOperateService.OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
              //反签收
              isRealItemName = false;
              realItemName = InvoiceOperateService.getItemName(OPERATE_TYPE_INVOICE_SIGN);
            } else if (InvoiceOperateService.OPERATE_IMPORT_ITEM.equals(type)
                || InvoiceOperateService.OPERATE_IMPORT_INVOICE.equals(type)) {
              isRealItemName = false;
              realItemName = ResManager
                  .loadKDString("全票池引入", "InvoiceListPlugin_2", "imc-rim-formplugin");
            } else if (InvoiceOperateService.OPERATE_DOWNLOAD_TEMPLATE.equals(type)
                || OPERATE_IMPORT_RESULT.equals(type)) {
              // 下载引入模板、查看引入结果
              isRealItemName = false;
              realItemName = ResManager
                  .loadKDString("全票池引入", "InvoiceListPlugin_2", "imc-rim-formplugin");
            }
            return Pair.of(String.format(
                ResManager.loadKDString("组织【%1$s】无“发票主表”的“%2$s”权限",
                    "InvoiceOperateService_46",
                    "imc-rim-formplugin"), getOrgName(orgId),
                isRealItemName ? getItemName(type) : realItemName), Boolean.FALSE);
          }
        }
        return Pair.of("", Boolean.TRUE);
      }
    }
    // Types without a permission item pass for all orgs with an empty message.
    return Pair.of("", Boolean.TRUE);
  }

  /**
   * 发票（id）的组织都有 type 的权限时为true；否则有提示信息时提示，返回false
   */
  protected boolean checkInvoiceOrgsPermission(String type, Object[] invoiceIds) {
    // Collects the org of each invoice id; duplicate orgs are not removed, so the same org may be
    // checked repeatedly. If no invoice matches, the list is empty and the check falls back to the
    // request org.
    List<Long> orgs = new ArrayList<>();
    for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "org_id",
        new QFilter[] {new QFilter("id", "in", invoiceIds)})) {
      orgs.add(invoice.getLong("org_id"));
    }
    Pair<String, Boolean> permission = checkMustAllPermission(type, orgs);
    // The tip is shown only when the check fails and has a message. The empty-org fallback returns
    // no message, so a failure there is silent.
    if (!permission.getRight() && StringUtils.isNotEmpty(permission.getLeft())) {
      plugin.getView().showTipNotification(permission.getLeft(), 2000);
    }
    return permission.getRight();
  }

  public static String getOrgName(Long orgId) {
    // Returns the name of the first matching bos_org row, or null when the id matches nothing.
    QFilter filter = new QFilter("id", "=", orgId);

    DynamicObjectCollection coll = QueryServiceHelper
        .query("bos_org", "name", new QFilter[]{filter});

    if (coll.isEmpty()) {
      return null;
    }
    return coll.get(0).getString("name");
  }

  /**
   * 判断组织是否有权限
   *
   * @param type
   * @param orgs
   * @return boolean
   */
  public static boolean checkPermission(String type, List<Long> orgs) {
    // Any-grant rule: returns true on the first permission item and org pair that grants. Empty
    // orgs fall back to the request-org check. createBarItemAp and createExportBarItemAp use this
    // form to decide on buttons.
    if (CollectionUtils.isEmpty(orgs)) {
      return checkPermission(type);
    }
    String permItem = getPermItem(type);
    if (permItem != null) {
      if (permItem.indexOf(',') > 0) {
        String[] pers = permItem.split(",");
        for (String per : pers) {
          for (Long orgId : orgs) {
            int checkPerm = PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), orgId, "rim",
                    "rim_invoice", per);
            if (checkPerm > 0) {
              return true;
            }
          }
        }
        return false;
      } else {
        for (Long orgId : orgs) {
          int checkPerm = PermissionServiceHelper
              .checkPermission(RequestContext.get().getCurrUserId(), orgId, "rim",
                  "rim_invoice", permItem);
          if (checkPerm > 0) {
            return true;
          }
        }
        return false;
      }
    }
    return true;
  }

  private static String getPermItem(String type) {
    // Maps an operation key to its permission item ids on rim_invoice; a comma separates
    // alternatives. Both org changes share one item, and so do the import keys and the three Excel
    // selection keys. Unmapped keys return null, which every check treats as permitted.
    String permItem = null;
    if (OPERATE_TYPE_EXPENSE.equals(type)) {
      permItem = "1VXP2FHHEP00";
    } else if (OPERATE_TYPE_DELETE.equals(type)) {
      permItem = "4715e1f1000000ac";
    } else if (OPERATE_TYPE_VOUCH.equals(type)) {
      permItem = "1VXP5307OTUT";
    } else if (OPERATE_TYPE_INVOICE_SIGN.equals(type)) {
      permItem = "1VXP9=N6T3O6";
    } else if (OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
      permItem = "2633TNGWR5RK";
    } else if (OPERATE_TYPE_EXPORT.equals(type)) {
      permItem = "4730fc9f000004ae";
    } else if (OPERATE_TYPE_EXPORT_HEAD.equals(type)) {
      permItem = "4730fc9f000004ae,29ROM/MNM/2K";
    } else if (OPERATE_TYPE_CHANGE_TAXROG.equals(type) || OPERATE_TYPE_CHANGE_ROG
        .equals(type)) {
      permItem = "1VXP/DD9OOIH";
    } else if (OPERATE_IMPORT_ITEM.equals(type) || OPERATE_DOWNLOAD_TEMPLATE
        .equals(type) || OPERATE_IMPORT_RESULT.equals(type)) {
      permItem = "251PPI92VIL5";
    } else if (OPERATE_TYPE_DOWNLOAD.equals(type)) {
      permItem = "23+Y3P5F6LEE";
    } else if (OPERATE_TYPE_DOWNLOAD_XML.equals(type)) {
      permItem = "4XIC9/G1M+EX";
    } else if (OPERATE_TYPE_DOWNLOAD_INV_ATTACH.equals(type)) {
      permItem = "4XIC=U3/INF=";
    } else if (OPERATE_TYPE_SELECT.equals(type)) {
      permItem = "23/JY+G53AJ7";
    } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(type)) {
      permItem = "/LRTO/JV2TYZ";
    } else if (OPERATE_TYPE_UNSELECT.equals(type)) {
      permItem = "23/K1GA7A6R+";
    } else if (OPERATE_TYPE_TAX_SELECT.equals(type)) {
      permItem = "1JF99PN24IWY";
    } else if (OPERATE_TYPE_RECORDED_COMMIT.equals(type)) {
      permItem = "4=GX4UAPWE=I";
    } else if (OPERATE_TYPE_RECORDED_UPDATE.equals(type)) {
      permItem = "4D4IQNPGQ6XP";
    } else if (OPERATE_TYPE_RECORDED_REVOKE.equals(type)) {
      permItem = "4=GX84IW7SXY";
    } else if (OPERATE_TYPE_TAX_UNSELECT.equals(type)) {
      permItem = "23/K8T1S32++";
    } else if (OPERATE_TYPE_EXCEL_SELECT.equals(type)
        || OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(type)
        || OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(type)) {
      permItem = "3A9CRV=AEPBN";
    } else if (OPERATE_TYPE_UPDATE_VOUCH.equals(type)) {
      permItem = "4T7SBWHC4U2E";
    } else if (OPERATE_TYPE_DOWN_TAX_FILE.equals(type)) {
      permItem = "48EKVCB5B1WR";
    } else if (OPERATE_TYPE_AGRIC_HANDLE.equals(type)) {
      permItem = "49YMZ5ZV1DE4";
    } else if (OPERATE_TYPE_CLASS_INVOICE.equals(type)) {
      permItem = "4XHZEMD6GM0=";
    } else if (OPERATE_TYPE_RELAY_INVOICE.equals(type)) {
      permItem = "4XHZN0MRD2RI";
    } else if (OPERATE_TYPE_INVOICE_DETAIL.equals(type)) {
      permItem = "4XI+2KABPSE7";
    } else if (OPERATE_TYPE_INVOICE_TAG.equals(type)) {
      permItem = "4XI+65QZEGGD";
    } else if (OPERATE_TYPE_MODIFY_DEDUCTION_FLAG.equals(type)) {
      permItem = "5+TZXBF5CCH4";
    } else if (OPERATE_TYPE_READY_SELECT.equals(type)) {
      permItem = "50Z1/KVT6ROE";
    } else if (OPERATE_TYPE_READY_SELECT_CANCEL.equals(type)) {
      permItem = "23/6B4TR10C8";
    }

    return permItem;
  }

  /**
   * 抵扣勾选登录后回填参数
   *
   * @param dkType    底稿类型
   * @param taxNo     税号
   * @param configObj 抵扣勾选配置
   * @param failMsg   错误提示
   */
  public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj,
      String failMsg) {
  }

  ;

  /**
   * @param queryType
   * @param invoiceType
   * @return java.util.List<java.lang.Long>
   * @description 发票f7选择类型
   */
  public static List<Long> getF7InvoiceTypes(String queryType, String invoiceType) {
    List<Long> invoiceTypes = Lists.newArrayList();
    // A non-blank invoiceType must be numeric, or Long.valueOf throws NumberFormatException.
    // Appending "" does not change the value.
    Long invoicetypeLong = StringUtils.isNotBlank(invoiceType) ? Long.valueOf(invoiceType + "") : null;
    // A positive type restricts the F7 selection to that single type. Zero, negative or blank
    // input falls through to the query-type lists, and an unmatched query type yields an empty
    // list.
    if (invoicetypeLong != null && invoicetypeLong > 0) {
      invoiceTypes.add(invoicetypeLong);
      return invoiceTypes;
    }
    // 入账
    if ("recorded".equals(queryType)) {
      invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getTaxRecordedTypes()));
    }
    // 增值税抵扣
    else if ("deduction".equals(queryType)
        || "undeduction".equals(queryType)
        || "readyselect_deduction".equals(queryType)
        || "readyselect_undeduction".equals(queryType)) {
      // The VAT deduction pages also accept three ordinary invoice types in addition to the VAT
      // deduction types.
      invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getVatDeductionTypes()));
      // 抵扣会处理增值税普通发票
      invoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode());
      invoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
      invoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
    }
    // 退税勾选
    else if ("drawback".equals(queryType) || "drawback_period".equals(queryType)) {
      // Both drawback and drawback_period use the drawback types. The toolbar code has no
      // drawback_period branch, so there it gets the default export button.
      invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getVatDrawbackTypes()));

    }
    // 旅运勾选
    else if ("taxdeduction".equals(queryType)
        || "readyselect_taxdeduction".equals(queryType)) {
      invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()));
    }
    // 当期
    else if ("current_period".equals(queryType)) {
      invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getDeductionAllTypes()));
    }
    // 农产品处理
    else if ("agric_handle_selfproduced".equals(queryType)) {
      invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getSelfproducedAgricType()));
    } else if ("agric_handle_smallscale_special".equals(queryType)) {
      invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getSmallScaleSpecialType()));
    }
    return invoiceTypes;
  }

  /**
   * @param taxNo
   * @return isSync 是否可以同步下载
   * @description 判断是否能同步下载
   */
  public static boolean isSyncDown(String taxNo) {
    // Delegates directly to DeductionUtils.isSyncSelect with the same tax number.
    return DeductionUtils.isSyncSelect(taxNo);
  }

  /**
   * 客户端回调
   *
   * @param clientCallBackEvent
   */
  public void clientCallBack(ClientCallBackEvent clientCallBackEvent) {
  }

  ;

  /**
   * 校验勾选参数
   *
   * @param type
   * @param queryType
   * @param message
   * @param object
   */
  public void verifySelectParam(String type, Object queryType, StringBuilder message,
      DynamicObject object) {
    // Validation never stops early: each failed rule appends its own localized line plus
    // ViewUtil.LINE_SEPARATOR to message, so one invoice can add several lines. The caller decides
    // what an appended message means.
    String authenticateFlag = object.getString("authenticate_flag");
    String isVoucher = object.getString("isvoucher");
    String invoiceCode = object.getString("invoice_code");
    String invoiceNo = object.getString("invoice_no");
    String buyerTaxNo = object.getString("buyer_tax_no");
    // Code and number are combined once and used as the invoice label in every message.
    String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
    // An empty buyer tax number blocks every type except the customs payment type. That type falls
    // back to the tax number of the record's org, and a message is added only if that is empty
    // too.
    if (StringUtils.isEmpty(buyerTaxNo) && !InputInvoiceTypeEnum.HGJKS.getCode()
        .equals(invoiceType)) {
      String msg = String.format(
          ResManager.loadKDString("发票：%1$s税号为空，不能进行勾选操作，请先从税局下载更新。",
              "InvoiceOperateService_48", "imc-rim-formplugin"), codeGroup);
      message.append(msg);
      message.append(ViewUtil.LINE_SEPARATOR);
    }

    if (StringUtils.isEmpty(buyerTaxNo) && InputInvoiceTypeEnum.HGJKS.getCode()
        .equals(invoiceType)) {
      Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(object.get("org"));
      String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
      buyerTaxNo = taxNo;
      if (StringUtils.isEmpty(taxNo)) {
        String msg = String.format(
            ResManager.loadKDString("发票：%1$s税号为空，不能进行勾选操作，请先从税局下载更新。", "InvoiceOperateService_48",
                "imc-rim-formplugin"), codeGroup);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
      }
    }

    if (OPERATE_TYPE_SELECT.equals(type)) {
      // Selecting accepts an empty flag or the values "0" and "4"; any other flag adds a message.
      if (!StringUtils.isEmpty(authenticateFlag)
          && (!"0".equals(authenticateFlag) && !"4".equals(authenticateFlag))) {
        String msg = String.format(
            ResManager.loadKDString("发票：%1$s勾选状态不是未勾选或预勾选，不能勾选，请先从税局下载更新。",
                "DeductOperateService_52", "imc-rim-formplugin"),
            codeGroup);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
      }
    }
    if (OPERATE_TYPE_UNSELECT.equals(type)) {
      // Unselecting requires the flag to be exactly "1", so a null flag fails. A record whose
      // isvoucher is "1" adds a second message, since its voucher must be deleted first.
      if (!"1".equals(authenticateFlag)) {
        String msg = String.format(
            ResManager.loadKDString("发票：%1$s勾选状态不是已勾选，不能撤销勾选，请先从税局下载更新。",
                "DeductOperateService_53", "imc-rim-formplugin"),
            codeGroup);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
      }
      if ("1".equals(isVoucher)) {
        String msg = String.format(
            ResManager.loadKDString("发票：%1$s已生成凭证,请删除凭证后再操作。", "DeductOperateService_68",
                "imc-rim-formplugin"), codeGroup);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
      }
    }
    // On the drawback page a record that already has an output type, or whose remark contains the
    // agent-refund text, cannot be selected.
    if ("drawback".equals(queryType)) {
      String outputType = object.getString("output_type");
      if (StringUtils.isNotEmpty(outputType)) {
        String msg = String.format(
            ResManager.loadKDString("发票：%1$s已进项转出，请选择未转出的发票。", "DeductOperateService_55",
                "imc-rim-formplugin"), codeGroup);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
      }
      String remark = object.getString("remark");
      if (StringUtils.isNotEmpty(remark) && remark.contains("代办退税")) {
        String msg = String.format(ResManager.loadKDString("发票：%1$s代办退税的发票不能退税勾选。",
            "DeductOperateService_56", "imc-rim-formplugin"), codeGroup);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
      }
    }
    Date invoiceDate = object.getDate("invoice_date");
    // A missing invoice date blocks every operation type, not only selection.
    if (invoiceDate == null) {
      String msg = String.format(ResManager.loadKDString("发票：%1$s缺少开票日期无法勾选，请先从税局下载更新。",
          "InvoiceOperateService_47", "imc-rim-formplugin"), codeGroup);
      message.append(msg);
      message.append(ViewUtil.LINE_SEPARATOR);
    }
    String invoiceStatus = object.getString("invoice_status");
    // For selection, invoice status must be "0" or "7". Customs payment and withholding records
    // skip this rule.
    if (OPERATE_TYPE_SELECT.equals(type) && !InputInvoiceTypeEnum.HGJKS
        .getCode().equals(invoiceType) && !InputInvoiceTypeEnum.WITHHOLDING.getCode()
        .equals(invoiceType)//海关缴款书和代扣代缴完税凭证没有发票状态，不约束
        && (!"0".equals(invoiceStatus) && !"7".equals(invoiceStatus))) {
      String msg = String.format(ResManager
              .loadKDString("发票%1$s“已红冲”或“作废”，请选择“正常”或“部分红冲”状态的发票。",
                  "DeductOperateService_57",
                  "imc-rim-formplugin"),
          codeGroup);
      message.append(msg);
      message.append(ViewUtil.LINE_SEPARATOR);
    }
    if (OPERATE_TYPE_SELECT.equals(type) && !InputInvoiceTypeEnum.HGJKS
        .getCode().equals(invoiceType)//海关缴款书和代扣代缴完税凭证不限制税额
        && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
      // Zero passes and any negative amount fails; for example -0.01 adds the message and 0.00
      // does not. Customs payment and withholding records are not checked.
      BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(object.get("total_tax_amount"));
      if (totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
        String msg = String
            .format(ResManager
                    .loadKDString("发票：%1$s开票金额必须大于或等于0。", "InvoiceOperateService_50",
                        "imc-rim-formplugin"),
                codeGroup);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
      }
    }

    String invoiceRiskLevel = object.getString("invoice_risk_level");
    // Risk level "3" or the literal text stored in some records blocks selection; every other
    // value, including empty, passes.
    if (OPERATE_TYPE_SELECT.equals(type) && ("3".equals(invoiceRiskLevel) || "异常凭证"
        .equals(invoiceRiskLevel))) {
      String msg = String.format(ResManager
          .loadKDString("发票“%1$s”风险等级异常，请选择发票风险等级为“正常”的发票。",
              "DeductOperateService_77",
              "imc-rim-formplugin"), codeGroup);
      message.append(msg);
      message.append(ViewUtil.LINE_SEPARATOR);
    }
    if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
      // A withholding record without a date gets this message in addition to the general
      // missing-date message above, so it receives two lines for the same field.
      if (object.getDate("invoice_date") == null) {
        String msg = String.format(
            ResManager.loadKDString("代扣代缴完税凭证，%1$s“填开日期”为空，不能操作勾选。",
                "DeductOperateService_69", "imc-rim-formplugin"),
            codeGroup);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
      }
    }

  }
}
