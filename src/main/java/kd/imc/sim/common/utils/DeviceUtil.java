/*
 * Looks up an equipment type from a machine number through EquipmentHelper, and skips the lookup
 * when the number is blank.
 */
package kd.imc.sim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.imc.bdm.common.helper.EquipmentHelper;

/**
 * 开票设备工具
 */
public class DeviceUtil {

    private DeviceUtil() {
    }

    /** 按设备编号（机器编号）取设备类型，编号为空时返回 null */
    public static String getDevType(String jqbh) {
        if (StringUtils.isBlank(jqbh)) {
            return null;
        }
        return EquipmentHelper.getEquipmentTypeByNo(jqbh);
    }
}
