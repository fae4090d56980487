/*
 * Splits cached lists of download IDs into pages and builds the caches that feed full invoice
 * downloads. A list is stored as a JSON array under a cache key. The paging methods take the first
 * pageSize IDs and write the remainder back with a time-to-live taken from config, or remove the
 * key once the remainder fits in one page, so the next run starts again. putCacheHeadDownload runs
 * under a distributed lock and fills the certificate and RPA cache keys from rim_down_log.
 * delayedExecute adds a random pause before scheduled work.
 */
package kd.imc.rim.schedule.invoicedownload.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.schedule.invoicedownload.task.TableHeadApplyTask;

public class InvoiceDownTaskHelper {

    private static final Log LOGGER = LogFactory.getLog(TableHeadApplyTask.class);

    /**
     * Default look-back in days for the rim_down_log query when inoutput_down_dates is not
     * configured.
     */
    private static final Integer MAX_INPUT_DOWN_DEAL_DATE = 60;

    private static final String CONFIG_INPUT_DOWN_KEY = "inoutput_down_dates";

    /**
     * 存证下载
     */
    public static DynamicObject[] getDownDynamicObject(String entity, List<Long> idList, int pageSize, String cacheKey){
        // A null or empty idList returns this empty array and leaves the cache untouched.
        DynamicObject[] downInitDynamicObjects = new DynamicObject[0];
        if (!CollectionUtils.isEmpty(idList)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
            // 缓存满足下载数量
            if (idList.size() <= pageSize) {
                downInitDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(),
                        mainEntityType);
                // 本次下载后，清除key，重新判断初始化下载
                CacheHelper.remove(cacheKey);
            } else {
                // The page is copied out of the subList view first, because removeAll on idList
                // would otherwise modify the list backing that view. Example: with 700 IDs and a
                // pageSize of 300, the first 300 are loaded and the other 400 are written back.
                List<Long> downIdList = new ArrayList<Long>(idList.subList(0, pageSize));
                downInitDynamicObjects = BusinessDataServiceHelper.load(downIdList.toArray(),
                        mainEntityType);
                // removeAll works by value, so any later duplicates of a page ID are dropped as
                // well.
                idList.removeAll(downIdList);
                // 缓存配置时间
                int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24,cacheKey + "_hours");
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(idList),
                        3600 * maxHours);
            }
        }
        return downInitDynamicObjects;
    }

    /**
     * Same paging as getDownDynamicObject, but it returns the IDs of the page without loading the
     * entities.
     */
    public static List<Long> getDownIds(String cacheKey, int pageSize) {
        List<Long> idList = getDownIds(cacheKey);
        // 缓存满足下载数量
        if (!CollectionUtils.isEmpty(idList)){
            if (idList.size() <= pageSize) {
                CacheHelper.remove(cacheKey);
            }else {
                List<Long> downIdList = new ArrayList<Long>(idList.subList(0, pageSize));
                idList.removeAll(downIdList);

                // 缓存配置时间
                int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24,cacheKey + "_hours");
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(idList),
                        3600 * maxHours);

                // The caller receives only the page copy, while the cache now holds the remainder.
                idList = downIdList;
            }
        }
        return idList;
    }

    public static List<Long> getDownIds(String cacheKey) {

        // A missing or empty cache entry gives an immutable empty list, so the log line reports 0.
        String cache = CacheHelper.get(cacheKey);
        List<Long> idList = Collections.emptyList();
        if (!StringUtils.isEmpty(cache)) {
            idList = SerializationUtils.fromJsonStringToList(cache, Long.class);
        }
        LOGGER.info("{}剩余下载数量:{}", cacheKey, idList.size());
        return idList;
    }

    /**
     * 获取存证下载的数据
     * @param isAll 是否同时写入rpa下载缓存
     */
    public static void putCacheHeadDownload(boolean isAll) {
        // 默认60天下载
        DLock lock = DLock.create("InputDownCacheBatchNoTask","InputDownCacheBatchNoTask.lock");
        try {
            // Non-blocking: if another node holds the lock, this call only logs and returns.
            if (lock.tryLock()) {
                // 存证下载
                String cacheCert = CacheHelper.get("invoice_full_down_cache");
                String cacheRpa = CacheHelper.get("invoice_full_down_rpa_cache");
                // The rebuild runs when at least one of the two keys is empty. A key that still
                // has content is never overwritten below.
                if (StringUtils.isEmpty(cacheCert) || StringUtils.isEmpty(cacheRpa)) {
                    int maxDownDates = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_INPUT_DOWN_DEAL_DATE,
                            CONFIG_INPUT_DOWN_KEY);
                    // With the default of 60, this is the start of the day 60 days before today.
                    Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDownDates));

                    QFilter dateFilter = new QFilter("createtime", ">=", maxDate);
                    QFilter verifyStatus = new QFilter("gov_status","in",InvoiceDownloadConstant.ALLOW_DOWN_STATUS);
                    DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                            "rim_down_log", "id,tax_no,inout", new QFilter[]{verifyStatus, dateFilter});

                    if (!CollectionUtils.isEmpty(dynamicObjectCollection)){
                        // Sets drop duplicate IDs before they are serialised.
                        Set<Long> certIdList = Sets.newHashSet();
                        Set<Long> rpaIdList = Sets.newHashSet();
                        for (DynamicObject dynamicObject : dynamicObjectCollection) {
                            String taxNo = dynamicObject.getString("tax_no");
                            String inout = dynamicObject.getString("inout");
                            String dkType = DeductionConstant.getDkType(taxNo);
                            dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
                            // Rows go to the certificate set unless dkType (after
                            // convertLqCollect) is "4", inout is "1" or "2", and isSyncDown is
                            // true for the tax number. Only rows meeting all three conditions go
                            // to the RPA set.
                            if (!"4".equals(dkType)) {
                                // 存证下载
                                certIdList.add(dynamicObject.getLong("id"));
                            } else {
                                if (!"1".equals(inout) && !"2".equals(inout)) {
                                    certIdList.add(dynamicObject.getLong("id"));
                                } else {
                                    // 同步下载
                                    if (!InvoiceDownloadConstant.isSyncDown(taxNo)) {
                                        certIdList.add(dynamicObject.getLong("id"));
                                    }else{
                                        // rpa下载
                                        rpaIdList.add(dynamicObject.getLong("id"));
                                    }
                                }
                            }
                        }

                        // 存证下载，如果缓存为空，写入缓存
                        if (StringUtils.isEmpty(cacheCert) && !CollectionUtils.isEmpty(certIdList)) {
                            // TTL defaults to 36 hours, which is 129600 seconds.
                            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(36,
                                    "invoice_full_down_cache_hours");
                            CacheHelper.put("invoice_full_down_cache",
                                    SerializationUtils.toJsonString(certIdList),
                                    maxHours * 60 * 60);
                        }

                        // rpa，如果缓存为空，写入缓存
                        if (StringUtils.isEmpty(cacheRpa) && !CollectionUtils.isEmpty(rpaIdList) && isAll) {
                            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(36,
                                    "invoice_full_down_rpa_cache_hours");
                            CacheHelper.put("invoice_full_down_rpa_cache",
                                    SerializationUtils.toJsonString(rpaIdList),
                                    maxHours * 60 * 60);
                        }
                    }
                }
            }else{
                LOGGER.info("InputDownCacheBatchNoTask-Lock");
            }

        } finally {
            // close runs in every case, whether or not tryLock succeeded.
            if (lock != null) {
                lock.close();
            }
        }
    }

    /**
     * 延迟执行
     */
    public static void delayedExecute() {
        try {
            // Bound in milliseconds, default 10000. A configured value below 1 is replaced by 30.
            int bound = InvoiceDownloadConstant.getPageSizeFromConfig(10 * 1000, "down_delayed_time");
            if (bound < 1) {
                bound = 30;
            }
            int delay = UUID.getOneRandom(bound);
            LOGGER.info("Schedule delayed Execute: {} ms", delay);
            // Sleeps a random time under the bound. Any exception is swallowed and the caller
            // carries on; an interruption is kept on the thread.
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
        }
    }
}
