/*
 * Actions on waiting invoices in a list page. checkOrg loads the selected "sim_vatinvoice" rows
 * with only the checkAllEIssueField fields and enforces organization permission, returning null
 * after showing a tip. deleteWaitInvoice builds on checkOrg. getIssuedInvoiceList asks the
 * all-electronic service, once per seller tax number, which failed invoices were actually issued.
 * submitIssueMQ runs that query for order numbers stored in the page cache and writes the results
 * back as issued invoices.
 */
package kd.imc.sim.formplugin.invoicebatch.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 待开发票（开票过程监控）：删除、失败回退前查询税局已开发票、同步已开发票、数电开票失败处理参数
 */
public class WaitInvoiceControl {

    /** 查询数电开具状态所需字段 */
    public static final String checkAllEIssueField = "id,orderno,billno,invoicetype,iselepaper,issuestatus,salertaxno,jqbh,account,"
            + "invoicecode,invoiceno,issuetime,billdate,orgid,result,totalamount";

    /** 数电开票失败后关联处理（补开、回退）弹窗参数 */
    public void createAllEleRequest(Map<String, Object> params, DynamicObject invoice) {
        // Reads fields that checkAllEIssueField includes, so an invoice loaded by checkOrg is
        // enough. A null account becomes "".
        params.put("invoiceid", invoice.getPkValue());
        params.put("orderno", invoice.getString("orderno"));
        params.put("taxNo", invoice.getString("salertaxno"));
        params.put("account", StringUtils.trimToEmpty(invoice.getString("account")));
        params.put("invoicetype", invoice.getString("invoicetype"));
        params.put("totalamount", invoice.getBigDecimal("totalamount"));
        params.put("errorMsg", invoice.getString("result"));
    }

