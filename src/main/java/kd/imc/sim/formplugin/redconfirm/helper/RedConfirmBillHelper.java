/*
 * Turns blue invoices into red confirmation bills, exchanges them with the tax bureau (confirm,
 * query, detail download), writes downloaded bills back and derives red pending invoices from
 * bills. formatRedConfirm is the core builder: it copies header fields and negates line and total
 * amounts, and it is reused by the add-page initialiser and the QR renew path. createWaitInvoice
 * works the other way, from bill to invoice. Bureau calls go through either LqptService or
 * AllEleServiceHelper, and their results land on the bill's confirmstatus, number, govuuid and
 * failreason. The field-name arrays drive both copying and form population, so a new field must be
 * added to the matching array.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseResponseDTO;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillAddPlugin;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillListPlugin;

/**
 * 红字确认单公共处理：由蓝票生成确认单、上传/确认/下载与税局交互、生成红字待开发票
 */
public class RedConfirmBillHelper {

    /**
     * Entity key of the confirmation bill. It is used for loads and existence checks, and it is
     * stored as billtype on async upload records.
     */
    public static final String ENTITY = "sim_red_confirm_bill";
    /**
     * Holds one record per asynchronous upload, keyed by the bill id as a string in orderno. See
     * saveAsyncObj and queryAsyncQueryObj.
     */
    public static final String ASYNC_ENTITY = "sim_async_issue_invoice";
    /** 确认单来源：由税局下载 */
    public static final String SOURCE_DOWNLOAD = "3";

    /** 表头从蓝票带到确认单的字段 */
    private static final String[] HEAD_COPY = {"salertaxno", "salername", "buyertaxno", "buyername", "specialtype", "hsbz",
            "buyerproperty", "taxedtype", "remark", "jqbh", "orgid"};
    /** 明细从蓝票带到确认单的字段 */
    private static final String[] ITEM_COPY = {"goodsname", "goodscode", "specification", "unit", "taxrate", "unitprice",
            "taxunitprice", "taxpremark", "zzstsgl", "billsourceid", "goodsid", "taxratecodeid"};
    /** 确认单明细字段（写入表单模型时逐个赋值） */
    private static final String[] ITEM_FIELDS = {"originseq", "goodsname", "goodscode", "specification", "unit", "taxrate",
            "num", "unitprice", "taxunitprice", "amount", "tax", "taxamount", "rowtype", "originalinvoiceitemid", "billsourceid",
            "taxpremark", "zzstsgl"};
    /**
     * Header fields pushed into the form model by initRedConfirmBillFromInvoice. org, createorg
     * and useorg only carry values when the blue invoice had a nonzero orgid.
     */
    private static final String[] HEAD_FIELDS = {"applicant", "enteridentity", "salertaxno", "salername", "buyertaxno",
            "buyername", "specialtype", "invoicetype", "originalinvoicecode", "originalinvoiceno", "originalissuetime",
            "originalinvoicetype", "iselepaper", "invoiceamount", "totaltax", "totalamount", "hsbz", "org", "createorg", "useorg"};

    /** 失败原因，超长截取 */
    public static void setFailReason(DynamicObject redConfirmBill, String reason) {
        // A null reason is stored as an empty string, so an old reason is cleared rather than
        // kept. Non-null text is cut to 255 by GBKUtils.cutGBKString.
        redConfirmBill.set("failreason", reason == null ? "" : GBKUtils.cutGBKString(reason, 255));
    }

    /** 需要确认方的税号：购方录入时为销方，否则为购方 */
    public static String getConfirmTaxNo(DynamicObject redConfirmBill) {
        // applicant "1" means the buyer entered the bill, so the seller must confirm. Any other
        // value, including blank, selects the buyer's tax number.
        return "1".equals(redConfirmBill.getString("applicant")) ? redConfirmBill.getString("salertaxno")
                : redConfirmBill.getString("buyertaxno");
    }

    /**
     * 向税局确认（Y）或拒绝（N）红字确认单
     */
    public static AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> requestConfirm(String taxNo, String qrlx,
            DynamicObject redConfirmBill, String account) {
        // taxNo is both the request's nsrsbh and the routing key passed to doPost. The bureau
        // number and govuuid must already be on the bill from an upload or download.
        JSONObject request = new JSONObject();
        request.put("request_path", "LQ_RED_CONFIRM_BILL_CONFIRM");
        request.put("account", account);
        request.put("nsrsbh", taxNo);
        request.put("qrlx", qrlx);
        request.put("redConfirmBillNo", redConfirmBill.getString("number"));
        request.put("uuid", redConfirmBill.getString("govuuid"));
        return AllEleServiceHelper.doPost(taxNo, request, AllEleRedConfirmRefuseResponseDTO.class);
    }

