/*
 * Reconciles a seller's electronic invoices for one month between the tax bureau service and the
 * platform's own invoice table. compareTaxDBInvoice takes a distributed lock shared by all callers
 * and works out each bill's month range. It fetches the bureau's normal (26) and special (27)
 * invoices page by page through queryTaxInvoices, and loads the platform's invoices of both types
 * for the same range. compareInvoices matches the two sides by invoice number, and
 * fillCompareResult writes counts, a summary and detail rows onto the bill. Bills are saved after
 * the locked work, both on success and after a caught exception.
 */
package kd.imc.sim.formplugin.report.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.AllEleAccountCheckDto;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyResponseDTO;

/**
 * 校验服务
 */
public class AllEleInvoiceCheckService {

    private static final Log LOGGER = LogFactory.getLog(AllEleInvoiceCheckService.class);
    /**
     * 对账结果状态：对账成功，对账失败
     */
    private static final String CHECK_SUCCESS = "1";
    private static final String CHECK_FAIL = "0";
    /**
     * 失败原因：明细比对错误，税局未找到，即税局有，平台没有，平台未找到,即平台有，税局没有
     */
    private static final String REASON_DETAIL_ERROR = "0";
    /**
     * "1" is assigned to invoices found only on the platform and "2" to those found only at the
     * tax bureau, matching where compareInvoices uses them.
     */
    private static final String REASON_TAX_NOT_EXIST = "1";
    private static final String REASON_DB_NOT_EXIST = "2";
    /**
     * 全电专票
     */
    private static final String ALL_E_SPECIAL = "27";
    /**
     * 全电普票
     */
    private static final String ALL_E_NORMAL = "26";
    /**
     * 查询发票的类型
     */
    private static final Integer[] invoiceTypeArray = new Integer[]{27, 26};

