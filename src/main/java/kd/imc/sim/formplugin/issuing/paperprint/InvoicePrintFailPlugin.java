/*
 * Fills a print-failure dialog from custom parameters set by the form that opened it, showing
 * which sheet of this print run failed plus the invoice code and number.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoicePrintFailPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		Map<String, Object> customParams = formShowParameter.getCustomParams();

		// All three parameters must be present, since a missing key returns null and toString then
		// throws NullPointerException.
		String defeatNum = customParams.get("defeatNum").toString();
		String invoicecode = customParams.get("invoicecode").toString();
		String invoiceno = customParams.get("invoiceno").toString();
		String defeatStr = ResManager.loadKDString("本次打印第%s张失败，请重新打印。", "InvoicePrintFailPlugin_0", "imc-sim-formplugin");
		Label defeatinfo = (Label) this.getView().getControl("defeatinfo");
		// The count fills the %s placeholder, so defeatNum "3" yields a message that sheet 3
		// failed and should be reprinted.
		defeatinfo.setText(String.format(defeatStr, defeatNum));
		Label invoicecodelabel = (Label) this.getView().getControl("invoicecode");
		invoicecodelabel.setText(invoicecode);
		Label invoicenolabel = (Label) this.getView().getControl("invoiceno");
		invoicenolabel.setText(invoiceno);
	}

}
