/*
 * Runs after an upgrade's SQL step to migrate function-permission items for the rim module. It
 * builds a fixed table of mapping rows and hands the table, with a shared StringBuilder, to the
 * platform's appendPermItemAuthUpgrade method found by reflection. When that method is absent, it
 * falls back to RimPermissonTransferUpgradeUtil. The returned PermResult decides success, and on
 * failure the StringBuilder's text becomes the error info. Any throwable is caught, logged and
 * reported as a failed result.
 */
package kd.imc.rim.upgrade;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

/**
 * @Description :权限迁移
 */
public class RimPermissonTransferUpgradeImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(RimPermissonTransferUpgradeImpl.class);

    /**
     *执行升级
     *
     * @param ver 版本
     * @param iteration 迭代
     * @param dbKey 数据库标识
     * @param sqlFileName SQL文件名
     * @return 升级结果
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before any work, so it stays "warning" on the success, failure and
        // exception paths alike.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【权限迁移】升级开始", "RimPermissonTransferUpgradeImpl_1", "imc-rim-formplugin", new Object[0]));

            //【数字】-【功能权限点】应用权限项、方案和分配信息迁移
            Long[] arr =  new Long[0];
            // Each row pairs a form key and permission item id with a second form key and
            // permission item id, plus an empty Long array. The rows are passed unchanged to
            // whichever migration runs. The list is presized to 200 but holds 14 rows.
            List <Object[]> perItem2NewMapList = new ArrayList<>(200);
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_invoice", "4XHZEMD6GM0=", arr });//发票查验
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_invoice", "4XHZN0MRD2RI", arr });
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_invoice", "4XI+2KABPSE7", arr });
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_invoice", "4XI+65QZEGGD", arr });//发票签收
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_agric_down", "4XI/A6VQ8=6J", arr }); //农产品下载权限
            perItem2NewMapList.add(new Object[] { "rim_invoice",  "23+Y3P5F6LEE",  "rim_invoice", "4XIC9/G1M+EX", arr });//出口退税
            perItem2NewMapList.add(new Object[] { "rim_invoice",  "23+Y3P5F6LEE",  "rim_invoice", "4XIC=U3/INF=", arr });
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_personticket_query", "54YJBZIU03ZK", arr }); //发票信息汇总表查询
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_invoice_dudect", "569P=2IDUHQQ", arr });   //符合抵扣条件查询
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_invoice_dudect", "569PHMI25N/+", arr });
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_agric_down", RimPermItemEnum.ITEM_VIEW.getPermId(), arr }); //农产品下载权限
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_inv_sign_by_expense", RimPermItemEnum.ITEM_VIEW.getPermId(), arr });//用户自行签收(业务)
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_invoice_query_main", "569Q=I=NFZWA", arr });//取票信息查询凭证
            perItem2NewMapList.add(new Object[] { "rim_invoice",  RimPermItemEnum.ITEM_VIEW.getPermId(),  "rim_tax_recorded_list", RimPermItemEnum.ITEM_VIEW.getPermId(), arr });//已存在的进销项发票

            //权限迁移
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult;
            // Only NoSuchMethodException leads to the local fallback. Errors from newInstance or
            // from the invoked method itself go to the outer catch and fail the upgrade.
            try{
                //优先通过反射调用平台的权限迁移方法
                Method method = PermissionServiceHelper.class.getMethod("appendPermItemAuthUpgrade",List.class, StringBuilder.class);
                // An instance is created only to satisfy invoke. The reflected call fills
                // pProcessInfo with its processing text.
                upgradeResult =(PermResult) method.invoke(PermissionServiceHelper.class.newInstance(), perItem2NewMapList, pProcessInfo);
            }catch (NoSuchMethodException ex){
                logger.info("没有权限迁移方法" + ex.getMessage());
                //平台无此方法时使用本地实现
                upgradeResult = new RimPermissonTransferUpgradeUtil().upgrade(perItem2NewMapList, pProcessInfo);
            }

            // Success needs a non-null result whose code equals a boxed 0. A null code, or any
            // non-zero code such as 1, takes the failure branch.
            if(null != upgradeResult && Objects.equals(0,upgradeResult.getCode())){
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                // This carries the text collected by whichever migration path ran, so failures
                // report its own messages.
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【权限迁移】升级执行完毕", "RimPermissonTransferUpgradeImpl_2", "imc-rim-formplugin", new Object[0]));
        } catch (Throwable e) {
            // The exception message can be null, which leaves the error info empty; the full stack
            // is logged below.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【权限迁移】升级执行异常", "RimPermissonTransferUpgradeImpl_3", "imc-rim-formplugin", new Object[0]);
            logger.error(errorInfo, e);
        }
        return result;
    }

}
