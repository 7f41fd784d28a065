/*
 * Turns a comma-separated text into a list of trimmed, non-blank items.
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 集合工具
 */
public class CollectionsUtils {

    private CollectionsUtils() {
    }

    /** 逗号分隔的字符串（如多选下拉值 ",2022,2023,"）转为列表，去掉空项 */
    public static List<String> getListFromStr(String str) {
        List<String> list = new ArrayList<>();
        if (StringUtils.isBlank(str)) {
            return list;
        }
        for (String s : str.split(",")) {
            // Example: ",a, b,," gives ["a", "b"]; blank input gives an empty list.
            if (StringUtils.isNotBlank(s)) {
                list.add(s.trim());
            }
        }
        return list;
    }
}
