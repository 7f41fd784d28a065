/*
 * Save-time validation for gift receipt records that checks each entity in the batch in turn. A
 * record not from billcenter is held to an org limit. A billcenter record must list its available
 * invoice types. If types are listed, the invoice type must be among them. A device number is
 * required unless the invoice type is all-electronic. Then the item rows are walked in order to
 * check discount and product rows. Problems are recorded with addErrorMessage instead of being
 * thrown, so one record can collect several messages and the rest of the batch is still checked.
 */
package kd.imc.sim.formplugin.giftreceipt.op.validater;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 小票码保存校验
 **/
public class GiftReceiptSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject giftReceipt = dataEntity.getDataEntity();

            try {
                DynamicObjectCollection items = giftReceipt.getDynamicObjectCollection("items");
                // 可选票种
                String availableInvoiceType = giftReceipt.getString("availableinvoicetype");
                String source = giftReceipt.getString("source");
                // Only non-billcenter records get the limit check; billcenter records skip it and
                // must instead carry availableinvoicetype.
                if (!"billcenter".equals(source)) {
                    // 限额校验
                    long orgId = DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org"));
                    // The limit setting is looked up by the record's org id; when no setting
                    // exists, no limit is enforced.
                    DynamicObject giftSetting = BusinessDataServiceHelper.loadSingle("bdm_st_qr_code_manage",
                        "limit", new QFilter("orgid", "=", orgId).toArray());
                    if (null != giftSetting) {
                        BigDecimal limit = giftSetting.getBigDecimal("limit");
                        // Sums the tax-exclusive amount (taxamount minus tax) over every row,
                        // discount rows included, so their negative values lower the total; e.g.
                        // rows 113/13 and -11.3/-1.3 give 100 + (-10) = 90.
                        BigDecimal invoiceAmount = items.stream().map(item -> item.getBigDecimal("taxamount").subtract(item.getBigDecimal("tax"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                        // Only an amount strictly above the limit fails, and an equal amount
                        // passes; the message shows the limit rounded half-up to two decimals.
                        if (invoiceAmount.compareTo(limit) > 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("超过小票码限额，小票码限额为“%s”。", "GiftReceiptSaveValidator_0", "imc-sim-formplugin", new Object[0]), limit.setScale(2, RoundingMode.HALF_UP)));
                        }
                    }
                } else if (StringUtils.isBlank(availableInvoiceType)) {
                    // 可选票种不能为空
                    addErrorMessage(dataEntity, ResManager.loadKDString("可选票种不能为空。", "GiftReceiptSaveValidator_8", "imc-sim-formplugin", new Object[0]));
                }
                // This runs for every source whenever types are given, including records that
                // passed the limit check.
                if (StringUtils.isNotBlank(availableInvoiceType)) {
                    // Splits on commas, trimming each part and dropping empty ones, so "a, ,b"
                    // gives [a, b]; a value made only of commas yields an empty list and the
                    // membership check is skipped.
                    List<String> invoiceTypeList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(availableInvoiceType);
                    if (CollectionUtils.isNotEmpty(invoiceTypeList) && !invoiceTypeList.contains(giftReceipt.getString("invoicetype"))) {
                        // 发票种类不在可选票种中
                        addErrorMessage(dataEntity, ResManager.loadKDString("发票种类不在可选票种中。", "GiftReceiptSaveValidator_9", "imc-sim-formplugin", new Object[0]));
                    }
                }
                // Whether the type counts as all-electronic is decided by InvoiceUtils; for any
                // other type, jqbh must be non-blank.
                if (!InvoiceUtils.isAllEInvoice(giftReceipt.getString("invoicetype"))) {
                    if (StringUtils.isBlank(giftReceipt.getString("jqbh"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("发票种类非数电，设备编号不能为空。", "GiftReceiptSaveValidator_1", "imc-sim-formplugin", new Object[0]));
                    }
                }

                // Messages report rows 1-based as i + 1; each row is compared only with the row
                // directly before it.
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = items.get(i);
                    String rowType = item.getString("rowtype");
                    BigDecimal taxAmount = item.getBigDecimal("taxamount");
                    if ("1".equals(rowType)) {// 折扣行
                        // A discount row in first position has no product row before it, so it
                        // gets the same "previous row" message.
                        if (i == 0) {
                            // 上一行不能为折扣行
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细“折扣行”上一行不能为“折扣行”。", "GiftReceiptSaveValidator_2", "imc-sim-formplugin", new Object[0]), i + 1));
                        } else {
                            // Zero counts as invalid here: a discount must be strictly negative
                            // before the previous-row checks run.
                            if (taxAmount.compareTo(BigDecimal.ZERO) >= 0) {
                                // 折扣行金额应小于0
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细“折扣行”应小于0。", "GiftReceiptSaveValidator_3", "imc-sim-formplugin", new Object[0]), i + 1));
                            } else {
                                DynamicObject preItem = items.get(i - 1);
                                if ("1".equals(preItem.getString("rowtype"))) {
                                    // 上一行不能为折扣行
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细“折扣行”上一行不能为“折扣行”。", "GiftReceiptSaveValidator_2", "imc-sim-formplugin", new Object[0]), i + 1));
                                } else {
                                    BigDecimal preAmount = items.get(i - 1).getBigDecimal("taxamount");
                                    // Compares the previous row's amount with the discount's
                                    // absolute value; e.g. product 100 with discount -100 passes,
                                    // but -100.01 fails.
                                    if (preAmount.compareTo(taxAmount.abs()) < 0) {
                                        // 折扣行金额不能大于商品行金额
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细“折扣行”金额不能大于“商品行”金额。", "GiftReceiptSaveValidator_4", "imc-sim-formplugin", new Object[0]), i + 1));
                                    }
                                }
                            }
                        }
                    } else {
                        // Every rowtype other than "1" is treated as a product row, whose amount
                        // must be strictly positive.
                        if (taxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                            // 商品行金额小于等于0
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细“商品行”不能小于等于0。", "GiftReceiptSaveValidator_5", "imc-sim-formplugin", new Object[0]), i + 1));
                        } else {
                            BigDecimal num = item.getBigDecimal("num");
                            // Because of the isNullOrZero guard, a null or zero quantity passes
                            // and only a negative one is reported.
                            if (!MathUtils.isNullOrZero(num) && num.compareTo(BigDecimal.ZERO) < 0) {
                                // 商品行数量小于0
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细“商品行”数量应大于0。", "GiftReceiptSaveValidator_6", "imc-sim-formplugin", new Object[0]), i + 1));
                            } else {
                                // The price is checked only when the quantity passed, with the
                                // same null-or-zero rule.
                                BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
                                if (!MathUtils.isNullOrZero(taxUnitPrice) && taxUnitPrice.compareTo(BigDecimal.ZERO) < 0) {
                                    // 商品行单价小于0
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细“商品行”单价应大于0。", "GiftReceiptSaveValidator_7", "imc-sim-formplugin", new Object[0]), i + 1));
                                }
                            }
                        }
                    }
                }

            } catch (KDBizException e) {
                // A business exception becomes one error on this entity so the loop continues with
                // the next record; other exception types are not caught here.
                addErrorMessage(dataEntity, e.getMessage());
            }

        }
    }
}
