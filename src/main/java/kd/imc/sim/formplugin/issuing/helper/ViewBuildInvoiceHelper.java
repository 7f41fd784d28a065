/*
 * Builds a new invoice object from the invoicing form. The page entity is copied into a fresh
 * entity, lines are optionally replaced from JSON, and empty lines are dropped. Lines are then
 * renumbered, totals recomputed, estate rows trimmed and extra elements rebuilt from the view.
 * checkAllEleSpecialFields validates the required fields of each special business type and throws
 * a KDBizException at the first failure. The copy helpers replace a target entry with copies of a
 * source entry that carry new ids.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;

/**
 * 由开票页面构建发票：表头与明细（展示字段转实际字段），特定业务分录、附加要素、不动产
 */
public class ViewBuildInvoiceHelper {

    /**
     * 按页面数据构建一张新发票
     *
     * @param itemarray 明细 JSON 数组，非空时以它为明细，否则取页面明细
     * @param entity    发票实体
     */
    public DynamicObject buildInvoiceByView(AbstractFormPlugin plugin, IFormView view, String itemarray, String entity) {
        DynamicObject page = view.getModel().getDataEntity(true);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entity);
        DynamicObjectUtil.copyDynamicObject(page, invoice, false, true, true);
        // A new global id, so the invoice never shares the page entity's id.
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // When JSON is given, it fully replaces the page lines, one new row per object.
        if (StringUtils.isNotBlank(itemarray)) {
            items.clear();
            JSONArray array = JSON.parseArray(itemarray);
            for (int i = 0; i < array.size(); i++) {
                DynamicObjectUtil.map2DynamicObject(array.getJSONObject(i), items.addNew());
            }
        }
        // A line is removed only when its goods name is blank and both amount and taxamount are
        // zero.
        items.removeIf(item -> StringUtils.isBlank(item.getString("goodsname")) && item.getBigDecimal("amount").signum() == 0
                && item.getBigDecimal("taxamount").signum() == 0);
        BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // New ids and seq are assigned after the removal, so seq runs from 1 with no gaps:
            // kept rows 1 and 3 become 1 and 2.
            item.set("id", DBServiceHelper.genGlobalLongId());
            item.set("seq", i + 1);
            // The display fields override the actual fields only when they are non-null.
            if (item.get("taxpremarkshow") != null) {
                item.set("taxpremark", item.get("taxpremarkshow"));
            }
            if (item.get("zzstsglshow") != null) {
                item.set("zzstsgl", item.get("zzstsglshow"));
            }
            if (StringUtils.isBlank(item.getString("rowtype"))) {
                item.set("rowtype", "0");
            }
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        // Header totals are recomputed from the lines and overwrite the copied page values: amount
        // 100 plus tax 13 gives invoiceamount 100, totaltax 13 and totalamount 113.
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", amount.add(tax));
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        // The default "00" is set before dealEstateSale runs, so an invoice without a type has its
        // estate rows cleared.
        if (StringUtils.isBlank(invoice.getString("specialtype"))) {
            invoice.set("specialtype", "00");
        }
        if (invoice.get("billdate") == null) {
            invoice.set("billdate", new Date());
        }
        dealEstateSale(plugin, invoice);
        rebuildExtraItems(view, invoice);
        return invoice;
    }

    /** 数电特定业务必填要素校验，不通过时抛出异常 */
    public void checkAllEleSpecialFields(DynamicObject invoice) {
        // Invoices that are not all-electronic skip every check here.
        if (!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            return;
        }
        String specialType = invoice.getString("specialtype");
        // defaultString sends a null type to default instead of letting the String switch throw.
        switch (StringUtils.defaultString(specialType)) {
            case "E03":
                require(invoice.getString("simpleaddress"), "建筑服务发生地");
                checkAddress(invoice.getString("detailaddress"));
                require(invoice.getString("buildingname"), "建筑项目名称");
                break;
            case "E04":
                requireRows(invoice, "freights", "货物运输明细");
                // Every freight row needs a start and an end place. transporttype may be blank,
                // but if it is given it must be in the allowed set.
                for (DynamicObject row : invoice.getDynamicObjectCollection("freights")) {
                    require(row.getString("startplace"), "起运地");
                    require(row.getString("endplace"), "到达地");
                    String type = row.getString("transporttype");
                    if (StringUtils.isNotBlank(type) && !InvoiceAllESpecialCheckService.transportTypeSet.contains(type)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("运输工具种类“%s”不正确。",
                                "ViewBuildInvoiceHelper_0", "imc-sim-formplugin"), type));
                    }
                }
                break;
            case "E05":
            case "E06":
                requireRows(invoice, "estatesales", "不动产信息");
                for (DynamicObject row : invoice.getDynamicObjectCollection("estatesales")) {
                    checkAddress(row.getString("saledetailaddress"));
                    // E06 also requires both lease dates on every row; E05 checks only the
                    // address.
                    if ("E06".equals(specialType) && (row.get("leasestartdate") == null || row.get("leaseenddate") == null)) {
                        throw new KDBizException(ResManager.loadKDString("不动产经营租赁服务的租赁期起止不能为空。", "ViewBuildInvoiceHelper_1",
                                "imc-sim-formplugin"));
                    }
                }
                break;
            case "E07":
                requireRows(invoice, "vehichevesselships", "车船税信息");
                break;
            case "E09":
                requireRows(invoice, "travelers", "旅客运输明细");
                break;
            default:
                break;
        }
    }

    private static void require(String value, String name) {
        if (StringUtils.isBlank(value)) {
            // require and requireRows share one message key and differ only in the inserted name.
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不能为空。", "ViewBuildInvoiceHelper_2", "imc-sim-formplugin"), name));
        }
    }

    private static void requireRows(DynamicObject invoice, String entry, String name) {
        if (invoice.getDynamicObjectCollection(entry).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不能为空。", "ViewBuildInvoiceHelper_2", "imc-sim-formplugin"), name));
        }
    }

    private static void checkAddress(String address) {
        if (!InvoiceAllESpecialCheckService.checkDetailAddress(address)) {
            throw new KDBizException(ResManager.loadKDString("详细地址须包含“街、路、村、乡、镇、道、巷、号”中的任意一个。", "ViewBuildInvoiceHelper_3",
                    "imc-sim-formplugin"));
        }
    }

    /** 复制分录：目标分录清空后按来源逐行复制 */
    private static void copyEntry(DynamicObject src, DynamicObject dst, String entry) {
        DynamicObjectCollection target = dst.getDynamicObjectCollection(entry);
        // The target is cleared first, so an empty source leaves the target empty.
        target.clear();
        for (DynamicObject row : src.getDynamicObjectCollection(entry)) {
            DynamicObject copy = target.addNew();
            DynamicObjectUtil.copyDynamicObject(row, copy, false);
            copy.set("id", DBServiceHelper.genGlobalLongId());
        }
    }

    /** 差额征税扣除明细 */
    public static void copyCezsItems(DynamicObject src, DynamicObject dst) {
        copyEntry(src, dst, "deductions");
        // Besides the rows, the header deduction value is copied as well.
        dst.set("deduction", src.get("deduction"));
    }

    /** 特定业务分录（如货物运输 freights） */
    public static void copySpecialItems(DynamicObject src, DynamicObject dst, String entry) {
        copyEntry(src, dst, entry);
    }

    /** 旅客运输明细 */
    public static void copyTravelerItems(DynamicObject src, DynamicObject dst) {
        copyEntry(src, dst, "travelers");
    }

    /** 代收车船税明细 */
    public static void copyVesselItems(DynamicObject src, DynamicObject dst) {
        copyEntry(src, dst, "vehichevesselships");
    }

    /** 不动产：面积单位取展示值（去空格），非不动产特定业务清空不动产分录 */
    public static void dealEstateSale(AbstractFormPlugin plugin, DynamicObject invoice) {
        String specialType = invoice.getString("specialtype");
        DynamicObjectCollection estates = invoice.getDynamicObjectCollection("estatesales");
        // Any other special type, including "00", clears the estate rows and returns.
        if (!"E05".equals(specialType) && !"E06".equals(specialType)) {
            estates.clear();
            return;
        }
        for (DynamicObject row : estates) {
            // The display unit is preferred unless it is blank. Whitespace is then removed, and
            // when both values are null the result is an empty string.
            String unit = StringUtils.defaultIfBlank(row.getString("saleunitshow"), row.getString("saleunit"));
            row.set("saleunit", StringUtils.deleteWhitespace(StringUtils.defaultString(unit)));
        }
    }

    /** 附加要素按页面重建：去掉空行，日期类型取日期字段的 yyyy-MM-dd */
    public static void rebuildExtraItems(IFormView view, DynamicObject invoice) {
        DynamicObjectCollection target = invoice.getDynamicObjectCollection("extra");
        target.clear();
        // Rows are read from the view model, not the invoice, so any extra rows copied onto the
        // invoice are discarded and rebuilt.
        for (DynamicObject row : view.getModel().getEntryEntity("extra")) {
            if (StringUtils.isBlank(row.getString("extrainfoname"))) {
                continue;
            }
            DynamicObject copy = target.addNew();
            DynamicObjectUtil.copyDynamicObject(row, copy, false);
            copy.set("id", DBServiceHelper.genGlobalLongId());
            Object time = row.get("extrainfotime");
            // For type "2" with a Date in extrainfotime, the value is replaced by the formatted
            // date; otherwise the copied value stays.
            if ("2".equals(row.getString("extrainfotype")) && time instanceof Date) {
                copy.set("extrainfovalue", DateUtils.format((Date) time, "yyyy-MM-dd"));
            }
        }
    }
}
