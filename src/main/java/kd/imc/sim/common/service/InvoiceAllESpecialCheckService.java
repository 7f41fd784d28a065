/*
 * Holds two checks for special all-electric business types: the allowed transport kinds and a
 * keyword test on a real-estate address.
 */
package kd.imc.sim.common.service;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.Sets;

/**
 * 数电特定业务的要素校验：货物运输的运输工具种类、不动产的详细地址
 */
public class InvoiceAllESpecialCheckService {

    /** 货物运输服务允许的运输工具种类 */
    public static final Set<String> transportTypeSet = Sets.newHashSet("铁路运输", "公路运输", "水路运输", "航空运输", "管道运输", "其它运输工具");

    private static final String[] ADDRESS_KEYWORDS = {"街", "路", "村", "乡", "镇", "道", "巷", "号"};

    private InvoiceAllESpecialCheckService() {
    }

    /** 不动产详细地址须包含“街、路、村、乡、镇、道、巷、号”之一 */
    public static boolean checkDetailAddress(String detailAddress) {
        // Blank input fails; a value containing 路 passes, while one with none of the keywords
        // fails.
        return StringUtils.isNotBlank(detailAddress) && StringUtils.containsAny(detailAddress, ADDRESS_KEYWORDS);
    }
}
