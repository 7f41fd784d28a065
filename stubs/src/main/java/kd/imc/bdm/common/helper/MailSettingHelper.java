package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DateUtils;

/**
 * Replacement of the base-data module (kd.imc.bdm): bodies and titles of invoice push mails: an HTML table of the
 * invoices, and placeholders [销方名称] [购方名称] [发票代码] [发票号码] [开票日期] [价税合计] [发票张数] [发件人].
 */
public class MailSettingHelper {
    /** Invoice fields that may be listed in a mail: field -> caption. */
    public static Map<String, String> getSelectMap() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("salername", "销售方名称");
        m.put("buyername", "购买方名称");
        m.put("invoicecode", "发票代码");
        m.put("invoiceno", "发票号码");
        m.put("issuetime", "开票日期");
        m.put("invoiceamount", "金额");
        m.put("totaltax", "税额");
        m.put("totalamount", "价税合计");
        return m;
    }

    private static String text(DynamicObject o, String field) {
        Object v = o.get(field);
        if (v instanceof Date) return DateUtils.format((Date) v, "yyyy-MM-dd");
        if (v instanceof BigDecimal) return ((BigDecimal) v).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
        return v == null ? "" : v.toString();
    }

    /** An HTML table with a column per field (comma-separated) and a row per invoice. */
    public static String generateContentTable(String fields, List<DynamicObject> invoices, Map<String, String> captions) {
        StringBuilder sb = new StringBuilder("<table border=\"1\" cellspacing=\"0\"><tr>");
        String[] fs = fields.split(",");
        for (String f : fs) sb.append("<th>").append(captions.getOrDefault(f.trim(), f.trim())).append("</th>");
        sb.append("</tr>");
        for (DynamicObject inv : invoices) {
            sb.append("<tr>");
            for (String f : fs) sb.append("<td>").append(text(inv, f.trim())).append("</td>");
            sb.append("</tr>");
        }
        return sb.append("</table>").toString();
    }

    /** The default body: greeting, the invoice table and the zip download placeholder. */
    public static String generateDefaultContent(List<DynamicObject> invoices) {
        return "<p>尊敬的客户，您好：</p><p>您申请的" + invoices.size() + "张发票已开具，明细如下：</p>"
                + generateContentTable("buyername,totalamount,invoicecode,invoiceno,issuetime", invoices, getSelectMap())
                + "<p>发票文件下载地址：[&amp;zip文件下载地址&amp;]</p>";
    }

    public static String replacceKey2Value(String text, String key, String value) { return text == null ? null : text.replace(key, value == null ? "" : value); }

    /** Fills the placeholders from the invoice (and the mail setting's sender); a title gets plain text only. */
    public static String replacePlaceholder(String text, DynamicObject mailSetting, DynamicObject invoice, Boolean isTitle, int count) {
        if (text == null) return null;
        String s = text.replace("[销方名称]", text(invoice, "salername")).replace("[购方名称]", text(invoice, "buyername"))
                .replace("[发票代码]", text(invoice, "invoicecode")).replace("[发票号码]", text(invoice, "invoiceno"))
                .replace("[开票日期]", text(invoice, "issuetime")).replace("[价税合计]", text(invoice, "totalamount"))
                .replace("[发票张数]", String.valueOf(count)).replace("[发件人]", mailSetting == null ? "" : text(mailSetting, "sender"));
        return Boolean.TRUE.equals(isTitle) ? s.replaceAll("<[^>]*>", "") : s;
    }
}
