package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

/**
 * Holds, among others, the checks that validate real-estate sale/lease and building service
 * details of an imported original bill.
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * Validates the real-estate sale/lease details for the given special type. It checks every
     * rule and records each failure in errMap, so the user sees all problems at once. Returns
     * false if any rule failed.
     */
    private boolean checkAllEleEstateSaleType(DynamicObject billObject, String specialType, Map<String, Object> originalBill, Map<String, FileField> extroMap, Map<String, String> errMap, Map<String, FileField> fileFieldMap) {
        boolean checkEstate = true;
        List<Map<String,Object>> estatesales=(List<Map<String,Object>>) originalBill.get("estatesales");
        String specialTypeStr = InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType);
        if(CollectionUtils.isEmpty(estatesales)){
            checkEstate=false;

            ExcelHelper.setErrorMessage((Row) originalBill.get("row") , fileFieldMap.get("specialtype"),
                    ResManager.loadKDString("特定业务类型为%1$s（数电票），特定业务信息页的%1$s必填。",
                            "OriginalBillImportPlugin_282","imc-sim-formplugin",specialTypeStr),errMap);
        }
        // estate detail count must match the number of rowtype "2" item lines
        DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("sim_original_bill_item");
        // Only item lines with rowtype "2" are counted. For example, three item lines of which two
        // have rowtype "2" require exactly two estate details.
        long itemSize = dynamicObjectCollection.stream().filter(item -> "2".equals(item.getString("rowtype"))).count();
        if(estatesales.size()!=itemSize){
            checkEstate=false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row") , fileFieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为%1$s（数电票）-特定业务信息页-%1$s明细与商品行明细行不一致。",
                    "OriginalBillImportPlugin_287","imc-sim-formplugin",specialTypeStr),errMap);
        }
        if("E05".equals(specialType)){
            // Concatenating with "" turns a missing flag into the text "null", so it never equals
            // "1" and does not throw.
            String cobuyerflag=originalBill.get("cobuyerflag")+"";
            List<Map<String,Object>> cobuyers=(List<Map<String,Object>>) originalBill.get("cobuyers");
            // Co-buyers are required only when the flag is "1". Otherwise any co-buyer rows are
            // not validated at all.
            if("1".equals(cobuyerflag)&&CollectionUtils.isEmpty(cobuyers)){
                checkEstate=false;
                ExcelHelper.setErrorMessage((Row) originalBill.get("row") , fileFieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为不动产销售（数电票），特定业务信息页的多方共同购买标志为是时，共同购买方信息必填。",
                        "OriginalBillImportPlugin_283","imc-sim-formplugin"),errMap);
            }
            if("1".equals(cobuyerflag)&&!CollectionUtils.isEmpty(cobuyers)){
                Map<String, Object> cobuyer;
                Row row;
                for (int i = 0; i< cobuyers.size();i++) {
                    cobuyer=cobuyers.get(i);
                    // Co-buyer errors are attached to the co-buyer's own sheet row, taken from
                    // "extra_row", rather than the bill's row.
                    row=(Row)cobuyer.get("extra_row");
                    if(checkMapValueNull(cobuyer,"cobuyer")){
                        checkEstate = false;
                        ExcelHelper.setErrorMessage(row,extroMap.get("cobuyer"),ResManager.loadKDString("“共同购买方”不能为空。",
                                "OriginalBillImportPlugin_284","imc-sim-formplugin"),errMap);
                    }
                    if(checkMapValueNull(cobuyer,"cobuyercardtype")) {
                        checkEstate = false;
                        ExcelHelper.setErrorMessage(row, extroMap.get("cobuyercardtype"), ResManager.loadKDString("证件类型不能为空",
                                "OriginalBillImportPlugin_285","imc-sim-formplugin"), errMap);
                    }
                    if(checkMapValueNull(cobuyer,"cobuyercardno")) {
                        checkEstate = false;
                        ExcelHelper.setErrorMessage(row, extroMap.get("cobuyercardno"), ResManager.loadKDString("证件号码不能为空",
                                "OriginalBillImportPlugin_286","imc-sim-formplugin"), errMap);
                    }
                }
            }
        }
        Row row;
        Map<String, Object> estatesale;
        for (int i = 0; i< estatesales.size();i++) {
            estatesale = estatesales.get(i);
            // Each estate detail carries its own sheet row, so its errors point to that row and
            // not to the main bill row.
            row=(Row)estatesale.get("extra_row");
            if(checkMapValueNull(estatesale,"saleprincename")){
                checkEstate = false;
                // Column keys are suffixed with the special type, so E05 and E06 errors land in
                // different column sets.
                ExcelHelper.setErrorMessage(row,extroMap.get("simpleaddress_"+specialType),
                        ResManager.loadKDString("不动产地址不能为空",
                                "OriginalBillImportPlugin_219","imc-sim-formplugin"),errMap);
            }
            String detailAddress = (String) estatesale.get("saledetailaddress");
            if (checkMapValueNull(estatesale, "saledetailaddress")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("detailaddress_"+specialType),
                        ResManager.loadKDString("不动产详细地址不能为空",
                                "OriginalBillImportPlugin_220","imc-sim-formplugin"), errMap);
            }else if(!InvoiceAllESpecialCheckService.checkDetailAddress(detailAddress)){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("detailaddress_"+specialType),
                        ResManager.loadKDString("“不动产详细地址”应包含“街”、“路”、“村”、“乡”、“镇”、“道”、“巷”、“号”等关键词之一。",
                                "OriginalBillImportPlugin_227","imc-sim-formplugin"), errMap);
            }
            // The length check runs independently of the keyword check, so one address can get
            // both messages. An 81-character address fails here.
            if(Handle.isNotEmpty(detailAddress) && detailAddress.length() > 80){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row,extroMap.get("simpleaddress_"+specialType),
                        ResManager.loadKDString("“不动产详细地址”字符长度应该小于等于80。",
                                "OriginalBillImportPlugin_303","imc-sim-formplugin"),errMap);
            }
            if (checkMapValueNull(estatesale, "salecrosscitysign")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("crosscitysign_"+specialType),
                        ResManager.loadKDString("“跨地市标志”不能为空。",
                                "OriginalBillImportPlugin_230","imc-sim-formplugin"), errMap);
            }

            if (checkMapValueNull(estatesale, "saleunit")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("areaunit_"+specialType),
                        ResManager.loadKDString("面积单位不能为空",
                                "OriginalBillImportPlugin_231","imc-sim-formplugin"), errMap);
            } else {
                String areaUnit = (String) estatesale.get("saleunit");
                // The unit must be an exact element of areaUnitSet. Text that merely contains a
                // listed unit does not match.
                if (!InvoiceCheckService.areaUnitSet.contains(areaUnit)) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("areaunit_"+specialType),
                            ResManager.loadKDString("面积单位应该包含平方米、亩、㎡、平方千米、公顷、h㎡、k㎡、米关键词",
                                    "OriginalBillImportPlugin_232","imc-sim-formplugin"), errMap);
                }
            }
            if("E05".equals(specialType)) {
                String approvedPrice = (String) estatesale.get("assessmenttaxamount");
                // Blank or non-numeric values pass this check. Only a parsed value below zero is
                // rejected, and zero is accepted.
                if (StringUtils.isNotBlank(approvedPrice)
                        && BigDecimalUtil.isNumber(approvedPrice)
                        && new BigDecimal(approvedPrice).compareTo(BigDecimal.ZERO) < 0) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("approvedprice_"+specialType),
                            ResManager.loadKDString("核定计税价格不能小于0",
                                    "OriginalBillImportPlugin_238","imc-sim-formplugin"), errMap);
                }
                String actualTurnover = (String) estatesale.get("actualtotalamount");
                if (StringUtils.isNotBlank(actualTurnover)
                        && BigDecimalUtil.isNumber(actualTurnover)
                        && new BigDecimal(actualTurnover).compareTo(BigDecimal.ZERO) < 0) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("actualturnover_"+specialType),
                            ResManager.loadKDString("实际成交含税金额不能小于0",
                                    "OriginalBillImportPlugin_239","imc-sim-formplugin"), errMap);
                }

            }
            // For leases, the certificate number and both lease dates are only checked for
            // presence. The order of the dates is not compared.
            if("E06".equals(specialType)){
                if (checkMapValueNull(estatesale, "saleestateid")) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("estateid_"+specialType),
                            ResManager.loadKDString("房屋产权证书/不动产权证号不能为空",
                                    "OriginalBillImportPlugin_233","imc-sim-formplugin"), errMap);
                }
                if (checkMapValueNull(estatesale, "leasestartdate")) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row,extroMap.get("startleasedate_"+specialType),
                            ResManager.loadKDString("“租赁期起”不能为空。",
                                    "OriginalBillImportPlugin_234","imc-sim-formplugin"), errMap);
                }
                if (checkMapValueNull(estatesale, "leaseenddate")) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("endleasedate_"+specialType),
                            ResManager.loadKDString("“租赁期止”不能为空。",
                                    "OriginalBillImportPlugin_235","imc-sim-formplugin"), errMap);
                }
            }
        }

        return checkEstate;
    }

    /**
     * Validates the building-service fields, which sit on the bill itself rather than on a detail
     * list. All errors therefore go to the single bill row. Returns false if any rule failed.
     */
    private boolean checkAllEleBuildType(String specialType, Row row, Map<String, Object> originalBill, Map<String, FileField> extroMap, Map<String, String> errMap) {
        boolean checkBuild = true;
        if (checkMapValueNull(originalBill, "simpleaddress")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extroMap.get("simpleaddress_"+specialType),
                    ResManager.loadKDString("建筑服务发生地不能为空",
                            "OriginalBillImportPlugin_240","imc-sim-formplugin"), errMap);
        }
        String detailAddress = (String) originalBill.get("detailaddress");
        // The combined length is checked only when the service location is present. This keeps a
        // missing location from also producing a length error.
        if(checkBuild){
            // A missing detail address counts as empty. For example, a 30-character location plus
            // a 91-character detail gives 121 characters, which is rejected.
            String totalAddress=originalBill.get("simpleaddress")+(detailAddress == null ? "":detailAddress);
            if(totalAddress.length()>120){
                checkBuild = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("simpleaddress_"+specialType),
                        ResManager.loadKDString("建筑服务发生地+发生地详细地址字符长度应小于等于120字符。",
                                "OriginalBillImportPlugin_241","imc-sim-formplugin"), errMap);
            }
        }

        if (checkMapValueNull(originalBill, "crosscitysign")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extroMap.get("crosscitysign_"+specialType),
                    ResManager.loadKDString("“跨地市标志”不能为空。",
                            "OriginalBillImportPlugin_230","imc-sim-formplugin"), errMap);
        }
        if (checkMapValueNull(originalBill, "buildingname")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extroMap.get("buildingname_"+specialType),
                    ResManager.loadKDString("“建筑服务名称”不能为空。",
                            "OriginalBillImportPlugin_242","imc-sim-formplugin"), errMap);
        }
        String crosscitytaxverifyno=(String) originalBill.get("crosscitytaxverifyno");
        // The verification number is optional. Only values longer than 100 characters are
        // rejected, so 100 characters pass.
        if(crosscitytaxverifyno!=null&&crosscitytaxverifyno.length()>100){
            checkBuild=false;
            ExcelHelper.setErrorMessage(row, extroMap.get("crosscitytaxverifyno_"+specialType),
                    ResManager.loadKDString("“跨区域涉税事项报验管理编号”字符长度应小于等于100字符。",
                            "OriginalBillImportPlugin_243","imc-sim-formplugin"), errMap);
        }
        return checkBuild;
    }
}
