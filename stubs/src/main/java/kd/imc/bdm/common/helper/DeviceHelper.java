package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.constant.EquipmentType;

/** Replacement of the base-data module (kd.imc.bdm): what a device (an invoice's issue source) produces. */
public class DeviceHelper {
    /** Fully-electronic channels (tax platform, RPA) deliver OFD files; tax-control devices deliver PDF. */
    public static boolean isOfdDevice(String issueSource) { return EquipmentType.LQPT.equals(issueSource) || EquipmentType.RPA.equals(issueSource); }
}
