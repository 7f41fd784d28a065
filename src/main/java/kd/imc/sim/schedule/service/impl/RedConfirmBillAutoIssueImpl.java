/*
 * Finds uploaded red confirmation bills that still have no invoice number and queues an issue
 * request for each one, per organization chosen by the task. The task's source list and period
 * start combine with fixed upload, issue, confirm and status filters into one query per
 * organization. filterOrgAsIssueOrg then keeps only bills where the organization's tax number
 * matches the buyer, for purchase special types, or the seller, for other types. Each kept bill is
 * sent as its own "issue" message.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

public class RedConfirmBillAutoIssueImpl extends AbstractRedConfirmBillHandle {
    private static Log LOGGER = LogFactory.getLog(RedConfirmBillAutoIssueImpl.class);

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        // Claims only tasks whose type field equals "0".
        return "0".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {
        String taskNumber = autoTaskObj.getString("number");

        List<Long> orgPks = getUsedOrgs(autoTaskObj);
        HashSet<Long> orgSet = getLongs(orgPks);
        orgPks = filterAllEleOrgs(orgSet, autoTaskObj);
        Object source = autoTaskObj.get("source");
        // The source field is cast to a String, split on commas and stripped of blanks, so "a,,b"
        // yields {a, b} for the IN filter.
        Set<String> sourceSet = Arrays.stream(((String) source).split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());

        QFilter sourceFilter = new QFilter("source", "in", sourceSet);

        QFilter uploadFitler = new QFilter("uploadstatus", "=", "1");

        String[] issueStatusArray = {"2", "3"};
        QFilter issueStatusFilter = new QFilter("issuestatus", "in", issueStatusArray);

        QFilter confirmStatusFilter = new QFilter("confirmstatus", "in", new String[]{"01","04"});

        QFilter statusFilter = new QFilter("status", "in", new String[]{"C","D"});

        String timePeriod = autoTaskObj.getString("timeperiod");
        Date timeStart = getStartTime(timePeriod);
        // The period is measured on the upload date, not the creation time.
        QFilter uploadTimeFilter = new QFilter("uploaddate", ">=", timeStart);
        // Sale info is looked up once for all organizations and passed to filterOrgAsIssueOrg.
        Map<Long, SaleInfo> saleInfoMap = TaxUtils.getOrgPkSaleInfoMap(orgPks);

        for (Long orgPk : orgPks) {
            try {
                QFilter orgFilter = ImcBaseDataHelper.getRedConfirmFilter(orgPk);
                QFilter[] filters = new QFilter[]{orgFilter, uploadTimeFilter, issueStatusFilter, sourceFilter, confirmStatusFilter, uploadFitler, statusFilter};
                String fields = "id,invoiceno,specialtype,buyertaxno,salertaxno,number";
                DynamicObject[] confirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields, filters);
                // Bills that already carry an invoice number are removed after loading.
                confirms = Arrays.stream(confirms).filter(o -> StringUtils.isBlank(o.getString("invoiceno"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);

                // The log below lists every bill without an invoice number, including bills this
                // side filter rejects. Logged numbers can therefore exceed what is submitted.
                ArrayList<Object> needIssueRedConfirmPks = filterOrgAsIssueOrg(orgPk, confirms, saleInfoMap);
                if (confirms.length>0){
                    StringBuilder builder = new StringBuilder(String.format("taskNumber:%s,autoIssueRedConfirmBillNos:", taskNumber));
                    for (DynamicObject confirm : confirms) {
                        builder.append(confirm.getString("number")).append(',');
                    }
                    LOGGER.info(builder.toString());
                }
                // Each bill gets its own message, with the organization key passed as a string in
                // the last argument.
                for (Object pk : needIssueRedConfirmPks) {
                    RedConfirmBillHandleRequest request = new RedConfirmBillHandleRequest("issue", new Object[]{pk}, null, String.valueOf(orgPk));
                    IssueInvoiceMqHelper.submitRedConfirm2MQ(request);
                }
            } catch (Exception e) {
                LOGGER.error(String.format("taskNumber:%s,autoIssueOrgError,orgPk:%s,msg:%s", taskNumber, orgPk, e.getMessage()), e);
            }
        }
    }

    /**
     * Keeps a bill when its purchase-type flag and the organization's tax number agree. For
     * example, with organization tax number X, a purchase-type bill with buyer X is kept and a
     * non-purchase bill with seller Y is not. An organization without sale info yields an empty
     * list.
     */
    private ArrayList<Object> filterOrgAsIssueOrg(Long orgPk, DynamicObject[] confirms, Map<Long, SaleInfo> saleInfoMap) {
        SaleInfo saleInfo = saleInfoMap.get(orgPk);
        if (saleInfo == null) {
            return new ArrayList<>();
        }
        ArrayList<Object> needIssueRedConfirmPks = new ArrayList<>();
        for (DynamicObject confirm : confirms) {
            String specialType = confirm.getString("specialtype");
            if (InvoiceSpecialType.isPurchaseType(specialType) && confirm.getString("buyertaxno").equals(saleInfo.getSaleTaxNo())) {
                needIssueRedConfirmPks.add(confirm.getPkValue());
            } else if (!InvoiceSpecialType.isPurchaseType(specialType) && confirm.getString("salertaxno").equals(saleInfo.getSaleTaxNo())) {
                needIssueRedConfirmPks.add(confirm.getPkValue());
            }
        }
        return needIssueRedConfirmPks;
    }

}
