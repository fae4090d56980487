/*
 * Manages the batch deduction log list, which setFilter limits to operate-type 9 logs. Toolbar
 * clicks can rerun deduction for the selected logs, with the result reported on this view, or call
 * BatchDeductService.stop. The export_batch_deduct operation builds an xlsx workbook from the
 * selected logs. Its first sheet has one summary row per log, and statistics sheets are added for
 * logs whose statistics status is in a confirmed or created state. The workbook is written to
 * memory, saved to the temporary file cache with a file permission granted, and opened as a URL.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BatchDeductLogListPlugin extends LicenseListPlugin {

    /**
     * Builds the six header labels in column order: sequence number, tax period, company name, tax
     * number, operation result and current status. The row loop writes cells 0 to 5 in the same
     * order.
     */
    private static List<String> getITEMS_HEADERS() {
        List<String> list = new ArrayList<>(8);
        list.add(ResManager.loadKDString("序号", "BatchDeductLogListPlugin_32", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("税款所属期", "BatchDeductLogListPlugin_33", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("企业名称", "BatchDeductLogListPlugin_34", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("企业税号", "BatchDeductLogListPlugin_35", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("操作结果", "BatchDeductLogListPlugin_36", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("企业当前状态", "BatchDeductLogListPlugin_37", "imc-rim-formplugin", new Object[0]));
        return list;
    }

    /**
     * Not used by any code in this class.
     */
    private static Log LOGGER = LogFactory.getLog(BatchDeductLogListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick would not fire for the retry and stop buttons on
        // toolbarap.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Reads the selected logs, writes the summary sheet, and adds a statistics sheet where one
     * applies. The workbook is then saved as a temporary file and opened. Each IOException is
     * logged and shown to the user as an export-failed tip.
     */
    public void exportSelectResult() {
        // 获取选中行
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        // 如果选择为空则提示用户
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据。", "BatchDeductLogListPlugin_38", "imc-rim-formplugin"
                , new Object[0]), 2000);
            return;
        }
        // 过滤参数
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());

        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log",
            "tax_period,org.id AS orgId,org.name AS orgName,tax_no,handle_status,statistics_status,result_json_tag", new QFilter[] { idFilter});
        try (XSSFWorkbook wb = new XSSFWorkbook();) {
            // 开始创建sheet
            XSSFSheet itemsSheet = wb.createSheet(
                    ResManager.loadKDString("批量抵扣操作结果", "BatchDeductLogListPlugin_39", "imc-rim-formplugin", new Object[0]));

            XSSFRow itemsRow = itemsSheet.createRow(0); // 表头行
            List<String> heads = getITEMS_HEADERS();
            for (int i = 0; i < heads.size(); i++) {
                XSSFCell cell = itemsRow.createCell(i);
                XSSFRichTextString text = new XSSFRichTextString(heads.get(i));
                cell.setCellValue(text);
                // POI column width is in 1/256 of a character, so the width equals the header's
                // byte length in the default charset. Under UTF-8, "序号" is 6 bytes, which gives
                // 1536 units, or 6 characters wide.
                itemsSheet.setColumnWidth(i, (heads.get(i).getBytes().length) * 256);
            }

            // 循环数据
            int itemRowId = 1;
            for (DynamicObject log : logs) {
                XSSFRow row = itemsSheet.createRow(itemRowId);
                row.createCell(0).setCellValue(itemRowId);
                Date taxPeriod = log.getDate("tax_period");
                if (taxPeriod != null) {
                    row.createCell(1).setCellValue(DateUtils.format(taxPeriod, "yyyyMM"));
                } else {
                    row.createCell(1).setCellValue("");
                }
                // Incremented here, in the middle of the row, so from this point the current log's
                // number is itemRowId - 1. The sheet title below relies on this.
                itemRowId++;
                String orgName = log.getString("orgName");
                row.createCell(2).setCellValue(orgName);
                row.createCell(3).setCellValue(log.getString("tax_no"));
                // Converts the stored combo codes to their display names from the rim_select_log
                // metadata.
                String handleStatus = MetadataUtil.getComboItemName("rim_select_log", "handle_status", log.getString("handle_status"));
                String statisticsStatus = log.getString("statistics_status");
                row.createCell(4).setCellValue(handleStatus);

                row.createCell(5).setCellValue(MetadataUtil.getComboItemName("rim_select_log", "statistics_status", statisticsStatus));
                String statisticsTag = log.getString("result_json_tag");
                // A statistics sheet is added only when result_json_tag is present and the status
                // is one of the four listed codes.
                if (StringUtils.isNotEmpty(statisticsTag)
                                &&
                                (StatisticsStatusEnum.CONFIRMED.getCode().equals(statisticsStatus)
                                                ||
                                                //预处理
                                                StatisticsStatusEnum.PRE_CREATED.getCode().equals(statisticsStatus)
                                                ||
                                                //已创建未确认
                                                StatisticsStatusEnum.CREATED_UNCONFIRM.getCode().equals(statisticsStatus)
                                                ||
                                                StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(statisticsStatus)
                                )) {

                    JSONObject statisticsData = JSON.parseObject(statisticsTag);
                    if (ObjectUtils.isEmpty(statisticsData)) {
                        // The continue statements skip only the statistics sheet, because this
                        // log's summary cells are already written.
                        continue;
                    }
                    JSONArray statisticsArray = statisticsData.getJSONArray("tjxx");
                    if (CollectionUtils.isEmpty(statisticsArray)) {
                        // Takes the array from "tjxx" and falls back to "tjInfoArr" when that is
                        // empty.
                        statisticsArray = statisticsData.getJSONArray("tjInfoArr");
                    }
                    if (CollectionUtils.isEmpty(statisticsArray)) {
                        continue;
                    }
                    Date updateTime = statisticsData.getDate("updateTime");
                    // The sheet title combines the company name with this log's sequence number.
                    // For the first log that number is 1, even though itemRowId is already 2.
                    DeductStatisticsService.createStatisticsSheet(wb,
                                String.format(ResManager.loadKDString("%1$s统计表%2$s。", "BatchDeductLogListPlugin_30", "imc-rim-formplugin"
                            , new Object[0]), orgName,
                        itemRowId - 1),
                        updateTime, orgName, log.getString("tax_no"),
                        statisticsData.getString("taxPeriod"),
                        statisticsArray);
                }
            }

            // Stays null if writing fails, which sends control to the failure tip below instead of
            // the download.
            byte[] bytes = null;
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                wb.write(os);
                bytes = os.toByteArray();
            } catch (IOException e) {
                LOGGER.error("导出Excel失败", e);
                this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败。", "BatchDeductLogListPlugin_9",
                    "imc-rim-formplugin", new Object[0]));
            }

            if (bytes != null) {
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    String fileName = String.format(ResManager.loadKDString("批量抵扣统计_%1$s.xlsx", "BatchDeductLogListPlugin_31", "imc-rim-formplugin"
                        , new Object[0]),
                            DateUtils.format(new Date(), "yyyy-MM-dd"));
                    // The same value, 5000, is passed to the cache save and to the permission
                    // grant for the file URL.
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(fileName, in, 5000);
                    PermissionUtils.addTempFilePermission(urls, getView().getEntityId(), "2Y17078UQ9EJ",
                        5000);
                    this.getView().openUrl(urls);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败。", "BatchDeductLogListPlugin_9",
                    "imc-rim-formplugin", new Object[0]));
            }
        } catch (IOException e) {
            LOGGER.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败。", "BatchDeductLogListPlugin_9",
                "imc-rim-formplugin", new Object[0]));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Restricts every load of this list to operate-type 9 logs, the type that the batch deduct
        // list writes.
        QFilter qFilter = new QFilter("operate_type", "=", "9");
        e.getQFilters().add(qFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("retry".equals(evt.getItemKey())) {
            // 获取选中行
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectCollection = billList.getSelectedRows();
            // 如果选择为空则提示用户
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据。", "BatchDeductLogListPlugin_38", "imc-rim-formplugin"
                    , new Object[0]), 2000);
                return;
            }
            // Runs synchronously with this plugin passed in. The list refreshes and success is
            // shown only when the call returns true.
            if (BatchDeductService.batchDeduct(selectCollection.getPrimaryKeyValues(), this)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("处理完成", "BatchDeductLogListPlugin_40", "imc-rim-formplugin"
                    , new Object[0]));
                billList.refresh();
            }
        } else if ("stop".equals(evt.getItemKey())) {
            // Stops batch deduction work through BatchDeductService and confirms with a tip that
            // closes after 2000 ms.
            BatchDeductService.stop();
            this.getView().showTipNotification(ResManager.loadKDString("操作成功", "BatchDeductLogListPlugin_41", "imc-rim-formplugin", new Object[0]),
                2000);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Export is triggered through the operation, not the toolbar item-click handler.
        if ("export_batch_deduct".equals(operateKey)) {
            exportSelectResult();
        }
    }
}
