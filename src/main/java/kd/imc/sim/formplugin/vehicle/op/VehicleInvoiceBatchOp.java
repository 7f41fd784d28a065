/*
 * Loads the issue status, bill number and org id fields with the operation's entities and attaches
 * VehicleInvoiceBatchValidator to the operation.
 */
package kd.imc.sim.formplugin.vehicle.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceBatchValidator;

/**
 * @Description 汽车类发票批量操作插件
 */
public class VehicleInvoiceBatchOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Each added key makes that field part of the data loaded for the operation.
		e.getFieldKeys().add("issuestatus");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("orgid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new VehicleInvoiceBatchValidator());
	}

}
