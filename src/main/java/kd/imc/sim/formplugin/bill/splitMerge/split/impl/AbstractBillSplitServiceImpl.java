/*
 * Splits one bill's entries across pending sim_vatinvoice records. fill opens invoices through
 * newInvoice and walks the bill entries in order. Each entry goes whole into the current invoice
 * when it fits under the remaining cap and the row limit; otherwise the proportional part that
 * fits is split off and the rest carries to the next invoice. After filling, buildMainInvoiceData
 * renumbers the entries and recomputes each invoice's totals from them.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * 单据拆分为待开发票：单据转发票、按度量（价税合计/金额/数量）的上限把明细依次装入发票，超出部分按比例拆行
 */
public abstract class AbstractBillSplitServiceImpl {

    /** 单据头带到发票头的字段 */
    protected static final String[] HEAD_FIELDS = {"orgid", "billno", "invoicetype", "specialtype", "jqbh", "terminalno", "hsbz",
            "buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "buyerproperty", "salername", "salertaxno",
            "saleraddr", "salerbank", "drawer", "payee", "reviewer", "infocode", "blueinvoicecode", "blueinvoiceno", "originalissuetime",
            "redreason", "taxationstyle", "deduction", "billsourcetype", "systemsource"};

    /** 单据明细带到发票明细的字段 */
    protected static final String[] ITEM_FIELDS = {"rowtype", "goodsname", "goodscode", "spbm", "specification", "unit", "taxrate",
            "unitprice", "taxunitprice", "num", "amount", "tax", "taxamount", "policylogo", "policycontants", "zzstsgl", "discountamount"};

    /**
     * 待开发票主数据：重置开具结果，并按明细重算金额、税额、价税合计
     */
    public static void buildMainInvoiceData(DynamicObject invoice) {
        // Clears any issue result so that the invoice is pending.
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("issuetime", null);
        BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
        int seq = 1;
        // Entries are renumbered from 1 and each taxamount is reset to amount plus tax, so the
        // head totals always equal the entry sums.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("seq", seq++);
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
        }
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", amount.add(tax));
    }

    /** 新建一张空明细的待开发票，头信息取自单据 */
    protected static DynamicObject newInvoice(DynamicObject bill, int index) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : HEAD_FIELDS) {
            invoice.set(field, bill.get(field));
        }
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        invoice.set("remark", bill.getString("invoiceremark"));
        // The bill number gets the 1-based index padded to four digits; for example, index 0 on
        // bill B1 gives "B1_0001".
        invoice.set("billno", bill.getString("billno") + "_" + String.format("%04d", index + 1));
        return invoice;
    }

    /**
     * 按上限依次装箱：measure 为度量字段（taxamount、amount、num），caps 为各发票上限（null 表示不限，超出列表时沿用最后一个），
     * maxRows 为每张发票最大行数（<=0 不限）
     */
    protected static List<DynamicObject> fill(DynamicObject bill, String measure, List<BigDecimal> caps, int maxRows) {
        List<DynamicObject> invoices = new ArrayList<>(4);
        DynamicObject invoice = newInvoice(bill, 0);
        invoices.add(invoice);
        // A null remainCap means the current invoice has no cap.
        BigDecimal remainCap = cap(caps, 0);
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            // The order num, amount, tax, taxamount matches the positions that index returns for
            // each measure.
            BigDecimal[] line = {item.getBigDecimal("num"), item.getBigDecimal("amount"), item.getBigDecimal("tax"), item.getBigDecimal("taxamount")};
            // A zero tax-inclusive amount is rebuilt from amount plus tax.
            if (line[3].signum() == 0) {
                line[3] = line[1].add(line[2]);
            }
            while (true) {
                DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
                // When the row limit is reached or the cap is spent, a new invoice is opened with
                // its own cap and the same line is retried.
                boolean full = (maxRows > 0 && items.size() >= maxRows) || (remainCap != null && remainCap.signum() <= 0);
                if (full) {
                    invoice = newInvoice(bill, invoices.size());
                    invoices.add(invoice);
                    remainCap = cap(caps, invoices.size() - 1);
                    continue;
                }
                // The absolute value lets negative lines in red bills be compared by size against
                // a positive cap.
                BigDecimal lineMeasure = line[index(measure)].abs();
                if (remainCap == null || lineMeasure.compareTo(remainCap) <= 0) {
                    addItem(items, item, line);
                    if (remainCap != null) {
                        remainCap = remainCap.subtract(lineMeasure);
                    }
                    break;
                }
                // 超出上限：按比例拆出本张发票能容纳的部分
                BigDecimal ratio = remainCap.divide(lineMeasure, 10, RoundingMode.HALF_UP);
                BigDecimal[] part = {line[0].multiply(ratio).setScale(8, RoundingMode.HALF_UP), line[1].multiply(ratio).setScale(2, RoundingMode.HALF_UP),
                        null, line[3].multiply(ratio).setScale(2, RoundingMode.HALF_UP)};
                // In a quantity split, the part's quantity is exactly the remaining cap with the
                // line's sign, so rounding of the ratio cannot change the count.
                part[index(measure)] = "num".equals(measure) ? remainCap.multiply(BigDecimal.valueOf(line[0].signum())) : part[index(measure)];
                // Tax is taken as taxamount minus amount, so each part stays internally consistent
                // after rounding.
                part[2] = part[3].subtract(part[1]);
                addItem(items, item, part);
                for (int i = 0; i < 4; i++) {
                    line[i] = line[i].subtract(part[i]);
                }
                // The spent cap makes the next pass open a new invoice for the rest of the line.
                remainCap = BigDecimal.ZERO;
            }
        }
        // Totals are computed only once every entry has been placed.
        invoices.forEach(AbstractBillSplitServiceImpl::buildMainInvoiceData);
        return invoices;
    }

    private static int index(String measure) {
        return "num".equals(measure) ? 0 : "amount".equals(measure) ? 1 : 3;
    }

    private static BigDecimal cap(List<BigDecimal> caps, int index) {
        if (caps == null || caps.isEmpty()) {
            return null;
        }
        // Past the end of the list the last cap is reused, so a one-element list gives every
        // invoice the same cap.
        return caps.get(Math.min(index, caps.size() - 1));
    }

    private static void addItem(DynamicObjectCollection items, DynamicObject billItem, BigDecimal[] values) {
        DynamicObject item = items.addNew();
        for (String field : ITEM_FIELDS) {
            item.set(field, billItem.get(field));
        }
        item.set("id", DBServiceHelper.genGlobalLongId());
        item.set("num", values[0]);
        item.set("amount", values[1]);
        item.set("tax", values[2]);
        item.set("taxamount", values[3]);
        // billitemid keeps the source entry's key; for a combined bill from BillMergeHelper, that
        // key is the original bill entry's id.
        item.set("billitemid", billItem.getPkValue());
    }
}
