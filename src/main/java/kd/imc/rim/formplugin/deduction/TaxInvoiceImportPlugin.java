/*
 * Runs an upload-and-import dialog for a tax-bureau Excel file. The caller's import type is kept
 * in the page cache, and the model holds the organization, tax period, file name and file path.
 * The upload control fills in the file fields through upload(). Reset and cancel delete the stored
 * file and clear those fields. The OK button runs excelUpload, which validates the inputs into a
 * JSON parameter object and passes it to resolveExcel. resolveExcel parses a temp copy of the file
 * and queues a background task. The result code is returned to the parent form, and the dialog
 * then closes.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.util.io.IOUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.helper.ExcelInvoiceImportUtil;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.helper.TaxInvoiceParseHelper;
import kd.imc.rim.common.invoice.deduction.DealInputTableTaskNew;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class TaxInvoiceImportPlugin extends AbstractFormPlugin implements UploadListener {

	private static final Log logger = LogFactory.getLog(TaxInvoiceImportPlugin.class);
	/**
	 * Same key names both the custom parameter the caller passes and the page-cache entry that
	 * later events read.
	 */
	public static final String EXCEL_TYPE = "excelType";
	public static final String ORG = "org";
	public static final String TAX_PERIOD = "tax_period";

	public static final String BTN_RESET_FILE = "btn_reset_file";
	public static final String BTN_UPLOAD = "btnok";
	public static final String BTN_FILE_UPLOAD = "btn_file_upload";
	public static final String BTN_CANCEL = "btncancel";
	/**
	 * Holds the full file-service URL of the uploaded file; the filename field holds only its last
	 * path segment.
	 */
	public static final String UPLOAD_FILEPATH = "filepath";
	public static final String UPLOAD_FILENAME = "filename";

	/**
	 * upload and resetFile switch these two panels so that either the chosen file or the upload
	 * control is shown.
	 */
	public static final String UPLOAD_FILEPANEL = "filepanel";
	public static final String UPLOAD_PANEL = "uploadpanel";

	/**
	 * 抵扣发票提交必填字段
	 */
	private static Set<String> deductCheckSet = Sets.newHashSet("checkFlag", "invoiceDate", "invoiceAmount",
			"totalTaxAmount", "effectiveTaxAmount", "buyerTaxNo", "invoiceType");
	/**
	 * 海关缴款必填字段
	 */
	private static Set<String> hgjkDeductCheckSet = Sets.newHashSet("checkFlag", "invoiceNo", "invoiceDate",
			"totalAmount", "effectiveTaxAmount");
	/**
	 * (代扣代缴)扣缴税款凭证
	 */
	private static Set<String> dkdjDeductCheckSet = Sets.newHashSet("checkFlag", "invoiceNo", "invoiceDate", "salerTaxNo", "salerName", "totalTaxAmount", "invoiceAmount", "effectiveTaxAmount");
	/**
	 * 不可抵扣发票提交必填字段
	 */
	private static Set<String> notDeductCheckSet = Sets.newHashSet("checkFlag", "invoiceDate", "salerName", "salerTaxNo",
			"invoiceAmount", "totalTaxAmount", "effectiveTaxAmount", "invoiceType");

	/**
	 * 抵扣发票第一sheet必填字段
	 */
	private static Set<String> mustFirstSheetSet = Sets.newHashSet("invoiceDate", "invoiceAmount", "totalTaxAmount",
			"invoiceType");
	/**
	 * 抵扣发票第二sheet必填字段
	 */
	private static Set<String> mustSecondSheetSet = Sets.newHashSet("invoiceNo", "invoiceDate", "totalTaxAmount");
	/**
	 * 抵扣发票第三sheet必填字段
	 */
	private static Set<String> mustThirdSheetSet = Sets.newHashSet("invoiceNo", "invoiceDate", "salerTaxNo");

	/**
	 * Refuses to open without an import type, defaults the organization to the current user's org,
	 * and caches the type so that afterBindData and excelUpload can read it later.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String excelType = (String)customParams.get(EXCEL_TYPE);
		if (StringUtils.isBlank(excelType)) {
			throw new MsgException("0001", ResManager
					.loadKDString("导入Excel文件类型不能为空。", "DeductInvoiceImportPlugin_12", "imc-rim-common", new Object[0]));
		}
		this.getModel().setValue(ORG, RequestContext.get().getOrgId());
		this.getPageCache().put(EXCEL_TYPE, excelType);
	}

	@Override
	public void afterBindData(EventObject e) {
		this.getView().setVisible(Boolean.FALSE, new String[] { UPLOAD_FILEPANEL });
		// The authentication import has no tax period, so its field is hidden; excelUpload asks
		// for a period only for deduct-type imports.
		if ("import_authenticate_excel".equals(this.getPageCache().get(EXCEL_TYPE))) {
			this.getView().setVisible(false, TAX_PERIOD);
		}
		super.afterBindData(e);
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BTN_RESET_FILE, BTN_UPLOAD, BTN_CANCEL });
		// The upload image reports finished uploads through upload(UploadEvent), so the plugin
		// registers itself as the listener.
		Image uploadImage = this.getControl(BTN_FILE_UPLOAD);
		uploadImage.addUploadListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		switch (control.getKey()) {
		case BTN_UPLOAD:
			this.excelUpload();
			break;
		// Reset and cancel share one path: both delete the uploaded file and restore the empty
		// upload state.
		case BTN_RESET_FILE:
		case BTN_CANCEL:
			this.resetFile();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

	}

	/**
	 * Each validation failure throws a MsgException inside the try, and the catch turns it into
	 * code 0001 with that message, so the parent receives a result object and the dialog closes
	 * whether or not the import worked.
	 */
	protected void excelUpload() {
		long taskStart = System.currentTimeMillis();
		JSONObject fileParam = new JSONObject();
		String excelType = this.getPageCache().get(EXCEL_TYPE);
		Date tax_periodDate = (Date) this.getModel().getValue(TAX_PERIOD);
		String taxPeriod = null;
		InputStream inputStream = null;
		JSONObject resultObject = new JSONObject();
		try {
			// The tax period is required and sent only for deduct-type imports; for other types
			// fileParam carries no taxPeriod key.
			if (TaxExcelImportConstant.isDeductTaxExcelImport(excelType)) {
				if (Objects.isNull(tax_periodDate)) {
					throw new MsgException("0001", ResManager
							.loadKDString("“税期”不能为空。", "DeductInvoiceImportPlugin_13", "imc-rim-common", new Object[0]));
				}
				// 税期格式化为yyyyMM
				taxPeriod = DateUtils.format(tax_periodDate, "yyyyMM");
				fileParam.put("taxPeriod", taxPeriod);
			}
			fileParam.put(EXCEL_TYPE, excelType);

			String filepath = (String) this.getModel().getValue(UPLOAD_FILEPATH);
			if (StringUtils.isBlank(filepath)) {
				throw new MsgException("0001",
						ResManager.loadKDString("请上传数据文件后操作", "DeductInvoiceImportPlugin_14", "imc-rim-common",
								new Object[0]));
			}
			DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
			if (Objects.isNull(org)) {
				throw new MsgException("0001", ResManager
						.loadKDString("“核算组织”不能为空。", "DeductInvoiceImportPlugin_15", "imc-rim-common", new Object[0]));
			}
			// fileParam collects orgId, filePath, taxNoInput and fileName, next to excelType and
			// the optional taxPeriod, as input for the parser and the background task.
			long orgId = org.getLong("id");
			fileParam.put("orgId", orgId);
			fileParam.put("filePath", filepath);
			// The tax number set on the chosen organization becomes taxNoInput; an organization
			// without one cannot import.
			String taxNoByOrgId = TenantUtils.getTaxNoByOrgId(orgId);
			if (StringUtils.isBlank(taxNoByOrgId)) {
				throw new MsgException("0001", ResManager
						.loadKDString("所选组织无税号信息。", "DeductInvoiceImportPlugin_16", "imc-rim-common", new Object[0]));
			}
			fileParam.put("taxNoInput", taxNoByOrgId);
			fileParam.put("fileName", this.getView().getModel().getValue(UPLOAD_FILENAME));
			FileService service = FileServiceFactory.getAttachmentFileService();
			// The code starts as 0000 and is replaced only in the catch block, so it stays 0000 if
			// resolveExcel returns without throwing.
			resultObject.put("code", "0000");
			inputStream = service.getInputStream(filepath);
			resolveExcel(filepath, fileParam, resultObject);
		} catch (Exception e) {
			logger.error("解析excel异常，message: " + e.getMessage(), e);
			resultObject.put("code", "0001");
			resultObject.put("message", e.getMessage());
		} finally {
			// The stream is closed here whether validation, opening or parsing failed.
			IOUtils.closeQuietly(inputStream);
		}
		// Logs the trace id and the elapsed milliseconds for the whole upload.
		logger.info(String.format("%s抵扣、不抵扣，excel解析导入，总耗时%s", RequestContext.get().getTraceId(),
				System.currentTimeMillis() - taskStart));

		this.getView().returnDataToParent(resultObject);
		this.getView().close();
	}

	/**
	 * 解析税局模板
	 * 
	 * @param filepath
	 * @param fileParam
	 * @param resultObject
	 * @return
	 */
	private JSONObject resolveExcel(String filepath, JSONObject fileParam, JSONObject resultObject) {
		// The batch number is the MD5 hex of the file path, so the same path always gives the same
		// batch; it names the temp file and goes to both the parser and the background task.
		String batchNo = MD5.md5Hex(filepath);
		File tempFile = null;
		try {
			tempFile = ExcelInvoiceUploadHelper.createTempFile(filepath, batchNo);
			if (tempFile == null) {
				throw new MsgException("0001", ResManager
						.loadKDString("文件不存在，请重新上传。", "DeductInvoiceImportPlugin_0", "imc-rim-common", new Object[0]));
			}
			TaxInvoiceParseHelper helper = new TaxInvoiceParseHelper();
			// The size check runs on the stored file before parsing, so an oversized upload fails
			// before any rows are read.
			helper.checkFileSize(filepath, 100);
			helper.parseTaxFileDeduct(batchNo, tempFile, fileParam);
			String excelType = fileParam.getString(EXCEL_TYPE);
			DealInputTableTaskNew dealInputTableTask = new DealInputTableTaskNew(RequestContext.get(), batchNo, excelType, fileParam);
			// The parsed data is handled asynchronously on a named pool, and the method returns as
			// soon as the task is queued; a 0000 result means parsed and queued, not finished.
			ThreadPools.executeOnce("InvoiceDownProgressPool-deduct", dealInputTableTask);
			logger.info("抵扣/非抵扣转换完成，已输出到 发票引入结果");
			return resultObject;
		} catch (Exception e) {
			logger.error("解析excel异常：", e);
			// A MsgException with code 0002, 0003 or 0005 is rethrown with its own message, so the
			// user sees that message.
			if (e instanceof MsgException) {
				MsgException me = (MsgException) e;
				String errorCode = me.getErrorCode();
				if ("0003".equals(errorCode)
						|| "0002".equals(errorCode)
						|| "0005".equals(errorCode)) {
					throw new MsgException(e.getMessage());
				}
			}
			// Any other failure, including one with code 0001, is wrapped with a generic message
			// about a changed template, and the original exception is kept as the cause.
			throw new MsgException(e, ResManager.loadKDString("解析失败，税局模板可能已经变化，请联系管理员处理。",
					"DeductInvoiceImportPlugin_3", "imc-rim-common", new Object[0]));
		}
	}

	/**
	 * Returns the 36-character UUID text with its four hyphens removed, so 32 lowercase hex
	 * characters.
	 */
	public static synchronized String randomUUID() {
		String uuid = UUID.randomUUID().toString();
		uuid = uuid.replace("-", "");
		return uuid.toLowerCase();
	}

	/**
	 * 统计返回的数据--纳税人信息
	 * 
	 * @param sheet
	 * @param mainInvoice
	 */
	private static void getBuyerInfo(Sheet sheet, String type, JSONObject mainInvoice) {
		// Labels and values sit side by side on the second row (index 1). A non-blank cell at i is
		// a label, and the cell at i+1 is its value. For cells [A, a, B, b] it stores
		// invoiceCell2Name(A, type)=a, then skips to B and stores B's field name with b.
		Row headRow = sheet.getRow(1);
		for (int i = 0; i < headRow.getLastCellNum(); i++) {
			Cell keyCell = headRow.getCell(i);
			if (keyCell != null) {
				String key = keyCell.getStringCellValue();
				if (kd.bos.dataentity.utils.StringUtils.isBlank(key)) {
					continue;
				}
				Cell valueCell = headRow.getCell(i + 1);
				String value = valueCell.getStringCellValue();
				if (kd.bos.dataentity.utils.StringUtils.isBlank(key)) {
					throw new MsgException("0001", ResManager.loadKDString("统计确认发票数据导入--纳税人信息没有对应",
							"ExcelInvoiceUploadHelper_23", "imc-rim-common", new Object[0]));
				}
				String fieldName = ExcelInvoiceImportUtil.invoiceCell2Name(key, type);
				mainInvoice.put(fieldName, value);
				// Together with the loop increment, this skips the value cell so that scanning
				// resumes at the next label.
				i++;
			}
		}
	}

	/**
	 * Deletes the stored file first, then clears both model fields and shows the upload control
	 * again.
	 */
	protected void resetFile() {
		String filePath = (String) this.getView().getModel().getValue(UPLOAD_FILEPATH);
		FileUploadUtils.delete(filePath);

		this.getView().getModel().setValue(UPLOAD_FILENAME, "");
		this.getView().getModel().setValue(UPLOAD_FILEPATH, "");
		this.getView().setVisible(Boolean.FALSE, new String[] { UPLOAD_FILEPANEL });
		this.getView().setVisible(Boolean.TRUE, new String[] { UPLOAD_PANEL });
	}

	/**
	 * Only the first URL is used. The file name is the text after the last '/', so
	 * ".../dir/x.xlsx" gives "x.xlsx", and a URL with no slash is used whole.
	 */
	public void upload(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		if (urls.length > 0) {
			String url = (String) urls[0];

			this.getView().setVisible(Boolean.TRUE, new String[] { UPLOAD_FILEPANEL });
			this.getView().setVisible(Boolean.FALSE, new String[] { UPLOAD_PANEL });

			this.getModel().setValue(UPLOAD_FILENAME, url.substring(url.lastIndexOf('/') + 1));
			this.getModel().setValue(UPLOAD_FILEPATH, url);
		}
	}

}
