/*
 * Builds the request DTO for an all-electronic issue call: the bill becomes a map, then fastjson
 * JSON, and is then bound to AllEleIssueRequestDTO by matching property names.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;

/**
 * 数电开票请求组装
 */
public class AllEleIssueInvoiceImpl {

    /** 数电发票开具接口路径 */
    public static final String ISSUE_INVOICE_PATH = "/allele/invoice/issue";

    private AllEleIssueInvoiceImpl() {
    }

    /**
     * 由发票（或红字确认单）组装数电开票请求：头、明细各字段原样带上，销方税号作为开票税号，
     * 默认请求路径为开票接口，调用方可改为其他接口（如红字确认单申请）
     */
    public static AllEleIssueRequestDTO buildIssueInvoide(DynamicObject bill) {
        Object data = JSON.toJSON(DynamicObjectUtil.dynamicObjectToMap(bill));
        // If the conversion does not yield a JSONObject, an empty one is bound, giving a DTO that
        // carries only the request path.
        JSONObject json = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        AllEleIssueRequestDTO request = json.toJavaObject(AllEleIssueRequestDTO.class);
        request.setRequest_path(ISSUE_INVOICE_PATH);
        return request;
    }
}
