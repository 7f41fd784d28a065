/*
 * Picks the invoice form that a paper print type opens, and builds the cache key under which a
 * user's chosen printer is stored.
 */
package kd.imc.sim.formplugin.issuing.paperprint.control;

import kd.bos.context.RequestContext;
import kd.imc.bdm.common.constant.PrintTypeEnum;

/**
 * 纸质发票打印：打印类型对应的单据、打印机选择缓存
 */
public class PrintInvoiceControl {

    private PrintInvoiceControl() {
    }

    /** 打印类型对应的单据：机动车/二手车发票为机动车发票单据，发票与清单打印为增值税发票 */
    public static String getFormId(String printType) {
        // Only the vehicle print type maps to the vehicle form; any other value, including null,
        // gets sim_vatinvoice.
        return PrintTypeEnum.VEHICLE_PRINT.getType().equals(printType) ? "sim_vatinvoice_vehicles" : "sim_vatinvoice";
    }

    /** 当前用户在某开票设备上某打印类型所选打印机的缓存键 */
    public static String getPrinterNameCacheKey(String printType, String jqbh) {
        // The user id comes last, so users on the same device keep separate choices; for example,
        // type "1" and device "A" give "sim_printer_1_A_" followed by the user id.
        return "sim_printer_" + printType + "_" + jqbh + "_" + RequestContext.get().getUserId();
    }
}
