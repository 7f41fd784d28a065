/*
 * Validates red-letter confirmation bills before they are saved or submitted, adding an error
 * message to each failing entity; only an over-long item specification with cutting disabled
 * throws and stops the whole run instead. validate() first checks each bill on its own, covering
 * remark, email, phone, red reason, third-party applicant and duplicate vehicle bills. For bills
 * in the right status it then checks the items and queues each original invoice number, by
 * applicant, for a batched lookup in either the VAT invoice or the electric invoice entity.
 * checkOriAmount then compares the loaded original invoices with the bills found through maps
 * keyed by original invoice number, which validate() fills during its loop.
 */
package kd.imc.sim.formplugin.redconfirm.op.validator;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.CollectionBatchProcessor;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RedConfirmBillSaveValidator extends AbstractValidator {

    /**
     * Confirm-status codes that count as a live confirmation. A bill in one of these four states
     * blocks a second vehicle bill for the same original invoice, counts toward the red total
     * already claimed on that invoice, and is never skipped by the uploaded-but-rejected rule
     * below.
     */
    private static final Set<String> normalConfirmStatus = new ImmutableSet.Builder<String>()
            .add(RedConfirmStatusEnum.NO_CONFIRM.getBillCode())
            .add(RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode())
            .add(RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode())
            .add(RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())
            .build();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;

        // Code/number pairs of original invoices for bills whose applicant is "2", later looked up
        // in sim_vatinvoice.
        List<Pair<String, String>> vatInvoicePairList = new ArrayList<>(10);

        // Code/number pairs for all other applicants, later looked up in rim_inv_electric by
        // number only.
        List<Pair<String, String>> rimInvoicePairList = new ArrayList<>(10);

        // Both maps are keyed by original invoice number alone. If two bills in one batch share a
        // number, the later bill replaces the earlier, so only the later one is checked against
        // the original invoice.
        HashMap<String/*原蓝票号码*/, DynamicObject> blueInvoiceNoMap = new HashMap<>();
        HashMap<String, ExtendedDataEntity> redConfirmEntityNoMap = new HashMap<>();
        // Red items of applicant-"2" bills, keyed by the id of the original invoice item they
        // reverse, with their 1-based row number kept alongside for error messages. The map is
        // shared by all bills in the batch.
        Map<Long, DynamicObject> redItemMap = new HashMap<>();
        Map<Long, Integer> redItemIndexMap = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redConfirm = dataEntity.getDataEntity();
            String status = redConfirm.getString("status");
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("org"));

            // String.valueOf turns a null remark into "null", which is 4 characters, so a missing
            // remark always passes. A remark over 450 characters is reported only when the
            // organisation does not allow cutting; no cutting is done here.
            if (String.valueOf(redConfirm.getString("remark")).length() > 450) {
                if (!InvoiceUtils.isCutRemark(orgId)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s的红字确认单备注超长。", "RedConfirmBillSaveValidator_26", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
                }
            }

            String errorMsg = checkBuyerEmail(redConfirm.getString("buyeremail"));
            if (StringUtils.isNotBlank(errorMsg)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单%3$s", "RedConfirmBillSaveValidator_28", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), errorMsg));
            }
            String invoiceType = redConfirm.getString("invoicetype");
            if (InvoiceUtils.isVehicleInvoice(invoiceType)) {
                String redReason = redConfirm.getString("redreason");
                // Despite its name, this flag is true when the reason is allowed. For vehicle
                // invoices the error is added when the reason is none of invoice error, sales
                // return or sales discount.
                boolean isRedReasonIllegal = RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode().equals(redReason)
                        || RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason)
                        || RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason);
                if (!isRedReasonIllegal) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号[%1$s]，的红字确认单当发票种类为机动车红冲原因只能是开票有误或者销售折让或者销货退回", "RedConfirmBillSaveValidator_33", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
                }
            }

            if ("E08".equals(redConfirm.getString("specialtype")) && RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redConfirm.getString("redreason"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号[%1$s]，的红字确认单发票为通行费（数电发票）红冲原因不支持销货退回", "RedConfirmBillSaveValidator_40", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            }
            String applicant = redConfirm.getString("applicant");
            // For applicant "3", the original vehicle invoice is loaded by number, and by code
            // when one is given. Only the first match is inspected. Third-party entry is rejected
            // when the issuing tax number matches neither the buyer's nor the seller's, and the
            // seller property is "0" or "2".
            if ("3".equals(applicant)) {
                QFilter vatQFilter = new QFilter("invoiceno", "=", redConfirm.getString("originalinvoiceno"));

                if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicecode"))) {
                    vatQFilter = vatQFilter.and("invoicecode", "=", redConfirm.getString("originalinvoicecode"));
                }
                DynamicObject[] loadVehiclesInvoice = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true), vatQFilter.toArray());
                if (loadVehiclesInvoice.length > 0) {
                    String salerProperty = loadVehiclesInvoice[0].getString("salerproperty");
                    String buyerTaxNo = loadVehiclesInvoice[0].getString("buyertaxno");
                    String sellerTaxNo = loadVehiclesInvoice[0].getString("salertaxno");
                    String issueTaxNo = loadVehiclesInvoice[0].getString("issuetaxno");
                    boolean isBuyerSellerDiffer = !Objects.equals(issueTaxNo, buyerTaxNo) && !Objects.equals(sellerTaxNo, issueTaxNo);
                    boolean isEp = "0".equals(salerProperty) || "2".equals(salerProperty);
                    if (isBuyerSellerDiffer && isEp) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前发票%s应通过销方或购方录入红字确认单，不支持第三方录入红字确认单。", "RedConfirmBillSaveValidator_39", "imc-sim-formplugin", new Object[0]), redConfirm.getString("originalinvoiceno")));
                    }
                }
            }
            // 判断长度，校验1个汉字等同与2个字母校验
            if (GBKUtils.getGBKLength(redConfirm.getString("buyerphone")) > 80) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s的红字确认单“收票方手机号”长度应小于等于80字节。", "RedConfirmBillSaveValidator_29", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            }

            String operateKey = getOperateKey();
            // Decides which bills get the deeper checks below. On "save", bills whose status is
            // neither TEMP_SAVE nor NO_APPROVAL_REQUIRED are skipped. On "submit", only TEMP_SAVE
            // bills are checked. Any other operation key checks every bill. So a submitted bill in
            // NO_APPROVAL_REQUIRED status is skipped, but the same bill on save is checked.
            if ("save".equals(operateKey) ? !BillStatusEnum.TEMP_SAVE.getCode().equals(status) && !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(status) : "submit".equals(operateKey) && !BillStatusEnum.TEMP_SAVE.getCode().equals(status)) {
                continue;
            }
            // 缺少红冲原因字段时重新加载红字确认单
            if (!DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, "redreason")) {
                // After a reload, every later read and every item change below (specification
                // cutting, filled tax amounts) works on the reloaded object rather than on the
                // entity passed in.
                redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
            }
            // 查询同一原蓝票的其他有效机动车红字确认单
            QFilter qFilter = new QFilter("originalinvoiceno", "=", redConfirm.getString("originalinvoiceno"));
            if (StringUtils.isNotEmpty(redConfirm.getString("originalinvoicecode"))) {
                qFilter.and("originalinvoicecode", "=", redConfirm.getString("originalinvoicecode"));
            }
            // The query is limited to vehicle invoice types whatever the current bill's type, so
            // it only ever finds an earlier vehicle bill.
            qFilter.and("invoicetype", "in", InvoiceType.VehicleTypeCodes);

            // 排除自己
            qFilter.and("orderno", "!=", redConfirm.getString("orderno"));

            // A bill counts as in use if its confirm status is live or its upload status is "0".
            // One such bill with another order number is enough to reject this one.
            QFilter validFilter = new QFilter("confirmstatus", "in", normalConfirmStatus).or(new QFilter("uploadstatus", "=", "0"));
            qFilter.and(validFilter);

            DynamicObject otherConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id", qFilter.toArray());
            if (otherConfirm != null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("机动车原蓝票号码%1$s已申请红字确认单。", "RedConfirmBillSaveValidator_27", "imc-sim-formplugin", new Object[0]), redConfirm.getString("originalinvoiceno")));
            }

            // Upload status "1" means the bill has been uploaded. Uploaded bills whose confirm
            // status is outside the live set skip all remaining checks, including items and
            // amounts.
            if ("1".equals(redConfirm.getString("uploadstatus")) && !normalConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
                // 已上传未通过状态的单据可以保存
                continue;
            }

            if ("1".equals(redConfirm.getString("uploadstatus")) && "2".equals(redConfirm.getString("source"))) {
                // 已上传且来源为2的单据不做后续校验
                continue;
            }

            // Several item checks below are enforced only when the bill has not been uploaded.
            boolean isNotUpload = !"1".equals(redConfirm.getString("uploadstatus"));
            //明细特殊处理
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            // 规格型号超长时按组织配置裁剪或报错
            boolean isCutSpec = InvoiceUtils.isCutSpecification(orgId);
            // An over-long specification is cut to 150 characters when the organisation allows it.
            // Otherwise a KDBizException is thrown, which aborts validation of the whole batch
            // rather than marking this one bill.
            for (int rowIndex = 0; rowIndex < items.size(); rowIndex++) {
                DynamicObject item = items.get(rowIndex);
                String spec = item.getString("specification");
                if (StringUtils.isNotBlank(spec) && spec.length() > 150) {
                    if (isCutSpec) {
                        //对规格型号进行裁剪
                        item.set("specification", InvoiceUtils.cutSpecificationChar(spec, 150));
                        continue;
                    }
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s第%3$s行明细规格型号超长。", "RedConfirmBillSaveValidator_34", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), rowIndex + 1));
                }
            }

            // 未上传且明细编码均以1、2开头时，冲红原因不能为服务终止
            if (isNotUpload && items.stream().allMatch(this::notServiceCut)) {
                if (RedConfirmBillRedReasonEnum.SERVICE_CUT.getCode().equals(redConfirm.getString("redreason"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号“%1$s”，原蓝票%2$s的明细税收分类编码以1、2开头，“冲红原因”不能选择“服务终止”。", "RedConfirmBillSaveValidator_0","imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
                }
            }

            // A bill with a blank original number is queued for no lookup. It still runs
            // checkItemsAmount and is stored in the maps under its blank key.
            if (StringUtils.isBlank(redConfirm.getString("originalinvoiceno"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号为“%s”的红字确认单原发票号码不能为空。", "RedConfirmBillSaveValidator_1", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno")));
            } else {
                // Applicant "2" bills are checked against sim_vatinvoice, including per-item
                // remaining amounts, so only their items go into the shared item maps. Every other
                // applicant is checked against rim_inv_electric by header totals only.
                if ("2".equals(applicant)) {
                    vatInvoicePairList.add(Pair.of(redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno")));

                    String buyerTaxNo = redConfirm.getString("buyertaxno");
                    // Length is counted in Java characters here, unlike the GBK byte count used
                    // for the phone number.
                    if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s的红字确认单“购方税号”不能超过20位。", "RedConfirmBillSaveValidator_25", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
                    }

                    for (int i = 0; i < items.size(); i++) {
                        DynamicObject item = items.get(i);
                        // Items share one map across all bills, so two bills reversing the same
                        // original item id keep only the later bill's item and row number.
                        redItemMap.put(item.getLong("originalinvoiceitemid"), item);
                        redItemIndexMap.put(item.getLong("originalinvoiceitemid"), i + 1);
                    }
                } else {
                    rimInvoicePairList.add(Pair.of(redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno")));
                }
            }
            // This runs before the original-invoice lookup, so tax amounts and tax unit prices it
            // fills in are already set when checkOriAmount reads the items.
            this.checkItemsAmount(isNotUpload, dataEntity, redConfirm, items);

            blueInvoiceNoMap.put(redConfirm.getString("originalinvoiceno"), redConfirm);
            redConfirmEntityNoMap.put(redConfirm.getString("originalinvoiceno"), dataEntity);
        }

        if (CollectionUtils.isNotEmpty(vatInvoicePairList)) {
            List<DynamicObject> oriInvoiceList = new ArrayList<>(200);
            // 分批处理数据
            CollectionBatchProcessor.processInBatches(vatInvoicePairList, 200, invoiceList -> {
                QFilter vatInvoiceFilter = null;
                for (Pair<String, String> pair : invoiceList) {
                    if (null == vatInvoiceFilter) {
                        vatInvoiceFilter = new QFilter("invoicecode", "=", pair.getKey()).and("invoiceno", "=", pair.getValue());
                    } else {
                        vatInvoiceFilter = vatInvoiceFilter.or(new QFilter("invoicecode", "=", pair.getKey()).and("invoiceno", "=", pair.getValue()));
                    }
                }
                if (vatInvoiceFilter != null) {
                    DynamicObject[] oriInvoices = BusinessDataServiceHelper.load(
                            "sim_vatinvoice",
                            String.join(",", "invoicecode", "invoiceno", "totaltax", "totalamount",
                                    "invoiceamount", "remainredamount", "canredtaxamount",
                                    "itemremainredamount", "itemremainrednum"),
                            vatInvoiceFilter.toArray());
                    oriInvoiceList.addAll(Arrays.asList(oriInvoices));
                }
            });
            checkOriAmount(blueInvoiceNoMap, redConfirmEntityNoMap, oriInvoiceList.toArray(new DynamicObject[0]), redItemMap, redItemIndexMap);
        }


        if (CollectionUtils.isNotEmpty(rimInvoicePairList)) {
            List<DynamicObject> oriInvoiceList = new ArrayList<>(200);
            // 分批处理数据
            CollectionBatchProcessor.processInBatches(rimInvoicePairList, 200, invoiceList -> {
                QFilter rimEleFilter = null;
                for (Pair<String, String> pair : invoiceList) {

                    if (null == rimEleFilter) {
                        rimEleFilter = new QFilter("invoice_no", "=", pair.getValue());
                    } else {
                        rimEleFilter = rimEleFilter.or("invoice_no", "=", pair.getValue());
                    }
                }
                if (rimEleFilter != null) {
                    DynamicObject[] rimInvs = BusinessDataServiceHelper.load("rim_inv_electric","total_amount,total_tax_amount,invoice_amount,invoice_no", rimEleFilter.toArray());
                    oriInvoiceList.addAll(Arrays.asList(rimInvs));
                }
            });
            checkOriAmount(blueInvoiceNoMap, redConfirmEntityNoMap, oriInvoiceList.toArray(new DynamicObject[0]), redItemMap, redItemIndexMap);
        }
    }

    /**
     * Returns null when InvoiceValidHelper accepts the address list, otherwise the helper's
     * message with its party wording rewritten. validate() adds the returned text to its own
     * prefix only when it is not blank.
     */
    private String checkBuyerEmail(String buyerEmail) {
        try {
            InvoiceValidHelper.checkMultiEmail(buyerEmail);
            return null;
        } catch (MsgException e) {
            return e.getErrorMsg().replace("购买方", "交付");
        }
    }

    /**
     * Walks the loaded original invoices and uses each one's entity name to pick the checks. For
     * VAT invoices it first checks the running red total and the per-item remaining amount and
     * quantity. For both kinds it then compares the bill's header untaxed amount and tax with the
     * original's in absolute value. The bill and its entity are found by invoice number in the
     * maps built by validate().
     */
    private void checkOriAmount(HashMap<String, DynamicObject> blueInvoiceNoMap, HashMap<String, ExtendedDataEntity> redConfirmEntityNoMap, DynamicObject[] oriInvoices, Map<Long, DynamicObject> redItemMap, Map<Long, Integer> redItemIndexMap) {
        for (DynamicObject oriInvoice : oriInvoices) {
            String billKey = oriInvoice.getDataEntityType().getName();
            BigDecimal blueTotalTax = BigDecimal.ZERO;
            BigDecimal blueInvoiceAmount = BigDecimal.ZERO;

            String invoiceNo = null;
            // For a VAT original, the tax total and untaxed amount feed the header comparisons
            // shared with the electric branch below.
            if ("sim_vatinvoice".equals(billKey)) {
                invoiceNo = oriInvoice.getString("invoiceno");
                // 税额
                blueTotalTax = oriInvoice.getBigDecimal("totaltax");
                // 不含税金额
                blueInvoiceAmount = oriInvoice.getBigDecimal("invoiceamount");
                ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(invoiceNo);

                DynamicObject redConfirm = blueInvoiceNoMap.get(invoiceNo);

                // 同一原蓝票的其他红字确认单金额加上当前金额，不能大于蓝票不含税金额
                QFilter redConfirmFilter = new QFilter("originalinvoicecode", "=", redConfirm.getString("originalinvoicecode"))
                        .and("originalinvoiceno", "=", redConfirm.getString("originalinvoiceno"));

                // 确认状态正常或未上传成功的
                QFilter uploadFilter = new QFilter("confirmstatus", "in", normalConfirmStatus)
                        .or(new QFilter("uploadstatus", "!=", "1"));
                redConfirmFilter.and(uploadFilter);

                // A new bill may have no primary key yet, in which case no id exclusion is added.
                if (redConfirm.getPkValue() != null) {
                    redConfirmFilter.and("id", "!=", redConfirm.getPkValue());
                }

                // Other bills on the same original that are live or not uploaded ("1") are summed
                // together with this bill's own amount. For example, a blue amount of 1000 with
                // existing bills totalling -600 and this bill at -500 gives |-1100| = 1100 > 1000,
                // so an error is added. The check only runs when at least one other bill exists.
                DynamicObject[] queryRedConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", String.join(",", "invoiceamount", "billno"), redConfirmFilter.toArray());
                if (queryRedConfirms != null && queryRedConfirms.length != 0) {
                    BigDecimal totalRedConfirmAmount = Arrays.stream(queryRedConfirms).map(confirm -> confirm.getBigDecimal("invoiceamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (totalRedConfirmAmount.add(redConfirm.getBigDecimal("invoiceamount")).abs().compareTo(blueInvoiceAmount) > 0) {
                        // 红字确认单金额超出
                        StringBuilder sb = new StringBuilder();
                        sb.append(ResManager.loadKDString("单据编号为:", "RedConfirmBillSaveValidator_21", "imc-sim-formplugin", new Object[0])).append(redConfirm.getString("billno")).append('，');
                        if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicecode"))) {
                            sb.append(ResManager.loadKDString("原蓝票代码", "RedConfirmBillSaveValidator_22", "imc-sim-formplugin", new Object[0])).append(redConfirm.getString("originalinvoicecode")).append('，');
                        }

                        if (StringUtils.isNotBlank(redConfirm.getString("originalinvoiceno"))) {
                            sb.append(ResManager.loadKDString("原蓝票号码", "RedConfirmBillSaveValidator_23", "imc-sim-formplugin", new Object[0])).append(redConfirm.getString("originalinvoiceno")).append('，');
                        }

                        // The message reports the existing total and, as the remainder, the
                        // negated sum of that total and the blue untaxed amount, both rounded to 2
                        // places.
                        sb.append(String.format(ResManager.loadKDString("当前已申请红字确认总额为:%1$s,剩余可申请红字确认单金额为:%2$s。", "RedConfirmBillSaveValidator_24", "imc-sim-formplugin", new Object[0]), totalRedConfirmAmount.setScale(2, RoundingMode.HALF_UP), totalRedConfirmAmount.add(blueInvoiceAmount).negate().setScale(2, RoundingMode.HALF_UP)));
                        this.addErrorMessage(dataEntity, sb.toString());
                    }
                }

                DynamicObjectCollection oriItems = oriInvoice.getDynamicObjectCollection("items");
                for (DynamicObject oriItem : oriItems) {
                    // Original items are matched to red items by original item id through the
                    // shared map. Items that no bill reverses are skipped.
                    DynamicObject redItem = redItemMap.get(oriItem.getLong("id"));
                    if (redItem != null) {
                        BigDecimal redNum = redItem.getBigDecimal("num");
                        BigDecimal redAmount = redItem.getBigDecimal("amount");

                        BigDecimal remainNum = oriItem.getBigDecimal("itemremainrednum");
                        BigDecimal remainAmount = oriItem.getBigDecimal("itemremainredamount");
                        int redIndex = redItemIndexMap.get(oriItem.getLong("id"));

                        // The red amount is taken in absolute value because red items carry
                        // negative amounts, while the remaining red amount on the original is
                        // compared as stored.
                        if (redAmount.abs().compareTo(remainAmount) > 0) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号为“%1$s”的红字确认单，原蓝票代码“%2$s”，原蓝票号码“%3$s”，第%4$s行明细的不含税金额%5$s应小于等于原蓝票的不含税金额%6$s。", "RedConfirmBillSaveValidator_19", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno"), redIndex, redAmount.abs().setScale(2, RoundingMode.HALF_UP), remainAmount.setScale(2, RoundingMode.HALF_UP)));
                        }

                        // Quantities are compared only when both are present. An exact match in
                        // absolute value passes at once.
                        if (redNum != null && remainNum != null) {
                            BigDecimal diff = redNum.abs().subtract(remainNum.abs());

                            if (diff.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }

                            // For source "10", a red quantity that exceeds the remaining quantity
                            // by more than zero and less than 0.001 is snapped to the negated
                            // remainder. For example, red -2.0005 against remaining 2 gives diff
                            // 0.0005, so num becomes -2 and no error is raised.
                            if ("10".equals(redConfirm.getString("source"))) {
                                if (diff.abs().compareTo(new BigDecimal("0.001")) < 0 && diff.compareTo(BigDecimal.ZERO) > 0) {
                                    // 差异在0.001范围内时按剩余可红冲数量填充
                                    redItem.set("num", remainNum.negate());
                                    continue;
                                }
                            }
                            // Any other case where the red quantity's absolute value exceeds the
                            // remaining quantity adds a quantity error, with both values shown
                            // without trailing zeros.
                            if (redNum.abs().compareTo(remainNum) > 0) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号为“%1$s”的红字确认单，原蓝票代码“%2$s”，原蓝票号码“%3$s”，第%4$s行明细的数量%5$s应小于等于原蓝票的数量%6$s。", "RedConfirmBillSaveValidator_20", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno"), redIndex, redNum.stripTrailingZeros().toPlainString(), remainNum.stripTrailingZeros().toPlainString()));
                            }
                        }
                    }
                }
            } else if ("rim_inv_electric".equals(billKey)) {
                // Electric originals only supply the header tax and untaxed total. They have no
                // per-item or running-total checks.
                invoiceNo = oriInvoice.getString("invoice_no");
                blueTotalTax = oriInvoice.getBigDecimal("total_tax_amount");
                blueInvoiceAmount = oriInvoice.getBigDecimal("total_amount");
            }
            // Reached for both entity kinds: the bill's header untaxed amount and tax must not
            // exceed the original's in absolute value.
            DynamicObject redConfirm = blueInvoiceNoMap.get(invoiceNo);
            BigDecimal redConfirmInvoiceAmount = redConfirm.getBigDecimal("invoiceamount");
            BigDecimal redConfirmTotalTax = redConfirm.getBigDecimal("totaltax");


            if (redConfirmInvoiceAmount.abs().compareTo(blueInvoiceAmount.abs()) > 0) {
                ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(invoiceNo);
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s的红字确认单，“不含税金额”应小于等于原蓝票的不含税金额", "RedConfirmBillSaveValidator_6", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            }

            if (redConfirmTotalTax.abs().compareTo(blueTotalTax.abs()) > 0) {
                ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(invoiceNo);
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s的红字确认单，“税额”应小于等于原蓝票的税额。", "RedConfirmBillSaveValidator_7", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            }
        }
    }

    /**
     * Checks one bill's items and adds each failure to the entity. An empty item list adds one
     * error and returns. A missing tax rate on a not-uploaded bill adds one error and returns at
     * that row, so later rows and the header total checks are skipped. Otherwise it fills missing
     * tax amounts and tax unit prices, checks price times quantity, and compares the summed tax,
     * untaxed and taxed amounts with the header using compareTo, so scale alone never causes a
     * mismatch.
     */
    private void checkItemsAmount(boolean isNotUpload, ExtendedDataEntity dataEntity, DynamicObject redConfirm, DynamicObjectCollection items) {
        if (items.size() == 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]明细不能为空", "RedConfirmBillSaveValidator_8", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            return;
        }
        BigDecimal calTotalTax = BigDecimal.ZERO;
        BigDecimal calTotalAmount = BigDecimal.ZERO;
        BigDecimal calInvoiceAmount = BigDecimal.ZERO;

        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            String goodsCode = item.getString("goodscode");
            if (isNotUpload && StringUtils.isBlank(goodsCode)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]第[%3$s]行税收分类编码不能为空", "RedConfirmBillSaveValidator_9", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
            }
            if (isNotUpload && StringUtils.isBlank(item.getString("taxrate"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号“%1$s”，原蓝票号码“%2$s”第%3$s行明细税率不能为空。", "RedConfirmBillSaveValidator_10", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                return;
            }
            BigDecimal taxAmount = (BigDecimal) item.get("taxamount");
            BigDecimal itemAmount = (BigDecimal) item.get("amount");
            BigDecimal tax = (BigDecimal) item.get("tax");
            // A zero or null tax-inclusive amount is treated as absent and replaced by amount +
            // tax. A present value must equal that sum exactly, with no tolerance.
            if (!MathUtils.isNullOrZero(taxAmount)) {
                // 含税金额存在时应等于不含税金额+税额，不存在时按不含税金额+税额补齐
                if (tax.add(itemAmount).compareTo(taxAmount) != 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号“%1$s”，原蓝票号码“%2$s”第%3$s行明细不含税金额+税额应等于含税金额。", "RedConfirmBillSaveValidator_11", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                }
            } else {
                taxAmount = itemAmount.add(tax);
                item.set("taxamount", taxAmount);
            }

            BigDecimal unitPrice = item.getBigDecimal("unitprice");
            BigDecimal num = item.getBigDecimal("num");

            // The price check runs unless BigDecimalUtil.compareZero holds for the quantity or the
            // unit price. For example, num 3 and price 3.333 give 9.999, rounded HALF_UP to 10.00.
            // That is compared with the item amount against InvoiceConstant.DIFF_01, and the error
            // applies only to bills that are not uploaded.
            if (!(BigDecimalUtil.compareZero(num) || BigDecimalUtil.compareZero(unitPrice))) {
                BigDecimal calAmount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
                BigDecimal amountDiffer = calAmount.subtract(itemAmount).abs();
                // 单价×数量与不含税金额的误差不可超过0.01
                if (isNotUpload && amountDiffer.compareTo(InvoiceConstant.DIFF_01) > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号“%1$s”，原蓝票号码“%2$s”第%3$s行明细“单价”乘以“数量”与“金额”的误差不能超过±0.01。", "RedConfirmBillSaveValidator_12", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                }

                // The tax unit price is filled only when empty. It is derived by PriceHelper from
                // the tax-inclusive amount (possibly just filled above) and the quantity.
                if (MathUtils.isNullOrZero(item.getBigDecimal("taxunitprice"))) {
                    item.set("taxunitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), num, Boolean.TRUE));
                }
            }

            // Sums use the possibly filled tax-inclusive amount, so an item whose taxamount was
            // blank still counts toward the header taxed total.
            calTotalTax = calTotalTax.add(tax);
            calTotalAmount = calTotalAmount.add(taxAmount);
            calInvoiceAmount = calInvoiceAmount.add(itemAmount);
        }

        if (calTotalTax.compareTo(redConfirm.getBigDecimal("totaltax")) != 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s明细税额之和应与单据头税额一致", "RedConfirmBillSaveValidator_14", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
        }

        if (calInvoiceAmount.compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s明细金额之和应与单据头不含税金额一致", "RedConfirmBillSaveValidator_15", "imc-sim-formplugin", new Object[0]), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
        }
        if (calTotalAmount.compareTo(redConfirm.getBigDecimal("totalamount")) != 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s明细含税金额之和应与单据头含税金额一致", "RedConfirmBillSaveValidator_16", "imc-sim-formplugin", new Object[0]),
                    redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
        }
    }

    /**
     * True when the item's tax classification code is blank or starts with "1" or "2". validate()
     * uses this to rule out the service-termination red reason when every item matches.
     */
    private boolean notServiceCut(DynamicObject item) {
        String goodsCode = item.getString("goodscode");
        if (StringUtils.isBlank(goodsCode)) {
            return true;
        }
        return goodsCode.startsWith("1") || goodsCode.startsWith("2");
    }
}
