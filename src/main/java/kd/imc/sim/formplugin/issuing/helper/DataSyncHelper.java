/*
 * Serves sync forms in two ways: it fills a drop-down with a tax number's e-tax bureau accounts,
 * and it queries one invoice's status from the e-tax service and writes it back. Both public query
 * entries lead into queryInvoiceStatus; queryRedInfoPreLeqi passes a null account, and
 * queryRedInfoPreRpa requires one. Outcomes are JSON objects built by result with success 1 or 0
 * and failMsg, not exceptions.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 发票数据同步：电子税局账号下拉、按发票向税局查询状态并回写
 */
public class DataSyncHelper {

    private DataSyncHelper() {
    }

    /** 税号的可用电子税局账号设为下拉项并选中默认账号；返回是否有账号 */
    public static boolean setAccount(AbstractFormPlugin plugin, String taxNo, String fieldKey) {
        // A blank tax number returns false without touching the view.
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        Pair<String, Map<String, String>> accounts = AllEleAuthHelper.getAccountList(AllEleAuthHelper.getAccountByTaxNo(taxNo), true);
        Map<String, String> items = accounts.getRight();
        if (items == null || items.isEmpty()) {
            return false;
        }
        ViewUtil.setDropDownViewData(plugin, fieldKey, items);
        // The default is the pair's left value when it is non-blank; otherwise it is the first
        // drop-down value in the map's iteration order, and that becomes the field value.
        String def = StringUtils.defaultIfBlank(accounts.getLeft(), items.values().iterator().next());
        plugin.getModel().setValue(fieldKey, def);
        return true;
    }

    /** 乐企渠道查询发票状态 */
    public static JSONObject queryRedInfoPreLeqi(String applicant, String sellerTaxNo, String buyerTaxNo, String invoiceCode, String invoiceNo,
                                                 String invoiceType, String invoiceDate, Object invoiceId) {
        return queryInvoiceStatus(applicant, sellerTaxNo, buyerTaxNo, null, invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceId);
    }

    /** RPA（电子税局账号）渠道查询发票状态 */
    public static JSONObject queryRedInfoPreRpa(String applicant, String sellerTaxNo, String buyerTaxNo, String account, String invoiceCode,
                                                String invoiceNo, String invoiceType, String invoiceDate, Object invoiceId) {
        if (StringUtils.isBlank(account)) {
            return result(0, ResManager.loadKDString("“电子税局账号”不能为空。", "DataSyncHelper_0", "imc-sim-formplugin"));
        }
        return queryInvoiceStatus(applicant, sellerTaxNo, buyerTaxNo, account, invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceId);
    }

    /**
     * 按开票日期向税局查询发票（申请方 1 销方、2 购方），找到时回写发票状态；返回 success（1/0）与 failMsg
     */
    private static JSONObject queryInvoiceStatus(String applicant, String sellerTaxNo, String buyerTaxNo, String account, String invoiceCode,
                                                 String invoiceNo, String invoiceType, String invoiceDate, Object invoiceId) {
        // Applicant "2" queries under the buyer tax number; any other value, "1" and null
        // included, uses the seller's.
        String taxNo = "2".equals(applicant) ? buyerTaxNo : sellerTaxNo;
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
        // Start and end are both the invoice date, so the query covers that single day.
        request.put("startDate", invoiceDate);
        request.put("endDate", invoiceDate);
        request.put("invoiceType", invoiceType);
        request.put("account", account);
        AllEleResponseListDTO<JSONObject> response;
        try {
            response = AllEleServiceHelper.doPostList(taxNo, request, JSONObject.class);
        } catch (RuntimeException e) {
            return result(0, e.getMessage());
        }
        // A null response gives an empty failMsg; a response without data gives its description.
        if (response == null || response.getData() == null) {
            return result(0, response == null ? "" : response.getDescription());
        }
        for (JSONObject remote : response.getData()) {
            // Reads the number from either "invoiceno" or "invoiceNo". Codes are compared with
            // null treated as "", so an invoice without a code matches a remote record that has no
            // code.
            String no = StringUtils.defaultIfBlank(remote.getString("invoiceno"), remote.getString("invoiceNo"));
            if (invoiceNo != null && invoiceNo.equals(no) && StringUtils.equals(StringUtils.defaultString(invoiceCode),
                    StringUtils.defaultString(remote.getString("invoicecode")))) {
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
                String status = remote.getString("invoicestatus");
                // Writes only when the remote status is non-blank and differs. Success 1 is
                // returned even when the local invoice is not found or nothing changed.
                if (invoice != null && StringUtils.isNotBlank(status) && !status.equals(invoice.getString("invoicestatus"))) {
                    invoice.set("invoicestatus", status);
                    SaveServiceHelper.save(new DynamicObject[]{invoice});
                }
                return result(1, "");
            }
        }
        // When no record in the one-day window matches, the failure names the tax number and the
        // invoice number.
        return result(0, String.format(ResManager.loadKDString("税号%1$s未查询到发票%2$s。", "DataSyncHelper_1", "imc-sim-formplugin"), taxNo, invoiceNo));
    }

    private static JSONObject result(int success, String failMsg) {
        JSONObject json = new JSONObject();
        json.put("success", success);
        json.put("failMsg", failMsg);
        return json;
    }
}
