/*
 * Issues invoices and writes the results back. doIssueInvoice returns at once for an invoice
 * already issued and checks basic fields. It then routes all-electric and electronic-paper
 * invoices to issueAllEle and all others to the device component, turning any runtime failure into
 * a failed MsgResponse. On success, afterIssueSuccess sets number, time and status, sets the
 * reversible balances, saves, reduces the original blue invoice for a red one, writes back the
 * origin bill and sends a callback. Vehicle invoices use separate entry points, and their results
 * pass through wrapMsgResponse and handleVehicleInvoiceIssueResponse.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.DateUtils;
import kd.imc.sim.formplugin.vehicle.VehicleInvoiceFormPlugin;

/**
 * 开票服务：数电发票经电子税局开具，税控发票经开票设备组件开具，开具结果回写发票、蓝票可红冲金额及开票申请单
 */
public class IssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceService.class);

    /** 设备组件开票接口 */
    public static final String DEVICE_ISSUE_CZLX = "fpkj";
    /** 设备组件机动车发票开票接口 */
    public static final String DEVICE_VEHICLE_ISSUE_CZLX = "jdcfpkj";

    private IssueInvoiceService() {
    }

    public static MsgResponse doIssueInvoice(DynamicObject invoice) {
        return doIssueInvoice(invoice, false);
    }

    public static MsgResponse doIssueInvoice(DynamicObject invoice, boolean isMq) {
        return doIssueInvoice(invoice, isMq, null);
    }

    /**
     * 开具发票
     *
     * @param invoice 待开发票
     * @param isMq    是否消息队列开票（失败时由消费者处理失败状态）
     * @param lock    调用方持有的单据锁，开票期间保持
     */
    public static MsgResponse doIssueInvoice(DynamicObject invoice, boolean isMq, DLock lock) {
        // An invoice already marked issued is not sent again; its stored code, number and time are
        // returned as a success.
        if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            return response(ErrorType.SUCCESS.getCode(), "", issuedData(invoice));
        }
        String check = checkIssueParams(invoice);
        if (check != null) {
            // Failures before and during issuing both go through failed, which changes the object
            // without saving it, so storing the failure is left to the caller.
            return failed(invoice, check, isMq);
        }
        JSONObject data;
        try {
            String invoiceType = invoice.getString("invoicetype");
            // Electronic-paper invoices (iselepaper 1) take the same route as all-electric types.
            if (InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(invoice.getString("iselepaper"))) {
                data = issueAllEle(invoice, false);
            } else {
                data = issueByDevice(invoice, DEVICE_ISSUE_CZLX);
            }
        } catch (RuntimeException e) {
            LOGGER.error("doIssueInvoice error " + invoice.getString("orderno"), e);
            return failed(invoice, e.getMessage(), isMq);
        }
        afterIssueSuccess(invoice, data);
        return response(ErrorType.SUCCESS.getCode(), ResManager.loadKDString("开票成功", "IssueInvoiceService_0", "imc-sim-common"),
                issuedData(invoice));
    }

    /**
     * Returns null when valid rather than an empty string.
     */
    private static String checkIssueParams(DynamicObject invoice) {
        if (StringUtils.isBlank(invoice.getString("salertaxno"))) {
            return ResManager.loadKDString("销方税号不能为空。", "IssueInvoiceService_1", "imc-sim-common");
        }
        if (invoice.getDynamicObjectCollection("items").isEmpty()) {
            return ResManager.loadKDString("发票明细不能为空。", "IssueInvoiceService_2", "imc-sim-common");
        }
        if (invoice.getBigDecimal("totalamount").signum() == 0) {
            return ResManager.loadKDString("价税合计不能为0。", "IssueInvoiceService_3", "imc-sim-common");
        }
        return null;
    }

    /** 电子税局（数电）开票，返回开具结果 */
    private static JSONObject issueAllEle(DynamicObject invoice, boolean vehicle) {
        // The request is built from the invoice, and a non-blank account on the invoice replaces
        // the one on the request.
        AllEleIssueRequestDTO request = AllEleIssueInvoiceImpl.buildIssueInvoide(invoice);
        if (StringUtils.isNotBlank(invoice.getString("account"))) {
            request.setAccount(invoice.getString("account"));
        }
        // The DTO is converted to a JSONObject so that extra keys can be merged into it.
        JSONObject body = (JSONObject) JSON.toJSON(request);
        // putAll overwrites any request key that shares a name with an invoice field.
        if (vehicle) {
            // 机动车/二手车：票面的车辆信息（车辆识别代号、合格证号、uuid、厂牌型号等）一并带上
            body.putAll(DynamicObjectUtil.dynamicObjectToMap(invoice));
        }
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(invoice.getString("salertaxno"), body, JSONObject.class);
        // A null success flag counts as failure. The description becomes the exception message,
        // which failed replaces with the generic text when blank.
        if (response == null || !Boolean.TRUE.equals(response.getSuccess())) {
            throw new IllegalStateException(response == null ? "" : response.getDescription());
        }
        // Missing data becomes an empty JSONObject so the reads in afterIssueSuccess do not hit
        // null; invoice code and number are then written as null.
        return response.getData() == null ? new JSONObject() : response.getData();
    }

    /** 开票设备组件开票，返回开具结果 */
    private static JSONObject issueByDevice(DynamicObject invoice, String czlx) {
        String jqbh = invoice.getString("jqbh");
        // The device number is required because it selects the component URL.
        if (StringUtils.isBlank(jqbh)) {
            throw new IllegalStateException(ResManager.loadKDString("开票设备编号不能为空。", "IssueInvoiceService_4", "imc-sim-common"));
        }
        Map<String, Object> data = DynamicObjectUtil.dynamicObjectToMap(invoice);
        // The whole invoice map is sent with the operation code and the invoice's terminal number.
        ComponentResponse<JSONObject> response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(jqbh),
                JSON.toJSONString(new ComponentRequest(czlx, data, null, invoice.getString("terminalno"))), JSONObject.class);
        if (response == null || !response.isSucess()) {
            throw new IllegalStateException(response == null ? "" : response.getDescription());
        }
        return response.getResponse() == null ? new JSONObject() : response.getResponse();
    }

    /** 开票成功：回写发票号码、日期、状态，蓝票可红冲金额，开票申请单，回调 */
    private static void afterIssueSuccess(DynamicObject invoice, JSONObject data) {
        // Balances are set before the save, so the new invoice is stored with them. The blue
        // invoice is reduced only afterwards, and only when the amount is negative, which marks a
        // red invoice.
        setIssuedNoAndTime(invoice, data);
        if (StringUtils.isNotBlank(data.getString("checkcode"))) {
            invoice.set("checkcode", data.getString("checkcode"));
        }
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", InvoiceStatus.NORMAL);
        invoice.set("result", ResManager.loadKDString("开票成功", "IssueInvoiceService_0", "imc-sim-common"));
        setBlueInvoiceRemainRedAmount(invoice);
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        if (invoice.getBigDecimal("invoiceamount").signum() < 0) {
            reduceBlueRemainRedAmount(invoice);
        }
        // Write-back and callback run after the save. A callback failure is logged inside
        // callBackApiOrFI and does not reach the caller.
        IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(invoice);
        callBackApiOrFI(invoice);
    }

    /** 开具结果的发票代码、号码、开票日期（无日期时取当前时间）写入发票 */
    private static void setIssuedNoAndTime(DynamicObject invoice, JSONObject data) {
        invoice.set("invoicecode", data.getString("invoicecode"));
        invoice.set("invoiceno", data.getString("invoiceno"));
        Date issueTime = handleIssueTime(data.getString("issuetime"));
        // When the result has no usable time, the current time is used.
        invoice.set("issuetime", issueTime == null ? new Date() : issueTime);
    }

    /** 红票开具后扣减蓝票可红冲金额、税额及红票明细对应蓝票行的可红冲金额、税额、数量，全部红冲为红冲（各行不再可红冲），否则部分红冲 */
    private static void reduceBlueRemainRedAmount(DynamicObject redInvoice) {
        // A red invoice without an original number, or whose original is not found, changes no
        // blue invoice.
        String blueNo = redInvoice.getString("originalinvoiceno");
        if (StringUtils.isBlank(blueNo)) {
            return;
        }
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(redInvoice.getDataEntityType().getName(), "invoiceamount,totalamount,remainredamount,canredtaxamount,invoicestatus,items",
                InvoiceUtils.getInvoiceFilter(redInvoice.getString("originalinvoicecode"), blueNo).toArray());
        if (blue == null) {
            return;
        }
        // The red amount is negative, so adding it reduces the balance. For example, 1000 plus
        // -400 leaves 600 and marks the blue invoice partly reversed, while 1000 plus -1000 leaves
        // 0 and marks it reversed. Stored balances never go below zero.
        BigDecimal remain = blue.getBigDecimal("remainredamount").add(redInvoice.getBigDecimal("invoiceamount"));
        blue.set("remainredamount", remain.max(BigDecimal.ZERO));
        blue.set("canredtaxamount", blue.getBigDecimal("canredtaxamount").add(redInvoice.getBigDecimal("totaltax")).max(BigDecimal.ZERO));
        blue.set("invoicestatus", remain.signum() <= 0 ? InvoiceStatus.RED : InvoiceStatus.PART_RED);
        // Red lines are keyed by the blue line id they point to.
        Map<Long, DynamicObject> redItems = new HashMap<>();
        for (DynamicObject redItem : redInvoice.getDynamicObjectCollection("items")) {
            redItems.put(redItem.getLong("originalinvoiceitemid"), redItem);
        }
        for (DynamicObject item : blue.getDynamicObjectCollection("items")) {
            DynamicObject redItem = redItems.get(item.getLong("id"));
            // For each of amount, tax and quantity, a fully reversed invoice zeroes every line.
            // Otherwise a matched line loses the absolute red value, floored at zero, and
            // unmatched lines keep their values.
            for (String key : new String[] {"amount", "tax", "num"}) {
                if (remain.signum() <= 0) {
                    item.set("itemremainred" + key, BigDecimal.ZERO);
                } else if (redItem != null) {
                    item.set("itemremainred" + key, item.getBigDecimal("itemremainred" + key).subtract(redItem.getBigDecimal(key).abs()).max(BigDecimal.ZERO));
                }
            }
        }
        SaveServiceHelper.update(blue);
    }

    /** 蓝票的可红冲金额、税额初始化为不含税金额、税额，各明细行的行号从 1 起、可红冲金额、税额、数量为行上的值，红字单价为单价；红票可红冲为 0 */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        // Only a positive amount counts as blue. Zero and negative amounts get zero balances,
        // though row numbers and red price are still set.
        boolean blue = invoice.getBigDecimal("invoiceamount").signum() > 0;
        invoice.set("remainredamount", blue ? invoice.getBigDecimal("invoiceamount") : BigDecimal.ZERO);
        invoice.set("canredtaxamount", blue ? invoice.getBigDecimal("totaltax") : BigDecimal.ZERO);
        int rowNo = 1;
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("rowno", rowNo++);
            item.set("itemremainredamount", blue ? item.getBigDecimal("amount") : BigDecimal.ZERO);
            item.set("itemremainredtax", blue ? item.getBigDecimal("tax") : BigDecimal.ZERO);
            item.set("itemremainrednum", blue ? item.getBigDecimal("num") : BigDecimal.ZERO);
            item.set("redprice", item.getBigDecimal("unitprice"));
        }
    }

    /**
     * Result payload shared by the already-issued return and the success path, with time formatted
     * as yyyy-MM-dd HH:mm:ss.
     */
    private static JSONObject issuedData(DynamicObject invoice) {
        JSONObject data = new JSONObject();
        data.put("invoicecode", invoice.getString("invoicecode"));
        data.put("invoiceno", invoice.getString("invoiceno"));
        data.put("issuetime", DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"));
        data.put("orderno", invoice.getString("orderno"));
        data.put("issuesource", invoice.getString("issuesource"));
        return data;
    }

    private static MsgResponse failed(DynamicObject invoice, String msg, boolean isMq) {
        String errorMsg = StringUtils.defaultIfBlank(msg, ResManager.loadKDString("开票失败", "IssueInvoiceService_5", "imc-sim-common"));
        // In the message-queue case the invoice status is left for the consumer. Otherwise the
        // status becomes failed and the result is cut to 255 GBK bytes for storage.
        if (!isMq) {
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("result", GBKUtils.cutGBKString(errorMsg, 255));
        }
        return response(ErrorType.FAIL.getCode(), errorMsg, null);
    }

    private static MsgResponse response(String code, String msg, JSONObject data) {
        MsgResponse response = new MsgResponse();
        response.setErrorCode(code);
        response.setErrorMsg(msg);
        // Data is carried as a JSON string, or as null on failure.
        response.setRespData(data == null ? null : data.toJSONString());
        return response;
    }

    /** 开票日期：支持 yyyy-MM-dd HH:mm:ss、yyyyMMddHHmmss、yyyy-MM-dd 等格式及毫秒时间戳 */
    public static Date handleIssueTime(String issueTime) {
        // The literal string null is treated as missing.
        if (StringUtils.isBlank(issueTime) || "null".equals(issueTime)) {
            return null;
        }
        // Exactly 13 digits is read as epoch milliseconds; other forms go to DateUtils.handleDate.
        if (issueTime.matches("\\d{13}")) {
            return new Date(Long.parseLong(issueTime));
        }
        return DateUtils.handleDate(issueTime);
    }

    /** 数电机动车/二手车发票开具 */
    public static MsgResponse doIssueEleVehicleInvoice(DynamicObject vehicleInvoice) {
        // Only code, number and time are written here. Status and saving are left to the caller,
        // and handleVehicleInvoiceIssueResponse is the shown method that does both.
        try {
            setIssuedNoAndTime(vehicleInvoice, issueAllEle(vehicleInvoice, true));
            return response(ErrorType.SUCCESS.getCode(), ResManager.loadKDString("开票成功", "IssueInvoiceService_0", "imc-sim-common"),
                    issuedData(vehicleInvoice));
        } catch (RuntimeException e) {
            LOGGER.error("doIssueEleVehicleInvoice error", e);
            return response(ErrorType.FAIL.getCode(), e.getMessage(), null);
        }
    }

    /** 税控设备机动车发票开具 */
    public static ComponentResponse<VehicleInvoiceIssueResponseDTO> doIssueVehicleInvoice(DynamicObject vehicleInvoice) {
        Map<String, Object> data = DynamicObjectUtil.dynamicObjectToMap(vehicleInvoice);
        // Unlike issueByDevice, this makes no device-number check and passes no terminal number.
        return ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(vehicleInvoice.getString("jqbh")),
                JSON.toJSONString(new ComponentRequest(DEVICE_VEHICLE_ISSUE_CZLX, data, null, null)),
                VehicleInvoiceIssueResponseDTO.class);
    }

    /** 数电机动车开票结果转为机动车开票结果 */
    public static VehicleInvoiceIssueResponseDTO wrapMsgResponse(MsgResponse msgResponse) {
        // A blank payload yields an empty DTO, so the error code and description can still be
        // carried.
        VehicleInvoiceIssueResponseDTO dto = StringUtils.isBlank(msgResponse.getRespData()) ? new VehicleInvoiceIssueResponseDTO()
                : JSON.parseObject(msgResponse.getRespData(), VehicleInvoiceIssueResponseDTO.class);
        dto.setErrorCode(msgResponse.getErrorCode());
        dto.setDescription(msgResponse.getErrorMsg());
        return dto;
    }

    /** 机动车发票开票结果写入发票并保存，红票扣减原蓝票可红冲金额 */
    public static void handleVehicleInvoiceIssueResponse(VehicleInvoiceIssueResponseDTO response, DynamicObject vehicleInvoice) {
        // Code and number are overwritten only when a number came back, and the issue time only
        // when none is set yet.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            JSONObject data = (JSONObject) JSON.toJSON(response);
            if (StringUtils.isNotBlank(data.getString("invoiceno"))) {
                vehicleInvoice.set("invoicecode", data.getString("invoicecode"));
                vehicleInvoice.set("invoiceno", data.getString("invoiceno"));
            }
            if (vehicleInvoice.get("issuetime") == null) {
                Date issueTime = handleIssueTime(data.getString("issuetime"));
                vehicleInvoice.set("issuetime", issueTime == null ? new Date() : issueTime);
            }
            vehicleInvoice.set("issuestatus", IssueStatusEnum.ok.getCode());
            vehicleInvoice.set("invoicestatus", InvoiceStatus.NORMAL);
            vehicleInvoice.set("result", ResManager.loadKDString("开票成功", "IssueInvoiceService_0", "imc-sim-common"));
            setBlueInvoiceRemainRedAmount(vehicleInvoice);
            if (vehicleInvoice.getBigDecimal("invoiceamount").signum() < 0) {
                reduceBlueRemainRedAmount(vehicleInvoice);
            }
        } else if (ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
            // A submitted response means issuing is still in progress.
            vehicleInvoice.set("issuestatus", IssueStatusEnum.underway.getCode());
        } else {
            vehicleInvoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            vehicleInvoice.set("result", GBKUtils.cutGBKString(StringUtils.defaultString(response.getDescription()), 255));
        }
        // Saved on every branch. The red reduction above saves the blue invoice separately, and
        // unlike afterIssueSuccess there is no write-back or callback here.
        SaveServiceHelper.save(new DynamicObject[]{vehicleInvoice});
    }

    /** 机动车发票开具成功后打开打印确认页面 */
    public static void openPrintDialog(VehicleInvoiceFormPlugin plugin, DynamicObject vehicleInvoice) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("id", vehicleInvoice.getPkValue());
        params.put("invoicecode", vehicleInvoice.getString("invoicecode"));
        params.put("invoiceno", vehicleInvoice.getString("invoiceno"));
        params.put("terminalno", vehicleInvoice.getString("terminalno"));
        params.put("jqbh", vehicleInvoice.getString("jqbh"));
        params.put("invoicetype", vehicleInvoice.getString("invoicetype"));
        ViewUtil.openDialog(plugin, params, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");
    }

    /** 按税号取税务组织（企业信息）id，不存在为 0 */
    public static Long getTaxOrgLongValue(String taxNo) {
        // Only non-zero ids are cached (600 in CacheHelper's units), so an unknown tax number is
        // queried again on every call.
        String key = "sim_taxorg_" + taxNo;
        String cached = CacheHelper.get(key);
        if (StringUtils.isNotBlank(cached)) {
            return Long.valueOf(cached);
        }
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id", new QFilter("number", "=", taxNo).toArray());
        Long id = ep == null ? 0L : ep.getLong("id");
        if (id != 0L) {
            CacheHelper.put(key, String.valueOf(id), 600);
        }
        return id;
    }

    /** 按发票种类编码取基础资料发票种类 id，不存在为 0 */
    public static Long getBaseInvoiceType(String invoiceType) {
        // Not cached, unlike getTaxOrgLongValue.
        DynamicObject type = QueryServiceHelper.queryOne("bdm_invoice_type", "id", new QFilter("number", "=", invoiceType).toArray());
        return type == null ? 0L : type.getLong("id");
    }

    /** 单据的税务组织按销方税号补齐 */
    public static void updateTaxOrgByCache(DynamicObject bill) {
        String taxNo = bill.getString("salertaxno");
        if (StringUtils.isBlank(taxNo)) {
            return;
        }
        Long taxOrg = getTaxOrgLongValue(taxNo);
        // A zero id leaves the current taxorg unchanged.
        if (taxOrg != 0L) {
            bill.set("taxorg", taxOrg);
        }
    }

    /** 有推送方式（邮箱、手机）的发票推送状态置为推送中，否则无需推送 */
    public static void warpPushStatus(DynamicObject invoice) {
        // Either a buyer email or a buyer phone is enough to mark the invoice as pending push.
        boolean needPush = StringUtils.isNotBlank(invoice.getString("buyeremail")) || StringUtils.isNotBlank(invoice.getString("buyerphone"));
        invoice.set("pushstatus", needPush ? PushStatusEnum.underway.getCode() : PushStatusEnum.none.getCode());
    }

    /** 开票成功回调：来源系统的发票记一条开票回调，由回调消息队列回调业务系统 */
    public static void callBackApiOrFI(DynamicObject invoice) {
        String systemSource = invoice.getString("systemsource");
        // Only issued invoices that have a source system send a callback.
        if (StringUtils.isBlank(systemSource) || !IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            return;
        }
        try {
            // A negative amount selects the red-invoice callback code, and any other amount the
            // issue code. Errors are logged and not rethrown, so a callback problem cannot undo a
            // completed issue.
            CallbackHelperUtil.sendCallbackMessage(invoice, systemSource, invoice.getBigDecimal("invoiceamount").signum() < 0
                    ? OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode() : OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
        } catch (RuntimeException e) {
            LOGGER.error("callBackApiOrFI error " + invoice.getString("invoiceno"), e);
        }
    }

    /** 已开发票同步到收票（RIM）发票池：记录到 sim_rim_invoice */
    public static void invokeRimSaveInvoice(DynamicObject invoice) {
        if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            return;
        }
        QFilter filter = InvoiceUtils.getInvoiceFilter(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
        // Skipped when a record with the same code and number exists, so repeated calls add at
        // most one record.
        if (QueryServiceHelper.exists("sim_rim_invoice", filter.toArray())) {
            return;
        }
        DynamicObject rim = BusinessDataServiceHelper.newDynamicObject("sim_rim_invoice");
        // Only these header fields are copied; line items are not.
        for (String field : new String[]{"invoicecode", "invoiceno", "invoicetype", "issuetime", "salertaxno", "salername",
                "buyertaxno", "buyername", "invoiceamount", "totaltax", "totalamount"}) {
            rim.set(field, invoice.get(field));
        }
        SaveServiceHelper.save(new DynamicObject[]{rim});
    }
}
