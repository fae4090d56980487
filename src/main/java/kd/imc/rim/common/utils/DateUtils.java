package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日期工具类
 */
public class DateUtils {

    /** 默认日期格式 */
    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    private DateUtils() {
    }

    /**
     * 按 yyyy-MM-dd 格式化日期，空日期返回空串
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期；yyyyMM 得到该月第一天
     */
    public static Date stringToDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(String.format("日期%s不符合格式%s", text, pattern), e);
        }
    }

    /**
     * 是否为 yyyyMM 格式的年月
     */
    public static boolean matchyyyyMM(String text) {
        if (text == null || !text.matches("\\d{4}(0[1-9]|1[0-2])")) {
            return false;
        }
        return true;
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DATE, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /**
     * 去掉时分秒
     */
    public static Date trunc(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 当天零点
     */
    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /**
     * 当月第一天零点
     */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /**
     * 当月最后一天的最后一刻（23:59:59.999）
     */
    public static Date getLastDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDateOfMonth(date));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /**
     * 本周第一天（周一）零点
     */
    public static Date getFirstDayOfWeek() {
        Calendar c = Calendar.getInstance();
        c.setTime(trunc(new Date()));
        int day = c.get(Calendar.DAY_OF_WEEK);
        int back = day == Calendar.SUNDAY ? 6 : day - Calendar.MONDAY;
        c.add(Calendar.DATE, -back);
        return c.getTime();
    }

    /**
     * 相差天数（按自然日，不计先后）
     */
    public static long daysBetween(Date end, Date start) {
        long diff = trunc(end).getTime() - trunc(start).getTime();
        return Math.abs(Math.round(diff / (24 * 3600 * 1000.0)));
    }

    /**
     * 两个日期是否在同一个月内
     */
    public static boolean isMonth(Date start, Date end) {
        return format(start, "yyyyMM").equals(format(end, "yyyyMM"));
    }

    /**
     * 时分秒是否都为零（日期不含时间）
     */
    public static boolean isTimeZero(Date date) {
        return date != null && trunc(date).getTime() == date.getTime();
    }

    /**
     * 从开始日期所在月到当前月，按月生成 startDate/endDate 区间
     */
    public static void getMonthGroup(Date begin, List<Map<String, Date>> groups) {
        Date month = getFirstDateOfMonth(begin);
        Date now = new Date();
        while (!month.after(now)) {
            Map<String, Date> range = new HashMap<>(2);
            range.put("startDate", month.before(begin) ? trunc(begin) : month);
            Date last = getLastDateOfMonth(month);
            range.put("endDate", last.after(now) ? now : last);
            groups.add(range);
            month = addMonth(month, 1);
        }
    }
}
