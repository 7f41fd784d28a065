/*
 * Automatically confirms pending red confirmation bills for scheduled auto tasks of type "2".
 * handleTask builds one filter: upload date since the start of the task's time period, status "02"
 * or "03", and optionally the configured sources. It also builds a RedConfirmConfirmDTO that holds
 * the accepted counterparty tax numbers and a lookup from tax number to main org. excuteConfirm
 * then reads matching bills 500 at a time in descending id order, recursing with the smallest id
 * seen until a page comes back empty. For each bill, needConfirm picks buyerConfirm or
 * sellerConfirm by status. Both require a configured counterparty, a matching task identity and an
 * authorized main org, and each accepted bill is queued as a batch_confirm request.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.common.dto.RedConfirmConfirmDTO;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBatchEnum;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

public class RedConfirmBillAutoConfirmImpl extends AbstractRedConfirmBillHandle {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillAutoConfirmImpl.class);

    /**
     * Status "02" sends a bill to buyerConfirm and "03" sends it to sellerConfirm; only these two
     * statuses are queried.
     */
    private static final String NeedBueryConfirm = "02";
    private static final String NeedSalerConfirm = "03";

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return "2".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {
        super.handleTask(autoTaskObj);
        Date uploadTimeStart = getStartTime(autoTaskObj.getString("timeperiod"));
        String[] array = {NeedBueryConfirm, NeedSalerConfirm};
        QFilter filter = new QFilter("uploaddate", ">=", uploadTimeStart)
                .and("confirmstatus", "in", array);
        Object source = autoTaskObj.get("source");
        // The source field is a comma-separated list with blank pieces dropped, so "A,,B" filters
        // on {A, B}.
        if (StringUtils.isNotBlank(source)) {
            Set<String> sourceSet = Arrays.stream(((String)source).split(","))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toSet());
            QFilter sourceFilter = new QFilter("source", "in", sourceSet);
            filter = filter.and(sourceFilter);
        }
        // This map is shared across every page and both sides, so each org's authorization query
        // against bdm_auto_task runs at most once per task run.
        Map<Long, Boolean> orgAuthorityMap = new HashMap<>();
        // When this set is non-null it alone decides authorization and orgAuthorityMap is not
        // consulted; only a null set leads to per-org queries.
        Set<Long> queryAuthorityOrgs = getUsedOrgSet(autoTaskObj);
        RedConfirmConfirmDTO dto = getConfirmRedConfirmDto(autoTaskObj);
        // A minId of 0 marks the first page, which carries no id bound.
        excuteConfirm(autoTaskObj, orgAuthorityMap, queryAuthorityOrgs, filter, 0L, dto);
    }

    private RedConfirmConfirmDTO getConfirmRedConfirmDto(DynamicObject autoTaskObj) {
        // 当前任务配置的按税号
        HashSet<String> taxNos = new HashSet<>();
        // 全部确认
        if (autoTaskObj.getBoolean("allconfirm")) {
            // With allconfirm set, every enterprise number in bdm_enterprise_baseinfo becomes an
            // accepted counterparty, and the item tax numbers below are added to the same set.
            DynamicObject[] eps = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "number", null);
            for (DynamicObject ep : eps) {
                taxNos.add(ep.getString("number"));
            }
        }
        // 按配置的税号确认
        DynamicObjectCollection items = autoTaskObj.getDynamicObjectCollection("items");
        if (null != items && items.size() > 0) {
            for (DynamicObject item : items) {
                if (StringUtils.isNotBlank(item.getString("confirmtaxno"))) {
                    taxNos.add(item.getString("confirmtaxno"));
                }
            }
        }
        RedConfirmConfirmDTO dto = new RedConfirmConfirmDTO();
        dto.setOtherTaxNos(taxNos);
        // 所有的组织-授权节点
        String orgFields = String.join(",", "epinfo", "enterprisemainorg");
        // orgEpNameMap gets every org that has epinfo, while taxNoOrgMap keeps only main orgs. If
        // two main orgs share a tax number, the one loaded later overwrites the earlier one.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", orgFields, null);
        Map<Long, String> orgEpNameMap = new HashMap<>();
        Map<String, DynamicObject> taxNoOrgMap = new HashMap<>();
        for (DynamicObject org : orgs) {
            DynamicObject epInfo = org.getDynamicObject("epinfo");
            if (null != epInfo) {
                orgEpNameMap.put(org.getLong("id"), epInfo.getString("name"));
                String taxNo = epInfo.getString("number");
                // 税号只映射到企业主组织
                if ("1".equals(org.getString("enterprisemainorg"))) {
                    taxNoOrgMap.put(taxNo, org);
                }

            }
        }
        dto.setOrgEpNameMap(orgEpNameMap);
        dto.setTaxNoOrgMap(taxNoOrgMap);
        // Identity outcomes: a blank value, or any value containing "1", sets allIdentity, so "1"
        // and "0,1" both do. A value with "0" but no "1" sets sellerIdentity, and any other value
        // sets neither flag.
        String identity = autoTaskObj.getString("identity");
        if (StringUtils.isBlank(identity)) {
            dto.setAllIdentity(true);
            return dto;
        } else {
            if(!identity.contains("0") && identity.contains("1")){
                dto.setAllIdentity(true);
                return dto;
            }
            if(identity.contains("0") && identity.contains("1")){
                dto.setAllIdentity(true);
                return dto;
            }
            if (identity.contains("0")) {
                dto.setSellerIdentity(true);
            }
        }
        return dto;
    }

    private void excuteConfirm(DynamicObject autoTaskObj, Map<Long, Boolean> orgAuthorityMap,
                               Set<Long> queryAuthorityOrgs, QFilter filter, long minId,
                               RedConfirmConfirmDTO dto) {
        String fields = String.join(",", "buyertaxno", "buyername",
                "salertaxno", "salername",
                "confirmstatus");
        // The bound is added to a copy, so the caller's filter object stays unchanged. The copy is
        // passed on and gains one tighter id bound per page.
        if (minId != 0L) {
            filter = filter.copy().and("id", "<", minId);
        }
        // Descending id order with a limit of 500 makes each page the 500 highest ids still below
        // the bound.
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields,
                filter.toArray(), "id desc", 500);

        LOGGER.info(String.format("taskNumber:%s,excuteConfirmRedConfirmLength:%s",
                autoTaskObj.getString("number"), redConfirms.length));

        if (redConfirms.length == 0) {
            return;
        }

        // The last element holds the smallest id because of the descending sort; with a page of
        // ids 1500 down to 1001, the next query asks for id < 1001.
        minId = redConfirms[redConfirms.length -1].getLong("id");
        for (DynamicObject redConfirm : redConfirms) {
            if (needConfirm(autoTaskObj, redConfirm, orgAuthorityMap, queryAuthorityOrgs, dto)) {
                // One request is built per bill, carrying only its id and the status description
                // looked up for the CONFIRMING op key.
                RedConfirmBillHandleRequest request = new RedConfirmBillHandleRequest("batch_confirm",
                        new Object[]{redConfirm.getLong("id")},
                        RedConfirmBatchEnum.getStatusDescriptionByOpKey(RedConfirmBatchEnum.CONFIRMING.getOpKey()),
                        null);
                IssueInvoiceMqHelper.submitRedConfirm2MQ(request);
            }
        }
        // Each page adds one recursion level; 1,200 matching bills give pages of 500, 500 and 200
        // plus a final empty query, four calls in all.
        excuteConfirm(autoTaskObj, orgAuthorityMap, queryAuthorityOrgs, filter, minId, dto);
    }

    private boolean needConfirm(DynamicObject autoTaskObj, DynamicObject redConfirm,
                                Map<Long, Boolean> orgAuthorityMap, Set<Long> queryAuthorityOrgs,
                                RedConfirmConfirmDTO dto) {
        String confirmStatue = redConfirm.getString("confirmstatus");
        // The query admits only "02" and "03", so the default branch only covers other values.
        switch (confirmStatue) {
            case NeedBueryConfirm:
                return buyerConfirm(autoTaskObj, redConfirm, orgAuthorityMap, queryAuthorityOrgs, dto);
            case NeedSalerConfirm:
               return sellerConfirm(autoTaskObj, redConfirm, orgAuthorityMap, queryAuthorityOrgs, dto);
            default:
                return false;
        }
    }

    private boolean sellerConfirm(DynamicObject autoTaskObj, DynamicObject redConfirm, Map<Long, Boolean> orgAuthorityMap,
                                  Set<Long> queryAuthorityOrgs, RedConfirmConfirmDTO dto) {
        // 对手纳税人不在配置中，不自动确认
        String otherTaxNo = redConfirm.getString("buyertaxno");
        Set<String> otherTaxNos = dto.getOtherTaxNos();
        // For a seller-side confirmation the counterparty is the buyer, so buyertaxno must be in
        // the configured set.
        if (!otherTaxNos.contains(otherTaxNo)) {
            return false;
        }
        // 不具备销方身份不自动确认
        if (!isIdentityCanConfirm(autoTaskObj, "0")) {
            return false;
        }
        // 不具备授权节点不自动确认
        String sellerTaxNo = redConfirm.getString("salertaxno");
        Map<String, DynamicObject> taxNoMainOrgMap = dto.getTaxNoOrgMap();
        // Only a main org registered under salertaxno can confirm; a tax number with no main org
        // returns false.
        DynamicObject sellerOrg = taxNoMainOrgMap.get(sellerTaxNo);
        if (null != sellerOrg) {
            if (null != queryAuthorityOrgs) {
                return queryAuthorityOrgs.contains(sellerOrg.getLong("id"));
            } else {
                if (orgAuthorityMap.containsKey(sellerOrg.getLong("id"))) {
                    return orgAuthorityMap.get(sellerOrg.getLong("id"));
                } else {
                    // 查询结果缓存到orgAuthorityMap，避免重复查询
                    QFilter filter = new QFilter("id", "=", autoTaskObj.getPkValue())
                            .and(ImcBaseDataHelper.getAutoTaskFilter(sellerOrg.getLong("id")));
                    // Checks whether this task's own record also satisfies getAutoTaskFilter for
                    // the org, and stores the answer so later bills of the same org skip the
                    // query.
                    if (QueryServiceHelper.exists("bdm_auto_task", filter.toArray())) {
                        orgAuthorityMap.put(sellerOrg.getLong("id"), Boolean.TRUE);
                        return true;
                    } else {
                        orgAuthorityMap.put(sellerOrg.getLong("id"), Boolean.FALSE);
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Mirrors sellerConfirm with the roles swapped: the seller is the counterparty and the buyer's
     * main org must be authorized. The identity check runs before the counterparty check here,
     * which does not change the result.
     */
    private boolean buyerConfirm(DynamicObject autoTaskObj, DynamicObject redConfirm,
                                 Map<Long, Boolean> orgAuthorityMap, Set<Long> queryAuthorityOrgs,
                                 RedConfirmConfirmDTO dto) {
        // 不具备授权节点不自动确认
        String buyerTaxNo = redConfirm.getString("buyertaxno");
        // 对手纳税人不在配置中，不自动确认
        String otherTaxNo = redConfirm.getString("salertaxno");
        Set<String> otherTaxNos = dto.getOtherTaxNos();
        Map<String, DynamicObject> taxNoMainOrgMap = dto.getTaxNoOrgMap();
        // 不具备购方身份不自动确认
        if (!isIdentityCanConfirm(autoTaskObj, "1")) {
            return false;
        }
        // 不在配置中，不自动确认
        if (!otherTaxNos.contains(otherTaxNo)) {
            return false;
        }
        DynamicObject buyerOrg = taxNoMainOrgMap.get(buyerTaxNo);
        if (null != buyerOrg) {
            if (null != queryAuthorityOrgs) {
                return queryAuthorityOrgs.contains(buyerOrg.getLong("id"));
            } else {
                if (orgAuthorityMap.containsKey(buyerOrg.getLong("id"))) {
                    return orgAuthorityMap.get(buyerOrg.getLong("id"));
                } else {
                    // 查询结果缓存到orgAuthorityMap，避免重复查询
                    QFilter filter = new QFilter("id", "=", autoTaskObj.getPkValue())
                            .and(ImcBaseDataHelper.getAutoTaskFilter(buyerOrg.getLong("id")));
                    if (QueryServiceHelper.exists("bdm_auto_task", filter.toArray())) {
                        orgAuthorityMap.put(buyerOrg.getLong("id"), Boolean.TRUE);
                        return true;
                    } else {
                        orgAuthorityMap.put(buyerOrg.getLong("id"), Boolean.FALSE);
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * A blank identity lets both sides confirm. Otherwise this is a substring test, so "0,1"
     * allows both sides, "1" only the buyer side and "0" only the seller side.
     */
    private boolean isIdentityCanConfirm(DynamicObject autoTaskObj, String identityStr) {
        String identity = autoTaskObj.getString("identity");
        if (StringUtils.isBlank(identity)) {
            return true;
        } else {
            return identity.contains(identityStr);
        }
    }

}
