/*
 * Operation plugin for vehicle invoices that loads every field PropertieUtil lists for
 * sim_vatinvoice_vehicles. It adds VehicleInvoiceValidator unless the invoice is an imported one
 * (billsource "3") that was already issued successfully. During the openinvoice transaction it
 * blanks the invoice code, number and issue time on every other invoice.
 */
package kd.imc.sim.formplugin.vehicle.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

public class VehicleInvoiceOp extends AbstractOperationServicePlugIn {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_vatinvoice_vehicles"));       
    }
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
		// Only the first entity's source and status decide whether the validator is added for the
		// whole operation, and an empty batch gets no validator.
		if (e.getDataEntities().length > 0) {
			DynamicObject invoice = e.getDataEntities()[0];
			String issueStatus = invoice.getString("issuestatus");
			String billSource = invoice.getString("billsource");
			// 导入的发票且开票状态为成功时，不添加校验器
			if (!"3".equals(billSource) || !IssueStatusEnum.ok.getCode().equals(issueStatus)) {
				e.addValidator(new VehicleInvoiceValidator());
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 开票时，除开票成功的导入发票外，清空发票代码、发票号码和开票时间
		Boolean isFromImportInvoice = null;
		if ("openinvoice".equals(e.getOperationKey())) {
			for (DynamicObject dataEntity : e.getDataEntities()) {
				// The import check runs for each entity, and its result governs only that entity.
				isFromImportInvoice = null;
				if (null == isFromImportInvoice) {
					String issueStatus = dataEntity.getString("issuestatus");
					String billSource = dataEntity.getString("billsource");
					isFromImportInvoice = "3".equals(billSource);
					// Example: billsource "3" with the ok status code gives true and keeps its
					// numbers, while billsource "3" with another status, or any other source,
					// gives false and is cleared.
					isFromImportInvoice = isFromImportInvoice && IssueStatusEnum.ok.getCode().equals(issueStatus);
				}
				if (!isFromImportInvoice) {
					dataEntity.set("invoicecode", null);
					dataEntity.set("invoiceno", null);
					dataEntity.set("issuetime", null);
				}
			}
		}
	}
}
