/*
 * Drives spreadsheet-based invoice selection from a form plugin. operate either downloads an
 * import template or opens a modal listing earlier imports. afterUpload reads one uploaded
 * workbook through selectByExcel, which checks each row, writes a result and reason column back
 * into the sheet, saves the sheet as a temporary file and opens the "rim_deduct_edit" modal for
 * the rows that passed. Each upload is then added to a cached history list keyed by invoice type
 * and query type. When the edit modal closes, closedCallBack passes its returned invoices to
 * DeductOperateService.selectInvoice. Both entry points first build an org list from the page
 * cache value "current_org_id" and run a permission check.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class SelectInvoiceExcelService extends InvoiceOperateService {
    /**
     * Written to only when selectByExcel catches an exception, just before that exception is
     * replaced by the generic invalid-template message.
     */
    private static Log logger = LogFactory.getLog(SelectInvoiceExcelService.class);
    private static final String TEMPLATE_DIR = "templates";
    /**
     * Template file names under TEMPLATE_DIR. The first is used when invoicetype is "0" and
     * querytype is deduction or undeduction; the second is used in every other case.
     */
    private static final String TEMPLATE_NAME_VAT = "发票勾选引入模板-增值税.xlsx";
    private static final String TEMPLATE_NAME_CUSTOM = "发票勾选引入模板-海关缴款书.xlsx";
    /**
     * Prefixes returned by getCacheKey. Each one has "resultListCache" appended to form the key of
     * a JSON array holding the upload history for that invoice/query combination.
     */
    private static final String VAT_DEDUCT = "vat_deduct_";
    private static final String VAT_UNDEDUCT = "vat_undeduct_";
    private static final String CUSTOM_DEDUCT = "custom_deduct_";
    private static final String CUSTOM_UNDEDUCT = "custom_undeduct_";

    /**
     * Looked up through ResManager on each call. The text is written into the result column of the
     * returned sheet.
     */
    private static String SUCCESS() {
        return ResManager.loadKDString("成功", "SelectInvoiceExcelService_51", "imc-rim-formplugin");
    }

    private static final String FAIL(){
        return ResManager.loadKDString("失败", "SelectInvoiceExcelService_52", "imc-rim-formplugin");
    }

    /**
     * The type and plugin fields are declared in InvoiceOperateService. type is the operation key
     * that operate branches on, and it is also the close-callback action id that closedCallBack
     * matches.
     */
    public SelectInvoiceExcelService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // The cached value is treated as a bracketed, quoted list. For example, ["101", "102"]
        // loses its brackets and quotes, is split on commas, trimmed, and parsed to [101, 102].
        // Blank entries are dropped, so "[]" yields an empty list. Any exception, such as a
        // non-numeric entry or a string too short for substring, falls back to the request's
        // current org.
        String currentOrgStr = plugin.getPageCache().get("current_org_id");
        List<Long> orgs = new ArrayList<>(1);
        if (StringUtils.isEmpty(currentOrgStr)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                orgs = Arrays.stream(currentOrgStr.substring(1,currentOrgStr.length()-1).replaceAll("\"", "").split(",")).map(String::trim).filter(s -> !StringUtils.isEmpty(s)).map(Long::parseLong).collect(Collectors.toList());
            } catch (Exception e) {
                orgs.add(RequestContext.get().getOrgId());
            }
        }
        // checkMustAllPermission is inherited. The right side says whether the operation may
        // proceed; the left side holds an optional message, shown as a tip for 2000 ms when
        // permission is denied.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, orgs);
        if (permissionPair.getRight()) {
            Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
            // invoicetype must be present because toString is called on it below. Comparing
            // through toString accepts both a number and a string "0".
            Object invoiceType = customParams.get("invoicetype");
            String queryType = (String) customParams.get("querytype");

            if ("excel_select_upload".equals(type)) {
                // Only invoice type "0" combined with a deduction or undeduction query gets the
                // VAT template. Every other combination, including other query types, gets the
                // customs template.
                if ("0".equals(invoiceType.toString()) && ("deduction".equals(queryType) || "undeduction".equals(queryType))) {// 增值税
                    ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_VAT);
                } else {
                    ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_CUSTOM);
                }
            } else if ("excel_select_result".equals(type)) {
                // 调用缓存获取excel使用记录
                String cacheKey = getCacheKey(invoiceType, queryType);
                // getCacheKey returns "" for combinations it does not map. In that case the key is
                // just "resultListCache", which those combinations share.
                String resultListCache = CacheHelper.get(cacheKey + "resultListCache");

                // 打开引入结果表单
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setShowTitle(true);
                // The cached JSON string is passed through unchanged. It is null when nothing has
                // been uploaded under this key, or when the entry has expired.
                showParameter.setCustomParam("result", resultListCache);
                showParameter.setFormId("rim_select_excel_result");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                plugin.getView().showForm(showParameter);
            }
        } else {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }
    }


    @Override
    public void afterUpload(UploadEvent evt) {
        String currentOrgStr = plugin.getPageCache().get("current_org_id");
        List<Long> orgs = new ArrayList<>(1);
        if (StringUtils.isEmpty(currentOrgStr)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                orgs = Arrays.stream(currentOrgStr.substring(1,currentOrgStr.length()-1).replaceAll("\"", "").split(",")).map(String::trim).filter(s -> !StringUtils.isEmpty(s)).map(Long::parseLong).collect(Collectors.toList());
            } catch (Exception e) {
                orgs.add(RequestContext.get().getOrgId());
            }
        }
        // The permission key here is always "excel_select", whatever the service type is.
        Pair<String, Boolean> permissionPair = checkMustAllPermission("excel_select", orgs);
        if (permissionPair.getRight()) {
            // The superclass handler runs only after the permission check passes.
            super.afterUpload(evt);
            // 处理导入的文件
            Object[] urls = evt.getUrls();
            // Two or more URLs are rejected with a message. An empty array falls through and does
            // nothing.
            if (urls.length < 2) {//只能同时上传一个excel文件
                if (urls.length > 0) {
                    String excelUrl = urls[0].toString();
                    if (org.apache.commons.lang3.StringUtils.isEmpty(excelUrl)) {
                        // 文件路径不能为空
                        plugin.getView().showErrorNotification(ResManager.loadKDString("找不到文件路径", "SelectInvoiceExcelService_55", "imc-rim-formplugin"));
                        return;
                    }
                    // The file name is the text after the last '/'. For example, ".../tmp/a.xlsx"
                    // gives "a.xlsx". If there is no slash, lastIndexOf returns -1 and the whole
                    // URL is used.
                    int lastSeparator = excelUrl.lastIndexOf('/');
                    String fileName = excelUrl.substring(lastSeparator + 1);
                    if (!FileUtils.isExcel(fileName)) {
                        plugin.getView().showErrorNotification(ResManager.loadKDString("只允许导入excel文件", "SelectInvoiceExcelService_56", "imc-rim-formplugin"));
                        return;
                    }

                    String url = urls[0].toString();
                    if (org.apache.commons.lang3.StringUtils.isEmpty(url)) {
                        // 文件路径不能为空
                        plugin.getView().showErrorNotification(ResManager.loadKDString("找不到文件路径", "SelectInvoiceExcelService_55", "imc-rim-formplugin"));
                        return;
                    }
                    FileService service = FileServiceFactory.getAttachmentFileService();
                    InputStream fileInputStream = service.getInputStream(url);
                    // The decoded stream replaces the raw one, so it is the decoded stream that
                    // the finally block closes.
                    fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileInputStream);
                    JSONObject fileParam = new JSONObject();
                    fileParam.put("fileName", fileName);
                    fileParam.put("fileUrl", url);
                    Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
                    Object invoiceType = customParams.get("invoicetype");
                    String queryType = (String) customParams.get("querytype");
                    fileParam.put("queryType", queryType);
                    // selectType "0" selects the four-column layout with its header on the second
                    // row. "1" selects the three-column layout with its header on the first row.
                    if ("0".equals(invoiceType.toString()) && ("deduction".equals(queryType) || "undeduction".equals(queryType))) {// 增值税
                        fileParam.put("selectType", "0");
                    } else {
                        fileParam.put("selectType", "1");
                    }

                    // This is the same key operate uses, so the result list opened there shows the
                    // uploads recorded here.
                    String cacheKey = getCacheKey(invoiceType, queryType);

                    try {
                        // selectByExcel either returns status and resultUrl or throws
                        // MsgException. A throw skips the history update, and its message is shown
                        // by the catch block below.
                        JSONObject resultUrl = selectByExcel(fileInputStream, fileParam);
                        String resultListCache = CacheHelper.get(cacheKey + "resultListCache");
                        JSONArray result;
                        if (org.apache.commons.lang3.StringUtils.isEmpty(resultListCache)) {
                            result = new JSONArray();
                        } else {
                            result = JSONArray.parseArray(resultListCache);
                            JSONArray array = new JSONArray();
                            // Prunes the history. A record is kept only while
                            // DateUtils.daysBetween between now and its uploadTime is at most 30;
                            // older records are dropped before the new one is appended.
                            for(int i = 0; i < result.size(); i++){
                                JSONObject obj = result.getJSONObject(i);
                                Date uploadTime = obj.getDate("uploadTime");
                                long daysBetween = DateUtils.daysBetween(new Date(), uploadTime);
                                if(daysBetween <= 30){
                                    array.add(obj);
                                }
                            }
                            result = array;
                        }
                        // Each history record holds the file name, the upload time, status "1" or
                        // "0", the user name, and the temp-file URL of the annotated workbook. If
                        // selectByExcel returned an empty object, status and path are null.
                        JSONObject obj = new JSONObject();
                        obj.put("fileName", fileName);
                        obj.put("uploadTime", new Date());
                        obj.put("status", resultUrl.getString("status"));
                        obj.put("user", RequestContext.get().getUserName());
                        obj.put("path", resultUrl.get("resultUrl"));
                        result.add(obj);
                        //保存引入记录缓存
                        CacheHelper.put(cacheKey + "resultListCache", result.toJSONString(), CommonUtils.getTempFileMaxTimeout());
                        String status = resultUrl.getString("status");
                        // Status "1" means at least one row passed every check. Anything else,
                        // including a null status, shows the failure message.
                        if ("1".equals(status)) {
                            plugin.getView().showSuccessNotification(ResManager.loadKDString("引入成功，请前往“引入清单勾选”的下拉列表中查看进度下载结果。", "SelectInvoiceExcelService_57", "imc-rim-formplugin"));
                        } else {
                            plugin.getView().showErrorNotification(ResManager.loadKDString("引入失败，您可在“引入清单勾选”的下拉列表中查看进度并下载结果。", "SelectInvoiceExcelService_58", "imc-rim-formplugin"));
                        }
                    } catch (Exception e) {
                        plugin.getView().showErrorNotification(e.getMessage());
                    } finally {
                        // The stream is closed on both success and failure. A failure while
                        // closing is reported as an error notification rather than thrown.
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("关闭excel流文件事变%1$s", "SelectInvoiceExcelService_50", "imc-rim-formplugin"), e.getMessage()));
                            }
                        }
                    }
                }
            } else {
                plugin.getView().showErrorNotification(ResManager.loadKDString("最多只能同时上传一个excel文件", "SelectInvoiceExcelService_54", "imc-rim-formplugin"));
            }
        } else {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }
    }

    private String getCacheKey(Object invoiceType, String queryType) {
        // Maps the two flags to a prefix. For example, invoiceType 1 with "undeduction" gives
        // CUSTOM_UNDEDUCT. Any other value, such as "readyselect_undeduction", gives "".
        if ("0".equals(invoiceType.toString()) && "deduction".equals(queryType)) {
            return VAT_DEDUCT;
        } else if ("0".equals(invoiceType.toString()) && "undeduction".equals(queryType)) {
            return VAT_UNDEDUCT;
        } else if ("1".equals(invoiceType.toString()) && "deduction".equals(queryType)) {
            return CUSTOM_DEDUCT;
        } else if ("1".equals(invoiceType.toString()) && "undeduction".equals(queryType)) {
            return CUSTOM_UNDEDUCT;
        }
        return "";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        String queryType = (String) customParams.get("querytype");
        //弹窗关闭回调事件，对应上面后台传到弹窗的“actionid"
        if (org.apache.commons.lang3.StringUtils.equals(type, actionId)) {
            //获取回传的消息
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            // returnData is null when the edit modal closes without returning anything; nothing is
            // selected then.
            if (returnData != null) {
                // Before delegating, the returned payload is tagged with selectOperationType "4",
                // the querytype of this form, and a fixed operation name.
                returnData.put("selectOperationType", "4");
                DeductOperateService deductOperateService = new DeductOperateService(type, null, plugin);
                JSONArray invoices = returnData.getJSONArray("invoices");
                returnData.put("invoices", invoices);
                returnData.put("queryType", queryType);
                returnData.put("deductName", ResManager.loadKDString("EXCEL引入勾选", "SelectInvoiceExcelService_59", "imc-rim-formplugin"));
                // showResult is passed as the completion callback. The second constructor argument
                // is null here.
                deductOperateService.selectInvoice(returnData, false, this::showResult);
            }
        }
    }

    /**
     * The title argument is ignored. deduct_title is overwritten with the fixed EXCEL-import name
     * before the result view is shown.
     */
    private void showResult(String title) {
        plugin.getPageCache().put("deduct_title", ResManager.loadKDString("EXCEL引入勾选", "SelectInvoiceExcelService_59", "imc-rim-formplugin"));
        DeductionUtils.showResultSelect(plugin);
    }

    /**
     * Validates each data row of the first sheet and collects passing invoices as maps. It also
     * annotates the sheet itself, opens the edit modal when any rows passed, and uploads the
     * annotated workbook. It returns resultUrl and status, or an empty object when the workbook
     * could not be written or is null.
     */
    public JSONObject selectByExcel(InputStream fileInputStream, JSONObject fileParam) {
        // Becomes "1" as soon as any row passes and never resets. It stays "0" only when every row
        // fails.
        String isSuccess = "0"; //引入结果状态
        String selectType = fileParam.getString("selectType");
        String queryType = fileParam.getString("queryType");
        JSONArray invoices = new JSONArray();
        // The workbook is closed automatically. Every exception inside, including the
        // wrong-template MsgException and query errors, is logged and replaced by a single
        // invalid-template MsgException.
        try (Workbook workbook = WorkbookFactory.create(fileInputStream)) {
            if (workbook != null) {
                Sheet sheet = workbook.getSheetAt(0);
                // Row indexes are zero-based. The VAT layout has its header at index 1 with data
                // from index 2; the customs layout has its header at index 0 with data from index
                // 1.
                int fieldRowNo = 0;
                int valueRowNo = 1;
                if ("0".equals(selectType)) {
                    fieldRowNo = 1;
                    valueRowNo = 2;
                }
                Row row = sheet.getRow(fieldRowNo);
                // Exclusive upper bound for the loop. For example, if the last row index is 10,
                // rows valueRowNo through 10 are read.
                int rowNum = sheet.getLastRowNum() + 1;
                // If the header row does not exist, row is null and this throws. The catch block
                // turns that into the invalid-template message.
                int cellNum = row.getPhysicalNumberOfCells();
                // The header must have exactly 4 physical cells for selectType "0" or 3 for "1". A
                // template that already carries the appended result columns therefore fails this
                // check.
                if (("0".equals(selectType) && cellNum != 4) || ("1".equals(selectType) && cellNum != 3)) {
                    throw new MsgException("0001", ResManager.loadKDString("模板有误", "SelectInvoiceExcelService_60", "imc-rim-formplugin"));
                }

                // 在表头后追加结果列和原因列
                setCellValue(sheet.getRow(fieldRowNo), cellNum, ResManager.loadKDString("引入结果", "SelectInvoiceExcelService_61", "imc-rim-formplugin"));
                setCellValue(sheet.getRow(fieldRowNo), cellNum + 1, ResManager.loadKDString("原因", "SelectInvoiceExcelService_62", "imc-rim-formplugin"));

                // Holds the serial_no of invoices already accepted past the type and org checks in
                // this file, so that later rows matching the same invoice are rejected.
                Set<String> serialNos = new HashSet<>(rowNum);
                for (int i = valueRowNo; i < rowNum; i++) {
                    String operateType = "deduction_select";//引入默认勾选
                    StringBuilder message = new StringBuilder();
                    String undeductReason = "";
                    Row row1 = sheet.getRow(i);
                    // Rows that are absent from the sheet are skipped without writing any result.
                    if (row1 != null) {
                        String isSelect = ExcelInvoiceUploadHelper.getStringValueFromCell(row1.getCell(0));
                        String invoiceCode = ExcelInvoiceUploadHelper.getStringValueFromCell(row1.getCell(1));
                        // Every invoice lookup, in both layouts, also requires delete = "1".
                        QFilter delete = new QFilter("delete", "=", "1");
                        DynamicObject invoiceObject;
                        if ("0".equals(selectType)) {
                            //是否勾选	       发票代码	   发票号码	不抵扣原因
                            String invoiceNo = ExcelInvoiceUploadHelper.getStringValueFromCell(row1.getCell(2));
                            undeductReason = ExcelInvoiceUploadHelper.getStringValueFromCell(row1.getCell(3));
                            // An undeduction query needs a reason on every row. Deduction queries
                            // ignore the reason column for validation.
                            boolean flag = "undeduction".equals(queryType) && org.apache.commons.lang3.StringUtils.isEmpty(undeductReason);
                            if (org.apache.commons.lang3.StringUtils.isEmpty(isSelect) || org.apache.commons.lang3.StringUtils.isEmpty(invoiceNo)) {
                                setCellValue(row1, cellNum, FAIL());
                                setCellValue(row1, cellNum + 1, ResManager.loadKDString("未填写必填字段", "SelectInvoiceExcelService_63", "imc-rim-formplugin"));
                                continue;
                            }
                            if (flag) {
                                setCellValue(row1, cellNum, FAIL());
                                setCellValue(row1, cellNum + 1, ResManager.loadKDString("不抵扣勾选请填写不抵扣原因。", "SelectInvoiceExcelService_64", "imc-rim-formplugin"));
                                continue;
                            }
                            // getOperateType cannot return "" here, because an empty flag was
                            // already rejected above.
                            operateType = getOperateType(isSelect);
                            invoiceObject = QueryServiceHelper.queryOne("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[]{new QFilter("invoice_code", "=", invoiceCode), new QFilter("invoice_no", "=", invoiceNo), delete});
                        } else {
                            //是否勾选	   发票号码	      不抵扣原因
                            undeductReason = ExcelInvoiceUploadHelper.getStringValueFromCell(row1.getCell(2));
                            boolean flag = "undeduction".equals(queryType) && org.apache.commons.lang3.StringUtils.isEmpty(undeductReason);
                            //按单号勾选的发票类型只会有海关缴款书
                            if (org.apache.commons.lang3.StringUtils.isEmpty(isSelect) || org.apache.commons.lang3.StringUtils.isEmpty(invoiceCode)) {
                                setCellValue(row1, cellNum, FAIL());
                                setCellValue(row1, cellNum + 1, ResManager.loadKDString("未填写必填字段", "SelectInvoiceExcelService_63", "imc-rim-formplugin"));
                                continue;
                            }
                            if (flag) {
                                setCellValue(row1, cellNum, FAIL());
                                setCellValue(row1, cellNum + 1, ResManager.loadKDString("不抵扣勾选请填写不抵扣原因。", "SelectInvoiceExcelService_64", "imc-rim-formplugin"));
                                continue;
                            }
                            operateType = getOperateType(isSelect);
                            invoiceObject = QueryServiceHelper.queryOne("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[]{new QFilter("invoice_no", "=", invoiceCode), delete});
                        }
                        if (invoiceObject == null) {
                            setCellValue(row1, cellNum, FAIL());
                            setCellValue(row1, cellNum + 1, ResManager.loadKDString("发票不存在，请核对或重新采集。", "SelectInvoiceExcelService_66", "imc-rim-formplugin"));
                            continue;
                        } else {
                            Long invoiceType = invoiceObject.getLong("invoice_type");
                            List<Long> deductionTypes = Arrays.asList(InputInvoiceTypeEnum.getDeductionTypes());
                            // && binds tighter than ||. A VAT-layout row fails when its type is
                            // not a deduction type or is HGJKS; a customs-layout row fails unless
                            // its type is HGJKS.
                            if (("0".equals(selectType)) && (!deductionTypes.contains(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) || ("1".equals(selectType)) && (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType))) {
                                setCellValue(row1, cellNum, FAIL());
                                setCellValue(row1, cellNum + 1, ResManager.loadKDString("该发票类型不支持勾选。", "SelectInvoiceExcelService_67", "imc-rim-formplugin"));
                                continue;
                            }
                            // Checks the user's view permission on rim_invoice against the
                            // invoice's own org, not against the org list built earlier.
                            boolean orgFlag = getOrgFlag(invoiceObject.getLong("org_id"));
                            if (!orgFlag) {
                                setCellValue(row1, cellNum, FAIL());
                                setCellValue(row1, cellNum + 1, ResManager.loadKDString("无发票所属核算组织的权限，无法勾选。", "SelectInvoiceExcelService_68", "imc-rim-formplugin"));
                                continue;
                            }

                            // add returns false for a serial number already seen. The first row
                            // for that invoice keeps its result and the later row fails.
                            if (!serialNos.add(invoiceObject.getString("serial_no"))) {
                                setCellValue(row1, cellNum, FAIL());
                                setCellValue(row1, cellNum + 1, ResManager.loadKDString("存在重复行，请检查并删除重复行", "SelectInvoiceExcelService_75", "imc-rim-formplugin"));
                                continue;
                            }

                            // verifySelectParam is inherited and appends any problems to message.
                            // Any non-blank text fails the row and becomes its reason.
                            verifySelectParam(operateType, "deduction", message, invoiceObject);
                            String str = message.toString();
                            if (org.apache.commons.lang3.StringUtils.isNotBlank(str)) {
                                setCellValue(row1, cellNum, FAIL());
                                setCellValue(row1, cellNum + 1, str);
                            } else {
                                // Rows that pass become a field map of the invoice, with
                                // operateType and the numeric reason code added.
                                Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                                invoiceMap.put("operateType", operateType);
                                invoiceMap.put("undeductReason", getUndeductReasonCode(undeductReason));
                                invoices.add(invoiceMap);
                                isSuccess = "1";
                                setCellValue(row1, cellNum, SUCCESS());
                            }
                        }
                    }
                }

                // deductName defaults to deduction. Either undeduction query type switches it to
                // undeduction, and deduction purpose "2" or "3" then overrides it. For example,
                // purpose "3" gives the tax-refund name even on an undeduction query.
                String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType);
                String deductName = ResManager.loadKDString("抵扣勾选", "SelectInvoiceExcelService_70", "imc-rim-formplugin");
                boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
                if (checkUndeduction) {
                    deductName = ResManager.loadKDString("不抵扣勾选", "SelectInvoiceExcelService_71", "imc-rim-formplugin");
                }
                if ("2".equals(deductionPurpose)) {
                    deductName = ResManager.loadKDString("不抵扣勾选", "SelectInvoiceExcelService_71", "imc-rim-formplugin");
                } else if ("3".equals(deductionPurpose)) {
                    deductName = ResManager.loadKDString("退税勾选", "SelectInvoiceExcelService_72", "imc-rim-formplugin");
                }
                // The edit modal opens only when at least one row passed. The annotated workbook
                // is still saved when none did.
                if (invoices.size() > 0) {
                    JSONObject param = new JSONObject();
                    FormShowParameter showParameter = new FormShowParameter();
                    param.put("deductionPurpose", deductionPurpose);
                    param.put("deductName", deductName);
                    param.put("invoices", invoices);
                    param.put("operatetype", type);
                    param.put("querytype", queryType);
                    if ("0".equals(selectType)) {
                        // The edit form receives 0 for the VAT layout and the HGJKS code for the
                        // customs layout.
                        param.put("invoicetype", 0);
                    } else {
                        param.put("invoicetype", InputInvoiceTypeEnum.HGJKS.getCode());
                    }
                    // 设置自定义参数
                    showParameter.setCustomParams(param);
                    showParameter.setFormId("rim_deduct_edit");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // Using type as the action id routes this modal's close event to
                    // closedCallBack.
                    CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                    showParameter.setCloseCallBack(closeCallBack);
                    // deduct_title is cached for the result view shown after selection.
                    plugin.getPageCache().put("deduct_title", deductName);
                    showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "SelectInvoiceExcelService_73", "imc-rim-formplugin"), deductName));
                    plugin.getView().showForm(showParameter);
                }
                //写入excel结果
                byte[] bytes = null;
                // The workbook now includes the result columns. An IOException leaves bytes null,
                // so the method falls through to return an empty object.
                try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
                    workbook.write(os);
                    bytes = os.toByteArray();
                } catch (IOException e) {
                }
                if (bytes != null) {
                    // A batch number gives each saved file a fresh name. The returned temp-cache
                    // URL expires after the maximum temp-file timeout.
                    String exportFileName = UUID.getBatchNo() + ".xlsx";
                    try (InputStream in = new ByteArrayInputStream(bytes);) {
                        JSONObject result = new JSONObject();
                        result.put("resultUrl", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, in, CommonUtils.getTempFileMaxTimeout()));
                        result.put("status", isSuccess);
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            logger.info("excel_error", e);
            throw new MsgException("0001", ResManager.loadKDString("模板无效，请使用系统下载的模板。", "SelectInvoiceExcelService_74", "imc-rim-formplugin"));
        }
        return new JSONObject();
    }

    /**
     * 鉴权
     */
    private boolean getOrgFlag(Long org) {
        // Fetched again for every row that reaches this check. The result is true when the user
        // has permission on all orgs or the given org is in the permitted list.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId());
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        if (!isAdmin && !hasPermOrgs.contains(org)) {
            return false;
        }
        return true;
    }

    /**
     * 此处需要将描述字段转为枚举值
     */
    private String getUndeductReasonCode(String undeductReason) {
        // Maps the five accepted reason texts to "1" through "5". Any other text, including the
        // empty string, gives "".
        String result = "";
        switch (undeductReason) {
            case "用于非应税项目":
                result = "1";
                break;
            case "用于免税项目":
                result = "2";
                break;
            case "用于集体福利或者个人消费":
                result = "3";
                break;
            case "遭受非正常损失":
                result = "4";
                break;
            case "其他":
                result = "5";
                break;
        }
        return result;
    }

    private static void setCellValue(Row row, int cellIndex, String val) {
        // Does nothing for a missing row or an empty value. Otherwise createCell writes a new cell
        // at that index.
        if (row == null || StringUtils.isEmpty(val)) {
            return;
        }
        row.createCell(cellIndex).setCellValue(val);
    }

    private String getOperateType(String isSelect) {
        String operateType;
        if(org.apache.commons.lang3.StringUtils.isEmpty(isSelect)){
            return "";
        }
        // "否" and "撤销勾选" give deduction_unselect. Any other non-empty text, not only "是" or "勾选",
        // gives deduction_select.
        switch (isSelect){
            case "否":
            case "撤销勾选":
                operateType = "deduction_unselect";
                break;
            default://"是"和"勾选"
                operateType = "deduction_select";
        }
        return operateType;
    }
}
