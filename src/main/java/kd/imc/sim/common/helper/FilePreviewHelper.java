/*
 * Fills the parameter map of the invoice preview control in one of three modes. Callers ask
 * isBase64Preview to choose between sending PDF bytes and sending a file URL, while
 * getCustomControlParam builds a fresh map for rendering the invoice data itself. The first two
 * modes write into a map the caller supplies.
 */
package kd.imc.sim.common.helper;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 发票预览（sim_preissue_preview 的 invoicepreview 控件）的参数：previewType 为 invoice（按发票数据渲染）、
 * base64（文件内容）或 url（文件地址）
 */
public class FilePreviewHelper {

    /** 配置 sim.preview_base64 为 1 时，pdf 以 base64 内容预览，否则按文件地址预览 */
    public boolean isBase64Preview() {
        return "1".equals(ImcConfigUtil.getValue("sim", "preview_base64"));
    }

    public void handleBase64Preview(Map<String, Object> params, byte[] bytes) {
        // fileType is always pdf here, and the bytes go under data as Base64 text.
        params.put("previewType", "base64");
        params.put("fileType", "pdf");
        params.put("data", Base64.getEncoder().encodeToString(bytes));
    }

    public void preview(Map<String, Object> params, String fileUrl, String fileName) {
        params.put("previewType", "url");
        params.put("url", fileUrl);
        params.put("fileName", fileName);
    }

    /** 未开具的发票按数据渲染：表头字段与明细行 */
    public Map<String, Object> getCustomControlParam(DynamicObject invoice) {
        Map<String, Object> params = new HashMap<>(4);
        // The whole invoice is turned into a map for the control, and invoicetype is also placed
        // at the top level.
        Map<String, Object> data = DynamicObjectUtil.dynamicObjectToMap(invoice);
        params.put("previewType", "invoice");
        params.put("invoicetype", invoice.getString("invoicetype"));
        params.put("data", data);
        return params;
    }
}
