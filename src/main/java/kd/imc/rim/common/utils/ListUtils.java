package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具
 */
public class ListUtils {

    private ListUtils() {
    }

    /**
     * 按批大小拆分
     */
    public static <T> List<List<T>> splitList(List<T> list, int batchSize) {
        List<List<T>> lists = new ArrayList<>();
        for (int i = 0; i < list.size(); i += batchSize) {
            lists.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + batchSize))));
        }
        return lists;
    }
}
