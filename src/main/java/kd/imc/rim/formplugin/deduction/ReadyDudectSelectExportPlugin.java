/*
 * Exports deduction entry grids to an XLSX file when the export operation runs. Each
 * DeductEntityEnum value names an entry entity whose grid control has the same key. Each grid with
 * data gets a sheet named by its invoice type, with a header row and numbered data rows. The
 * "select_count" page cache value picks the mode: when it is above zero, only the selected rows of
 * each grid are written, otherwise all rows are. The workbook is written to memory, saved to the
 * temp file cache with a permission grant, and opened as a URL.
 */
package kd.imc.rim.formplugin.deduction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductEntityEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 预勾选勾选导出
 *
 */
public class ReadyDudectSelectExportPlugin extends LicenseFormPlugin {
    private static Log logger = LogFactory.getLog(ReadyDudectSelectExportPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs on the export key alone; the operation result is not checked.
        if (StringUtils.equals("export", operateKey)) {
            exportInvoice();
        }
    }

    /**
     * 导出预勾选发票数据，有选中行时只导出选中行
     */
    private void exportInvoice() {
        // Stored as text in the page cache; absent or empty means zero, which exports everything.
        String selectCount = this.getPageCache().get("select_count");
        int totalSelectRows = 0;
        if (StringUtils.isNotEmpty(selectCount)) {
            totalSelectRows = Integer.parseInt(selectCount);
        }
        // One positive count switches every grid to selected-only mode, so a grid with data but no
        // selection gets no sheet. For example, two rows selected in one grid export just those
        // two rows.
        boolean exportSelectd = totalSelectRows > 0;
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // 是否有可导出的数据
            boolean isNotEmpty = false;
            for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
                String entryentity = entityEnum.getName();
                DeductEntityEnum.getCodeByName(entryentity);
                XSSFSheet sheet = null;
                EntryGrid entryGrid = getControl(entryentity);
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                DynamicObjectType entityType = this.getModel().getEntryEntity(entryentity).getDynamicObjectType();
                DataEntityPropertyCollection entityProperties = entityType.getProperties();
                // Row indexes into the entry entity, used below with getEntryRowEntity.
                int[] selectRows = entryGrid.getSelectRows();
                if (exportSelectd) {
                    if (ObjectUtils.isEmpty(selectRows)) {
                        continue;
                    }
                    isNotEmpty = true;
                    sheet = wb.createSheet(entityEnum.getInvoiceTypeName());
                    addSheetHeader(sheet, entityProperties, fieldEdits);
                    // Starts at 1 because row 0 is the header; it is both the sheet row and the
                    // serial-number cell.
                    int index = 1;
                    for (int selectRow : selectRows) {
                        DynamicObject invoice = this.getModel().getEntryRowEntity(entryentity, selectRow);
                        exportDataToSheet(sheet, entryGrid, fieldEdits, invoice, index);
                        index++;
                    }
                } else {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryentity);
                    if (CollectionUtils.isEmpty(entryEntity)) {
                        continue;
                    }
                    isNotEmpty = true;
                    sheet = wb.createSheet(entityEnum.getInvoiceTypeName());
                    addSheetHeader(sheet, entityProperties, fieldEdits);
                    int index = 1;
                    for (DynamicObject invoice : entryEntity) {
                        exportDataToSheet(sheet, entryGrid, fieldEdits, invoice, index);
                        index++;
                    }
                }
            }
            // Returning here still closes the workbook through the enclosing try.
            if (!isNotEmpty) {
                getView().showTipNotification(ResManager.loadKDString("“发票数据”不能为空。", "ReadyDudectSelectExportPlugin_12", "imc-rim-formplugin"));
                return;
            }
            byte[] bytes = null;
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                wb.write(os);
                // On an IOException bytes stays null and the file is not saved.
                bytes = os.toByteArray();
            } catch (IOException e) {
                logger.error("导出Excel失败", e);
                this.getView().showTipNotification(ResManager.loadKDString("导E出xcel失败", "ReadyDudectSelectExportPlugin_13", "imc-rim-formplugin"));
            }
            if (bytes != null) {
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    String fileName = String.format(ResManager.loadKDString("预勾选导出发票数据_%1$s.xlsx", "ReadyDudectSelectExportPlugin_10", "imc-rim-formplugin"), DateUtils.format(new Date(), "yyyy-MM-dd"));
                    // The workbook bytes are saved to the temp file cache under a dated file name,
                    // with 5000 passed as the third argument.
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
                    // Permission for the URL is granted on the current form's entity before it is
                    // opened, with the same 5000 as the cache call.
                    PermissionUtils.addTempFilePermission(urls, this.getView().getEntityId(), "23/JLKKTE6R/", 5000);
                    this.getView().openUrl(urls);
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("导E出xcel失败", "ReadyDudectSelectExportPlugin_13", "imc-rim-formplugin"));
            }
        } catch (IOException e) {
            logger.error("导出预勾选发票失败", e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("导出预勾选发票失败:%1$s。", "ReadyDudectSelectExportPlugin_11", "imc-rim-formplugin"), e.getMessage()));
        }
    }

    /**
     * 生成表头行
     */
    private void addSheetHeader(XSSFSheet sheet, DataEntityPropertyCollection entityProperties,
                                List<FieldEdit> fieldEdits) {
        // Column 0 holds the serial-number header. The columns after it follow the grid's field
        // order and skip any key containing "serial_no". exportDataToSheet uses the same order and
        // skip rule, which keeps data aligned with headers.
        XSSFRow row = sheet.createRow(0);
        String name = ResManager.loadKDString("序号", "ReadyDudectSelectExportPlugin_14", "imc-rim-formplugin");
        row.createCell(0).setCellValue(name);
        int index = 1;
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if (StringUtils.contains(fieldKey, "serial_no")) {
                continue;
            }
            IDataEntityProperty property = entityProperties.get(fieldKey);
            // Uses the field's localised display name from the entry type's properties.
            name = property.getDisplayName().getLocaleValue();
            row.createCell(index).setCellValue(name);
            index++;
        }
    }

    /**
     * 导出到excel
     */
    private void exportDataToSheet(XSSFSheet sheet, EntryGrid entryGrid, List<FieldEdit> fieldEdits,
                                   DynamicObject invoice, int index) {
        // Row number and serial number are the same value, so index 1 lands directly under the
        // header.
        XSSFRow row = sheet.createRow(index);
        row.createCell(0).setCellValue(index);
        int indexCell = 1;
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if (StringUtils.contains(fieldKey, "serial_no")) {
                continue;
            }
            Object val = invoice.get(fieldKey);
            // Here the property comes from the model by field key, not from the entry type used
            // for the header.
            IDataEntityProperty prop = getModel().getProperty(fieldKey);
            // MetadataUtil.getRealValue turns the stored value into what is written out, given the
            // grid and property.
            Object name = MetadataUtil.getRealValue(entryGrid, prop, val);
            // Every cell is written as text: null becomes an empty string, and anything else uses
            // toString.
            row.createCell(indexCell).setCellValue(Optional.ofNullable(name).map(Object::toString).orElse(""));
            indexCell++;
        }
    }

}
