/*
 * Runs the scheduled download of input invoices under a cluster-wide lock. It reads pending log
 * ids from a cache and splits the logs into two sets. Logs that must be downloaded directly have
 * no task number, or a dkType other than 4 together with an inout other than 7 or 8. For the
 * remaining logs, the batch numbers are queried per e-invoice client. Logs still in the accepting
 * state ("01") only get a description update, and all others are downloaded. Every download goes
 * through batchDown, which loads the full logs. downInvoice then runs one InvoiceDownServiceTask
 * per tax number, inline or on a fixed pool.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 *
 * 下载发票数据定时任务
 *
 */
public class InputDownloadTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(InputDownloadTask.class);
	private static final String CONFIG_KEY = "inoutput_down_size";

	/**
	 * Read once when the class loads, with 8 as the fallback.
	 */
	private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(8, "rim_sch", "inoutput_down_pool_size");
	private static ThreadPool threadPool=ThreadPools.newFixedThreadPool("InputOutputDownloadTask",THREADPOOL_SIZE);

	static{
		LOGGER.info("下载发票初始化线程池:{}",THREADPOOL_SIZE);
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		LOGGER.info("下载进项发票数据定时任务执行开始... ");
		long start = System.currentTimeMillis();
		// A run that cannot take the lock does not wait; it logs and returns.
		try (DLock lock = DLock.create("InputDownloadLockTask","InputDownloadLockTask.lock")) {
			if (lock.tryLock()){
				InvoiceDownTaskHelper.putCacheHeadDownload(false);
				// The same pageSize caps the ids read from the cache and is later passed to every
				// InvoiceDownServiceTask.
				int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(900, CONFIG_KEY);
				List<Long> downLogIds = InvoiceDownTaskHelper.getDownIds("invoice_full_down_cache", pageSize);
				batchDownInvoice(downLogIds, requestContext, pageSize);
			} else {
				LOGGER.info("InputDownloadLockTask-Lock");
			}
		}
		long end = System.currentTimeMillis();
		LOGGER.info("下载进项发票数据定时任务执行结束,耗时：" + (end - start));
	}

	/**
	 * Builds one task per tax number rather than per account. Unlike the RPA task, failures are
	 * neither collected nor retried, and the results of futureWait are ignored.
	 */
	private void downInvoice(RequestContext requestContext,DynamicObject[] downLogDynamicObject, int pageSize) {
		if (ObjectUtils.isEmpty(downLogDynamicObject)) {
			return;
		}
		String isSinglethread = RimConfigUtils.getConfig("rim_deduction","down_singlethread");
		List<DynamicObject> downLogList = new ArrayList(Arrays.asList(downLogDynamicObject));
		// Logs with an empty tax_no are dropped and are not downloaded.
		Map<String, List<DynamicObject>> logGroupMap = downLogList.stream().filter(s -> StringUtils.isNotEmpty(s.getString("tax_no")))
				.collect(Collectors.groupingBy(s -> s.getString("tax_no")));
		if (CollectionUtils.isEmpty(logGroupMap)) {
			return;
		}
		Set<Map.Entry<String, List<DynamicObject>>> entrySet = logGroupMap.entrySet();
		List<Future<String>> futureList = new ArrayList<>(8);
		int index = 0;
		for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
			InvoiceDownServiceTask task = new InvoiceDownServiceTask(requestContext,entry.getValue(),pageSize);

			// In single-thread mode, the return value is discarded and exceptions are logged,
			// so one tax number's failure does not stop the others.
			if ("1".equals(isSinglethread)) {
				try {
					task.call();
				} catch (Exception e) {
					LOGGER.error("下载发票失败" + entry.getKey(), e);
				}
			} else {
				futureList.add(threadPool.submit(task));
				index++;
				CommonUtils.futureWait(futureList, THREADPOOL_SIZE,index);
			}
		}
		// After the loop, futureWait is called once more with THREADPOOL_SIZE as the count.
		CommonUtils.futureWait(futureList, THREADPOOL_SIZE,THREADPOOL_SIZE);
	}

	private void batchDownInvoice(List<Long> downLogIds, RequestContext requestContext, int pageSize) {
		if (ObjectUtils.isEmpty(downLogIds)) {
			return;
		}
		QFilter idFilter = new QFilter("id", "in", downLogIds);
		// Only the fields needed for routing are queried. batchDown loads the full log entities
		// later.
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log", "id,tax_no,inout,taskno", idFilter.toArray());
		if (ObjectUtils.isEmpty(collection)) {
			return;
		}
		// Runs only when logs were found, since the two earlier returns skip it.
		InvoiceDownTaskHelper.delayedExecute();
		List<Long> certIdList = new ArrayList<>(8);
		List<DynamicObject> batchList = new ArrayList<>(8);
		// 是否调用新版数电批量查询接口
		for (DynamicObject dynamicObject : collection) {
			String taskno = dynamicObject.getString("taskno");
			if (StringUtils.isEmpty(taskno)) {
				certIdList.add(dynamicObject.getLong("id"));
				continue;
			}
			String taxNo = dynamicObject.getString("tax_no");
			String inout = dynamicObject.getString("inout");
			// dkType is looked up from each row's tax number. For example, a row with a task
			// number, dkType "1" and inout "7" goes to batchList, while the same row with inout
			// "1" is downloaded directly.
			String dkType = DeductionConstant.getDownDkType(taxNo);
			// 目前仅特定条件下才会生成任务编号，特定条件：
			// 特定条件指的是（DkType为4 或 InOut为7/8 的数据），
			// 即全电抵扣或勾选统计类型的数据、主动勾选/取消信息
			if (!"4".equals(dkType) && !"7".equals(inout) && !"8".equals(inout)) {
				certIdList.add(dynamicObject.getLong("id"));
				continue;
			}
			batchList.add(dynamicObject);
		}

		if (!CollectionUtils.isEmpty(certIdList)) {
			// Direct downloads run before any batch-number query.
			batchDown(certIdList.toArray(), requestContext, pageSize);
		}

		// These rows have been routed, so the lists are cleared before the per-client work.
		collection.clear();
		certIdList.clear();

		// key -> 税号 value -> 下载日志
		Map<String, List<DynamicObject>> logGroupMap = batchList.stream().filter(
				s -> StringUtils.isNotEmpty(s.getString("tax_no")))
				.collect(Collectors.groupingBy(s -> s.getString("tax_no")));

		Set<String> taxNos = logGroupMap.keySet();
		
		QFilter qFilter = new QFilter("taxno", "in", taxNos);
		DynamicObjectCollection config = QueryServiceHelper.query("bdm_einvoice_account", "clientid,taxno", qFilter.toArray());
		// If none of the tax numbers has an e-invoice account config, every batchList log is
		// downloaded without querying batch numbers.
		if (CollectionUtils.isEmpty(config)) {
			Object[] ids = batchList.stream().map(s -> s.get("id")).toArray();
			batchDown(ids, requestContext, pageSize);
			return;
		}

		// key -> 数电账号 value -> 配置的税号
		Map<String, List<DynamicObject>> configGroupMap = config.stream().collect(Collectors.groupingBy(s -> s.getString("clientid")));

		// Built once from the org id of the request and shared by every client's queries.
		NewEtaxDeductService service = new NewEtaxDeductService(requestContext.getOrgId());
		for (Map.Entry<String, List<DynamicObject>> entry : configGroupMap.entrySet()) {
			List<DynamicObject> value = entry.getValue();
			// The tax number of the client's first config row is sent for all of that client's
			// batch numbers.
			String taxNo = value.get(0).getString("taxno");

			List<Long> downIds = new ArrayList<>(8);

			// key -> 受理批次号 value -> 下载任务id
			Map<String, Long> taskIdMap = new HashMap<>(8);

			// key -> 下载任务id value -> 受理描述
			Map<Long, String> handlingMap = new HashMap<>(8);
			
			for (DynamicObject dynamicObject : value) {
				String taxno = dynamicObject.getString("taxno");
				// Removing the tax number here leaves logGroupMap holding only tax numbers without
				// a config, and those are downloaded at the end. When two logs share a task
				// number, put keeps only the later id.
				List<DynamicObject> logs = logGroupMap.remove(taxno);
				if (CollectionUtils.isEmpty(logs)) {
					continue;
				}
				logs.forEach(s -> {
					taskIdMap.put(s.getString("taskno"), s.getLong("id"));
				});
			}

			// 根据任务批次号分批查询，默认每批500条
			int batchSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "e_down_batch_size");
			// Batch numbers are queried in chunks, with 500 as the fallback size.
			List<List<String>> lists = ListUtils.splitList(new ArrayList<>(taskIdMap.keySet()), batchSize);
			for (List<String> batchNos : lists) {
				JSONObject paramJson = new JSONObject();
				paramJson.put("taxNo", taxNo);
				paramJson.put("batchNos", batchNos);
				JSONObject batchHadleResult = service.batchTaskHandleQuery(paramJson);
				// A failed query sends every batch number in the chunk to download.
				if (!ResultContant.isSuccess(batchHadleResult)) {
					// 查询失败
					batchNos.forEach(s -> {
						handleBatchResult(downIds, taskIdMap, s);
					});
					continue;
				}

				JSONArray data = batchHadleResult.getJSONArray("data");
				if (CollectionUtils.isEmpty(data)) {
					// 如果批次号查询不到，同样走下载流程
					batchNos.forEach(s -> {
						handleBatchResult(downIds, taskIdMap, s);
					});
					continue;
				}
				for (int i = 0; i < data.size(); i++) {
					JSONObject batchRtn = data.getJSONObject(i);
					// 只有状态是受理中特殊处理
					if ("01".equals(batchRtn.getString("status"))) {
						// The id is removed from taskIdMap so that it is not downloaded later in
						// this run, and it is mapped to the returned description.
						handlingMap.put(taskIdMap.remove(batchRtn.getString("batchNo")), batchRtn.getString("description"));
					} else {
						// 除受理中 状态其他状态 批次号即使查询出来也走下载
						handleBatchResult(downIds, taskIdMap, batchRtn.getString("batchNo"));
					}
				}
			}

			// Descriptions are saved before this client's downloads start.
			updateHandingDescription(handlingMap);

			// Ids of batch numbers the query did not return are also added to the download list.
			if (!CollectionUtils.isEmpty(taskIdMap)) {
				// Ids left in taskIdMap are batch numbers that no query returned.
				downIds.addAll(taskIdMap.values());
			}

			if (!CollectionUtils.isEmpty(downIds)) {
				batchDown(downIds.toArray(), requestContext, pageSize);
			}
		}

		// Holds tax numbers that had logs in batchList but no matching config row.
		if (!CollectionUtils.isEmpty(logGroupMap)) {
			List<Long> downIds = new ArrayList<>(8);
			logGroupMap.values().forEach(list -> {
				if (!CollectionUtils.isEmpty(list)) {
					list.forEach(dynamicObject -> {
						downIds.add(dynamicObject.getLong("id"));
					});
				}
			});
			batchDown(downIds.toArray(), requestContext, pageSize);
		}
	}

	/**
	 * Only logs whose gov_status is "2" or "6" are changed. The description is cut to its first
	 * 100 characters and modifytime is set to now. Nothing is saved when no log qualifies.
	 */
	private void updateHandingDescription(Map<Long, String> handlingMap) {
		if (!ObjectUtils.isEmpty(handlingMap)) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_log");
			DynamicObject[] downLogs = BusinessDataServiceHelper.load(handlingMap.keySet().toArray(), mainEntityType);
			List<DynamicObject> updateLogs = new ArrayList<>(8);
			for (DynamicObject dynamicObject : downLogs) {
				// 仅更新状态为2或6的日志
				String govStatus = dynamicObject.getString("gov_status");
				if ("2".equals(govStatus) || "6".equals(govStatus)) {
					dynamicObject.set("modifytime", new Date());
					dynamicObject.set("description", StringUtils.substring(handlingMap.get(dynamicObject.getLong("id")), 0, 100));
					updateLogs.add(dynamicObject);
				}
			}
			if (!CollectionUtils.isEmpty(updateLogs)) {
				SaveServiceHelper.save(updateLogs.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * Does nothing for an empty id array. Otherwise it loads the full log entities and passes them
	 * to downInvoice.
	 */
	private void batchDown(Object[] ids, RequestContext requestContext, int pageSize) {
		if (ObjectUtils.isEmpty(ids)) {
			return;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_log");
		DynamicObject[] downLogs = BusinessDataServiceHelper.load(ids, mainEntityType);
		downInvoice(requestContext, downLogs, pageSize);
	}

	private void handleBatchResult(List<Long> downIds, Map<String, Long> taskIdMap, String batchNo) {
		if (downIds == null || taskIdMap == null || StringUtils.isEmpty(batchNo)) {
			return;
		}
		// remove moves each id out of taskIdMap, so an id is added once even if it is also reached
		// in the leftover step. Batch numbers not in the map add nothing.
		Long id = taskIdMap.remove(batchNo);
		if (id != null) {
			downIds.add(id);
		}
	}

}