    /** 选中记录的组织权限校验，不通过时提示并返回 null */
    public DynamicObject[] checkOrg(AbstractFormPlugin plugin, ListSelectedRowCollection rows, ImcPermItemEnum permItem) {
        // An empty selection stops here, before anything is loaded.
        if (rows == null || rows.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请至少选中一行数据!", "WaitInvoiceControl_0", "imc-sim-formplugin"));
            return null;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", checkAllEIssueField,
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
        try {
            // Only KDBizException is turned into a tip and null; other exceptions propagate to the
            // caller.
            CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(plugin, permItem, invoices);
        } catch (KDBizException e) {
            plugin.getView().showTipNotification(e.getMessage());
            return null;
        }
        return invoices;
    }

    /** 删除选中的未开票、开票失败的待开发票及其单据关系 */
    public void deleteWaitInvoice(AbstractFormPlugin plugin) {
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        DynamicObject[] invoices = checkOrg(plugin, rows, ImcPermItemEnum.IMC_SIM_ROLLBACK_1);
        if (invoices == null) {
            return;
        }
        // All or nothing: the first invoice that is neither unissued nor failed stops the delete,
        // names its order number, and nothing is deleted.
        for (DynamicObject invoice : invoices) {
            String status = invoice.getString("issuestatus");
            if (!IssueStatusEnum.none.getCode().equals(status) && !IssueStatusEnum.failed.getCode().equals(status)) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("流水号“%s”不是未开票或开票失败状态，不能删除。",
                        "WaitInvoiceControl_1", "imc-sim-formplugin"), invoice.getString("orderno")));
                return;
            }
        }
        Object[] pks = Arrays.stream(invoices).map(DynamicObject::getPkValue).toArray();
        // Bill relations linked through tbillid are deleted before the invoices. The success count
        // covers only the invoices.
        DeleteServiceHelper.delete("sim_bill_inv_relation", new QFilter("tbillid", "in", pks).toArray());
        int count = DeleteServiceHelper.delete("sim_vatinvoice", pks);
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("删除成功%s条。", "WaitInvoiceControl_2", "imc-sim-formplugin"), count));
    }

    /**
     * 开票失败的数电发票在税局的实际开具情况：返回已开具的记录（fplsh 流水号、fpdm 代码、fphm 号码、issueChannel、kprq 开票日期）
     */
    public List<JSONObject> getIssuedInvoiceList(DynamicObject[] invoices) {
        List<JSONObject> issued = new ArrayList<>();
        // Invoices already issued successfully are left out. The rest are grouped by seller tax
        // number, with a null tax number grouped under "".
        Map<String, List<DynamicObject>> byTaxNo = Arrays.stream(invoices).filter(i -> !IssueStatusEnum.ok.getCode().equals(i.getString("issuestatus")))
                .collect(Collectors.groupingBy(i -> StringUtils.defaultString(i.getString("salertaxno"))));
        for (Map.Entry<String, List<DynamicObject>> entry : byTaxNo.entrySet()) {
            Set<String> orderNos = entry.getValue().stream().map(i -> i.getString("orderno")).collect(Collectors.toSet());
            // The query window runs from the group's earliest bill date to today. For example,
            // bill dates 3 and 10 days ago give a window starting 10 days ago. With no bill dates
            // the window is today only.
            Date start = entry.getValue().stream().map(i -> i.getDate("billdate")).filter(d -> d != null).min(Date::compareTo).orElse(new Date());
            JSONObject request = new JSONObject();
            request.put("request_path", AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
            request.put("startDate", DateUtils.format(start, "yyyy-MM-dd"));
            request.put("endDate", DateUtils.format(new Date(), "yyyy-MM-dd"));
            // A null response or null data skips the group, so a failed call simply yields no
            // matches for those invoices.
            AllEleResponseListDTO<JSONObject> response = AllEleServiceHelper.doPostList(entry.getKey(), request, JSONObject.class);
            if (response == null || response.getData() == null) {
                continue;
            }
            for (JSONObject inv : response.getData()) {
                String orderNo = inv.getString("orderno");
                // Only returned invoices whose order number belongs to this group are kept; others
                // in the date window are ignored.
                if (orderNo == null || !orderNos.contains(orderNo)) {
                    continue;
                }
                JSONObject result = new JSONObject();
                result.put("fplsh", orderNo);
                result.put("fphm", inv.getString("invoiceno"));
                // A null invoice code becomes "".
                result.put("fpdm", StringUtils.defaultString(inv.getString("invoicecode")));
                result.put("kprq", inv.getString("issuetime"));
                result.put("issueChannel", inv.getString("issueChannel"));
                issued.add(result);
            }
        }
        return issued;
    }

    /** 把页面缓存（cacheKey，逗号分隔流水号）中税局已开具的发票同步回系统：回写号码、日期并置为开票成功 */
    public void submitIssueMQ(AbstractFormPlugin plugin, String cacheKey) {
        // The cache entry is removed before the query, so a second call with the same key does
        // nothing, even if this call finds or saves nothing.
        String orderNos = plugin.getPageCache().get(cacheKey);
        if (StringUtils.isBlank(orderNos)) {
            return;
        }
        plugin.getPageCache().remove(cacheKey);
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", checkAllEIssueField,
                new QFilter("orderno", "in", orderNos.split(",")).toArray());
        List<DynamicObject> synced = new ArrayList<>();
        for (JSONObject issued : getIssuedInvoiceList(invoices)) {
            for (DynamicObject invoice : invoices) {
                if (issued.getString("fplsh").equals(invoice.getString("orderno"))) {
                    // The checkOrg-style load holds only checkAllEIssueField, so the full invoice
                    // is reloaded before it is changed and saved.
                    DynamicObject full = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
                    full.set("invoiceno", issued.getString("fphm"));
                    full.set("invoicecode", issued.getString("fpdm"));
                    Date issueTime = IssueInvoiceService.handleIssueTime(issued.getString("kprq"));
                    // When the returned issue time gives no date, the current time is used.
                    full.set("issuetime", issueTime == null ? new Date() : issueTime);
                    full.set("issuestatus", IssueStatusEnum.ok.getCode());
                    IssueInvoiceService.setBlueInvoiceRemainRedAmount(full);
                    synced.add(full);
                }
            }
        }
        // All matches are saved in one call; nothing is saved when there are none.
        if (!synced.isEmpty()) {
            SaveServiceHelper.save(synced.toArray(new DynamicObject[0]));
        }
    }
}
