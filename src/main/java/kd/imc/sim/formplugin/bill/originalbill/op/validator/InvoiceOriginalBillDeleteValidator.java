/*
 * Decides whether original bills may be deleted. Two batch queries come first: invoice links from
 * sim_bill_inv_relation for all selected bills, and, only when some selected bills are reverse
 * bills, the sim_bill_relation rows whose source is one of them. Each bill is then checked against
 * two cache entries that mark issuing or workbench processing in progress. After that an else-if
 * chain reports the first failing precondition. If the chain reaches its last branch, that branch
 * can add up to three independent errors.
 */
package kd.imc.sim.formplugin.bill.originalbill.op.validator;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.BillHelper;

import org.apache.commons.lang3.StringUtils;

public class InvoiceOriginalBillDeleteValidator extends AbstractValidator {

    /**
     * Source type codes "C" and "B" mark void and red-flush bills, the same codes the select
     * validators refuse to act on.
     */
    public static final ImmutableSet<String> reverseBill = ImmutableSet.of("C", "B");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid",
                new QFilter("sbillid", "in", Stream.of(dataEntities).map(ExtendedDataEntity::getBillPkId).toArray()).toArray());

        // Holds the ids of bills that appear in at least one invoice relation row. It is later
        // tested with bill.getLong("id"), so both sides are Long.
        Set<Long> billIdSet = Stream.of(relations).map(relation -> relation.getLong("sbillid")).collect(Collectors.toSet());
        // Starts empty so that containsKey is false for every bill when no reverse bills are
        // selected and the relation query is skipped.
        Map<Object, Object> billRelationMap = new HashMap<>(4);

        if (Stream.of(dataEntities).anyMatch(entity -> reverseBill.contains(entity.getDataEntity().getString("billsourcetype")))) {
            // 获取红冲单/作废单的id
            Object[] reverseBillIds = Arrays.stream(dataEntities).filter(entity -> reverseBill.contains(entity.getDataEntity().getString("billsourcetype")))
                    .map(ExtendedDataEntity::getBillPkId).toArray();
            if (reverseBillIds.length != 0) {
                // Unlike the reopen check, this query has no relationtype filter, so any relation
                // row from a reverse bill counts as a reopen bill that still exists.
                DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_relation", String.join(",", "sbillid", "tbillid"),
                        new QFilter("sbillid", "in", reverseBillIds).toArray());
                // The merge keeps the first tbillid when a source has several rows. Only the
                // presence of the key is used, so it does not matter which one is kept.
                billRelationMap = Stream.of(billRelations).collect(Collectors.toMap(k -> k.get("sbillid"), v -> v.get("tbillid"), (v1, v2) -> v1));
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 正在开票或处理中的单据不能删除
            String issueCacheKey = CacheHelper.get(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")) + "!!!" + bill.getString("billno"));
            // The first key combines the org id and bill number, and this second key is the
            // primary key plus "workbench". A non-blank value under either key means the bill is
            // busy.
            String processCacheKey = CacheHelper.get(bill.getPkValue() + "workbench");
            // The error is added outside the else-if chain, so a busy bill can also receive one of
            // the errors below.
            if(StringUtils.isNotBlank(issueCacheKey)|| StringUtils.isNotBlank(processCacheKey)){
                addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，开票申请单正在开票处理中，无法删除",
                        "InvoiceOriginalBillDeleteValidator_5", "imc-sim-formplugin"));
            }
            String billSourceType = bill.getString("billsourcetype");
            // A void or red-flush bill that still has a related reopen bill must wait until that
            // reopen bill is deleted first.
            if (reverseBill.contains(billSourceType) && billRelationMap.containsKey(bill.getPkValue())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，对应重开单未删除，请先删除重开单",
                        "InvoiceOriginalBillDeleteValidator_0", "imc-sim-formplugin"));
            } else if (!"1".equals(bill.getString("billsource")) && !"6".equals(bill.getString("billsource"))) {
                // Only billsource "1" or "6" passes; per the message these are Excel import and
                // manual entry.
                addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，只有“Excel导入”或“手工新增”的单据才可以删除。",
                        "InvoiceOriginalBillDeleteValidator_1", "imc-sim-formplugin"));
            } else if (!BillStatusEnum.TEMP_SAVE.getCode().equals(bill.getString("billstatus")) && !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(bill.getString("billstatus")) && !StringUtils.isBlank(bill.getString("billstatus"))) {
                // A blank billstatus is accepted along with the temporary-save and
                // no-approval-required codes.
                addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，只有“暂存”或“无需审批”的单据才可以删除。",
                        "InvoiceOriginalBillDeleteValidator_2", "imc-sim-formplugin"));
            } else if (!"0".equals(bill.getString("confirmstate")) && !"C".equals(billSourceType)) {
                // Void bills (type "C") skip the "not applied" requirement. For example, a type
                // "C" bill with confirmstate "1" and no reopen relation still reaches the final
                // branch.
                addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，只有“未申请”的单据才可以删除。",
                        "InvoiceOriginalBillDeleteValidator_3", "imc-sim-formplugin"));
            } else {
                // These three checks are not chained, so a bill can collect all of them at once:
                // not normal, linked to an invoice, and in a batch state.
                if (!"0".equals(bill.getString("validstate"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，只有单据状态为“正常”的开票申请单才可以删除。",
                            "InvoiceOriginalBillDeleteValidator_6", "imc-sim-formplugin"));
                }
                if (billIdSet.contains(bill.getLong("id"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，单据已关联发票，不能删除。",
                            "InvoiceOriginalBillDeleteValidator_4", "imc-sim-formplugin"));
                }

                // Bills whose batch status is in BillHelper's processing set are blocked, and the
                // message shows that status's description.
                if(BillHelper.dealBatchStatusSet.contains(bill.getString("batchstatus"))){
                    addErrorMessage(dataEntity,String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不能删除。",
                            "InvoiceOriginalBillDeleteValidator_99", "imc-sim-formplugin"),bill.getString("billno"),BillHelper.getBatchStatusDescription(bill.getString("batchstatus"))));
                }
            }

        }
    }
}
