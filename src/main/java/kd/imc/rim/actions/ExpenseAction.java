/*
 * Serves five HTTP action endpoints that each write a fixed JSON reply with errcode "0000" and a
 * localized description. Each description is loaded through ResManager under its own key,
 * ExpenseAction_0 to ExpenseAction_4, in the imc-rim-formplugin resource project. None of the
 * methods reads or changes stored data. Only test reads a request parameter, and it only logs it.
 * del is the only method marked @AllowGuest.
 */
package kd.imc.rim.actions;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.action.AllowGuest;
import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 外部服务接口调用Action演示示例
 */
public class ExpenseAction {
    /**
     * Single static logger shared by all five endpoints, so their log lines carry this class name.
     */
    private static Log logger = LogFactory.getLog(ExpenseAction.class);

    /**
     * 简单的字符串返回例子
     *
     * @param req  必须是HttpServletRequest类型
     * @param resp 必须是HttpServletResponse类型
     */
    public void test(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Null when the request has no expenseId parameter; the log line then shows "null", and
        // the reply does not depend on it.
        String expenseId = req.getParameter("expenseId");
        logger.info("请求外部接口test:" + expenseId);
        // 自定义返回JSON数据
        String json = ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"自定义返回测试成功。\"}", "ExpenseAction_0", "imc-rim-formplugin");
        // errcode 0000 is the same success code the AI customer service plugin checks for.
        ActionUtil.writeResponseJson(resp, json);
    }

    /**
     * 保存单据接口例子
     *
     * @param req  必须是HttpServletRequest类型
     * @param resp 必须是HttpServletResponse类型
     */
    public void save(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logger.info("外部接口调用-保存单据...");
        // The literal is the default text, and the key ExpenseAction_1 picks the localized
        // variant, so each endpoint needs its own distinct key.
        String json = ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"保存单据成功。\"}", "ExpenseAction_1", "imc-rim-formplugin");
        ActionUtil.writeResponseJson(resp, json);
    }

    /**
     * 删除接口例子
     *
     * @param req  必须是HttpServletRequest类型
     * @param resp 必须是HttpServletResponse类型
     */
    @AllowGuest
    public void del(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The body is the same as save apart from its log text and resource key.
        logger.info("外部接口调用-删除单据...");
        String json = ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"删除单据成功。\"}", "ExpenseAction_2", "imc-rim-formplugin");
        ActionUtil.writeResponseJson(resp, json);
    }

    /**
     * 发票查验
     *
     * @param req  必须是HttpServletRequest类型
     * @param resp 必须是HttpServletResponse类型
     */
    public void invoiceCheck(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logger.info("外部接口调用-发票查验...");
        String json = ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"发票查验成功。\"}", "ExpenseAction_3", "imc-rim-formplugin");
        ActionUtil.writeResponseJson(resp, json);
    }

    /**
     * 查询发票
     *
     * @param req  必须是HttpServletRequest类型
     * @param resp 必须是HttpServletResponse类型
     */
    public void invoicequery(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logger.info("外部接口调用-查询发票...");
        String json = ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"查询发票成功。\"}", "ExpenseAction_4", "imc-rim-formplugin");
        ActionUtil.writeResponseJson(resp, json);
    }

}
