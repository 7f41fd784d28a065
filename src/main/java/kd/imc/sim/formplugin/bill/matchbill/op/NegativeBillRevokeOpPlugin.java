/*
 * Blocks cancelling the match on negative invoicing applications that are unprocessed or have no
 * match status, then runs the "cancel_match" operation on the linked sim_match_bill records inside
 * the operation transaction. The framework calls onPreparePropertys first so the validator added
 * in onAddValidators can read "matchstatus", and beginOperationTransaction runs only on bills that
 * passed validation.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.sim.common.constant.table.MatchBillConstant;

/**
 * 负数开票申请单取消匹配
 */
public class NegativeBillRevokeOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log LOGGER = LogFactory.getLog(NegativeBillRevokeOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Without this key the field would not be loaded and the validator below would see a blank
		// status on every bill, rejecting all of them.
		e.getFieldKeys().add("matchstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 未处理状态的单据提示处理
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject bill = dataEntity.getDataEntity();
					String matchStatus = bill.getString("matchstatus");
					// A blank status is treated the same as the unprocessed code, so bills that
					// were never matched are rejected too.
					if (MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(matchStatus)
							|| StringUtils.isBlank(matchStatus)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("未处理的负数开票申请单不支持取消匹配。",
										"NegativeBillRevokeOpPlugin_0", "imc-sim-formplugin",
										new Object[] {}));
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// Maps the selected applications to their match bill ids through a helper method of
		// NegativeBillRedOpPlugin, and those ids are passed to the cancel_match operation.
		Object[] ids = new NegativeBillRedOpPlugin().getMatchBillIdArrByOriginalBill(e.getDataEntities());

		// 取消匹配
		OperationResult operationResult = OperationServiceHelper.executeOperate("cancel_match", "sim_match_bill",
				ids,
				operateOption);

		// On failure the error text is logged and rethrown as a business exception with the same
		// message, so the revoke stops instead of ending quietly.
		if (!operationResult.isSuccess()) {
			LOGGER.info("负数开票申请单取消匹配" + OperationConstant.getErrorMsg(operationResult));
			throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
		}

	}


}
