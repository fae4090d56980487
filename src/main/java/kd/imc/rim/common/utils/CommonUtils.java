package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 公共工具类
 */
public class CommonUtils {

    private static final Log LOGGER = LogFactory.getLog(CommonUtils.class);

    private CommonUtils() {
    }

    public static boolean dynamicObjectContainsProperty(DynamicObject obj, String property) {
        return obj.getDynamicObjectType().getProperty(property) != null;
    }

    /**
     * 发票代码和号码的展示文本，数电票没有代码时只显示号码
     */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        if (StringUtils.isBlank(invoiceCode)) {
            return invoiceNo;
        }
        return invoiceCode + "_" + invoiceNo;
    }

    /**
     * 拆分逗号分隔的多值（多选下拉的值形如 ",1,2,"）
     */
    public static List<String> getMultiValues(String values) {
        List<String> list = new ArrayList<>();
        if (values == null) {
            return list;
        }
        for (String value : values.split(",")) {
            if (!value.trim().isEmpty()) {
                list.add(value.trim());
            }
        }
        return list;
    }

    /**
     * 并发控制：每提交满一个窗口（poolSize）的任务就等待列表中的任务全部完成，返回非空的结果并清空列表；
     * 未满窗口时直接返回空列表
     */
    public static <T> List<T> futureWait(List<Future<T>> futures, int poolSize, int index) {
        List<T> results = new ArrayList<>();
        if (poolSize > 0 && index % poolSize != 0) {
            return results;
        }
        Iterator<Future<T>> it = futures.iterator();
        while (it.hasNext()) {
            Future<T> future = it.next();
            try {
                T result = future.get();
                if (result != null) {
                    results.add(result);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return results;
            } catch (ExecutionException e) {
                LOGGER.error("任务执行失败", e);
            }
            it.remove();
        }
        return results;
    }

    /**
     * 单元测试环境下存放的返回报文（rim_config 类型 unit_test，键为前缀加标识）
     */
    public static String getUnitTestResult(String prefix, String key) {
        return RimConfigUtils.getConfig("unit_test", prefix + key);
    }

    /**
     * 按顺序取第一个非空的值
     */
    public static <T> T getJsonValue(Map<String, Object> map, Class<T> clazz, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null && !"".equals(value.toString())) {
                return TypeUtils.cast(value, clazz, ParserConfig.getGlobalInstance());
            }
        }
        return null;
    }

    /**
     * 临时文件最长有效秒数（rim_config.temp_file_timeout，默认2小时）
     */
    public static int getTempFileMaxTimeout() {
        return RimConfigUtils.getPageSizeFromConfig(7200, "rim_config", "temp_file_timeout");
    }

    /**
     * 删除已过期的缓存，最多 max 条
     */
    public static void deleteCache(int max) {
        DBUtils.execute("delete from t_rim_cache where fexpire_time <= ? limit ?", new Object[]{new Date(), max});
    }
}
