package kd.imc.bdm.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * Replacement of the base-data module (kd.imc.bdm): ONE small in-process stand-in of the outside servers (tax platform
 * and tax devices, mail, SMS, RPA, file and HTTP services). It is not the real servers: it does the work from each
 * request (numbers and dates issued invoices from a per-process sequence, keeps uploaded red confirm bills and answers
 * their download/query, answers queries from what it keeps, records sent mails, SMS and files) and never gives a fixed
 * answer.
 */
public final class OuterServers {
    private static final AtomicLong SEQ = new AtomicLong();
    /** Issued invoices, by invoice number. */
    private static final Map<String, JSONObject> INVOICES = new ConcurrentHashMap<>();
    /** Red confirm bills, by confirm bill number. */
    private static final Map<String, JSONObject> RED_CONFIRMS = new ConcurrentHashMap<>();
    /** Vehicle certificates (合格证) known to the tax platform, by chassis number (clsbdh). */
    private static final Map<String, JSONObject> CERTIFICATES = new ConcurrentHashMap<>();

    /** Registers a vehicle certificate (fields clsbdh, clmc, cpxh1, fdjhm, hgzbh, scqymc, ...) at the tax platform. */
    public static void addVehicleCertificate(JSONObject cert) {
        JSONObject c = copy(cert);
        // the certificate's uuid at the tax platform is 30 characters long
        c.putIfAbsent("jdctzclsbdhuuid", UUID.randomUUID().substring(0, 30));
        CERTIFICATES.put(c.getString("clsbdh"), c);
    }

    /** Customs declarations (报关单) at the electronic port, by the exporter's tax number. */
    private static final Map<String, List<JSONObject>> DECLARATIONS = new ConcurrentHashMap<>();

    /** Registers a customs declaration (entryId, declareDate yyyy-MM-dd, ...) of exporter {@code taxNo}. */
    public static void addDeclaration(String taxNo, JSONObject bgd) {
        DECLARATIONS.computeIfAbsent(taxNo, k -> new CopyOnWriteArrayList<>()).add(copy(bgd));
    }

    /** Locked vehicle certificates: chassis number -> locking tax number. */
    private static final Map<String, String> VEHICLE_LOCKS = new ConcurrentHashMap<>();
    private static final List<JSONObject> MAILS = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> SMS = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> HTTP = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** Tax bureau login sessions: "taxNo|account". */
    private static final java.util.Set<String> LOGINS = ConcurrentHashMap.newKeySet();

    private OuterServers() {
    }

