/*
 * Starts a new blue invoice from an existing invoice record. It copies the record's header and
 * entries into the form, clears the fields that identify the old issued invoice, and gives the
 * copy fresh dates, order number, bill number and batch. It then re-runs the same setup steps as a
 * fresh page, in dependency order: device, e-paper flag, special types, taxation style, then
 * drawer.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 复制开票：以已有发票为模板新开一张蓝票
 */
public class CreateInvoiceNewCopyControl {

    /**
     * Fields that belong to the issued source invoice or its red/print history, blanked so the
     * copy does not inherit them.
     */
    private static final String[] CLEAR_FIELDS = {"invoicecode", "invoiceno", "originalinvoicecode", "originalinvoiceno", "originalissuetime",
            "originalinvoicetype", "invoicecopy", "issuesource", "downloadflag", "printflag", "abolishreason", "checkcode", "redreason", "infocode"};

    private CreateInvoiceNewCopyControl() {
    }

    public static void initCopyIssueView(CreateInvoicePluginNew plugin, Object copyIssueId, IDataModel model) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");
        // An unknown id leaves the page as it is.
        if (invoice == null) {
            return;
        }
        CreateInvoicePropertyChangeNewControl.setNoReact(plugin.getView(), () -> {
            // The whole source is copied first and then selected fields are overwritten, so the
            // clear list and the resets below must come after this call.
            ModelUtil.setModelAndEntryValueFromDynamicObject(invoice, plugin, false);
            for (String field : CLEAR_FIELDS) {
                model.setValue(field, "");
            }
            model.setValue("issuetime", new Date());
            model.setValue("billdate", new Date());
            model.setValue("issuestatus", IssueStatusEnum.none.getCode());
            model.setValue("orderno", UUID.next());
            // The bill number has the form 200_, then the batch number, then _0001, and
            // batchbelong gets a batch number as well.
            model.setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
            model.setValue("batchbelong", UUID.getBatchNumber());
        });
        // The source id stays in the page cache under FROM_COPY so later page logic can tell this
        // is a copy.
        plugin.getView().getPageCache().put(CreateInvoicePluginNew.FROM_COPY, String.valueOf(copyIssueId));
        CreateInvoiceNewBaseControl.setEquipmentAndTerminalNoByInvoiceDynamicObject(plugin, invoice);
        CreateInvoiceNewBaseControl.setElePaperLable(plugin);
        CreateInvoiceNewBaseControl.initSpecialType(plugin);
        // The taxation style list is built from the source invoice's type, not from the value read
        // back from the form model.
        CreateInvoiceNewBaseControl.initInvoiceTaxationStyle(plugin, invoice.getString("invoicetype"));
        // Drawer resolution runs last because it reads the account, device, payee and reviewer
        // that the copy and the steps above have set.
        CreateInvoiceNewControl.initDrawer(plugin);
        plugin.getView().setVisible(Boolean.FALSE, "edit", "cancel", "red");
        plugin.getView().setVisible(Boolean.TRUE, "issueinv");
    }
}
