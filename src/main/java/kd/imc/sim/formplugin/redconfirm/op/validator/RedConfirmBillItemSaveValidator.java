/*
 * Checks the item goods names of red confirmation bills that have not been uploaded; a bill whose
 * upload status is "1" is skipped. Each item name first has its leading category segment removed.
 * The remaining name must not be blank and must be at most 100 characters. Each failure adds an
 * error with the bill number, original blue invoice number and 1-based row number.
 */
package kd.imc.sim.formplugin.redconfirm.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 红字确认单操作校验
 */
public class RedConfirmBillItemSaveValidator extends AbstractValidator {


    /**
     * 执行数据校验
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redConfirm = dataEntity.getDataEntity();
            boolean isUpload =  "1".equals(redConfirm.getString("uploadstatus"));
            //已上传无需再判断
            if (!isUpload) {
                DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
                for (int i = 0; i < redConfirmItems.size(); i++) {
                    DynamicObject redConfirmItem = redConfirmItems.get(i);
                    String goodsName = redConfirmItem.getString("goodsname");
                    // Strips one leading "*…*" segment of letters, digits, "、" and CJK characters,
                    // so "*abc*widget" becomes "widget" and "*abc*" becomes blank. A name with no
                    // such prefix, such as "**x", is left unchanged.
                    String xmmc = goodsName.replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
                    if (StringUtils.isBlank(xmmc)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s第%3$s行明细商品名称不能为空。", "RedConfirmBillSaveValidator_30", "imc-sim-formplugin", new Object[0]),
                                redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                    } else if (xmmc.length() > 100) {
                        // The limit applies after stripping, so a 101-character remainder fails
                        // even if its prefix was short.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s第%3$s行明细商品名称超长。", "RedConfirmBillSaveValidator_31", "imc-sim-formplugin", new Object[0]),
                                redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                    }
                }
            }
        }
    }
}
