/*
 * Handles the reconciliation summary list: it hides the close button and turns clicks on an
 * invoice number into a view of the linked invoice. The clicked row gives the bill and the entry,
 * the entry's invoiceid finds the sim_vatinvoice record, and InvoiceQueryControl shows it. A tip
 * is shown instead when that invoice no longer exists.
 */
package kd.imc.sim.formplugin.report.reconciliation;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

public class InvoiceReconciliationSumPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // 屏蔽关闭按钮
        HiddenButtonHelper.hideClose(this, "close");
    }


    //点击发票号码，打开对应的发票详情
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled for every field, so clicks on fields other
        // than invoiceno do nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        // The entry key and the bill key both come from the clicked row. The
        // entry is then looked up inside that bill's sim_reconciliation_item collection.
        Object itemPK = event.getCurrentRow().getEntryPrimaryKeyValue();
        if ("invoiceno".equals(fieldName)) {
            // The whole summary bill is loaded so that the clicked entry can be found among its
            // sim_reconciliation_item rows by primary key; if no entry matches, nothing happens.
            DynamicObject check = BusinessDataServiceHelper.loadSingle(event.getCurrentRow().getPrimaryKeyValue(), "sim_reconciliation_sum");
            DynamicObjectCollection checkCollect = check.getDynamicObjectCollection("sim_reconciliation_item");
            checkCollect.stream().filter(dy -> Objects.equals(dy.getPkValue(), itemPK)).findFirst().ifPresent(item -> {
                // This first load has an empty field list and only checks that the invoice still
                // exists.
                DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", new QFilter("id", "=", item.getLong("invoiceid")).toArray());
                if (invoiceDynamicObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("“发票”不存在或已被删除。", "InvoiceReconciliationSumPlugin_0", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                // Reloads the invoice by primary key as a full object before it is shown.
                invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(invoiceDynamicObject.getPkValue(), "sim_vatinvoice");
                InvoiceQueryControl.showInvoiceView(this, invoiceDynamicObject);
            });
        }
    }
}
