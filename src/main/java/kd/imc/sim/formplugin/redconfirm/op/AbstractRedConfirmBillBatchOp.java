/*
 * Shared base for batch operations on red confirmation bills. It loads the fields the checks need.
 * A validator then writes three values into the operation option: the organisation's seller tax
 * number, a status description for the operate key and, when the batch has one account, that
 * account. Subclasses call onAddValidators through super, so their own validators, added later in
 * the list, can read those option variables. After the transaction, the stored tax number and
 * account go back to the caller as a JSON string in the operation result message.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBatchEnum;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBatchValidator;

/**
 * @title: 红字确认单批量操作
 */
public class AbstractRedConfirmBillBatchOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only these properties are loaded onto the bills, so any field that a validator here or
        // in a subclass reads must be listed.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("confirmstatus");
        fieldKeys.add("number");
        fieldKeys.add("orderno");
        fieldKeys.add("originalinvoicecode");
        fieldKeys.add("salertaxno");
        fieldKeys.add("buyertaxno");
        fieldKeys.add("enteridentity");
        fieldKeys.add("batchstatus");
        fieldKeys.add("source");
        fieldKeys.add("uploadstatus");
        fieldKeys.add("applicant");
        fieldKeys.add("account");
        fieldKeys.add("returnstatus");
        fieldKeys.add("specialtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new RedConfirmBatchValidator());
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                //获取税号
                getOption().setVariableValue("salertaxno",TaxUtils.getSaleInfoByOrg(Long.parseLong(getOption().getVariableValue("org"))).getSaleTaxNo());
                //获取状态
                getOption().setVariableValue("statusDescription", RedConfirmBatchEnum.getStatusDescriptionByOpKey(getOperateKey()));

                //账户唯一时记录该账户
                Set<String> accountSet = new HashSet<>(4);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject redConfirm = dataEntity.getDataEntity();
                    accountSet.add(redConfirm.getString("account"));
                }
                // The set keeps distinct accounts. Example: three bills with account A give "A",
                // while accounts A and B give an empty string, so a mixed batch carries no
                // account.
                getOption().setVariableValue("account", accountSet.size() == 1 ? (String)accountSet.toArray()[0] : "");
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs after validation and reads the values that the validator wrote into this same
        // option.
        String taxNo = (String) operateOption.getVariableValue("salertaxno");
        JSONObject json = new JSONObject();
        json.put("taxNo", taxNo);
        json.put("account", operateOption.getVariableValue("account"));
        this.operationResult.setMessage(json.toJSONString());
    }
}
