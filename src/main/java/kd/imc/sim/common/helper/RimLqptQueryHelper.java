/*
 * Asks the tax bureau, through AllEleServiceHelper, for invoices of one type issued on a given
 * day. It then picks the invoice whose number matches and whose code also matches when both codes
 * are present. The result always carries the requested number; status and issue date are set only
 * when a match is found. Unlike the other helpers this is an instance class, and it holds no
 * state.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;

/**
 * 向税局查询销方已开发票的入账（状态）信息：按开票日期查发票，按号码（及代码）定位
 */
public class RimLqptQueryHelper {

    public InvoiceStatusQueryResponse invoiceAccountingQuery(String taxNo, String invoiceType, String invoiceCode, String invoiceNo, Date issueTime) {
        // The number is required because it is the one match key that is always compared.
        if (StringUtils.isBlank(invoiceNo)) {
            throw new KDBizException(ResManager.loadKDString("发票号码不能为空。", "RimLqptQueryHelper_0", "imc-sim-common"));
        }
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
        request.put("invoiceType", invoiceType);
        // A null issueTime sends no date range in the request.
        if (issueTime != null) {
            String day = DateUtils.format(issueTime);
            request.put("startDate", day);
            request.put("endDate", day);
        }
        AllEleResponseListDTO<JSONObject> response = AllEleServiceHelper.doPostList(taxNo, request, JSONObject.class);
        // Any success value other than TRUE, including null, throws with the response's
        // description.
        if (!Boolean.TRUE.equals(response.getSuccess())) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票查询失败：%s", "RimLqptQueryHelper_1", "imc-sim-common"), response.getDescription()));
        }
        InvoiceStatusQueryResponse result = new InvoiceStatusQueryResponse();
        result.setFphm(invoiceNo);
        if (response.getData() == null) {
            return result;
        }
        for (JSONObject invoice : response.getData()) {
            // The number is read from either invoiceNo or invoiceno; the code is read only from
            // invoicecode.
            String no = StringUtils.defaultIfBlank(invoice.getString("invoiceNo"), invoice.getString("invoiceno"));
            String code = StringUtils.defaultString(invoice.getString("invoicecode"));
            // A blank code on either side counts as a match, so an invoice found by number alone
            // still matches.
            if (invoiceNo.equals(no) && (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(code) || invoiceCode.equals(code))) {
                // A blank invoicestatus becomes "0".
                result.setFpzt(StringUtils.defaultIfBlank(invoice.getString("invoicestatus"), "0"));
                String date = StringUtils.defaultIfBlank(invoice.getString("issueTime"), invoice.getString("invoiceDate"));
                // The date falls back from issueTime to invoiceDate. A value longer than 10
                // characters is parsed as yyyy-MM-dd HH:mm:ss, otherwise as yyyy-MM-dd.
                result.setKprq(StringUtils.isBlank(date) ? null : DateUtils.stringToDate(date, date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd"));
                // Stops at the first match, so later rows with the same number are ignored.
                break;
            }
        }
        return result;
    }
}
