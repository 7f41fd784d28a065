/*
 * Row-level checks for vehicle and used-car invoice imports. commonCheck validates the shared
 * fields of a row, and issuedCheck adds checks for already-issued invoices. Both gather their
 * messages into a list and hand it to finish. finish logs each message at the row's start index
 * and marks both the row result and the shared total result as failed. getCurrentOrgTaxNo and
 * getJspSet provide the device-number set that commonCheck reads from VehicleInvoiceCheckDTO, so
 * that set must be filled before rows are checked.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

/**
 * 机动车、二手车发票导入的公共校验
 */
public class VehicleImportHelper {

    /** 金税盘 */
    public static final String JSP_TYPE = "0";

    private VehicleImportHelper() {
    }

    /** 当前组织的销方税号 */
    public static String getCurrentOrgTaxNo() {
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(RequestContext.get().getOrgId());
        // A missing SaleInfo yields an empty string; getJspSet treats that as blank and returns
        // the set unchanged.
        return saleInfo == null ? "" : saleInfo.getSaleTaxNo();
    }

    /** 销方税号下启用的金税盘设备编号，放入 set（为空时新建）并返回 */
    public static Set<String> getJspSet(String taxNo, Set<String> set) {
        // The given set is filled and returned, so callers can collect devices across several tax
        // numbers into one set.
        Set<String> result = set == null ? new HashSet<>() : set;
        if (StringUtils.isBlank(taxNo)) {
            return result;
        }
        DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        if (org == null) {
            return result;
        }
        // Only devices whose equipmenttype equals JSP_TYPE are added.
        for (DynamicObject device : kd.imc.bdm.common.util.EquipmentUtil.getEquipmentByOrgId(DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue()))) {
            if (JSP_TYPE.equals(device.getString("equipmenttype"))) {
                result.add(device.getString("equipmentno"));
            }
        }
        return result;
    }

    /** 发票种类编码：导入值可以是编码或名称 */
    private static String typeCode(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        // Matches the input against each type's description exactly. An unmatched value is
        // returned as is, so a code passes through and an unknown name later fails the
        // vehicle-type check.
        for (InvoiceType type : InvoiceType.values()) {
            if (type.getDescription().equals(value)) {
                return type.getTypeCode();
            }
        }
        return value;
    }

    /**
     * 公共字段校验：发票种类须为机动车或二手车发票，购方名称、价税合计必填，纸质机动车发票的设备须为金税盘，
     * 已开发票导入时校验邮箱和手机号。返回本行是否通过（本行之前已失败的仍为失败）
     */
    public static boolean commonCheck(ImportLogger logger, ImportBillData data, AsyncCheckDTO lineResult, VehicleInvoiceCheckDTO total) {
        JSONObject json = data.getData();
        List<String> errors = new ArrayList<>();
        String type = typeCode(json.getString("invoicetype"));
        if (StringUtils.isBlank(type)) {
            errors.add(ResManager.loadKDString("“发票种类”不能为空。", "VehicleImportHelper_0", "imc-sim-formplugin"));
        } else if (!InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(type) && !InvoiceUtils.isAllEVehicleOrAllEUsedCar(type)) {
            errors.add(String.format(ResManager.loadKDString("发票种类“%s”不是机动车或二手车发票。", "VehicleImportHelper_1", "imc-sim-formplugin"),
                    json.getString("invoicetype")));
        }
        addIfNotBlank(errors, VehicleInvoiceValidator.checkNullMessage(json.getString("buyername"),
                ResManager.loadKDString("购方名称", "VehicleImportHelper_2", "imc-sim-formplugin")));
        String totalAmount = json.getString("totalamount");
        addIfNotBlank(errors, VehicleInvoiceValidator.checkNullMessage(totalAmount, ResManager.loadKDString("价税合计", "VehicleImportHelper_3", "imc-sim-formplugin")));
        // The number check runs only when the value is non-blank, so an empty field gives only the
        // required message.
        if (StringUtils.isNotBlank(totalAmount)) {
            addIfNotBlank(errors, VehicleInvoiceValidator.checkIsNumberMessage(totalAmount, ResManager.loadKDString("价税合计", "VehicleImportHelper_3", "imc-sim-formplugin")));
        }
        String jqbh = json.getString("jqbh");
        Set<String> jsp = total.getJspEquipmentNoSet();
        // The device check runs only for paper vehicle invoices with a device number. It is
        // skipped when the set is null; an empty set rejects every number.
        if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(type) && StringUtils.isNotBlank(jqbh) && jsp != null && !jsp.contains(jqbh)) {
            errors.add(String.format(ResManager.loadKDString("设备编号“%s”不是当前企业的金税盘设备。", "VehicleImportHelper_4", "imc-sim-formplugin"), jqbh));
        }
        // Email and phone are checked unless the source is ISSUE. The first validator that throws
        // stops the other, so this step adds at most one message.
        if (total.getFrom() != VehicleInvoiceCheckDTO.From.ISSUE) {
            try {
                VehicleInvoiceValidator.checkEmail(json.getString("buyeremail"));
                VehicleInvoiceValidator.checkPhone(json.getString("recipientphone"));
            } catch (RuntimeException e) {
                errors.add(e.getMessage());
            }
        }
        return finish(logger, data, lineResult, total, errors);
    }

    /** 已开发票导入：发票代码（纸票）、号码、开票日期必填，系统中不能已存在 */
    public static boolean issuedCheck(ImportLogger logger, ImportBillData data, AsyncCheckDTO lineResult, VehicleInvoiceCheckDTO total) {
        JSONObject json = data.getData();
        List<String> errors = new ArrayList<>();
        String code = json.getString("invoicecode");
        String no = json.getString("invoiceno");
        String type = typeCode(json.getString("invoicetype"));
        // The invoice code is required only for the paper vehicle type.
        if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(type)) {
            addIfNotBlank(errors, VehicleInvoiceValidator.checkNullMessage(code, ResManager.loadKDString("发票代码", "VehicleImportHelper_5", "imc-sim-formplugin")));
        }
        addIfNotBlank(errors, VehicleInvoiceValidator.checkNullMessage(no, ResManager.loadKDString("发票号码", "VehicleImportHelper_6", "imc-sim-formplugin")));
        addIfNotBlank(errors, VehicleInvoiceValidator.checkNullMessage(json.getString("issuetime"),
                ResManager.loadKDString("开票日期", "VehicleImportHelper_7", "imc-sim-formplugin")));
        // Duplicate check on number, narrowed by code when one is given.
        if (StringUtils.isNotBlank(no)) {
            QFilter filter = new QFilter("invoiceno", "=", no);
            if (StringUtils.isNotBlank(code)) {
                filter.and("invoicecode", "=", code);
            }
            if (QueryServiceHelper.exists("sim_vatinvoice_vehicles", filter.toArray())) {
                errors.add(String.format(ResManager.loadKDString("发票“%s”已存在。", "VehicleImportHelper_8", "imc-sim-formplugin"), no));
            }
        }
        return finish(logger, data, lineResult, total, errors);
    }

    private static void addIfNotBlank(List<String> errors, String error) {
        if (StringUtils.isNotBlank(error)) {
            errors.add(error);
        }
    }

    private static boolean finish(ImportLogger logger, ImportBillData data, AsyncCheckDTO lineResult, VehicleInvoiceCheckDTO total, List<String> errors) {
        for (String error : errors) {
            // Every message is logged against the row's start index.
            logger.log(data.getStartIndex(), error);
        }
        // Flags are only ever set to false, never back to true, so an earlier failure of the row
        // stays. The return value is the row's overall result.
        if (!errors.isEmpty()) {
            lineResult.setSuccess(false);
            total.setCheckSuccess(false);
        }
        return lineResult.isSuccess();
    }
}
