package kd.imc.bdm.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

/** Replacement of the base-data module (kd.imc.bdm): tax equipment types (also an invoice's issue source). */
public class EquipmentType {
    public static final String LY_SERVER = "9";
    public static final String BW_SERVER = "8";
    public static final String LQPT = "13";
    public static final String RPA = "199";
    public static final Map<String, String> EQUIPMENT_MAP = new LinkedHashMap<>();

    static {
        EQUIPMENT_MAP.put("0", "金税盘");
        EQUIPMENT_MAP.put("1", "税控盘");
        EQUIPMENT_MAP.put("2", "税务UKey");
        EQUIPMENT_MAP.put("3", "区块链");
        EQUIPMENT_MAP.put("4", "托管服务器");
        EQUIPMENT_MAP.put("5", "云税控");
        EQUIPMENT_MAP.put("6", "电子税务局");
        EQUIPMENT_MAP.put("7", "虚拟设备");
        EQUIPMENT_MAP.put(BW_SERVER, "百望税控服务器");
        EQUIPMENT_MAP.put(LY_SERVER, "乐跃税控服务器");
        EQUIPMENT_MAP.put(LQPT, "乐企");
        EQUIPMENT_MAP.put(RPA, "RPA");
    }

    public static boolean isLyServer(String type) {
        return LY_SERVER.equals(type);
    }
}
