package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.stub.OuterServers;

/**
 * Replacement of the base-data module (kd.imc.bdm): checks on tax devices (bdm_tax_equipment: equipmentno,
 * equipmentname, equipmenttype, taxno, org, enable, isdefault, entry "terminals" rows terminalno).
 */
public class EquipmentHelper {
    private static final List<String> SERVER_TYPES = Arrays.asList("8", "9");
    private static final List<String> COMPONENT_TYPES = Arrays.asList("0", "1", "2");

    public static String getEquipmentTypeByNo(String equipmentNo) {
        DynamicObject d = EquipmentUtil.getEquipmentDynamicObjectByDevNo(equipmentNo, null);
        return d == null ? null : d.getString("equipmenttype");
    }

    public static boolean isEnable(String taxNo, String jqbh) {
        DynamicObject d = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, taxNo);
        return d != null && "1".equals(d.getString("enable"));
    }

    /** A machine number is given but its device is missing or disabled. */
    public static boolean isDisableJQBH(Object taxNo, Object jqbh) {
        return jqbh != null && StringUtils.isNotBlank(jqbh.toString()) && !isEnable(taxNo == null ? null : taxNo.toString(), jqbh.toString());
    }

    public static boolean isBlockChainOrHostModeDevice(String type) { return "3".equals(type) || "4".equals(type); }

    public static boolean isComponentDevice(String type) { return COMPONENT_TYPES.contains(type); }

    /** Paper invoices on component and server devices are issued from a chosen roll. */
    public static boolean checkIsSupportSelectInvoiceRoll(String invoiceType, String equipmentType) {
        return InvoiceUtils.isPaperInvoice(invoiceType) && (COMPONENT_TYPES.contains(equipmentType) || SERVER_TYPES.contains(equipmentType));
    }

    /** The device's paper rolls for the type (current roll = first); null when the device has none. */
    public static PaperInvoiceRollInfoDTO queryPaperInvoiceRollInfo(String invoiceType, String jqbh) {
        List<JSONObject> rolls = OuterServers.paperRolls(jqbh, invoiceType);
        if (rolls.isEmpty()) return null;
        PaperInvoiceRollInfoDTO dto = new PaperInvoiceRollInfoDTO();
        for (JSONObject r : rolls) dto.getVolumn().add(r.toJavaObject(PaperInvoiceRollInfoDTO.RollInfo.class));
        dto.setInfo(dto.getVolumn().get(0));
        return dto;
    }

    /** Server devices need a terminal, and one of the device's own terminals when it lists any. */
    public static void checkTerminalNo(String equipmentNo, String taxNo, String terminalNo) {
        DynamicObject d = EquipmentUtil.getEquipmentDynamicObjectByDevNo(equipmentNo, taxNo);
        if (d == null || !SERVER_TYPES.contains(d.getString("equipmenttype"))) return;
        if (StringUtils.isBlank(terminalNo)) throw new KDBizException("请选择终端编号。");
        List<String> terminals = EquipmentUtil.getTerminalNos(d);
        if (!terminals.isEmpty() && !terminals.contains(terminalNo)) {
            throw new KDBizException(String.format("设备%s不存在终端编号%s。", equipmentNo, terminalNo));
        }
    }

    private static void checkOne(DynamicObject bill, String no) {
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || "1".equals(bill.getString("iselepaper"))) return;
        String jqbh = bill.getString("jqbh");
        if (StringUtils.isBlank(jqbh)) throw new KDBizException(String.format("%s未选择开票设备。", no));
        if (!isEnable(bill.getString("salertaxno"), jqbh)) throw new KDBizException(String.format("%s的开票设备%s不存在或未启用。", no, jqbh));
    }

    /** Tax-control invoices must name an enabled device of their seller. */
    public static void checkIssueJQBH(DynamicObject[] invoices) {
        for (DynamicObject inv : invoices) checkOne(inv, "发票" + StringUtils.defaultString(inv.getString("orderno")));
    }

    public static void checkJQBH(DynamicObject[] bills) {
        for (DynamicObject b : bills) checkOne(b, "单据" + StringUtils.defaultString(b.getString("billno")));
    }

    public static void checkIssueOriginalBillJQBH(DynamicObject bill) { checkJQBH(new DynamicObject[]{bill}); }
}