    /**
     * 确认红字确认单：成功时更新确认状态并清空失败原因，失败时记录失败原因
     */
    public static void redConfirmBillConfirmMethod(DynamicObject redConfirmBill, String account) {
        // The confirming party is resolved first because its tax number decides both the channel
        // and the identity sent.
        String taxNo = getConfirmTaxNo(redConfirmBill);
        boolean success;
        String msg;
        // On the Lqpt path, success always marks the bill fully confirmed. The other path stores
        // the status returned by the bureau and falls back to fully confirmed only when no data
        // comes back.
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            RedConfirmBillConfirmRequest request = new RedConfirmBillConfirmRequest();
            request.setNsrsbh(taxNo);
            request.setXsfnsrsbh(redConfirmBill.getString("salertaxno"));
            request.setUuid(redConfirmBill.getString("govuuid"));
            request.setHzqrdbh(redConfirmBill.getString("number"));
            request.setQrlx("Y");
            LqptResponse response = new LqptService().send(request);
            success = response.success();
            msg = response.getDescription();
            if (success) {
                redConfirmBill.set("confirmstatus", RedConfirmStatusEnum.ALL_CONFIRM.getBillCode());
            }
        } else {
            AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = requestConfirm(taxNo, "Y", redConfirmBill, account);
            // A null success flag counts as failure.
            success = Boolean.TRUE.equals(response.getSuccess());
            msg = response.getDescription();
            if (success) {
                redConfirmBill.set("confirmstatus", response.getData() == null ? RedConfirmStatusEnum.ALL_CONFIRM.getBillCode()
                        : response.getData().getRedConfirmBillStatus());
            }
        }
        // Nothing here saves the bill, so the caller must persist confirmstatus and failreason. An
        // empty failure message is replaced by a localized default, so the stored reason is never
        // blank.
        if (success) {
            redConfirmBill.set("failreason", "");
        } else {
            setFailReason(redConfirmBill, StringUtils.isEmpty(msg)
                    ? ResManager.loadKDString("确认失败", "RedConfirmBillHelper_0", "imc-sim-formplugin") : msg);
        }
    }

    /**
     * The key is built from the bureau number, so concurrent attempts to create a pending invoice
     * for the same bill contend for one key.
     */
    public static String redConfirmCreateWaitInvoiceLockKey(DynamicObject redConfirmBill) {
        return "sim_red_confirm_create_wait_" + redConfirmBill.getString("number");
    }

    /**
     * Vehicle and used-car invoices live in their own entity; every other type maps to
     * sim_vatinvoice. The same choice decides the vehicle branch in formatRedConfirm.
     */
    private static String invoiceEntity(String invoiceType) {
        return InvoiceUtils.isVehicleInvoice(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType)
                ? "sim_vatinvoice_vehicles" : "sim_vatinvoice";
    }

    /**
     * 红字确认单对应的红字待开发票：已有未开具成功的待开票时返回它，否则按原蓝票与确认单新建（未保存，id 为 0）
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirmBill) {
        // The pending red invoice is tied to its bill by infocode = bill number, so this lookup
        // finds the one created earlier for the same bill.
        String number = redConfirmBill.getString("number");
        String entity = invoiceEntity(redConfirmBill.getString("invoicetype"));
        DynamicObject exist = QueryServiceHelper.queryOne(entity, "id,issuestatus", new QFilter("infocode", "=", number).toArray());
        // An invoice that has already been issued successfully raises an error. Any other status
        // returns the stored invoice unchanged, so a retry reuses it instead of creating a
        // duplicate.
        if (exist != null) {
            if (IssueStatusEnum.ok.getCode().equals(exist.getString("issuestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单“%s”已开具红字发票。",
                        "RedConfirmBillHelper_1", "imc-sim-formplugin"), number));
            }
            return BusinessDataServiceHelper.loadSingle(exist.get("id"), entity);
        }
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entity);
        // The blue invoice is matched by number and issuetype "0" only, in the same entity. When
        // found, its fields seed the new invoice and its code and number become the blue
        // references.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(entity, new QFilter("invoiceno", "=",
                redConfirmBill.getString("originalinvoiceno")).and("issuetype", "=", "0").toArray());
        if (blue != null) {
            DynamicObjectUtil.copyDynamicObject(blue, invoice, false, false, true);
            invoice.set("blueinvoicecode", blue.getString("invoicecode"));
            invoice.set("blueinvoiceno", blue.getString("invoiceno"));
        }
        // Bill values override the copied blue values. Null and empty-string values are skipped so
        // they do not wipe what the blue invoice supplied.
        for (String key : HEAD_COPY) {
            if (redConfirmBill.get(key) != null && !"".equals(redConfirmBill.get(key))) {
                invoice.set(key, redConfirmBill.get(key));
            }
        }
        // org is a reference on the bill but a plain id on the invoice. A zero id leaves whatever
        // the blue copy set.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("org"));
        if (orgId != 0L) {
            invoice.set("orgid", orgId);
        }
        // The id is reset to 0 after copying so the blue invoice's key is not carried over. The
        // returned object is unsaved, and saving it is left to the caller.
        invoice.set("id", 0L);
        invoice.set("orderno", UUID.next());
        invoice.set("billno", redConfirmBill.getString("billno"));
        invoice.set("issuetype", "1");
        invoice.set("invoicetype", redConfirmBill.getString("invoicetype"));
        invoice.set("infocode", number);
        invoice.set("redreason", redConfirmBill.getString("redreason"));
        invoice.set("originalinvoicecode", redConfirmBill.getString("originalinvoicecode"));
        invoice.set("originalinvoiceno", redConfirmBill.getString("originalinvoiceno"));
        invoice.set("originalissuetime", redConfirmBill.get("originalissuetime"));
        invoice.set("originalinvoicetype", redConfirmBill.getString("originalinvoicetype"));
        invoice.set("invoiceamount", redConfirmBill.getBigDecimal("invoiceamount"));
        invoice.set("totaltax", redConfirmBill.getBigDecimal("totaltax"));
        invoice.set("totalamount", redConfirmBill.getBigDecimal("totalamount"));
        invoice.set("account", redConfirmBill.getString("account"));
        invoice.set("drawer", redConfirmBill.getString("drawer"));
        // Issue results copied from the blue invoice are cleared so the new invoice starts
        // unissued.
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("issuetime", null);
        invoice.set("invoicestatus", "");
        invoice.set("createtime", new Date());
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Lines copied from the blue invoice are dropped. Red lines come only from the bill, field
        // by field through ITEM_FIELDS, and are renumbered from 1.
        items.clear();
        int seq = 1;
        for (DynamicObject redItem : redConfirmBill.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            for (String key : ITEM_FIELDS) {
                item.set(key, redItem.get(key));
            }
            item.set("seq", seq++);
        }
        return invoice;
    }

    /** 组织所属企业是否为第三方（代理）开票企业 */
    public static boolean checkOrgIsThirdParty(Object org) {
        // Accepts a DynamicObject, a numeric id or its string form. Null or blank gives 0 and
        // returns false, and a non-numeric string makes Long.parseLong throw
        // NumberFormatException.
        long orgId = org instanceof DynamicObject ? DynamicObjectUtil.getDynamicObjectLongValue(org)
                : org == null || StringUtils.isBlank(org.toString()) ? 0L : Long.parseLong(org.toString());
        if (orgId == 0L) {
            return false;
        }
        DynamicObject ep = TaxUtils.getEnterpriseDynamicObjectByOrg(orgId);
        // Returns false when no enterprise is found for the org.
        return ep != null && ep.getBoolean("isthirdparty");
    }

    /** 原蓝票明细行号是否从 0 开始 */
    public static boolean checkOriginalInvoiceStartZero(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // The code is added only when present, so a blank code matches on number alone.
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter = filter.and("invoicecode", "=", invoiceCode);
        }
        // Only sim_vatinvoice is searched, so a vehicle invoice or an unknown number yields false.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,items.rowno", filter.toArray());
        if (invoice == null) {
            return false;
        }
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            // A single row numbered 0 is enough to treat the whole invoice as zero-based.
            if (item.getInt("rowno") == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 由蓝票生成全额红冲的红字确认单（未保存）：金额取负，明细对应原蓝票行
     */
    public static DynamicObject formatRedConfirm(String billNo, String orderNo, String redReason, DynamicObject invoice, String account) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String key : HEAD_COPY) {
            bill.set(key, invoice.get(key));
        }
        // The org reference is built from the id alone, without loading the org. A zero orgid
        // leaves org, createorg and useorg empty.
        long orgId = invoice.getLong("orgid");
        if (orgId != 0L) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", orgId);
            bill.set("org", org);
            bill.set("createorg", org);
            bill.set("useorg", org);
        }
        bill.set("billno", billNo);
        bill.set("orderno", orderNo);
        bill.set("redreason", redReason);
        bill.set("account", account);
        bill.set("applicant", "2");
        bill.set("enteridentity", "0");
        // These fixed codes mark a new bill that has not been uploaded. The upload and download
        // flows later set uploadstatus to "1".
        bill.set("status", "A");
        bill.set("uploadstatus", "0");
        bill.set("createtime", new Date());
        String invoiceType = invoice.getString("invoicetype");
        bill.set("invoicetype", invoiceType);
        bill.set("originalinvoicetype", invoiceType);
        bill.set("originalinvoicecode", invoice.getString("invoicecode"));
        bill.set("originalinvoiceno", invoice.getString("invoiceno"));
        bill.set("originalissuetime", invoice.get("issuetime"));
        // iselepaper is "1" for paper invoice types and "0" otherwise.
        bill.set("iselepaper", InvoiceUtils.isPaperInvoice(invoiceType) ? "1" : "0");
        // Zero-based blue rows are shifted so originseq is always one-based. For example, rows 0,
        // 1, 2 become 1, 2, 3, while rows 1, 2, 3 stay as they are.
        boolean startZero = checkOriginalInvoiceStartZero(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        // 机动车、二手车发票没有明细，票面（表头）即其唯一一行：车辆类型为商品名称，商品编码、税率、金额、税额同表头
        boolean vehicle = "sim_vatinvoice_vehicles".equals(invoiceEntity(invoiceType));
        List<DynamicObject> blueItems = vehicle ? Collections.singletonList(invoice) : invoice.getDynamicObjectCollection("items");
        // Vehicle amounts sit under header names, so the keys switch with the source.
        String amountKey = vehicle ? "invoiceamount" : "amount";
        String taxKey = vehicle ? "totaltax" : "tax";
        int seq = 1;
        for (DynamicObject blueItem : blueItems) {
            DynamicObject item = items.addNew();
            for (String key : ITEM_COPY) {
                item.set(key, blueItem.get(key));
            }
            if (vehicle) {
                item.set("goodsname", invoice.getString("vehicletype"));
            }
            item.set("seq", seq++);
            item.set("originseq", startZero ? blueItem.getInt("rowno") + 1 : blueItem.getInt("rowno"));
            item.set("rowtype", "0");
            item.set("originalinvoiceitemid", blueItem.getPkValue());
            // Every source line must carry num, amount and tax, because negate is called without a
            // null check. For vehicles, num is read from the invoice header itself.
            item.set("num", blueItem.getBigDecimal("num").negate());
            item.set("amount", blueItem.getBigDecimal(amountKey).negate());
            item.set("tax", blueItem.getBigDecimal(taxKey).negate());
            // Example: amount 100.00 and tax 13.00 give line amount -100.00, tax -13.00 and
            // taxamount -113.00. Totals are summed as positives and negated once after the loop.
            item.set("taxamount", blueItem.getBigDecimal(amountKey).add(blueItem.getBigDecimal(taxKey)).negate());
            amount = amount.add(blueItem.getBigDecimal(amountKey));
            tax = tax.add(blueItem.getBigDecimal(taxKey));
        }
        bill.set("invoiceamount", amount.negate());
        bill.set("totaltax", tax.negate());
        // totalamount is invoiceamount plus totaltax, so the header always equals the sum of the
        // negated lines.
        bill.set("totalamount", amount.add(tax).negate());
        return bill;
    }

    /** 新增确认单页面：由蓝票带出表头和明细，部分红冲的蓝票只带出剩余可红冲的明细 */
    public static void initRedConfirmBillFromInvoice(RedConfirmBillAddPlugin plugin, DynamicObject invoice, String billKey) {
        IDataModel model = plugin.getModel();
        // Values the user already picked on the page are read before the model is refilled, so
        // they survive reinitialisation.
        Object redReason = model.getValue("redreason");
        Object applicant = model.getValue("applicant");
        // No account is passed, so the template bill's account stays null. This bill only feeds
        // the form and is never saved here.
        DynamicObject bill = formatRedConfirm(invoice.getString("billno"), UUID.next(), redReason == null ? null : redReason.toString(),
                invoice, null);
        // For partly reversed invoices the bill goes through
        // RedConfirmBillListPlugin.buildPartRedConfirmBill before the model is filled, so that
        // result is what reaches the page.
        if (InvoiceStatus.PART_RED.equals(invoice.getString("invoicestatus"))) {
            RedConfirmBillListPlugin.buildPartRedConfirmBill(bill, invoice);
        }
        // beginInit and endInit wrap the bulk setValue calls. endInit sits in finally so the model
        // leaves init mode even if a setValue throws, and updateView then refreshes the page once.
        model.beginInit();
        try {
            for (String key : HEAD_FIELDS) {
                model.setValue(key, bill.get(key));
            }
            // A chosen applicant overrides the template's fixed one. enteridentity follows it: "1"
            // gives "1", and anything else gives "0".
            if (applicant != null && StringUtils.isNotBlank(applicant.toString())) {
                model.setValue("applicant", applicant);
                model.setValue("enteridentity", "1".equals(applicant.toString()) ? "1" : "0");
            }
            model.setValue("redreason", redReason);
            model.setValue("orderno", bill.getString("orderno"));
            model.setValue("billsourceid", invoice.getPkValue());
            model.setValue("billsourcetype", billKey);
            // Existing rows are deleted before new rows are created, so a repeated selection does
            // not append lines. rows[i] is the new row index for bill line i.
            model.deleteEntryData("items");
            DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
            if (!items.isEmpty()) {
                int[] rows = model.batchCreateNewEntryRow("items", items.size());
                for (int i = 0; i < rows.length; i++) {
                    for (String key : ITEM_FIELDS) {
                        model.setValue(key, items.get(i).get(key), rows[i]);
                    }
                }
            }
        } finally {
            model.endInit();
        }
        plugin.getView().updateView();
    }

    /** 弹出列表供选择，关闭时回调 callBackId */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackId,
            Map<String, Object> customParams, String caption) {
        openListPage(plugin, qFilter, formId, callBackId, customParams, caption, false);
    }

    /**
     * 弹出列表供选择，关闭时回调 callBackId
     *
     * @param lookUp 是否为选择模式（选中行返回给调用方）
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackId,
            Map<String, Object> customParams, String caption, boolean lookUp) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, false);
        if (qFilter != null) {
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        // A null customParams is replaced by an empty map, so the list form always receives a map.
        parameter.setCustomParams(customParams == null ? new HashMap<>(2) : customParams);
        parameter.setCaption(caption);
        parameter.setLookUp(lookUp);
        // The list opens modally. Its closing triggers the plugin's closed callback under
        // callBackId, carrying the selected rows when lookUp is true.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 上传失败的确认单能否删除：税局查到该蓝票对应的有效确认单时说明实际已录入，回写确认单后不允许删除
     */
    public static boolean isAllowDelFailRedComfrimBill(Object pk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, ENTITY);
        // A bill that no longer exists, a failed bureau query and an empty result all allow
        // deletion.
        if (bill == null) {
            return true;
        }
        // The query runs under the buyer's tax number when applicant is "1", and under the
        // seller's otherwise.
        String taxNo = "1".equals(bill.getString("applicant")) ? bill.getString("buyertaxno") : bill.getString("salertaxno");
        AllEleRedConfirmDownLoadRequestDTO request = new AllEleRedConfirmDownLoadRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
        request.setOriginalInvoiceNo(bill.getString("originalinvoiceno"));
        AllEleResponseListDTO<JSONObject> response = AllEleServiceHelper.doPostList(taxNo, request, JSONObject.class);
        if (!Boolean.TRUE.equals(response.getSuccess()) || response.getData() == null) {
            return true;
        }
        for (JSONObject gov : response.getData()) {
            // Bureau rows may carry the original invoice number under either key;
            // originalInvoiceNo is tried first.
            String blueNo = gov.getString("originalInvoiceNo") != null ? gov.getString("originalInvoiceNo") : gov.getString("lzfphm");
            String status = gov.getString("redConfirmBillStatus");
            // A row qualifies only if it refers to the same blue invoice, is not in a voided
            // status, and has a bureau number that no local bill already holds. The last check
            // keeps one bureau bill from being written back to two local bills.
            if (StringUtils.equals(blueNo, bill.getString("originalinvoiceno"))
                    && !RedConfirmStatusEnum.voidedConfirmStatus.contains(status)
                    && !QueryServiceHelper.exists(ENTITY, new QFilter("number", "=", gov.getString("redConfirmBillNo")).toArray())) {
                // The first qualifying row is written back and saved at once, marking the bill
                // uploaded, and deletion is then refused. Later rows are not examined.
                bill.set("uploadstatus", "1");
                bill.set("number", gov.getString("redConfirmBillNo"));
                bill.set("govuuid", gov.getString("govRedConfirmBillUuid"));
                bill.set("confirmstatus", status);
                bill.set("uploaddate", DateUtils.stringToDate(gov.getString("redConfirmEnterDate"), "yyyy-MM-dd HH:mm:ss"));
                bill.set("failreason", "");
                ImcSaveServiceHelper.update(bill);
                return false;
            }
        }
        return true;
    }

    /** 记录乐企联用渠道已提交的上传请求，供之后查询上传结果 */
    public static DynamicObject saveAsyncObj(DynamicObject redConfirmBill, AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response) {
        DynamicObject async = BusinessDataServiceHelper.newDynamicObject(ASYNC_ENTITY);
        AllEleRedConfirmBillUploadResponseDTO data = response.getData();
        // The bill id must already be assigned, since queryAsyncQueryObj finds this record by that
        // id as a string.
        async.set("orderno", String.valueOf(redConfirmBill.getLong("id")));
        async.set("billtype", ENTITY);
        async.set("salertaxno", redConfirmBill.getString("salertaxno"));
        // Missing response data leaves serialno and govuuid null, but the record is still saved.
        async.set("serialno", data == null ? null : data.getRedConfirmBillNo());
        async.set("govuuid", data == null ? null : data.getGovRedConfirmBillUuid());
        async.set("createtime", new Date());
        ImcSaveServiceHelper.save(async);
        return async;
    }

    /** 确认单对应的异步上传记录，没有时为 null */
    public static DynamicObject queryAsyncQueryObj(DynamicObject redConfirmBill) {
        return BusinessDataServiceHelper.loadSingle(ASYNC_ENTITY, "id,orderno,billtype,salertaxno,serialno,govuuid,createtime",
                new QFilter("orderno", "=", String.valueOf(redConfirmBill.getLong("id"))).toArray());
    }

    /** 乐企联用渠道：购方为自然人时按自然人上传 */
    public static void setBuyerPersonLianYong(AllEleIssueRequestDTO dto, DynamicObject redConfirmBill) {
        // A blank buyer tax number makes the buyer a natural person even when buyerproperty says
        // otherwise.
        boolean natural = "1".equals(redConfirmBill.getString("buyerproperty")) || StringUtils.isBlank(redConfirmBill.getString("buyertaxno"));
        dto.setBuyerProperty(natural ? "1" : "0");
        if (natural) {
            String cardType = redConfirmBill.getString("cardtype");
            // A blank card type falls back to the fixed code 201.
            dto.setCardType(StringUtils.isBlank(cardType) ? "201" : cardType);
        }
    }

    /** 乐企红字确认单申请的原蓝票、金额、红冲原因与明细 */
    public static void buildRedConfirmApply(RedConfirmBillApplyRequest request, DynamicObject redConfirmBill) {
        request.setXsfnsrsbh(redConfirmBill.getString("salertaxno"));
        request.setGmfnsrsbh(redConfirmBill.getString("buyertaxno"));
        request.setLzfphm(redConfirmBill.getString("originalinvoiceno"));
        Date issueTime = redConfirmBill.getDate("originalissuetime");
        // A missing issue time is sent as null rather than formatted.
        request.setLzkprq(issueTime == null ? null : DateUtils.format(issueTime, "yyyy-MM-dd HH:mm:ss"));
        request.setHzcxje(redConfirmBill.getBigDecimal("invoiceamount"));
        request.setHzcxse(redConfirmBill.getBigDecimal("totaltax"));
        request.setChyydm(redConfirmBill.getString("redreason"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject item : redConfirmBill.getDynamicObjectCollection("items")) {
            Map<String, Object> row = new HashMap<>(16);
            // lzmxxh carries originseq, the one-based blue line number, and xh carries the red
            // line's own sequence. Amounts go out as stored, which is negative for bills built by
            // formatRedConfirm.
            row.put("lzmxxh", item.getInt("originseq"));
            row.put("xh", item.getInt("seq"));
            row.put("xmmc", item.getString("goodsname"));
            row.put("sphfwssflhbbm", item.getString("goodscode"));
            row.put("ggxh", item.getString("specification"));
            row.put("dw", item.getString("unit"));
            row.put("fpspsl", item.getBigDecimal("num"));
            row.put("fpspdj", item.getBigDecimal("unitprice"));
            row.put("je", item.getBigDecimal("amount"));
            row.put("sl1", item.getBigDecimal("taxrate"));
            row.put("se", item.getBigDecimal("tax"));
            items.add(row);
        }
        request.setItems(items);
    }

    /**
     * 乐企渠道分页查询红字确认单表头（按请求的销购方、原蓝票过滤）
     */
    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLqWithErrorCode(
            AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        JSONObject query = new JSONObject();
        query.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
        // Only nsrsbh goes to the bureau. The seller, buyer, original-invoice and bill-number
        // filters are applied locally below, where a blank filter matches everything.
        query.put("nsrsbh", saleInfo.getSaleTaxNo());
        AllEleResponseListDTO<RedConfirmDetailResponse> lq = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), query,
                RedConfirmDetailResponse.class);
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response = new AllEleResponseListDTO<>();
        response.setSuccess(lq.getSuccess());
        response.setErrcode(lq.getErrcode());
        response.setDescription(lq.getDescription());
        // On failure the errcode and description are passed back with no data.
        if (!Boolean.TRUE.equals(lq.getSuccess())) {
            return response;
        }
        List<AllEleRedConfirmDownLoadResponseDTO> all = new ArrayList<>();
        for (RedConfirmDetailResponse detail : lq.getData() == null ? new ArrayList<RedConfirmDetailResponse>() : lq.getData()) {
            AllEleRedConfirmDownLoadResponseDTO head = parseDownloadResponse(detail);
            if (matches(request.getSalerTaxNo(), head.getSalerTaxNo()) && matches(request.getBuyerTaxNo(), head.getBuyerTaxNo())
                    && matches(request.getOriginalInvoiceNo(), head.getOriginalInvoiceNo())
                    && matches(request.getRedConfirmBillNo(), head.getRedConfirmBillNo())) {
                all.add(head);
            }
        }
        // Paging happens in memory. pageSize defaults to 50 when not positive, and a page below 1
        // counts as 1. Example: with 120 matches and size 50, page 3 gives rows 100–119 and page 4
        // gives an empty list. totalElement always holds the full match count.
        int pageSize = request.getPageSize() <= 0 ? 50 : request.getPageSize();
        int from = Math.max(0, (Math.max(request.getPage(), 1) - 1) * pageSize);
        response.setTotalElement(all.size());
        response.setData(from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize))));
        return response;
    }

    private static boolean matches(String condition, String value) {
        // A blank condition means no filter; otherwise values must be exactly equal.
        return StringUtils.isBlank(condition) || condition.equals(value);
    }

    /** 乐企渠道查询红字确认单明细 */
    public static AllEleResponseListDTO<RedConfirmDetailResponse> queryRedConfirmDetailByLqWithErrorCode(RedConfirmDetailRequest request) {
        // The request is serialized as-is, then given the path and the bureau number under the
        // generic key, so both field names are sent.
        JSONObject query = (JSONObject) JSONObject.toJSON(request);
        query.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        query.put("redConfirmBillNo", request.getHzqrdbh());
        return AllEleServiceHelper.doPostList(request.getNsrsbh(), query, RedConfirmDetailResponse.class);
    }

    /** 乐企确认单明细转为通用下载结果 */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse detail) {
        AllEleRedConfirmDownLoadResponseDTO dto = new AllEleRedConfirmDownLoadResponseDTO();
        dto.setGovRedConfirmBillUuid(detail.getUuid());
        dto.setRedConfirmBillNo(detail.getHzfpxxqrdbh());
        dto.setRedConfirmBillStatus(detail.getHzqrxxztDm());
        dto.setSalerTaxNo(detail.getXsfnsrsbh());
        dto.setBuyerTaxNo(detail.getGmfnsrsbh());
        dto.setOriginalInvoiceNo(detail.getLzfphm());
        List<AllEleIssueRequestDTO.Item> items = new ArrayList<>();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // Header totals are the sums of line amount and tax, with null values counted as zero. A
        // response without lines yields an empty list and zero totals.
        if (detail.getItems() != null) {
            for (Map<String, Object> row : detail.getItems()) {
                JSONObject json = new JSONObject(row);
                AllEleIssueRequestDTO.Item item = new AllEleIssueRequestDTO.Item();
                // getIntValue yields 0 when xh is missing.
                item.setSeq(json.getIntValue("xh"));
                item.setGoodsName(json.getString("xmmc"));
                item.setGoodsCode(json.getString("sphfwssflhbbm"));
                item.setSpecification(json.getString("ggxh"));
                item.setUnit(json.getString("dw"));
                item.setNum(json.getBigDecimal("fpspsl"));
                item.setUnitPrice(json.getBigDecimal("fpspdj"));
                item.setAmount(json.getBigDecimal("je"));
                item.setTaxRate(json.getBigDecimal("sl1"));
                item.setTax(json.getBigDecimal("se"));
                amount = amount.add(item.getAmount() == null ? BigDecimal.ZERO : item.getAmount());
                tax = tax.add(item.getTax() == null ? BigDecimal.ZERO : item.getTax());
                items.add(item);
            }
        }
        dto.setItems(items);
        dto.setInvoiceAmount(amount);
        dto.setTotalTax(tax);
        return dto;
    }

    /**
     * 下载的红字确认单入库：按编号新增或更新；只更新模式下不新增，表头模式下不改明细
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> responseList) {
        List<DynamicObject> saves = new ArrayList<>(responseList.size());
        for (AllEleRedConfirmDownLoadResponseDTO data : responseList) {
            // Entries without a bureau number are skipped, because the number is the key used to
            // find an existing bill.
            if (data == null || StringUtils.isBlank(data.getRedConfirmBillNo())) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(ENTITY,
                    new QFilter("number", "=", data.getRedConfirmBillNo()).toArray());
            if (bill == null) {
                // In only-update mode, bills not yet stored are skipped instead of created.
                if (request.isOnlyUpdate()) {
                    continue;
                }
                bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                // A new bill uses one generated serial as both orderno and billno. The org is set
                // only when the request names one.
                String orderNo = UUID.next();
                bill.set("orderno", orderNo);
                bill.set("billno", orderNo);
                bill.set("source", SOURCE_DOWNLOAD);
                bill.set("status", "C");
                bill.set("createtime", new Date());
                if (request.getOrgId() != null) {
                    DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
                    org.set("id", request.getOrgId());
                    bill.set("org", org);
                    bill.set("createorg", org);
                    bill.set("useorg", org);
                }
            }
            fillDownload(bill, data, request);
            saves.add(bill);
        }
        try {
            // Bills are saved in a single call after every entry has been processed. Any exception
            // surfaces as a KDBizException carrying its message.
            ImcSaveServiceHelper.save(saves);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字确认单保存失败：%s", "RedConfirmBillHelper_2",
                    "imc-sim-formplugin"), e.getMessage()));
        }
    }

    private static void fillDownload(DynamicObject bill, AllEleRedConfirmDownLoadResponseDTO data, AllEleRedConfirmDownLoadRequestDTO request) {
        // Number and upload flag are always set. Other header fields are overwritten only by
        // non-blank values, so a sparse response does not blank stored data.
        bill.set("number", data.getRedConfirmBillNo());
        bill.set("uploadstatus", "1");
        setIfPresent(bill, "govuuid", data.getGovRedConfirmBillUuid());
        setIfPresent(bill, "confirmstatus", data.getRedConfirmBillStatus());
        setIfPresent(bill, "enteridentity", data.getEnterIdentity());
        setIfPresent(bill, "salertaxno", data.getSalerTaxNo());
        setIfPresent(bill, "salername", data.getSalerName());
        setIfPresent(bill, "buyertaxno", data.getBuyerTaxNo());
        setIfPresent(bill, "buyername", data.getBuyerName());
        setIfPresent(bill, "originalinvoiceno", data.getOriginalInvoiceNo());
        setIfPresent(bill, "originalinvoicecode", data.getOriginalInvoiceCode());
        setIfPresent(bill, "originalinvoicetype", data.getOriginalInvoiceType());
        // invoicetype is also filled from the original invoice type.
        setIfPresent(bill, "invoicetype", data.getOriginalInvoiceType());
        setIfPresent(bill, "redreason", data.getRedReason());
        setIfPresent(bill, "specialtype", data.getSpecialType());
        if (data.getRedConfirmEnterDate() != null) {
            bill.set("uploaddate", DateUtils.stringToDate(data.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
        }
        if (data.getOriginalIssueTime() != null) {
            bill.set("originalissuetime", DateUtils.stringToDate(data.getOriginalIssueTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        // The requested seller counts as the own party, falling back to the buyer. applicant is
        // filled only when blank: "1" when the own number equals the buyer's and not the seller's,
        // "2" otherwise.
        String ownTaxNo = request.getSalerTaxNo() != null ? request.getSalerTaxNo() : request.getBuyerTaxNo();
        if (StringUtils.isBlank(bill.getString("applicant"))) {
            bill.set("applicant", StringUtils.equals(ownTaxNo, bill.getString("buyertaxno"))
                    && !StringUtils.equals(ownTaxNo, bill.getString("salertaxno")) ? "1" : "2");
        }
        // Lines are rebuilt only when the request is not head-only and the response has lines;
        // otherwise stored lines and totals are kept.
        if (request.getUpdateHead() || data.getItems() == null || data.getItems().isEmpty()) {
            return;
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        // Lines are replaced wholesale, not merged, and each line's seq also becomes its
        // originseq.
        items.clear();
        for (AllEleIssueRequestDTO.Item requestItem : data.getItems()) {
            DynamicObject item = items.addNew();
            item.set("seq", requestItem.getSeq());
            item.set("originseq", requestItem.getSeq());
            item.set("goodsname", requestItem.getGoodsName());
            item.set("goodscode", requestItem.getGoodsCode());
            item.set("specification", requestItem.getSpecification());
            item.set("unit", requestItem.getUnit());
            item.set("num", requestItem.getNum());
            item.set("unitprice", requestItem.getUnitPrice());
            item.set("taxrate", requestItem.getTaxRate());
            BigDecimal itemAmount = requestItem.getAmount() == null ? BigDecimal.ZERO : requestItem.getAmount();
            BigDecimal itemTax = requestItem.getTax() == null ? BigDecimal.ZERO : requestItem.getTax();
            item.set("amount", itemAmount);
            item.set("tax", itemTax);
            item.set("taxamount", itemAmount.add(itemTax));
            item.set("rowtype", "0");
            amount = amount.add(itemAmount);
            tax = tax.add(itemTax);
        }
        // Response totals take precedence over the line sums when present. totalamount is always
        // recomputed from the two stored values.
        bill.set("invoiceamount", data.getInvoiceAmount() == null ? amount : data.getInvoiceAmount());
        bill.set("totaltax", data.getTotalTax() == null ? tax : data.getTotalTax());
        bill.set("totalamount", bill.getBigDecimal("invoiceamount").add(bill.getBigDecimal("totaltax")));
    }

    private static void setIfPresent(DynamicObject bill, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            bill.set(key, value);
        }
    }

    /**
     * 上传成功的确认单分配到本方税号所属组织（本方：购方申请时为购方，否则为销方），组织已一致的不变
     */
    public void assignRedConfirm(Long orgId, String applicant, List<DynamicObject> redConfirms) {
        List<DynamicObject> changed = new ArrayList<>(redConfirms.size());
        for (DynamicObject redConfirm : redConfirms) {
            String ownTaxNo = "1".equals(applicant) ? redConfirm.getString("buyertaxno") : redConfirm.getString("salertaxno");
            SaleInfo saleInfo = StringUtils.isBlank(ownTaxNo) ? null : TaxUtils.getSaleInfoByTaxNo(ownTaxNo);
            // A bill is skipped when its own tax number is blank or unknown, maps to org 0, or
            // already equals orgId. orgId is the caller's value, compared after unboxing, not each
            // bill's current org.
            if (saleInfo == null || saleInfo.getOrgId() == 0L || (orgId != null && orgId == saleInfo.getOrgId())) {
                continue;
            }
            // Each bill is reloaded before changing it, so the objects passed in stay untouched.
            // Only org and useorg are reassigned, and createorg keeps its value.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), ENTITY);
            if (bill == null) {
                continue;
            }
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", saleInfo.getOrgId());
            bill.set("org", org);
            bill.set("useorg", org);
            changed.add(bill);
        }
        // All changed bills are updated in one call, which runs even when the list is empty.
        ImcSaveServiceHelper.update(changed);
    }
}
