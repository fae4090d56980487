/*
 * Pulls the tax blacklist page by page from the cloud tax_blacklist interface, 500 rows a page,
 * and applies each row to rim_tax_blacklist by tax number: status "0" deletes and any other status
 * inserts or updates. Paging stops at the first page with fewer than 500 rows. Only after every
 * page succeeds is imc_config group rim_syn_taxblacklist, key updatetime, set to the current date.
 * A failed call returns -1 and leaves that date unchanged, while rows from earlier pages stay
 * saved.
 */
package kd.imc.rim.common.service;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 税务黑名单同步：分页拉取黑名单（syncFlag FULL 全量 / INCR 按 syncStartDate~syncEndDate 增量），
 * 存入 rim_tax_blacklist（状态0的为移出名单，删除），全部成功后把参数 rim_syn_taxblacklist.updatetime 记为当天
 */
public class TaxBlacklistSynService {

    private static final Log LOGGER = LogFactory.getLog(TaxBlacklistSynService.class);

    private static final int PAGE_SIZE = 500;

    /**
     * 返回同步的条数，调用失败返回-1
     */
    public int startSyn(Map<String, Object> params) {
        // pageSize and pageNo are added to this object as the paging of each request.
        JSONObject param = new JSONObject(params);
        param.put("pageSize", PAGE_SIZE);
        AwsFpyService service = AwsFpyService.newInstance();
        int count = 0;
        for (int pageNo = 1; ; pageNo++) {
            param.put("pageNo", pageNo);
            JSONObject result = service.postAppJson("tax_blacklist", RequestContext.get().getOrgId(), param);
            // A failure on any page returns -1 at once; rows saved from earlier pages are not
            // undone.
            if (!ResultContant.isSuccess(result)) {
                LOGGER.info("同步税务黑名单失败" + result);
                return -1;
            }
            // The FULL clear runs only once, after the first page comes back successfully, so a
            // failed first call never reaches it.
            if (pageNo == 1 && "FULL".equals(param.getString("syncFlag"))) {
                DeleteServiceHelper.delete("rim_tax_blacklist", null);
            }
            JSONArray list = result.getJSONObject("data").getJSONArray("list");
            for (int i = 0; i < list.size(); i++) {
                saveRow(list.getJSONObject(i));
            }
            count += list.size();
            // A page of exactly 500 triggers one more request. Example: 1000 rows are fetched as
            // pages of 500, 500 and 0, giving a count of 1000, which includes rows that were
            // deleted.
            if (list.size() < PAGE_SIZE) {
                break;
            }
        }
        // Loads the config row, or creates it below if it is missing, so one row per group and key
        // is updated.
        DynamicObject updateTime = BusinessDataServiceHelper.loadSingle("imc_config", "value", new QFilter[]{
                new QFilter("group", "=", "rim_syn_taxblacklist"), new QFilter("key", "=", "updatetime")});
        if (updateTime == null) {
            updateTime = BusinessDataServiceHelper.newDynamicObject("imc_config");
            updateTime.set("group", "rim_syn_taxblacklist");
            updateTime.set("key", "updatetime");
        }
        updateTime.set("value", DateUtils.format(new Date()));
        SaveServiceHelper.save(new DynamicObject[]{updateTime});
        LOGGER.info("同步税务黑名单" + count + "条");
        return count;
    }

    private static void saveRow(JSONObject row) {
        QFilter taxNo = new QFilter("tax_no", "=", row.getString("taxNo"));
        // Status "0" removes every row with this tax number and saves nothing.
        if ("0".equals(row.getString("status"))) {
            DeleteServiceHelper.delete("rim_tax_blacklist", taxNo.toArray());
            return;
        }
        // Updates the row for this tax number; tax_no is set only when a new row is created.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("rim_tax_blacklist", "id,tax_no,name,reason,update_date",
                taxNo.toArray());
        if (saved == null) {
            saved = BusinessDataServiceHelper.newDynamicObject("rim_tax_blacklist");
            saved.set("tax_no", row.getString("taxNo"));
        }
        saved.set("name", row.getString("name"));
        saved.set("reason", row.getString("reason"));
        saved.set("update_date", row.getDate("updateDate"));
        SaveServiceHelper.save(new DynamicObject[]{saved});
    }
}
