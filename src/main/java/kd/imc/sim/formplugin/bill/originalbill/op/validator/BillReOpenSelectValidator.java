/*
 * Checks that selected bills may be reopened. It loads every type "0" relation row whose source is
 * one of the selected bills in a single query and groups the rows by source bill id. Each bill
 * then goes through checkBill, which throws a KDBizException at the first rule the bill breaks.
 * validate catches that exception and records it against the bill's own entity, so one failing
 * bill does not stop the others from being checked.
 */
package kd.imc.sim.formplugin.bill.originalbill.op.validator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillReOpenSelectValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // A single query for all selected bills avoids one lookup per bill. Only relation type "0"
        // rows where the selected bill is the source count as proof that a reverse bill exists.
        DynamicObject[] billRelation = BusinessDataServiceHelper.load("sim_bill_relation",
                String.join(",", "tbillid", "sbillid"),
                new QFilter("sbillid", "in", Stream.of(dataEntities).map(ExtendedDataEntity::getBillPkId).toArray())
                        .and("relationtype", "=", "0")
                        .toArray());
        // The map is keyed by the sbillid value as loaded, and checkBill looks it up with
        // bill.getPkValue(), so both must have the same type for containsKey to match.
        Map<Object, List<DynamicObject>> relationMap = Stream.of(billRelation).collect(Collectors.groupingBy(k -> k.get("sbillid")));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            try {
                // Only the first failing rule per bill is reported, because checkBill stops at the
                // first throw.
                checkBill(bill, relationMap);
            } catch (KDBizException e) {
                addErrorMessage(dataEntity, ResManager.loadKDString(e.getMessage(), "BillReOpenSelectValidator_0", "imc-sim-formplugin"));
            }
        }
    }


    /**
     * 校验单据
     */
    private void checkBill(DynamicObject bill, Map<Object, List<DynamicObject>> relationMap) {
        // Rules run in a fixed order. For example, a bill with confirmstate "0" that is also
        // closed reports only "not applied", never "closed".
        if ("0".equals(bill.getString("confirmstate"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s:未申请单据不能重开。", "BillReOpenSelectValidator_1", "imc-sim-formplugin"), bill.getString("billno")));
        } else if ("B".equals(bill.getString("billsourcetype"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s:红冲单据不能重开。", "BillReOpenSelectValidator_2", "imc-sim-formplugin"), bill.getString("billno")));
        } else if ("C".equals(bill.getString("billsourcetype"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s:作废单据不能重开。", "BillReOpenSelectValidator_3", "imc-sim-formplugin"), bill.getString("billno")));
        } else if ("1".equals(bill.getString("closestatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s:已关闭单据不能重开。", "BillReOpenSelectValidator_4", "imc-sim-formplugin"), bill.getString("billno")));
        } else if ("1".equals(bill.getString("validstate"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s:已搁置单据不能重开。", "BillReOpenSelectValidator_5", "imc-sim-formplugin"), bill.getString("billno")));
        } else if (!relationMap.containsKey(bill.getPkValue())) {
            // The relation check runs last, so it only applies to bills that passed every status
            // rule. A bill with no matching type "0" relation has no reverse bill yet and cannot
            // be reopened.
            throw new KDBizException(String.format(ResManager.loadKDString("%s:未生成对应的红冲单或作废单，无法重开。",
                    "BillReOpenSelectValidator_6", "imc-sim-formplugin"), bill.getString("billno")));
        }
    }
}
