/*
 * Prepares red confirmation bills for saving: it loads the header and item fields it needs,
 * registers two save validators and normalises each bill just before the save transaction. A
 * remark over 450 characters and any item specification over 150 characters are cut to that length
 * or rejected, depending on org settings queried through InvoiceUtils. New bills have their items
 * sorted by originseq and renumbered from 1. When clear_blank is "1", names, specifications and
 * units are trimmed, except on 7-type tickets unless force_clear_blank is also "1".
 */
package kd.imc.sim.formplugin.redconfirm.op;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBillItemSaveValidator;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBillSaveValidator;

import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys load the header fields, and under the "items." prefix the item fields, that
        // beforeExecuteOperationTransaction reads and sets.
        e.getFieldKeys().add("remark");
        e.getFieldKeys().add("org");

        e.getFieldKeys().add("buyeremail");
        e.getFieldKeys().add("buyerphone");
        e.getFieldKeys().add("uploadstatus");
        e.getFieldKeys().add("originalinvoiceno");
        e.getFieldKeys().add("originalinvoicecode");
        e.getFieldKeys().add("invoicetype");
        e.getFieldKeys().add("applicant");
        e.getFieldKeys().add("buyername");
        e.getFieldKeys().add("buyertaxno");
        e.getFieldKeys().add("salername");
        e.getFieldKeys().add("specialtype");
        e.getFieldKeys().add("redreason");
        e.getFieldKeys().add("orderno");
        e.getFieldKeys().add("totaltax");
        e.getFieldKeys().add("invoiceamount");
        e.getFieldKeys().add("totalamount");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("issuestatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("billno");

        e.getFieldKeys().add("items.goodsname");
        e.getFieldKeys().add("items.specification");
        e.getFieldKeys().add("items.unit");
        e.getFieldKeys().add("items.goodscode");
        e.getFieldKeys().add("items.originalinvoiceitemid");
        e.getFieldKeys().add("items.taxrate");
        e.getFieldKeys().add("items.taxamount");
        e.getFieldKeys().add("items.amount");
        e.getFieldKeys().add("items.tax");
        e.getFieldKeys().add("items.unitprice");
        e.getFieldKeys().add("items.taxunitprice");
        e.getFieldKeys().add("items.num");
        e.getFieldKeys().add("items.seq");
        e.getFieldKeys().add("items.originseq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RedConfirmBillSaveValidator());
        e.addValidator(new RedConfirmBillItemSaveValidator());
    }

    /**
     * 截断超长备注和规格型号，新单按原行号排序；
     * 清除空格参数为 1 时，非 7 字票或强制清除参数为 1 时清除名称前后空格
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Read once per operation, so the same setting applies to every bill in the batch.
        boolean clearBlank = "1".equals(ImcConfigUtil.getValue("sim_red_confirm_bill", "clear_blank"));
        // Caches InvoiceUtils.isCutRemark per org id, so bills from the same org ask once; the
        // specification setting below is looked up per bill instead.
        Map<Long, Boolean> orgConfig = new HashMap<>();
        DynamicObject[] redConfirms = e.getDataEntities();
        for (DynamicObject redConfirm : redConfirms) {
            String remark = redConfirm.getString("remark");
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("org"));
            // String.valueOf turns a null remark into "null", which is shorter than 450, so a null
            // remark passes without a check.
            if (String.valueOf(remark).length() > 450) {
                Boolean isCutStr = orgConfig.get(orgId);
                if (null == isCutStr) {
                    isCutStr = InvoiceUtils.isCutRemark(orgId);
                    orgConfig.put(orgId, isCutStr);
                }
                if (!isCutStr) {
                    // Throwing here aborts the whole operation, not only this bill, and bills
                    // earlier in the loop have already been changed in memory.
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s的红字确认单备注超长。", "RedConfirmBillSaveValidator_26", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
                } else {
                    redConfirm.set("remark", InvoiceUtils.cutRemarkChar(remark, 450));
                }
            }
            // A bill not loaded from the database is new; only new bills get their item order and
            // seq rewritten, so saved bills keep their row numbers.
            boolean isNew = !redConfirm.getDataEntityState().getFromDatabase();
            DynamicObjectCollection itemObjectCollection = redConfirm.getDynamicObjectCollection("items");
            if (isNew) {
                // Example: items with originseq 3, 1, 2 are reordered to 1, 2, 3 and then get seq
                // 1, 2, 3 in the loop below.
                itemObjectCollection.sort(Comparator.comparingInt(item -> item.getInt("originseq")));
            }
            boolean isCutSpec = InvoiceUtils.isCutSpecification(orgId);
            for (int rowIndex = 0; rowIndex < itemObjectCollection.size(); rowIndex++){
                DynamicObject item = itemObjectCollection.get(rowIndex);
                if (isNew) {
                    item.set("seq", rowIndex + 1);
                }
                String spec = item.getString("specification");
                if (StringUtils.isNotBlank(spec) && spec.length() > 150) {
                    if (!isCutSpec) {
                        // The reported row number is the item's position after any sorting,
                        // counted from 1.
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s第%3$s行明细规格型号超长。", "RedConfirmBillSaveValidator_34", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), rowIndex + 1));
                    } else {
                        item.set("specification", InvoiceUtils.cutSpecificationChar(spec, 150));
                    }
                }
            }
            if (clearBlank) {
                boolean isAllERpa = true;
                String originalInvoiceNo = redConfirm.getString("originalinvoiceno");
                // 20位长度且第五位为7的原蓝票号码为7字票
                if (StringUtils.isNotBlank(originalInvoiceNo) && originalInvoiceNo.length() == 20 && '7' == originalInvoiceNo.charAt(4)) {
                    isAllERpa = false;
                }
                // 非7字票走 all erpa 逻辑处理数据，强制清除参数为 1 时也处理
                if (isAllERpa || "1".equals(ImcConfigUtil.getValue("sim_red_confirm_bill", "force_clear_blank"))) {
                    replaceBlank(redConfirm, "buyername");
                    replaceBlank(redConfirm, "salername");
                    // Guards against bills without an items collection before iterating.
                    if (DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, "items")) {
                        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
                        for (DynamicObject item : items) {
                            replaceGoodsName(item);
                            replaceBlank(item, "specification");
                            replaceBlank(item, "unit");
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理 ALL ERPA 数据的商品名称空格问题，
     * 只去除简称后名称部分的前后空格，中间有空格不进行处理
     */
    private void replaceGoodsName(DynamicObject item) {
        if (!DynamicObjectUtil.checkDynamicObjectHasField(item, "goodsname")) {
            return;
        }
        String goodsName = item.getString("goodsname");
        if (StringUtils.isBlank(goodsName)) {
            return;
        }
        // The regex removes a leading prefix of letters, digits, "、" or CJK characters between two
        // asterisks, leaving the rest in xmmc; for "*ab1* red pen " xmmc is " red pen ".
        String xmmc = goodsName.replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
        // Removing xmmc from the full name leaves just the prefix, "*ab1*" in the example, which
        // is joined to the trimmed rest to give "*ab1*red pen"; without a prefix xmmc is the whole
        // name, the prefix is empty and the whole name is trimmed.
        String simpleGoodsName = goodsName.replace(xmmc, "");
        item.set("goodsname", simpleGoodsName + xmmc.trim());
    }

    /**
     * Trims leading and trailing whitespace only when the entity has the field and its value is
     * not null, so a blank value is stored as an empty string.
     */
    private void replaceBlank(DynamicObject item, String key) {
        if (DynamicObjectUtil.checkDynamicObjectHasField(item, key)) {
            String val = item.getString(key);
            if (val != null) {
                item.set(key, val.trim());
            }
        }
    }
}
