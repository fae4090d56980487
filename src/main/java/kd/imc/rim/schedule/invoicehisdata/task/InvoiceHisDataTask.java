/*
 * Downloads one client's historical invoices in a worker: it pages through the remote
 * query_invoice interface and saves each invoice through a save service chosen by its type. A
 * per-client progress record (start/end time, status, count, last page) is kept and written into
 * the shared "rim_history_data" cache under client_id when the loop ends. Status stays 2 if a page
 * request fails and becomes 3 once an empty page marks the end. The returned code is 0000 on
 * success, 0002 on failure and 0001 when no record was given.
 */
package kd.imc.rim.schedule.invoicehisdata.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

public class InvoiceHisDataTask implements Callable<JSONObject> {

	private static Log LOGGER = LogFactory.getLog(InvoiceHisDataTask.class);

	private RequestContext ctx;

	private DynamicObject loadObject;

	public InvoiceHisDataTask(RequestContext ctx, DynamicObject loadObject) {
		this.ctx = ctx;
		this.loadObject = loadObject;
	}

	@Override
	public JSONObject call() throws Exception {
		if (loadObject == null) {
			return ResultContant.createJSONObject("0001", ResManager.loadKDString("数据为空", "InvoiceHisDataTask_0", "imc-rim-formplugin", new Object[0]));
		}
		// Installs the submitter's request context on the thread that runs call, so the token,
		// query and save calls below run with that context.
		RequestContext.copyAndSet(ctx);
		Boolean isSuccess = Boolean.TRUE;
		JSONObject cacheResult = new JSONObject(); 
		String clientid = loadObject.getString("client_id");
		DynamicObject org = (DynamicObject) loadObject.get("org");
		Long orgId = org.getLong("id");
		AwsFpyService service = AwsFpyService.newInstance();
		// 获取token
		String token = service.getAccessToken(orgId);
		// 查询数据接口
		String url = service.getUrl("query_invoice", token);
		// pageNo is incremented before each request, so the first page asked for is 1. For pages
		// of 300, 300 and 120 followed by an empty page, count ends at 720 and pageNo at 3,
		// because the empty page breaks before they are updated.
		int pageNo = 0;
		int total = 0;
		cacheResult.put("start_time", new Date());
		cacheResult.put("status", 2);
		String today = DateUtils.format(new Date(), "yyyy-MM-dd");
		while (true) {
			pageNo += 1;
			// Each request asks for 300 invoices with today's date as startTime; the plain JSON is
			// encrypted with the access token before it is posted.
			String content = "{\"pageSize\":300,\"pageNo\":" + pageNo + ",\"startTime\":\"" + today + "\"}";
			LOGGER.info("下载历史发票" + clientid + content);
			content = service.encrypt(content, token);
			JSONObject result = service.postAppJson(url, content);
			if (!ResultContant.isSuccess(result)) {
				LOGGER.info("下载历史发票失败" + result);
				// A failed page ends the loop with status still 2. Invoices saved from earlier
				// pages are kept, and count reflects only those pages.
				isSuccess = Boolean.FALSE;
				cacheResult.put("end_time", new Date());
				break;// 任务执行失败，直接结束
			}
			JSONArray data = result.getJSONArray("data");
			if (data == null || data.isEmpty()) {
				// 查询结束
				cacheResult.put("end_time", new Date());
				cacheResult.put("status", 3);
				break;
			}
			total += data.size();
			for (int i = 0; i < data.size(); i++) {
				JSONObject invoice = data.getJSONObject(i);
				invoice.put("org_id", orgId); // 保证组织id一定是orgId
				String invoiceType = invoice.getString("invoiceType");
				// An invoice type with no matching save service gives null; that invoice is logged
				// and skipped, and the rest of the page is still saved.
				InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType);
				if (saveService != null) {
					saveService.notOverrideOrg(invoice);
					saveService.save(invoice);
				} else {
					LOGGER.info("下载历史发票类型错误" + invoice);
				}
			}
			cacheResult.put("count", total);
			cacheResult.put("pageNo", pageNo);
		}
		String cache =   CacheHelper.get("rim_history_data");	 
		JSONObject cacheData = new JSONObject();
		// Entries for other clients are kept: the cache is read once the loop has ended, and only
		// this client's key is replaced.
		if(cache != null) {
			cacheData = JSONObject.parseObject(cache);
		} 
		cacheData.put(clientid, cacheResult);
		CacheHelper.put("rim_history_data",cacheData.toJSONString(), 8640000); 
		return isSuccess ? ResultContant.createJSONObject("0000", ResManager.loadKDString("下载发票数据成功。", "InvoiceHisDataTask_1", "imc-rim-formplugin", new Object[0]))
				: ResultContant.createJSONObject("0002", ResManager.loadKDString("下载发票数据失败", "InvoiceHisDataTask_2", "imc-rim-formplugin", new Object[0]));
	}

}
