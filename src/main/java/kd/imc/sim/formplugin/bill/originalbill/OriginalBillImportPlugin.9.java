package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.enums.TravelerCardTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

/**
 * Import-side validation for special invoice kinds. Each check collects every problem it finds
 * into errMap through ExcelHelper instead of stopping at the first, and returns false if any was
 * found.
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * 判断无填写旅客数据
     */
    private boolean checkTravelerIsAllNull(Map<String, Object> originalBillMap) {

        List<Map<String, Object>> travelerList = (List<Map<String, Object>>) originalBillMap.get("travelers");

        if (CollectionUtils.isNotEmpty(travelerList)) {

            int num = 0;

            for (Map<String, Object> travelerMap : travelerList) {
                Object traveler = travelerMap.get("traveler");
                Object cardType = travelerMap.get("travelercardtype");
                Object cardNo = travelerMap.get("travelercardno");
                Object travelDate = travelerMap.get("traveldate");
                Object startPlace = travelerMap.get("travelerstartplace");
                Object endPlace = travelerMap.get("travelerendplace");
                Object transportType = travelerMap.get("travelertransporttype");
                Object seatClass = travelerMap.get("travelerseatclass");

                Object[] objects = {traveler, cardType, cardNo, travelDate, startPlace, endPlace, transportType, seatClass};

                int count = 0;

                for (Object object : objects) {
                    if (StringUtils.isBlank(object)) {
                        count++;
                    }
                }

                // An entry counts as empty only when all eight fields are blank; one filled field
                // keeps it.
                if (objects.length == count) {
                    num++;
                }
            }

            // True only when the list has at least one entry and every entry is fully blank. A
            // null or empty list gives false, as does any entry with at least one filled field.
            if (travelerList.size() == num && num > 0) {
                return true;
            }
        }
        return false;
    }


    //旅客运输特殊发票校验
    private boolean checkAllEleTraveler(Row row, Map<String, Object> originalBillMap, DynamicObject billObject, Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {
        boolean checkFlag = true;
        List<Map<String, Object>> travelerList = (List<Map<String, Object>>) originalBillMap.get("travelers");
        // No traveler entries passes here, unlike the freight check, which treats an empty list as
        // an error.
        if (CollectionUtils.isEmpty(travelerList)) {
            return true;
        }
        DynamicObjectCollection itemObjectCollection = billObject.getDynamicObjectCollection("sim_original_bill_item");
        int count = BillValidaterHelper.countItemNumMethod(itemObjectCollection, null);
        // Passenger transport bills allow at most one goods line. This is reported on the bill
        // number column and does not stop the per-traveler checks.
        if (count > 1) {
            checkFlag = false;
            String errorMsg = ResManager.loadKDString("旅客运输特殊票种，只支持填写一行商品明细。", "BillValidaterHelper_129", "imc-sim-service");
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
        }
        for (Map<String, Object> travelerMap : travelerList) {
            // Every traveler error is written against the same row and the column from
            // extraFieldMap, not against a row per traveler.
            if (checkMapValueNull(travelerMap, "traveler")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("traveler"), ResManager.loadKDString("“出行人”不能为空。", "OriginalBillImportPlugin_269", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelercardtype")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelercardtype"), ResManager.loadKDString("出行人“证件类型”不能为空。", "OriginalBillImportPlugin_270", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelercardno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelercardno"), ResManager.loadKDString("出行人“证件号码”不能为空。", "OriginalBillImportPlugin_271", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "traveldate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("traveldate"), ResManager.loadKDString("“出行日期”不能为空。", "OriginalBillImportPlugin_272", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelerstartplace")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerstartplace"), ResManager.loadKDString("“出发地”不能为空。", "OriginalBillImportPlugin_273", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelerendplace")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerendplace"), ResManager.loadKDString("“到达地”不能为空。", "OriginalBillImportPlugin_211", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelertransporttype")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelertransporttype"), ResManager.loadKDString("“交通工具类型”不能为空。", "OriginalBillImportPlugin_274", "imc-sim-formplugin"), errMap);
            } else {
                String transportType = (String) travelerMap.get("travelertransporttype");
                List<String> list = TransportTypeEnum.getTransportDescList();
                if (!list.contains(transportType)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelertransporttype"), ResManager.loadKDString("“交通工具类型”应是“飞机”、“火车”、“长途汽车”、“公共交通”、“出租车”、“汽车”、“船舶”、“其他”中的一种。", "OriginalBillImportPlugin_275", "imc-sim-formplugin"), errMap);
                }
                // Seat class is required only for flight, train and ship. A type that failed the
                // list check above matches none of these, so its seat class is not checked.
                if (TransportTypeEnum.FLIGHT.getDesc().equals(transportType) || TransportTypeEnum.TRAIN.getDesc().equals(transportType) || TransportTypeEnum.SHIP.getDesc().equals(transportType)) {
                    if (checkMapValueNull(travelerMap, "travelerseatclass")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerseatclass"), ResManager.loadKDString("“等级”不能为空。", "OriginalBillImportPlugin_276", "imc-sim-formplugin"), errMap);
                    } else {
                        String seatClass = (String) travelerMap.get("travelerseatclass");
                        // The allowed seat classes depend on the transport type. A class valid for
                        // trains can still be rejected for a flight.
                        List<String> seatClassList = SeatClassTypeEnum.getSeatClassNameByDesc(transportType);
                        if (!seatClassList.contains(seatClass)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerseatclass"), ResManager.loadKDString("“交通工具”与“座位等级”两者不匹配。", "OriginalBillImportPlugin_277", "imc-sim-formplugin"), errMap);
                        }
                    }
                }
            }
        }
        // Descriptions are turned into codes only after every check has passed, so the bill object
        // is converted only when the map data was valid.
        if (checkFlag) {
            dealFormatTravelerDataMethod(billObject);
        }
        return checkFlag;
    }

    /**
     * Rewrites travelercardtype and travelertransporttype on the bill object in place, from the
     * displayed description to its code. It reads the values as descriptions, so it should run
     * once per bill.
     */
    private void dealFormatTravelerDataMethod(DynamicObject billObject) {
        DynamicObjectCollection travelerCollection = billObject.getDynamicObjectCollection("travelers");
        for (DynamicObject travelerObject : travelerCollection) {
            String travelerCardType = travelerObject.getString("travelercardtype");
            travelerObject.set("travelercardtype", TravelerCardTypeEnum.getCodeByDesc(travelerCardType));
            String transportType = travelerObject.getString("travelertransporttype");
            travelerObject.set("travelertransporttype", TransportTypeEnum.getCodeByDesc(transportType));
        }
    }

    /**
     * 校验自产农产品发票
     */
    private boolean checkFarmProduceSale(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap, List<Map<String, Object>> itemList) {
        String invoiceType = (String) originalBill.get("invoicetype");
        boolean isSuccess = true;
        // A wrong invoice type is recorded but does not skip the line checks, so one import
        // reports both.
        if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            isSuccess = false;
            Row invoiceRow = (Row) originalBill.get("row");
            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"), ResManager.loadKDString("该发票类型不支持自产农产品销售发票。", "OriginalBillImportPlugin_309", "imc-sim-formplugin"), errMap);
        }
        // With no lines, only the invoice type result counts.
        if (itemList == null || itemList.isEmpty()) {
            return isSuccess;
        }
        for (Map<String, Object> originalItemMap : itemList) {
            Row row = (Row) originalItemMap.get("row");
            // TEN is the fallback when the rate is missing or not a number. The zero-rate check
            // below then fails, so an unreadable rate is reported as a wrong rate.
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            try {
                taxRateDecimalValue = new BigDecimal((String) originalItemMap.get("taxrate"));
            } catch (Exception ignored) {
            }
            String policyLogo = (String) originalItemMap.get("policylogo");
            String policyContant = (String) originalItemMap.get("policycontants");
            // "1" is the value for the 享受 (enjoy) preferential-policy flag.
            if (!"1".equals(policyLogo)) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("policylogo"), ResManager.loadKDString("“优惠政策标识”应为：享受。", "OriginalBillImportPlugin_310", "imc-sim-formplugin"), errMap);
                isSuccess = false;

            }
            if (!"免税".equals(policyContant)) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("自产农产品销售发票优惠政策内容应为“免税”。", "OriginalBillImportPlugin_311", "imc-sim-formplugin"), errMap);
                isSuccess = false;
            }
            // compareTo ignores scale, so "0", "0.00" and "0.000" all pass. equals would reject
            // "0.00" against ZERO.
            if (taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("自产农产品销售发票“税率”应为0。", "OriginalBillImportPlugin_312", "imc-sim-formplugin"), errMap);
                isSuccess = false;
            }

        }
        return isSuccess;
    }

    /**
     * 校验卷烟发票
     *
     * @param fieldMap     字段Map
     * @param errMap       错误Map
     */
    private boolean checkAllEleTobacco(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap, List<Map<String, Object>> itemList) {
        boolean checkTobacco = true;
        if (itemList == null || itemList.isEmpty()) {
            return checkTobacco;
        }
        for (Map<String, Object> originalItemMap : itemList) {
            // A blank goods code is not flagged here. Only a filled code that is not a tobacco
            // code fails.
            String goodsCode = (String) originalItemMap.get("goodscode");
            Row row = (Row) originalItemMap.get("row");
            //如果不是数电发票类型
            if (!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString())) {
                //卷烟发票判断
                if (StringUtils.isNotEmpty(goodsCode) && !TaxUtils.isTobaccoGoods(goodsCode)) {
                    checkTobacco = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("“卷烟发票”不能选择非卷烟“税收分类编码”。", "OriginalBillImportPlugin_202", "imc-sim-formplugin"), errMap);
                }
            }
        }
        return checkTobacco;
    }

    /**
     * 校验成品油发票
     *
     * @param errMap 错误Map
     */
    private boolean checkAllEleOil(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean checkOil = true;
        String xmdw = (String) originalBill.get("unit");
        String rowtype = (String) originalBill.get("rowtype");

        //行性质为"1"的行不校验单位和数量
        if (!"1".equals(rowtype)) {
            // The unit must be one of GoodsInfoConstant.getOilUnit(); blank is reported the same
            // way as an unknown unit.
            if (StringUtils.isEmpty(xmdw) || !Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(xmdw)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("unit"), ResManager.loadKDString("请按要求填写“计量单位”。“成品油”只能使用“吨”或“升”为“计量单位”。", "OriginalBillImportPlugin_206", "imc-sim-formplugin"), errMap);
                checkOil = false;
            }

            String xmsl = (String) originalBill.get("num");

            if (StringUtils.isEmpty(xmsl)
                    || 0 == BigDecimal.valueOf(0).compareTo(new BigDecimal(xmsl))) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("num"), ResManager.loadKDString("请按要求填写数量（成品油明细的数量应大于0）。", "OriginalBillImportPlugin_207", "imc-sim-formplugin"), errMap);
                checkOil = false;
            }
        }
        return checkOil;
    }

    /**
     * 校验货物运输特殊票种
     *
     * @param originalBill 原始单据信息
     * @param fieldMap     导入模板信息
     * @param errMap       错误消息Map
     */
    private boolean checkAllEleFreight(Row row, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {

        boolean checkFreight = true;
        List<Map<String, Object>> freights = (List<Map<String, Object>>) originalBill.get("freights");
        // For freight the list is mandatory. An empty list is reported on the specialtype column
        // of the bill row, and the method returns at once.
        if (CollectionUtils.isEmpty(freights)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                    ResManager.loadKDString("特定业务类型为货物运输（数电票）时，特定业务信息页的货物运输服务必填。", "OriginalBillImportPlugin_208", "imc-sim-formplugin"), errMap);
            checkFreight = false;
            return checkFreight;
        }
        for (Map<String, Object> freightItem : freights) {
            if (checkMapValueNull(freightItem, "startplace")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("startplace"), ResManager.loadKDString("“起运地”不能为空。", "OriginalBillImportPlugin_209", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(freightItem, "endplace")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("endplace"), ResManager.loadKDString("“到达地”不能为空。", "OriginalBillImportPlugin_211", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(freightItem, "transporttype")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("transporttype"), ResManager.loadKDString("“运输工具种类”不能为空。", "OriginalBillImportPlugin_213", "imc-sim-formplugin"), errMap);
            } else if (!InvoiceAllESpecialCheckService.transportTypeSet.contains(freightItem.get("transporttype"))) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("transporttype"), ResManager.loadKDString("“运输工具种类”应是“铁路运输”、“公路运输”、“水路运输”、“航空运输”、“管道运输”、“其它运输工具”中的一种。", "OriginalBillImportPlugin_214", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(freightItem, "licenseplate")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("licenseplate"), ResManager.loadKDString("“运输工具牌号”不能为空。", "OriginalBillImportPlugin_215", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(freightItem, "transportgoods")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("transportgoods"), ResManager.loadKDString("“运输货物名称”不能为空。", "OriginalBillImportPlugin_217", "imc-sim-formplugin"), errMap);
            }
        }
        return checkFreight;
    }

}