    private static String now() { return DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"); }

    private static JSONObject copy(Map<String, Object> m) { return new JSONObject(new LinkedHashMap<>(m)); }

    /** A 20-digit number: two-digit year, then the process sequence. */
    public static String nextNumber(Date date) {
        return DateUtils.format(date == null ? new Date() : date, "yy") + String.format("%018d", SEQ.incrementAndGet());
    }

    /** Issues an invoice for the seller: numbers and dates it, keeps it and returns the kept record. */
    public static JSONObject issueInvoice(String sellerTaxNo, JSONObject request) {
        JSONObject inv = copy(request == null ? new JSONObject() : request);
        String no = nextNumber(new Date());
        inv.put("salerTaxNo", sellerTaxNo);
        inv.put("invoiceNo", no);
        inv.put("issueTime", now());
        inv.put("invoiceDate", inv.getString("issueTime"));
        inv.put("invoiceno", no);
        inv.put("invoicecode", "");
        inv.put("issuetime", inv.getString("issueTime"));
        inv.put("orderno", inv.getString("orderNo") != null ? inv.getString("orderNo") : inv.getString("orderno"));
        inv.put("invoicestatus", "0");
        JSONObject blue = getInvoice(inv.getString("originalInvoiceNo"));
        java.math.BigDecimal amount = inv.getBigDecimal("totalAmount");
        if (blue != null && amount != null && amount.signum() < 0) {
            java.math.BigDecimal red = amount.abs().add(blue.getBigDecimal("redAmount") == null ? java.math.BigDecimal.ZERO : blue.getBigDecimal("redAmount"));
            blue.put("redAmount", red);
            blue.put("invoicestatus", blue.getBigDecimal("totalAmount") == null || red.compareTo(blue.getBigDecimal("totalAmount")) >= 0 ? "1" : "2");
        }
        INVOICES.put(no, inv);
        keepFiles(inv);
        return inv;
    }

    /** Renders an issued invoice as its layout files (pdf, ofd, xml), kept by order number and by date and number. */
    private static void keepFiles(JSONObject inv) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : inv.entrySet()) {
            if (e.getValue() instanceof java.util.Collection || e.getValue() instanceof Map) continue;
            sb.append(String.format("%-30s%-50s%n", e.getKey(), e.getValue()));
        }
        byte[] bytes = sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String day = inv.getString("issuetime").substring(0, 10).replace("-", "");
        for (String ext : new String[]{"pdf", "ofd", "xml"}) {
            if (inv.getString("orderno") != null) FILES.put("/ismc/" + inv.getString("orderno") + "." + ext, bytes);
            FILES.put("/invoice/" + day + "/" + inv.getString("invoiceno") + "." + ext, bytes);
        }
    }

    /** A layout file of an issued invoice by order number and extension; null when none. */
    public static byte[] invoiceFile(String orderNo, String ext) { return FILES.get("/ismc/" + orderNo + "." + ext); }

    /** A layout file of the invoice issued on the day with the number; null when none. */
    public static byte[] invoiceFile(Date issueDate, String invoiceNo, String ext) {
        return issueDate == null ? null : FILES.get("/invoice/" + DateUtils.format(issueDate, "yyyyMMdd") + "/" + invoiceNo + "." + ext);
    }

    /** Credit lines (授信额度) granted to tax numbers by the tax platform. */
    private static final Map<String, java.math.BigDecimal> CREDIT = new ConcurrentHashMap<>();

    public static void setCreditQuota(String taxNo, java.math.BigDecimal quota) { CREDIT.put(taxNo, quota); }

    /** The tax number's credit line this month: {total, used (amount of invoices issued this month), remaining}. */
    public static JSONObject creditQuota(String taxNo) {
        java.math.BigDecimal total = CREDIT.getOrDefault(taxNo, java.math.BigDecimal.ZERO), used = java.math.BigDecimal.ZERO;
        String month = now().substring(0, 7);
        for (JSONObject inv : INVOICES.values()) {
            if (!taxNo.equals(inv.getString("salerTaxNo")) && !taxNo.equals(inv.getString("salertaxno"))) continue;
            if (!inv.getString("issuetime").startsWith(month)) continue;
            java.math.BigDecimal a = inv.getBigDecimal("invoiceamount") != null ? inv.getBigDecimal("invoiceamount") : inv.getBigDecimal("totalAmount");
            if (a != null) used = used.add(a);
        }
        JSONObject r = new JSONObject();
        r.put("total", total);
        r.put("used", used);
        r.put("remaining", total.subtract(used));
        return r;
    }

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    /** An access token of the invoice cloud for the client's credentials. */
    public static String accessToken(String clientId, String secret) {
        if (clientId == null || clientId.isEmpty() || secret == null || secret.isEmpty()) throw new IllegalArgumentException("clientId/clientSecret 不能为空");
        String token = UUID.randomUUID();
        TOKENS.put(token, clientId);
        return token;
    }

    /** Printers attached to a tax device's computer. */
    private static final Map<String, List<String>> PRINTERS = new ConcurrentHashMap<>();

    public static void addPrinter(String jqbh, String printer) { PRINTERS.computeIfAbsent(jqbh, k -> new CopyOnWriteArrayList<>()).add(printer); }

    /**
     * Runs one request of the local tax-device component of device jqbh (czlx "1" device info, "2" choose roll,
     * "3" printers, "fpkj"/"jdcfpkj" issue) and answers {sucess, errcode ("0" = ok), description, response}.
     */
    public static JSONObject deviceComponent(String jqbh, JSONObject req) {
        JSONObject r = new JSONObject();
        JSONObject data = req.getJSONObject("data") == null ? new JSONObject() : req.getJSONObject("data");
        Object resp;
        switch (String.valueOf(req.getString("czlx"))) {
            case "1": {
                JSONObject info = new JSONObject();
                info.put("jqbh", jqbh);
                info.put("issued", INVOICES.values().stream().filter(i -> jqbh.equals(i.getString("jqbh"))).count());
                // next vehicle invoice (036) of the device's current roll; "00000000" when it has none
                List<JSONObject> vr = paperRolls(jqbh, "036");
                info.put("jdcfpdm", vr.isEmpty() ? "" : vr.get(0).getString("invoice_code"));
                info.put("jdcfphm", vr.isEmpty() ? "00000000" : vr.get(0).getString("invoice_num"));
                resp = info;
                break;
            }
            case "2": {
                String type = data.getString("invoicetype");
                List<JSONObject> rolls = ROLLS.get(jqbh + "|" + type);
                JSONObject chosen = rolls == null ? null : rolls.stream().filter(x -> x.getString("invoice_code").equals(data.getString("invoice_code"))).findFirst().orElse(null);
                if (chosen == null) return deviceFail(r, "设备" + jqbh + "没有该发票卷");
                rolls.remove(chosen);
                rolls.add(0, chosen);
                resp = chosen;
                break;
            }
            case "3": {
                JSONObject info = new JSONObject();
                JSONArray printers = new JSONArray();
                PRINTERS.getOrDefault(jqbh, new ArrayList<>()).forEach(p -> printers.add(new JSONObject().fluentPut("name", p)));
                info.put("printers", printers);
                info.put("default_printer", printers.isEmpty() ? null : printers.getJSONObject(0).getString("name"));
                resp = info;
                break;
            }
            case "fpkj":
            case "jdcfpkj": {
                JSONObject inv = copy(data);
                List<JSONObject> rolls = paperRolls(jqbh, data.getString("invoicetype"));
                String code, no;
                if (!rolls.isEmpty()) {
                    JSONObject roll = rolls.get(0);
                    code = roll.getString("invoice_code");
                    no = roll.getString("invoice_num");
                    roll.put("invoice_num", String.format("%0" + no.length() + "d", Long.parseLong(no) + 1));
                    roll.put("amount", String.valueOf(roll.getIntValue("amount") - 1));
                } else if (ROLLS.containsKey(jqbh + "|" + data.getString("invoicetype"))) {
                    return deviceFail(r, "设备" + jqbh + "的发票已用完");
                } else {
                    code = "0" + DateUtils.format(new Date(), "yy") + String.format("%09d", SEQ.incrementAndGet() % 1000000000L);
                    no = String.format("%08d", SEQ.incrementAndGet() % 100000000L);
                }
                inv.put("jqbh", jqbh);
                inv.put("invoicecode", code);
                inv.put("invoiceno", no);
                inv.put("issuetime", now());
                inv.put("invoiceDate", now().substring(0, 10));
                inv.put("checkcode", String.format("%020d", Math.abs((code + no).hashCode()) * 1000003L % 100000000000000000L));
                INVOICES.put(code + no, inv);
                keepFiles(inv);
                resp = inv;
                break;
            }
            case "fpcx": {
                resp = deviceInvoice(jqbh, data.getString("invoicecode"), data.getString("invoiceno"));
                if (resp == null) return deviceFail(r, "设备" + jqbh + "没有发票" + data.getString("invoicecode") + "-" + data.getString("invoiceno"));
                break;
            }
            case "fpdy": {
                String code = data.getString("fpdm"), no = data.getString("fphm"), printer = data.getString("printer_name");
                JSONObject inv = deviceInvoice(jqbh, code, no);
                if (inv == null) return deviceFail(r, "设备" + jqbh + "没有发票" + code + "-" + no);
                if (!PRINTERS.getOrDefault(jqbh, new ArrayList<>()).contains(printer)) return deviceFail(r, "设备" + jqbh + "没有打印机" + printer);
                inv.put("printer", printer);
                inv.put("printtime", now());
                resp = "发票" + code + "-" + no + "已在打印机" + printer + "打印";
                break;
            }
            default:
                return deviceFail(r, "不支持的操作类型:" + req.getString("czlx"));
        }
        r.put("sucess", true);
        r.put("errcode", "0");
        r.put("description", "成功");
        r.put("response", resp);
        return r;
    }

    /** The invoice the device issued with the code and number; null when the device issued none such. */
    private static JSONObject deviceInvoice(String jqbh, String code, String no) {
        JSONObject inv = INVOICES.get(code + no);
        return inv != null && jqbh.equals(inv.getString("jqbh")) ? inv : null;
    }

    private static JSONObject deviceFail(JSONObject r, String msg) {
        r.put("sucess", false);
        r.put("errcode", "9999");
        r.put("description", msg);
        return r;
    }

    /**
     * Runs one tax-platform request (by interface name, e.g. "RED_CONFIRM_BILL_APPLY") for a tax number and answers
     * {success, errcode, description, data}.
     */
    public static JSONObject taxPlatform(String op, String taxNo, JSONObject req) {
        JSONObject r = new JSONObject();
        Object data;
        req = req == null ? new JSONObject() : req;
        switch (op == null ? "" : op) {
            case "RED_CONFIRM_BILL_APPLY":
            case "LQ_RED_CONFIRM_BILL_APPLY": {
                JSONObject bill = copy(req);
                String no = nextNumber(new Date());
                String uuid = UUID.randomUUID();
                bill.put("salerTaxNo", taxNo);
                bill.put("redConfirmBillNo", no);
                bill.put("hzfpxxqrdbh", no);
                bill.put("govRedConfirmBillUuid", uuid);
                bill.put("uuid", uuid);
                bill.put("redConfirmEnterDate", now());
                bill.put("redConfirmBillStatus", "01");
                bill.put("hzqrxxztDm", "01");
                RED_CONFIRMS.put(no, bill);
                data = bill;
                break;
            }
            case "RED_CONFIRM_BILL_REVOKE":
            case "LQ_RED_CONFIRM_BILL_CONFIRM": {
                JSONObject bill = findRedConfirm(req);
                if (bill == null) return fail(r, "红字确认单不存在");
                String qrlx = "RED_CONFIRM_BILL_REVOKE".equals(op) ? "C" : req.getString("qrlx");
                String status = "C".equals(qrlx) ? ("04".equals(bill.getString("hzqrxxztDm")) ? "09" : "08")
                        : "N".equals(qrlx) ? (String.valueOf(req.getString("nsrsbh")).equals(bill.getString("buyerTaxNo")) ? "05" : "06") : "04";
                bill.put("redConfirmBillStatus", status);
                bill.put("hzqrxxztDm", status);
                data = bill;
                break;
            }
            case "RED_CONFIRM_BILL_QUERY": {
                JSONArray list = new JSONArray();
                for (JSONObject b : RED_CONFIRMS.values()) {
                    if (taxNo == null || taxNo.equals(b.getString("salerTaxNo")) || taxNo.equals(b.getString("buyerTaxNo"))) list.add(b);
                }
                data = list;
                break;
            }
            case "RED_CONFIRM_BILL_DETAIL_QUERY": {
                JSONObject bill = findRedConfirm(req);
                if (bill == null) return fail(r, "红字确认单不存在");
                data = bill;
                break;
            }
            case "PAGE_QUERY_INVOICE_BODY": {
                if (taxNo == null || taxNo.trim().isEmpty()) return fail(r, "纳税人识别号不能为空");
                JSONArray list = new JSONArray();
                String start = req.getString("startDate"), end = req.getString("endDate");
                for (JSONObject inv : INVOICES.values()) {
                    String d = inv.getString("invoiceDate").substring(0, 10);
                    if (!taxNo.equals(inv.getString("salerTaxNo")) && !taxNo.equals(inv.getString("buyerTaxNo"))) continue;
                    if (req.get("invoiceType") != null && inv.get("invoiceType") != null
                            && !allEType(req.getString("invoiceType")).equals(allEType(inv.getString("invoiceType")))) continue;
                    if (start != null && d.compareTo(start.substring(0, Math.min(10, start.length()))) < 0) continue;
                    if (end != null && d.compareTo(end.substring(0, Math.min(10, end.length()))) > 0) continue;
                    // the bureau answers the invoice type by its own number
                    list.add(inv.get("invoiceType") == null ? inv : copy(inv).fluentPut("invoiceType", allEType(inv.getString("invoiceType"))));
                }
                // the page asked for (page from 1, pageSize), with the total of all pages
                int size = req.getIntValue("pageSize"), from = Math.max(0, req.getIntValue("page") - 1) * size;
                r.put("totalElement", list.size());
                data = size <= 0 ? list : new JSONArray(list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())));
                break;
            }
            case "ELE_PAPER_MOTORVEHICLE_INFO_QUERY":
            case "LQ_VEHICLE_CERTIFICATE_QUERY": {
                JSONObject v = copy(req);
                String chassis = req.getString("chassisNo") != null ? req.getString("chassisNo") : req.getString("clsbdh");
                v.put("lockedBy", chassis == null ? null : VEHICLE_LOCKS.get(chassis));
                JSONArray found = new JSONArray();
                JSONObject cert = chassis == null ? null : CERTIFICATES.get(chassis);
                if (cert != null) {
                    JSONObject c = copy(cert);
                    boolean locked = VEHICLE_LOCKS.containsKey(chassis);
                    c.put("kkjjdcfpbz", locked ? "N" : "Y");
                    c.put("bkkjjdcfpyyms", locked ? "车辆已被纳税人" + VEHICLE_LOCKS.get(chassis) + "锁定" : "");
                    found.add(c);
                    // the fully-electronic query answers the same certificate under its own field names
                    String[][] ele = {{"cpxh1", "model"}, {"hgzbh", "complianceNo"}, {"jkzmsh", "importNo"}, {"fdjhm", "engineNo"}, {"scqymc", "manufacturer"},
                            {"xcrs", "vehicleCapacity"}, {"clmc", "vehicleType"}, {"clmc", "vehicleName"}, {"jdctzclsbdhuuid", "vehicleUuid"},
                            {"clzzrq", "manufactureDate"}, {"edzzl", "vehicleWeight"}, {"kkjjdcfpbz", "kkjjdcfpbz"}, {"bkkjjdcfpyyms", "bkkjjdcfpyyms"}};
                    for (String[] m : ele) v.put(m[1], c.get(m[0]));
                }
                v.put("clsbdhList", found);
                data = v;
                break;
            }
            case "LQ_VEHICLE_CERTIFICATE_LOCK": {
                String chassis = req.getString("clsbdh");
                if (chassis == null) return fail(r, "车辆识别代号为空");
                String by = req.getString("nsrsbh");
                if ("1".equals(req.getString("czlx"))) {
                    String old = VEHICLE_LOCKS.putIfAbsent(chassis, by == null ? "" : by);
                    if (old != null && !old.equals(by == null ? "" : by)) return fail(r, "车辆已被锁定");
                } else {
                    VEHICLE_LOCKS.remove(chassis);
                }
                JSONObject v = copy(req);
                JSONObject qr = new JSONObject();
                qr.put("ewm", chassis + "|" + (by == null ? "" : by) + "|" + SEQ.incrementAndGet());
                qr.put("ewmid", String.valueOf(SEQ.incrementAndGet()));
                JSONArray ewms = new JSONArray();
                ewms.add(qr);
                v.put("ewmList", ewms);
                data = v;
                break;
            }
            case "LQ_SUMMARY_QUERY": {
                String month = req.getString("yf");
                // blue (lz) and red (hz) invoices of the month: count, amount, tax
                java.math.BigDecimal[] sums = {java.math.BigDecimal.ZERO, java.math.BigDecimal.ZERO, java.math.BigDecimal.ZERO, java.math.BigDecimal.ZERO};
                int[] counts = new int[2];
                for (JSONObject inv : INVOICES.values()) {
                    if (taxNo != null && !taxNo.equals(inv.getString("salerTaxNo"))) continue;
                    if (month != null && !inv.getString("invoiceDate").startsWith(month)) continue;
                    java.math.BigDecimal amount = inv.getBigDecimal("totalAmount") == null ? java.math.BigDecimal.ZERO : inv.getBigDecimal("totalAmount");
                    int k = amount.signum() < 0 ? 1 : 0;
                    counts[k]++;
                    sums[2 * k] = sums[2 * k].add(amount);
                    sums[2 * k + 1] = sums[2 * k + 1].add(inv.getBigDecimal("totalTax") == null ? java.math.BigDecimal.ZERO : inv.getBigDecimal("totalTax"));
                }
                JSONObject s = new JSONObject();
                s.put("nsrsbh", taxNo);
                s.put("yf", month);
                s.put("lzfpfs", counts[0]);
                s.put("lzfpje", sums[0]);
                s.put("lzfpse", sums[1]);
                s.put("hzfpfs", counts[1]);
                s.put("hzfpje", sums[2]);
                s.put("hzfpse", sums[3]);
                JSONArray list = new JSONArray();
                list.add(s);
                JSONObject resp = new JSONObject();
                resp.put("fphzqrxxList", list);
                data = resp;
                break;
            }
            case "LQ_SUMMARY_CONFIRM": {
                JSONObject s = copy(req);
                s.put("qrsj", now());
                data = s;
                break;
            }
            case "BGD_COLLECT": {
                JSONArray list = new JSONArray();
                String start = req.getString("startDate"), end = req.getString("endDate"), entryId = req.getString("entryId");
                for (JSONObject b : DECLARATIONS.getOrDefault(String.valueOf(taxNo), new ArrayList<>())) {
                    String d = b.getString("declareDate");
                    if (entryId != null && !entryId.isEmpty() && !entryId.equals(b.getString("entryId"))) continue;
                    if (d != null && (start != null && d.compareTo(start) < 0 || end != null && d.compareTo(end) > 0)) continue;
                    list.add(b);
                }
                data = list;
                break;
            }
            case "":
            case "ISSUE_INVOICE":
                data = issueInvoice(taxNo, req);
                break;
            default:
                HTTP.add(req);
                return fail(r, "不支持的接口:" + op);
        }
        return ok(r, data);
    }

    /** The all-electronic invoice type as the tax bureau numbers it: 27 special (08xdp), 26 normal (10xdp). */
    private static String allEType(String t) {
        return "08xdp".equals(t) ? "27" : "10xdp".equals(t) ? "26" : t;
    }

    private static JSONObject findRedConfirm(JSONObject req) {
        for (String k : new String[]{"redConfirmBillNo", "hzfpxxqrdbh", "hzqrdbh", "number"}) {
            if (req.getString(k) != null && RED_CONFIRMS.containsKey(req.getString(k))) return RED_CONFIRMS.get(req.getString(k));
        }
        for (JSONObject b : RED_CONFIRMS.values()) {
            String u = req.getString("uuid") != null ? req.getString("uuid") : req.getString("govRedConfirmBillUuid");
            if (u != null && u.equals(b.getString("uuid"))) return b;
        }
        return null;
    }

    private static JSONObject ok(JSONObject r, Object data) {
        r.put("success", true);
        r.put("errcode", "0000");
        r.put("description", "成功");
        r.put("data", data);
        return r;
    }

    private static JSONObject fail(JSONObject r, String msg) {
        r.put("success", false);
        r.put("errcode", "9999");
        r.put("description", msg);
        return r;
    }

    /** Invoices uploaded to the invoice service centre (ISMC), by order number. */
    private static final Map<String, JSONObject> UPLOADS = new ConcurrentHashMap<>();

    /**
     * Runs one api of the invoice cloud (AWS 发票云) and answers {success, errcode ("0000" = ok), description, data}:
     * "invoice/history/query" the invoices issued for taxNo from startDate to endDate ({invoices}, field names in lower
     * case); "ismc/invoice/upload" keeps the uploaded invoice and renders its layout files by order number; the
     * statistic reports are recorded. A given access_token must be one the cloud issued.
     */
    public static JSONObject invoiceCloud(String api, Map<String, String> headers, JSONObject req) {
        JSONObject r = new JSONObject(), d = new JSONObject();
        String token = headers == null ? null : headers.get("access_token");
        if (token != null && !TOKENS.containsKey(token)) return fail(r, "access_token 无效");
        switch (String.valueOf(api)) {
            case "invoice/history/query": {
                if (req.getString("taxNo") == null) return fail(r, "taxNo 不能为空");
                JSONObject q = new JSONObject();
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                if (req.get("startDate") != null) q.put("startDate", f.format(kd.bos.stub.MemStore.toDate(req.get("startDate"))));
                if (req.get("endDate") != null) q.put("endDate", f.format(kd.bos.stub.MemStore.toDate(req.get("endDate"))));
                JSONArray list = new JSONArray();
                for (Object o : taxPlatform("PAGE_QUERY_INVOICE_BODY", req.getString("taxNo"), q).getJSONArray("data")) {
                    // the cloud answers the invoices as kept (type as issued), field names in lower case
                    JSONObject inv = new JSONObject(), kept = getInvoice(((JSONObject) o).getString("invoiceNo"));
                    (kept == null ? (JSONObject) o : kept).forEach((k, v) -> inv.putIfAbsent(k.toLowerCase(), v));
                    list.add(inv);
                }
                d.put("invoices", list);
                break;
            }
            case "ismc/invoice/upload": {
                String orderNo = req.getString("orderNo");
                if (orderNo == null || req.getString("sellerTaxNo") == null || req.getString("invoiceno") == null) return fail(r, "流水号、销方税号、发票号码不能为空");
                JSONObject inv = copy(req);
                inv.put("orderno", orderNo);
                inv.put("issuetime", req.get("issuetime") == null ? now() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(kd.bos.stub.MemStore.toDate(req.get("issuetime"))));
                inv.put("uploadtime", now());
                UPLOADS.put(orderNo, inv);
                keepFiles(inv);
                d.put("orderNo", orderNo);
                break;
            }
            case "sim_issue_apply_statistic":
            case "sim_issue_fail_statistic": {
                if (req.getString("sellerTaxpayerId") == null) return fail(r, "sellerTaxpayerId 不能为空");
                d.put("seq", SEQ.incrementAndGet());
                JSONObject m = copy(req);
                m.put("url", api);
                m.put("seq", d.get("seq"));
                HTTP.add(m);
                break;
            }
            default:
                return fail(r, "不支持的接口:" + api);
        }
        return ok(r, d);
    }

    /** Sends a mail: records it and answers its message id. */
    public static String sendMail(String to, String subject, String body, Map<String, ?> attachments) {
        if (to == null || !to.contains("@")) throw new IllegalArgumentException("invalid mail address: " + to);
        JSONObject m = new JSONObject();
        String id = "mail-" + SEQ.incrementAndGet();
        m.put("id", id);
        m.put("to", to);
        m.put("subject", subject);
        m.put("body", body);
        m.put("attachments", attachments == null ? new ArrayList<>() : new ArrayList<>(attachments.keySet()));
        m.put("time", now());
        MAILS.add(m);
        return id;
    }

    /** Sends an SMS: records it and answers its message id. */
    public static String sendSms(String phone, String text) {
        if (phone == null || !phone.matches("1\\d{10}")) throw new IllegalArgumentException("invalid mobile: " + phone);
        JSONObject m = new JSONObject();
        String id = "sms-" + SEQ.incrementAndGet();
        m.put("id", id);
        m.put("phone", phone);
        m.put("text", text);
        m.put("time", now());
        SMS.add(m);
        return id;
    }

    /** Posts to an HTTP service: records the call and answers with its sequence and what was posted. */
    public static JSONObject post(String url, Object body) {
        JSONObject m = new JSONObject();
        m.put("url", url);
        m.put("body", body);
        m.put("seq", SEQ.incrementAndGet());
        HTTP.add(m);
        JSONObject r = new JSONObject();
        r.put("success", true);
        r.put("errcode", "0000");
        r.put("seq", m.get("seq"));
        r.put("data", body);
        return r;
    }

    /** Stores a file at a path on the file service and answers its url. */
    public static String putFile(String path, byte[] data) {
        String p = path.startsWith("/") ? path : "/" + path;
        FILES.put(p, data);
        return p;
    }

    public static byte[] getFile(String path) {
        if (path == null) return null;
        String p = path.replaceFirst("^[a-z]+://[^/]+", "");
        return FILES.get(p.startsWith("/") ? p : "/" + p);
    }

    /** Paper invoice rolls loaded in tax devices: "jqbh|invoiceType" -> rolls {invoice_code, invoice_num, amount}. */
    private static final Map<String, List<JSONObject>> ROLLS = new ConcurrentHashMap<>();

    /** Loads a roll of paper invoices (code, first number, count) into a tax device. */
    public static void addPaperRoll(String jqbh, String invoiceType, String code, String firstNo, int count) {
        JSONObject r = new JSONObject();
        r.put("invoice_code", code);
        r.put("invoice_num", firstNo);
        r.put("amount", String.valueOf(count));
        ROLLS.computeIfAbsent(jqbh + "|" + invoiceType, k -> new CopyOnWriteArrayList<>()).add(r);
    }

    /** The rolls of the device for the invoice type that still have invoices, current roll first. */
    public static List<JSONObject> paperRolls(String jqbh, String invoiceType) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : ROLLS.getOrDefault(jqbh + "|" + invoiceType, new ArrayList<>())) {
            if (r.getIntValue("amount") > 0) list.add(r);
        }
        return list;
    }

    /** Logs the account of the tax number in at the electronic tax bureau. */
    public static void login(String taxNo, String account) { LOGINS.add(taxNo + "|" + account); }

    public static boolean isLoggedIn(String taxNo, String account) { return LOGINS.contains(taxNo + "|" + account); }

    public static JSONObject getInvoice(String invoiceNo) { return invoiceNo == null ? null : INVOICES.get(invoiceNo); }

    public static List<JSONObject> sentMails() { return new ArrayList<>(MAILS); }

    public static List<JSONObject> httpCalls() { return new ArrayList<>(HTTP); }
}
