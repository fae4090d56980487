/*
 * Splits a list into consecutive batches of a given size and copies each slice.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具类
 */
public class ListUtils {

    private ListUtils() {
    }

    /** 按每批 batchSize 条拆分，最后一批可不足 */
    public static <T> List<List<T>> splitList(List<T> list, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += batchSize) {
            // Each slice is copied into a new ArrayList because a subList view breaks if the
            // source list later changes in structure. Example: 5 items with batchSize 2 give
            // [a,b], [c,d], [e].
            batches.add(new ArrayList<>(list.subList(i, Math.min(i + batchSize, list.size()))));
        }
        return batches;
    }
}
