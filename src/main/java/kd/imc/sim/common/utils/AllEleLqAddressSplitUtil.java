/*
 * Splits an address into province, city and detail by matching its start. The four municipalities
 * are tried first and fill both province and city. Otherwise the earliest-ending province suffix
 * cuts off the province, the earliest-ending city suffix in the rest cuts off the city, and
 * whatever remains is the detail.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企/数电不动产地址拆分：把行政区划简称拆为省、市、区县及详细部分
 */
public class AllEleLqAddressSplitUtil {

    private static final String[] MUNICIPALITIES = {"北京市", "天津市", "上海市", "重庆市"};
    private static final String[] PROVINCE_SUFFIX = {"特别行政区", "自治区", "省"};
    private static final String[] CITY_SUFFIX = {"自治州", "地区", "盟", "市"};

    private AllEleLqAddressSplitUtil() {
    }

    /**
     * 拆分地址，返回 province、city、detail 三个键，缺少的部分为空串。
     * 直辖市的省、市相同，如“北京市海淀区”拆为 北京市 / 北京市 / 海淀区。
     */
    public static Map<String, String> split(String address) {
        Map<String, String> map = new HashMap<>(4);
        String rest = StringUtils.defaultString(address).trim();
        // The literal text "null" is treated like an empty address, so all three values come back
        // as empty strings.
        if ("null".equals(rest)) {
            rest = "";
        }
        String province = "";
        String city = "";
        for (String m : MUNICIPALITIES) {
            if (rest.startsWith(m)) {
                province = m;
                city = m;
                rest = rest.substring(m.length());
                break;
            }
        }
        if (province.isEmpty()) {
            int idx = indexOfSuffix(rest, PROVINCE_SUFFIX);
            // Example: for "甲省乙市丙区", "省" ends at index 2, so the province is "甲省"; in "乙市丙区", "市"
            // ends at 2, giving city "乙市" and detail "丙区".
            if (idx > 0) {
                province = rest.substring(0, idx);
                rest = rest.substring(idx);
            }
            idx = indexOfSuffix(rest, CITY_SUFFIX);
            if (idx > 0) {
                city = rest.substring(0, idx);
                rest = rest.substring(idx);
            }
        }
        map.put("province", province);
        map.put("city", city);
        map.put("detail", rest);
        return map;
    }

    /** 最先出现的后缀结束位置，没有时返回 -1 */
    private static int indexOfSuffix(String text, String[] suffixes) {
        int best = -1;
        for (String suffix : suffixes) {
            int i = text.indexOf(suffix);
            // A match at index 0 is ignored, so a suffix alone never forms a part. Among the
            // matches, the one that ends first wins, and its end index is returned.
            if (i > 0 && (best < 0 || i + suffix.length() < best)) {
                best = i + suffix.length();
            }
        }
        return best;
    }
}
