/*
 * Backs a list of pending history-sync rows. An uploaded JSON file fills the rim_his_sync_data
 * table, and toolbar buttons start, stop, show progress for or reset the sync of those rows. Start
 * runs under a distributed lock: it first drains bill rows (type 1) one by one, then invoice rows
 * (type 2) grouped by client, each batch being up to 300 pending rows from getData. Progress and
 * the stop request pass through the shared cache: setMsg writes a timestamped message that showMsg
 * displays, and the stop key is checked before each bill row and each invoice batch, ending the
 * run by throwing.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 历史同步数据列表
 */
public class HisSyncDataListPlugin extends AbstractListPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(HisSyncDataListPlugin.class);

    /**
     * Row type codes: 1 marks a row with an expense id, synced per bill; 2 marks a row with no
     * expense id, synced by serial number.
     */
    private String type_bill = "1";
    private String type_invoice = "2";

    /**
     * Row status codes as the code uses them: 0 is pending and the only status getData fetches, 1
     * is processed, 2 is failed.
     */
    private String status0 = "0";
    private String status1 = "1";
    private String status2 = "2";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Shows the last cached progress message when the list opens.
        showMsg();
    }

    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = this.getControl("toolbarap");
        // The same toolbar takes the JSON upload and routes button clicks to itemClick.
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is read; it is decoded as UTF-8 and parsed as a JSON array
        // of objects with expenseId, clientId and serialNo.
        byte[] bytes = FileUtils.getAttachmentByte(urls[0].toString());
        String json = null;
        try {
            json = new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e1) {
        }
        JSONArray array = JSONArray.parseArray(json);
        List<DynamicObject> list = new ArrayList<>(1000);
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String expenseid = obj.getString("expenseId");
            String clientid = obj.getString("clientId");
            String serialNo = obj.getString("serialNo");
            // A row needs a client id plus at least one of expense id or serial number; rows
            // without them are dropped without notice.
            if (StringUtils.isEmpty(clientid)) {
                continue;
            }
            if (StringUtils.isEmpty(expenseid) && StringUtils.isEmpty(serialNo)) {
                continue;
            }
            DynamicObject dobject = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_data");
            dobject.set("clientid", clientid);
            dobject.set("expenseid", expenseid);
            dobject.set("serialno", serialNo);
            dobject.set("status", status0);
            // An expense id makes the row a bill. For example, {clientId:c1, serialNo:s1} with no
            // expenseId becomes type 2, while a row with expenseId e1 becomes type 1 whatever its
            // serial number.
            if (StringUtils.isEmpty(expenseid)) {
                dobject.set("type", type_invoice);
            } else {
                dobject.set("type", type_bill);
            }
            dobject.set("modifydatefield", new Date());
            list.add(dobject);
        }
        // All kept rows are saved in one call, and only then is the uploaded file removed from the
        // attachment store.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        FileService service = FileServiceFactory.getAttachmentFileService();
        service.delete(urls[0].toString());
        this.getView().showTipNotification(ResManager.loadKDString("成功", "HisSyncDataListPlugin_0", "imc-rim-formplugin"));

    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        // The literal is the receiver of startsWith, so this branch runs for any item key that is
        // a prefix of "start", "start" itself included.
        if ("start".startsWith(evt.getItemKey())) {
            // The lock stops two start clicks from running at once. If tryLock fails, the run is
            // skipped but the list is still refreshed. Try-with-resources releases the lock even
            // when a stop ends the run by exception.
            try (DLock lock = DLock.create("HisSyncDataListPlugin", "HisSyncDataListPlugin")) {
                if (lock.tryLock()) {
                    // Clears any earlier stop request so this run is not aborted straight away.
                    CacheHelper.remove("HisSyncDataListPlugin");
                    int times = 0;
                    int count = 1;
                    // Each pass handles one batch of up to 300 pending rows. The rows it updates
                    // leave status 0, so the next query returns the next batch. The loop ends on
                    // an empty batch or after 1000 passes, that is, at most 300000 rows per type.
                    while (times++ < 1000 && count > 0) {
                        count = sync(type_bill);
                    }
                    times = 0;
                    count = 1;
                    while (times++ < 1000 && count > 0) {
                        count = sync(type_invoice);
                    }
                    // Reached only if no stop was requested, since a stop throws past this line.
                    setMsg(ResManager.loadKDString("处理完成", "HisSyncDataListPlugin_1", "imc-rim-formplugin"));
                }
            }
            refresh();
        }
        if ("stop".startsWith(evt.getItemKey())) {
            setMsg(ResManager.loadKDString("停止操作", "HisSyncDataListPlugin_2", "imc-rim-formplugin"));
            // The stop flag is cached for 600 of CacheHelper's expiry units, and syncBill and
            // syncSerial check it before each row or batch.
            CacheHelper.put("HisSyncDataListPlugin", "stop", 600);
        }
        if ("showmsg".equals(evt.getItemKey())) {
            showMsg();
            refresh();
        }
        if ("reset".equals(evt.getItemKey())) {
            // Reset puts the selected rows back to pending, so the next start run fetches them
            // again.
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            if (selectCollection.size() > 0) {
                DynamicObject[] dataList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("rim_his_sync_data"));
                for (DynamicObject obj : dataList) {
                    // Rows that are already pending keep their modify date, yet the whole
                    // selection is saved.
                    if (!status0.equals(obj.get("status"))) {
                        obj.set("status", status0);
                        obj.set("modifydatefield", new Date());
                    }
                }

                SaveServiceHelper.save(dataList);
                refresh();
            }
        }

    }

    private void refresh() {
        BillList billlist = this.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

    /**
     * Returns the number of rows fetched, not the number actually synced, so the caller's loop
     * stops only on an empty query result or at the pass limit.
     */
    private int sync(String type) {
        DynamicObjectCollection collect = getData(type);
        if (collect == null || collect.isEmpty()) {
            return 0;
        }
        if (type_bill.equals(type)) {
            for (DynamicObject obj : collect) {
                syncBill(obj.getLong("id"));
            }
            // Called once per bill batch, after all of its rows have been handled.
            FileHandleService.startDownAwsFile("0");
        } else {
            List<Long> id = new ArrayList<>(10);
            for (DynamicObject obj : collect) {
                id.add(obj.getLong("id"));
            }
            syncSerial(id);
        }
        return collect.size();
    }

    private void syncBill(Long id) {

        // The stop check runs before every bill row, so a stop takes effect between rows, never in
        // the middle of one.
        if ("stop".equals(CacheHelper.get("HisSyncDataListPlugin"))) {
            setMsg(ResManager.loadKDString("强制停止", "HisSyncDataListPlugin_3", "imc-rim-formplugin"));
            throw new KDException(
                    new ErrorCode("1001", ResManager.loadKDString("强制停止", "HisSyncDataListPlugin_3", "imc-rim-formplugin")));
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "rim_his_sync_data");
        // The row is reloaded and skipped unless it is still pending, so a row changed since the
        // batch query is not synced again.
        if (!isContinue(obj)) {
            return;
        }
        // Each row gets its own new transaction, separate from the other rows in the batch.
        try (TXHandle h = TX.requiresNew()) {
            try {
                setMsg(String.format(ResManager.loadKDString("正在处理单据“%s”。", "HisSyncDataListPlugin_4", "imc-rim-formplugin"), obj.getString("expenseid")));
                int count = InvoiceHisDataSyncService.syncExpenseInfo(null, obj.getString("clientid"), obj.getString("expenseid"), null);
                obj.set("count", count);
                obj.set("status", status1);
            } catch (KDBizException e) {
                // Error code 9996 counts as processed: the expense's relation rows are removed
                // through deleteExpense and the row is closed with count 0. Any other business
                // error marks the row as failed.
                if ("9996".equals(e.getErrorCode().getCode())) {
                    deleteExpense(obj.getString("expenseid"));
                    obj.set("count", 0);
                    obj.set("status", status1);
                } else {
                    obj.set("status", status2);
                }
            } catch (Throwable e) {
                logger.info("单据同步处理失败{}", obj.getString("expenseid"));
                obj.set("status", status2);
            }
            // The row is saved in every outcome, so it leaves status 0 and later getData calls
            // skip it.
            obj.set("modifydatefield", new Date());
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }

    /**
     * Removes the relation rows of one expense that carry the INVOICE_SAVE_FROM_VALUE resource,
     * then passes their serial numbers to ExpenseService.updateInvoiceMain with that same resource
     * value.
     */
    private void deleteExpense(String expenseId) {
        logger.info("单据同步发票不存在，删除单据{}", expenseId);
        QFilter resourceFilet1 = new QFilter("resource", "=", InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE);
        QFilter resourceFilet2 = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "id,serial_no", new QFilter[]{resourceFilet1, resourceFilet2});
        // Ids and serial numbers are gathered in the same pass; an empty query result gives empty
        // lists to both the delete and the update.
        List<Object> deletList = new ArrayList<>(collect.size());
        List<String> serialList = new ArrayList<>(collect.size());
        for (DynamicObject object : collect) {
            deletList.add(object.get("id"));
            serialList.add(object.getString("serial_no"));
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"), deletList.toArray());
        ExpenseService expenseService = new ExpenseService();
        expenseService.updateInvoiceMain(serialList, null, InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE);
    }

    /**
     * The batch is sent once per client id of its rows. Rows are marked synced with
     * count 1 before the remote call. If that call throws, the save is never reached and the rows
     * stay pending.
     */
    private void syncSerial(List<Long> idList) {
        if ("stop".equals(CacheHelper.get("HisSyncDataListPlugin"))) {
            setMsg(ResManager.loadKDString("强制停止", "HisSyncDataListPlugin_3", "imc-rim-formplugin"));
            throw new KDException(
                    new ErrorCode("1001", ResManager.loadKDString("强制停止", "HisSyncDataListPlugin_3", "imc-rim-formplugin")));
        }
        try (TXHandle h = TX.requiresNew()) {
            DynamicObject[] dataList = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_his_sync_data"));
            Map<String, JSONArray> clientSerials = new LinkedHashMap<>(4);

            for (DynamicObject obj : dataList) {
                // Serial numbers are grouped by client in first-seen order: rows (A,s1), (B,s2),
                // (A,s3) give A=[s1,s3] and B=[s2], so two service calls.
                clientSerials.computeIfAbsent(obj.getString("clientid"), k -> new JSONArray()).add(obj.get("serialno"));
                obj.set("status", status1);
                obj.set("count", 1);
                obj.set("modifydatefield", new Date());
            }
            setMsg(ResManager.loadKDString("发票同步中。", "HisSyncDataListPlugin_5", "imc-rim-formplugin"));
            for (Map.Entry<String, JSONArray> entry : clientSerials.entrySet()) {
                InvoiceHisDataSyncService.syncExpenseInfo(null, entry.getKey(), null, entry.getValue());
            }
            SaveServiceHelper.save(dataList);
        }
    }

    private boolean isContinue(DynamicObject obj) {
        // Compares the raw status value; only the exact string "0" counts as pending.
        return status0.equals(obj.get("status"));
    }

    private DynamicObjectCollection getData(String type) {
        QFilter filter1 = new QFilter("type", "=", type);
        QFilter filter2 = new QFilter("status", "=", status0);
        // Fetches at most 300 pending rows of one type, ordered by modify date; uploaded and reset
        // rows get the current time as their modify date.
        return QueryServiceHelper.query("rim_his_sync_data", "clientid,expenseid,serialno,id,status,type",
                new QFilter[]{filter1, filter2}, "modifydatefield", 300);
    }

    private void setMsg(String msg) {
        // The message is prefixed with the current time in yyyy-MM-dd HH:mm:ss form, with no
        // separator, and is cached for 100 of CacheHelper's expiry units.
        CacheHelper.put("HisSyncDataListPlugin-msg", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss") + msg, 100);
    }

    private void showMsg() {
        String msg = CacheHelper.get("HisSyncDataListPlugin-msg");
        // Nothing is shown when the cached message has expired or was never set.
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg, 10000);
        }
    }

}
