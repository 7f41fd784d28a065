package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

/**
 * Import plugin for original bills. The methods shown validate and fill the special-ticket details
 * for collected vehicle and vessel tax, and clean up traveler rows.
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
    /**
     * A traveler row is kept if at least one of these keys has a non-blank value. Keys outside
     * this list never keep a row alive.
     */
    private static final List<String> TRAVELERS_KEYS = Arrays.asList("traveler", "travelercardtype", "travelercardno", "traveldate", "travelerstartplace", "travelerendplace", "travelertransporttype", "travelerseatclass");

    /**
     * @description
     * 处理列表数据设置
     */
    private void setVesselVehicheShipPeriodDateMethod(Map<String, Object> originalBill, DynamicObject billObject) {
        // 明细
        List<Map<String, Object>> vesselVehicheShipList = (List<Map<String, Object>>) originalBill.get("vehichevesselships");
        // Bill rows and map entries are paired by position. The map list must have at least as
        // many entries as the collection has rows. Each row's perioddate becomes start + single
        // space + end, e.g. "yyyy-MM yyyy-MM", the same form checked below.
        DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("vehichevesselships");
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            Map<String, Object> vesselShipMap = vesselVehicheShipList.get(i);
            String periodDate = vesselShipMap.get("periodstartdate") + " " + vesselShipMap.get("periodenddate");
            dynamicObject.set("perioddate", periodDate);
        }
    }

    /**
     * @description
     * 数电票 代收车船税 特殊要素校验
     */
    private boolean checkAllEleVesselVehiche(Row row, Map<String, Object> originalBillMap,
                                             DynamicObject originalBillObject,
                                             Map<String, FileField> extraFieldMap,
                                             Map<String, String> errMap,
                                             Map<String, FileField> fieldMap) {
        // Each failed check sets this to false and writes its message into errMap. Validation does
        // not stop at the first failure, so one import can report every error on the row at once.
        boolean checkFlag = true;
        List<Map<String, Object>> vesselVehicheShipList = (List<Map<String, Object>>) originalBillMap.get("vehichevesselships");
        // An empty or missing detail list returns at once. None of the per-row checks below would
        // have anything to read.
        if (CollectionUtils.isEmpty(vesselVehicheShipList)) {
            checkFlag = false;
            String errorMsg = ResManager.loadKDString("特殊票种类型为：“代收车船税”明细数据不能为空。", "BillValidaterHelper_134", "imc-sim-service");
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            return checkFlag;
        } else {
            // 发票类型只能是“数电票（普通发票）”
            String invoiceType = originalBillObject.getString("invoicetype");
            // Only the ALL_E_NORMAL invoice type is accepted. The error is recorded, but the other
            // checks still run.
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("“代收车船税”特殊票种只能开具“数电票（普通发票）”。", "BillValidaterHelper_131", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }
            // 代收车船税只能填写一行
            int count = vesselVehicheShipList.size();
            // More than one detail row is flagged here, yet every row is still validated by the
            // loop below.
            if (count > 1) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("代收车船税特定信息，只支持填写一行明细。", "BillValidaterHelper_130", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }

            // 如果行类型（rowtype）是商品明细（2）单位只能是辆
            DynamicObjectCollection dynamicObjectCollection = originalBillObject.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject itemObject : dynamicObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                // The "2".equals form keeps a null rowtype from throwing. Only row type 2 is held
                // to the unit rule, and the unit must equal "辆" exactly.
                if ("2".equals(rowtype) && !"辆".equals(unit)) {
                    checkFlag = false;
                    String errorMsg = ResManager.loadKDString("导入的“商品明细”，单位栏应为“辆”。", "BillValidaterHelper_133", "imc-sim-service");
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
                }
            }
        }
        // seq fills the %s row number in the per-row messages below.
        int seq = 1;
        // 有可能出现脏数据，不会只有一行
        for (Map<String, Object> vesselShipMap : vesselVehicheShipList) {
            // All per-row errors are attached to the spreadsheet row via extraFieldMap.
            if (checkMapValueNull(vesselShipMap, "policyno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), ResManager.loadKDString("“保险单号”不能为空。", "OriginalBillImportPlugin_288", "imc-sim-formplugin"), errMap);
            } else {
                String policyNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，保险单号不能超过40个字符", "OriginalBillImportPlugin_289", "imc-sim-formplugin"), seq);
                String policyNo = vesselShipMap.get("policyno").toString();
                // The limit counts Java chars, so each Chinese character counts as one.
                if (policyNo.length() > 40) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), policyNoLenError, errMap);
                }
            }
            if (checkMapValueNull(vesselShipMap, "periodstartdate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"), ResManager.loadKDString("“税款所属期起”不能为空。", "OriginalBillImportPlugin_304", "imc-sim-formplugin"), errMap);
            } else {
                // 格式：yyyy-MM
                String periodStartDate = vesselShipMap.get("periodstartdate").toString();
                boolean flag = InvoiceCheckService.isValidDateFormat(periodStartDate);
                if (!flag) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"), ResManager.loadKDString("“税款所属期起”格式不正确，正确格式为：yyyy-MM。", "OriginalBillImportPlugin_306", "imc-sim-formplugin"), errMap);
                }
            }
            if (checkMapValueNull(vesselShipMap, "periodenddate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"), ResManager.loadKDString("“税款所属期止”不能为空。", "OriginalBillImportPlugin_305", "imc-sim-formplugin"), errMap);
            } else {
                // 格式：yyyy-MM
                String periodEndDate = vesselShipMap.get("periodenddate").toString();
                boolean flag = InvoiceCheckService.isValidDateFormat(periodEndDate);
                if (!flag) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"), ResManager.loadKDString("“税款所属期止”格式不正确，正确格式为：yyyy-MM。", "OriginalBillImportPlugin_307", "imc-sim-formplugin"), errMap);
                }
            }

            // This builds the same "start end" string that setVesselVehicheShipPeriodDateMethod
            // stores. A null part is concatenated as the text "null", which then fails the format
            // check.
            String periodDate = vesselShipMap.get("periodstartdate") + " " + vesselShipMap.get("periodenddate");
            if (StringUtils.isBlank(periodDate)) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), ResManager.loadKDString("“税款所属期”不能为空。", "OriginalBillImportPlugin_290", "imc-sim-formplugin"), errMap);
            } else {
                String periodDateLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，税款所属期格式不正确，必须是：yyyy-MM+空格+yyyy-MM", "OriginalBillImportPlugin_291", "imc-sim-formplugin"), seq);

                // checkFormat reports failure by throwing MsgException. It is caught so the
                // message lands in errMap and validation goes on.
                try {
                    InvoiceCheckService.checkFormat(periodDate, periodDateLenError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateLenError, errMap);
                }
                // 规则：税款所属期结束日期不能够早于开始日期
                String periodDateComparedError = String.format(ResManager.loadKDString("代收车船税明细第%s行，税款所属期结束日期不能够早于开始日期", "OriginalBillImportPlugin_302", "imc-sim-formplugin"), seq);
                // This runs even when the format check above failed, so both messages can be
                // recorded for the same row.
                try {
                    InvoiceCheckService.checkComparedDate(periodDate, periodDateComparedError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateComparedError, errMap);
                }

            }


            // The one shipsno field holds either a plate number or a vessel registration number,
            // hence the combined message.
            if (checkMapValueNull(vesselShipMap, "shipsno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), ResManager.loadKDString("“车牌号”、“船舶登记号”不能为空。", "OriginalBillImportPlugin_292", "imc-sim-formplugin"), errMap);
            } else {
                String shipsNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，车牌号/船舶登记号不能超过40个字符", "OriginalBillImportPlugin_293", "imc-sim-formplugin"), seq);
                String shipsNo = vesselShipMap.get("shipsno").toString();
                if (shipsNo.length() > 40) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), shipsNoLenError, errMap);
                }
            }
            if (checkMapValueNull(vesselShipMap, "vehiclecode")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), ResManager.loadKDString("“车辆识别代码”、“车架号码”不能为空", "OriginalBillImportPlugin_294", "imc-sim-formplugin"), errMap);
            } else {
                String vehicelCodeLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，车辆识别代码/车架号码不能超过17个字符", "OriginalBillImportPlugin_295", "imc-sim-formplugin"), seq);
                String vehicelCode = vesselShipMap.get("vehiclecode").toString();
                // This caps the vehicle identification or frame number at 17 characters.
                if (vehicelCode.length() > 17) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), vehicelCodeLenError, errMap);
                }
            }
            if (checkMapValueNull(vesselShipMap, "vehiclevesselamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), ResManager.loadKDString("“代收车船税金额”不能为空。", "OriginalBillImportPlugin_296", "imc-sim-formplugin"), errMap);
            } else {
                String vehiclevesselamount = vesselShipMap.get("vehiclevesselamount").toString();
                String amountError = String.format(ResManager.loadKDString("“代收车船税”明细第%s行，“代收车船税金额”应是数字。",
                        "InvoiceAllESpecialCheckService_115", "imc-sim-common"), seq);
                try {
                    // checkAmountRule signals a non-numeric amount with MsgException. The length
                    // check below still runs afterwards.
                    checkAmountRule(vehiclevesselamount, amountError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), amountError, errMap);
                }
                // 整数位不超过 13 位
                String vehicleVesselAmountLenError = String.format(ResManager.loadKDString("“代收车船税明细”第%s行，“代收车船税金额”整数位应小于等于13位。", "OriginalBillImportPlugin_297", "imc-sim-formplugin"), seq);
                try {
                    // 13 is the integer-digit limit passed to checkAmountLength. The same limit
                    // applies to the late fee and total amount below.
                    checkAmountLength(new BigDecimal(vehiclevesselamount), vehicleVesselAmountLenError, 13);
                } catch (kd.imc.bdm.common.message.exception.MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), vehicleVesselAmountLenError, errMap);
                }
            }

            // The late-fee amount must be present even when there is no late fee, because an empty
            // cell is rejected here.
            if (checkMapValueNull(vesselShipMap, "vehiclelateamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), ResManager.loadKDString("“滞纳金额”不能为空。", "OriginalBillImportPlugin_298", "imc-sim-formplugin"), errMap);
            } else {
                String vehicleLateAmount = vesselShipMap.get("vehiclelateamount").toString();
                String amountError = String.format(ResManager.loadKDString("“代收车船税”明细第%s行，“滞纳金金额”应是数字。", "InvoiceAllESpecialCheckService_116", "imc-sim-common"), seq);
                try {
                    checkAmountRule(vehicleLateAmount, amountError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), amountError, errMap);
                }
                // 整数位不超过 13 位
                String vehicleLateAmountLenError = String.format(ResManager.loadKDString("“代收车船税明细”第%s行，“滞纳金金额”整数位应小于等于13位。", "OriginalBillImportPlugin_299", "imc-sim-formplugin"), seq);
                try {
                    checkAmountLength(new BigDecimal(vehicleLateAmount), vehicleLateAmountLenError, 13);
                } catch (kd.imc.bdm.common.message.exception.MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), vehicleLateAmountLenError, errMap);
                }
            }

            // Only the total is checked here for format and length. It is not compared with the
            // tax amount plus the late fee.
            if (checkMapValueNull(vesselShipMap, "vehicletotalamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), ResManager.loadKDString("“总金额”不能为空。", "OriginalBillImportPlugin_300", "imc-sim-formplugin"), errMap);
            } else {
                String toalAmount = vesselShipMap.get("vehicletotalamount").toString();
                String amountError = String.format(ResManager.loadKDString("“代收车船税”明细第%s行，“合计金额”应是数字。", "InvoiceAllESpecialCheckService_117", "imc-sim-common"), seq);
                try {
                    checkAmountRule(toalAmount, amountError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), amountError, errMap);
                }
                // 整数位不超过 13 位
                String totalAmountLenError = String.format(ResManager.loadKDString("“代收车船税明细”第%s行，“合计金额”数位应小于等于13位。", "OriginalBillImportPlugin_301", "imc-sim-formplugin"), seq);
                try {
                    checkAmountLength(new BigDecimal(toalAmount), totalAmountLenError, 13);
                } catch (kd.imc.bdm.common.message.exception.MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), totalAmountLenError, errMap);
                }
            }

        }
        return checkFlag;
    }

    /**
     * @description
     * 删除所有字段都为空的旅客行
     *
     */
    private List<Map<String, Object>> checkAndDeleteNullTraveler(List<Map<String, Object>> travelerList) {
        // A null list is returned as null and an empty list as is. Otherwise a new filtered list
        // is built, and the caller must use the return value.
        if (CollectionUtils.isEmpty(travelerList)) {
            return travelerList;
        }
        // 旅客明细有可能出现脏数据，任意字段有内容则保留该行。
        return travelerList.stream()
                .filter(map -> {
                    // Null entries are dropped. A row survives as soon as any traveler key holds
                    // non-blank content.
                    return map != null && TRAVELERS_KEYS.stream().anyMatch(key -> {
                        Object value = map.get(key);
                        return StringUtils.isNotBlank(value);
                    });
                }).collect(Collectors.toList());
    }

}