    /**
     * Processes the given bills one after another in the same thread, writing results onto the
     * passed objects and saving them in one call at the end.
     */
    public static void compareTaxDBInvoice(DynamicObject[] checkObjs) {
        // The key is fixed, so only one reconciliation runs at a time across all tax numbers. A
        // caller that cannot get the lock within the wait passed to tryLock marks its whole batch
        // as failed.
        String lockKey = "AllEleInvoiceCheckCompareTaxDBInvoice";
        boolean isLog = false;
        // Request and response dumps are logged only when this configuration value is exactly "1".
        if ("1".equals(ImcConfigUtil.getValue("logCompareTaxDBInvoiceDetail", "logCompareTaxDBInvoiceDetail"))) {
            isLog = true;
        }
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(10)) {
                // 对账
                AllEleQueryInvoiceBodyDTO request;
                // 获取的本月第一天的日期
                Date date;
                String startDateStr, endDateStr;
                // A single Calendar is reused for all bills; setTime resets it on each pass, so
                // earlier arithmetic does not carry over.
                Calendar instance = Calendar.getInstance();
                for (DynamicObject obj : checkObjs) {
                    request = new AllEleQueryInvoiceBodyDTO();
                    String sellerTaxNumber = obj.getString("taxno");
                    // 校验开票通道是否时电子发票服务平台
                    boolean isRPAChannel = EnterpriseHelper.isDirectRpaIssueChannel(sellerTaxNumber);
                    // Bills whose tax number is not on the direct channel fail with status "4"
                    // without any query, and they get no execute time.
                    if (!isRPAChannel) {
                        obj.set("status", "4");
                        obj.set("executefailreason", ResManager.loadKDString("该税号的开票通道非电子发票服务平台，暂不支持对账", "AllEleInvoiceCheckService_31", "imc-sim-formplugin", new Object[0]));
                    } else {
                        obj.set("executetime", new Date());
                        // 获取的本月第一天的日期
                        date = DateUtils.stringToDate(obj.getString("timeperiod") + "01", "yyyyMMdd");
                        // 发票查询的条件
                        startDateStr = DateUtils.format(date, "yyyy-MM-dd");
                        instance.setTime(date);
                        // 获得下个月
                        instance.add(Calendar.MONTH, 1);
                        // 获得下个月的第一天减少一天
                        instance.add(Calendar.DATE, -1);
                        endDateStr = DateUtils.format(instance.getTime(), "yyyy-MM-dd");

                        request.setStartDate(startDateStr);
                        request.setEndDate(endDateStr);
                        request.setSellerTaxNo(obj.getString("taxno"));
                        // The same request object is used for both queries, and only the invoice
                        // type changes. queryInovicesFromDB later receives it with type 27 set,
                        // but it filters on both types regardless.
                        request.setInvoiceType(Integer.parseInt(ALL_E_NORMAL));
                        if (isLog) {
                            LOGGER.info("request" + JSONObject.toJSONString(request));
                        }
                        // 查询税局发票
                        List<AllEleQueryInvoiceBodyResponseDTO> responseLists = queryTaxInvoices(request);
                        if (isLog) {
                            LOGGER.info("responseLists" + JSONObject.toJSONString(responseLists));
                        }
                        request.setInvoiceType(Integer.parseInt(ALL_E_SPECIAL));
                        List<AllEleQueryInvoiceBodyResponseDTO> specialResponseLists = queryTaxInvoices(request);
                        if (isLog) {
                            LOGGER.info("specialResponseLists" + JSONObject.toJSONString(specialResponseLists));
                        }
                        // A null from either query means that query failed. In that case the whole
                        // bill fails, and a partial result from the other type is not used.
                        if (null != responseLists && null != specialResponseLists) {
                            // 将税局全电普票和专票的数据全部整合一份进行对账
                            responseLists.addAll(specialResponseLists);
                            // 查询发票系统中开票的所有发票
                            DynamicObject[] dbInvoices = queryInovicesFromDB(request);
                            if (isLog) {
                                LOGGER.info("dbInvoices" + SerializationUtils.toJsonString(dbInvoices));
                            }
                            // 对比数据并获取对比结果
                            Map<String, Object> result = compareInvoices(dbInvoices, responseLists);
                            // 填充对账结果
                            fillCompareResult(obj, result, responseLists, dbInvoices);
                            // Status "3" means reconciliation finished even when invoices differ;
                            // whether they matched is recorded in issuccess and checkresult.
                            obj.set("status", "3");
                        } else {
                            obj.set("status", "4");
                            obj.set("executefailreason", ResManager.loadKDString("查询税局发票信息异常", "AllEleInvoiceCheckService_3", "imc-sim-formplugin", new Object[0]));
                        }
                    }
                }
            } else {
                LOGGER.info("任务执行中，稍后再试");
                fillInErrorMsg(ResManager.loadKDString("任务执行中，稍后再试", "AllEleInvoiceCheckService_2", "imc-sim-formplugin", new Object[0]), checkObjs);
            }
        } catch (Exception e) {
            // Any exception marks every bill in the batch failed. This includes bills already
            // reconciled earlier in the loop: their status becomes "4", while their filled result
            // fields stay in place.
            fillInErrorMsg(e.getMessage(), checkObjs);
            LOGGER.error("AllEleInvoiceCheckTaskStart", e);
        }
        ImcSaveServiceHelper.save(checkObjs);
    }

    private static void fillInErrorMsg(String s, DynamicObject[] checkObjs) {
        for (DynamicObject checkObj : checkObjs) {
            // The message is trimmed by cutGBKString to a length of 50. issuccess "2" is the same
            // failure value that fillCompareResult uses for mismatches.
            checkObj.set("executefailreason", GBKUtils.cutGBKString(s, 50));
            checkObj.set("status", "4");
            checkObj.set("issuccess", "2");
        }
    }

    /**
     * 将对账的结果填写到字段上
     *
     * @param obj
     * @param checkResult
     * @param responseLists 查询到的发票信息
     * @param dbInvoices    库中查询的发票信息
     */
    private static void fillCompareResult(DynamicObject obj, Map<String, Object> checkResult,
                                          List<AllEleQueryInvoiceBodyResponseDTO> responseLists,
                                          DynamicObject[] dbInvoices) {
        // 填写对账详情
        DynamicObjectCollection items = obj.getDynamicObjectCollection("items");
        // Clearing first ensures the detail rows reflect only this run.
        items.clear();
        List<AllEleAccountCheckDto> compareResult = (List<AllEleAccountCheckDto>) checkResult.get("compareResult");
        if (null != compareResult) {
            for (AllEleAccountCheckDto allEleAccountCheckDto : compareResult) {
                DynamicObject compareItem = items.addNew();
                compareItem.set("invoiceamount", allEleAccountCheckDto.getInvoiceAmount());
                compareItem.set("totaltax", allEleAccountCheckDto.getTotalTax());
                compareItem.set("totalamount", allEleAccountCheckDto.getTotalAmount());
                compareItem.set("buyername", allEleAccountCheckDto.getBuyerName());
                compareItem.set("salername", allEleAccountCheckDto.getSalerName());
                compareItem.set("invoiceno", allEleAccountCheckDto.getInvoiceNo());
                compareItem.set("issuetime", allEleAccountCheckDto.getIssueTime());
                compareItem.set("checkstaus", allEleAccountCheckDto.getCheckStatus());
                compareItem.set("failreason", allEleAccountCheckDto.getFailReason());
            }
        }
        obj.set("taxtotalamount", checkResult.get("taxTotalAmount"));
        obj.set("dbinvoicenum", checkResult.get("dbTotalAmount"));
        // The stored platform count is the raw number of loaded invoices. This includes any with a
        // blank invoice number, which compareInvoices skipped.
        obj.set("dbinvoicenum", dbInvoices.length);
        obj.set("taxinvoicenum", responseLists.size());
        // 平台与税局的发票总数，每张对账成功的发票在两边各计一次
        int dbAddTaxNum = dbInvoices.length + responseLists.size();
        int successNum = (int) checkResult.get("successNum");
        // Each matched invoice appears once on each side, so it is subtracted twice. For example,
        // 10 platform and 12 bureau invoices with 9 matches give 22 - 18 = 4 failures. A pair with
        // the same number but differing details adds 2 to the failures.
        int failNum = dbAddTaxNum - successNum * 2;
        if (failNum > 0) {
            obj.set("issuccess", "2");
            obj.set("checkresult", String.format(ResManager.loadKDString("对账成功:%1$s张;对账失败%2$s张", "AllEleInvoiceCheckService_0", "imc-sim-formplugin", new Object[0]), successNum, failNum));
        } else {
            obj.set("issuccess", "1");
            obj.set("checkresult", String.format(ResManager.loadKDString("对账成功:%s张", "AllEleInvoiceCheckService_1", "imc-sim-formplugin", new Object[0]), successNum));
        }
    }

    /**
     * 查询税局的发票
     *
     * @param request
     */
    public static List<AllEleQueryInvoiceBodyResponseDTO> queryTaxInvoices(AllEleQueryInvoiceBodyDTO request) {
        int pageNo;
        // 查询发票
        List<AllEleQueryInvoiceBodyResponseDTO> responseLists = new ArrayList<>();
        try {
            request.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
            // 设置每页查询大小
            request.setPageSize(50);
            AllEleResponseListDTO<AllEleQueryInvoiceBodyResponseDTO> response;
            pageNo = 1;
            int totalPage;
            do {
                request.setPage(pageNo);
                response = AllEleServiceHelper.doPostList(request.getSellerTaxNo(), request, AllEleQueryInvoiceBodyResponseDTO.class);
                // A failed page fails the whole query.
                if (!response.getSuccess()) {
                    return null;
                }
                int totalElement = response.getTotalElement();
                // 根据总数计算总页数
                int lastElement = totalElement % 50;
                totalPage = totalElement / 50;
                // 有余数表示有最后一页
                if (lastElement > 0) {
                    totalPage += 1;
                }
                // 添加元素
                List<AllEleQueryInvoiceBodyResponseDTO> data = response.getData();
                if (null != data) {
                    responseLists.addAll(data);
                }
            } while (++pageNo <= totalPage);
        } catch (Exception e) {
            LOGGER.error("checkInvoiceError:" + e.getMessage(), e);
            // An exception returns null, the same as a failed page, so the caller treats both
            // cases as a failed query.
            return null;
        }
        return responseLists;
    }

    /**
     * 查询库中的发票
     *
     * @param request
     */
    public static DynamicObject[] queryInovicesFromDB(AllEleQueryInvoiceBodyDTO request) {
        int invoicetype = request.getInvoiceType();
        String invoiceType = String.valueOf(invoicetype);
        String startDateStr = request.getStartDate();
        String endDateStr = request.getEndDate();

        // The yyyy-MM-dd strings built by the caller are turned back into dates here.
        Date startDate = DateUtils.handleDate(startDateStr);
        Date endDate = DateUtils.handleDate(endDateStr);

        // 结束时间手动添加一天,添加一天
        Calendar instance = Calendar.getInstance();
        instance.setTime(endDate);
        // The end is pushed one day forward and compared with "<", so invoices issued at any time
        // on the month's last day are included.
        instance.add(Calendar.DATE, 1);
        // 结束日期
        endDate = instance.getTime();
        String salerTaxNo = request.getSellerTaxNo();

        QFilter filter = new QFilter("issuetime", ">=", startDate)
                .and("issuetime", "<", endDate)
                .and("salertaxno", "=", salerTaxNo);

        // 同时查询全电普票和专票
        filter = filter.and("invoicetype", "in", new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ALL_E_NORMAL.getTypeCode()});

        DynamicObject[] dbInvoices = BusinessDataServiceHelper.load(
                "sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false),
                filter.toArray());

        return dbInvoices;
    }

    /**
     * Returns a map with keys compareResult (detail rows), dbTotalAmount, taxTotalAmount and
     * successNum (count of matched pairs). fillCompareResult reads these keys by name.
     */
    public static Map<String, Object> compareInvoices(DynamicObject[] dbInvoices, List<AllEleQueryInvoiceBodyResponseDTO> taxInvoices) {
        // 以发票号为键，跳过发票号为空的发票
        HashMap<String, DynamicObject> dbInvoiceMap = new HashMap<>(8);
        // 平台的总金额
        BigDecimal dbTotalAmount = BigDecimal.ZERO;
        // Platform invoices with a blank number are left out of both the map and the total. If two
        // platform invoices share a number, the later one replaces the earlier, so only one of
        // them is compared.
        for (DynamicObject dbInvoice : dbInvoices) {
            if (!StringUtils.isBlank(dbInvoice.getString("invoiceno"))) {
                dbTotalAmount = dbTotalAmount.add(dbInvoice.getBigDecimal("totalamount"));
                dbInvoiceMap.put(dbInvoice.getString("invoiceno"), dbInvoice);
            }
        }
        HashMap<String, Object> result = new HashMap<>();
        List<AllEleAccountCheckDto> compareResult = new ArrayList<>();
        // 对账详情
        result.put("compareResult", compareResult);
        // bd的总金额
        result.put("dbTotalAmount", dbTotalAmount);
        // 对账成功的数量
        int successNum = 0;
        // 税局总金额
        BigDecimal taxTotalAmount = BigDecimal.ZERO;
        // Each bureau invoice either pairs with the platform invoice of the same number or becomes
        // a bureau-only row.
        for (AllEleQueryInvoiceBodyResponseDTO dto : taxInvoices) {
            // 累加税局的不含税金额
            if (null != dto.getTotalAmount()) {
                taxTotalAmount = taxTotalAmount.add(dto.getTotalAmount());
            }
            String invoiceNo = dto.getInvoiceNo();
            // 27是全电专票，26是全电普票
            int invoiceType = dto.getInvoiceType();
            // 发票类型
            String invoiceTypeCode = 27 == invoiceType ? InvoiceType.ALL_E_SPECIAL.getTypeCode() : InvoiceType.ALL_E_NORMAL.getTypeCode();
            // 从bd库里面拿出来的
            DynamicObject invoice = dbInvoiceMap.get(invoiceNo);
            AllEleAccountCheckDto compare = new AllEleAccountCheckDto();
            if (null != invoice) {
                // 对比发票号相同的发票
                boolean isCompareSuccess = compareIsSame(invoice, dto);
                String checkStatus = isCompareSuccess ? CHECK_SUCCESS : CHECK_FAIL;
                // 填写对账详情
                compare.setInvoiceType(invoice.getString("invoicetype"));
                fillCompareFromDBInvoice(invoice, compare, checkStatus);
                if (!isCompareSuccess) {
                    // 失败原因
                    compare.setFailReason(REASON_DETAIL_ERROR);
                } else {
                    successNum++;
                }
                // 成功和失败都记录对账详情
                compareResult.add(compare);
            } else {
                // 没有对应的invoiceNo，说明只有税局有发票
                // 发票类型
                compare.setInvoiceType(invoiceTypeCode);
                // 税局该字段为空
                compare.setOrg(null);
                // 税额
                compare.setTotalTax(dto.getTotalTaxAmount());
                // 税局的计价额度，也就是不含税
                compare.setTotalAmount(dto.getTotalAmount());
                // 含税额
                compare.setInvoiceAmount(dto.getInvoiceAmount());

                compare.setCheckStatus(CHECK_FAIL);
                compare.setBuyerName(dto.getBuyerName());
                compare.setInvoiceNo(dto.getInvoiceNo());
                String invoiceDate = dto.getInvoiceDate();
                compare.setIssueTime(DateUtils.stringToDate(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
                compare.setSalerName(dto.getSalerName());
                compareResult.add(compare);
                compare.setFailReason(REASON_DB_NOT_EXIST);
            }
            // Removing the number leaves only platform-only invoices in the map once the loop
            // ends. If the bureau returns the same number twice, the second occurrence finds
            // nothing and is reported as bureau-only.
            dbInvoiceMap.remove(invoiceNo);
        }
        result.put("taxTotalAmount", taxTotalAmount);
        // 只有bd有发票号
        if (dbInvoiceMap.size() > 0) {
            // The remaining entries exist only on the platform and are recorded as failures with
            // reason "1".
            for (Map.Entry<String, DynamicObject> entry : dbInvoiceMap.entrySet()) {
                DynamicObject invoice = entry.getValue();
                AllEleAccountCheckDto compare = new AllEleAccountCheckDto();
                // 发票类型
                compare.setInvoiceType(invoice.getString("invoicetype"));
                fillCompareFromDBInvoice(invoice, compare, CHECK_FAIL);
                compare.setFailReason(REASON_TAX_NOT_EXIST);
                compareResult.add(compare);
            }
        }
        // 成功两次，一次税局的，一次平台的
        result.put("successNum", successNum);
        return result;
    }

    /**
     * Copies the platform invoice's values into a detail row. The org and PDF link are set on the
     * DTO, but fillCompareResult does not write them to the bill.
     */
    private static void fillCompareFromDBInvoice(DynamicObject invoice, AllEleAccountCheckDto compare, String checkStatus) {
        // 组织
        compare.setOrg(invoice.getDynamicObject("orgid"));
        // 税额
        compare.setTotalTax(invoice.getBigDecimal("totaltax"));
        // 不含税总额
        compare.setTotalAmount(invoice.getBigDecimal("totalamount"));
        // 含税额
        compare.setInvoiceAmount(invoice.getBigDecimal("invoiceamount"));
        // 是否对账成功，成功:1，失败:0
        compare.setCheckStatus(checkStatus);
        // 购买方名称
        compare.setBuyerName(invoice.getString("buyername"));
        // 发票号
        compare.setInvoiceNo(invoice.getString("invoiceno"));
        // 开票日期
        compare.setIssueTime(invoice.getDate("issuetime"));
        // 销售方名称
        compare.setSalerName(invoice.getString("salername"));
        // pdf下载链接
        compare.setPdfUrl(invoice.getString("pdffileurl"));
    }

    /**
     * 比较两张发票是否一致
     *
     * @param invoice 库中查询出来的发票信息
     * @param dto     税局返回的发票信息
     * @return
     */
    private static boolean compareIsSame(DynamicObject invoice, AllEleQueryInvoiceBodyResponseDTO dto) {
        // Checks run in a fixed order, and the first difference returns false. Any exception
        // thrown during the checks, such as from a missing amount, is logged and counts as a
        // mismatch.
        try {
            // buyerproperty为0时比较购方税号
            if (StringUtils.equals(invoice.getString("buyerproperty"), "0")) {
                String dbBuyerTaxNo = invoice.getString("buyertaxno");
                String buyerTaxNo = dto.getBuyerTaxNo();
                if (!Objects.equals(dbBuyerTaxNo, buyerTaxNo)) {
                    return false;
                }
            }
            // 开票日期
            String dbIssueTime = DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd");
            String invoiceDate = dto.getInvoiceDate();
            // The bureau date carries a time in yyyy-MM-dd HH:mm:ss form. Its first 10 characters
            // are kept so it can be compared with the platform date formatted to the day.
            if (StringUtils.isNotBlank(invoiceDate) && invoiceDate.length() >= 10) {
                invoiceDate = invoiceDate.substring(0, 10);
            }
            if (!Objects.equals(dbIssueTime, invoiceDate)) {
                return false;
            }
            // 金额
            BigDecimal totalAmount = dto.getTotalAmount();
            BigDecimal dbTotalAmount = invoice.getBigDecimal("totalamount");

            // compareTo ignores scale, so 100.0 and 100.00 count as equal.
            if (dbTotalAmount.compareTo(totalAmount) != 0) {
                return false;
            }
            // 税额
            BigDecimal totalTax = dto.getTotalTaxAmount();
            BigDecimal dbTotalTax = invoice.getBigDecimal("totaltax");
            if (dbTotalTax.compareTo(totalTax) != 0) {
                return false;
            }
            // 购方名
            String buyerName = dto.getBuyerName();
            String dbBuyerName = invoice.getString("buyername");
            // 为了兼容 个人(个人)这种情况,此处删除"(个人)"
            if (StringUtils.isNotBlank(buyerName)) {
                // The full-width "（个人）" suffix is removed from both names before comparing, so a
                // name with the suffix matches the same name without it.
                buyerName = buyerName.replace("（个人）", "");
            }
            if (StringUtils.isNotBlank(dbBuyerName)) {
                dbBuyerName = dbBuyerName.replace("（个人）", "");
            }
            if (!dbBuyerName.equals(buyerName)) {
                return false;
            }
            // 含税额
            BigDecimal invoiceAmount = dto.getInvoiceAmount();
            BigDecimal dbInvoiceAmount = invoice.getBigDecimal("invoiceamount");
            // Reaching this check means all earlier fields matched; only an equal tax-inclusive
            // amount returns true.
            if (dbInvoiceAmount.compareTo(invoiceAmount) == 0) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("compareIsSame" + e.getMessage(), e);
            return false;
        }
        return false;
    }
}
