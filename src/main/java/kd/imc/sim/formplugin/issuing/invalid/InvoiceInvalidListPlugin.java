/*
 * Handles the toolbar, hyperlink and dialog callbacks of a list of sim_vatinvoice records used for
 * voiding invoices. Toolbar clicks can void the selected invoices through InvoiceQueryControl.
 * They can also open a blank-void dialog after rejecting records that AllEleAuthHelper.isElePaper
 * flags, or hand this page to InvoiceInvalidReopenListPlugin.reIssue. After a Yes on the
 * cancelOrRedArInvoice prompt, confirmCallBack writes off the cached bills and opens a
 * preview-void dialog under callback id msg_inv_abolish. closedCallBack then passes that dialog's
 * return data to InvalidInvoiceControl. The page cache keys cancelOrRedArInvoiceBillPks and
 * iselepaper carry state between these steps.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.AbstractVatInvoiceListPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

/**
 * @category 作废发票list页面
 */
public class InvoiceInvalidListPlugin extends AbstractVatInvoiceListPlugin {
    private static final String BTN_EMPTY_INVALID = "blankinvalid";
    private static final String INV_ABOLISH = "inv_abolish";
    /**
     * 空白作废对话框
     */
    private static final String SIM_BLANK_INVALID_DIALOG = "sim_blank_invalid_dialog";


    @Override
    public void afterCreateNewData(EventObject e) {
        //去除关闭按钮
        HiddenButtonHelper.hideClose(this, "close");
    }

    /**
     * A click on the invoice number cancels the default hyperlink handling and hands the click to
     * InvoiceQueryControl; clicks on other fields keep the default behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("invoiceno".equals(args.getFieldName())) {
            args.setCancel(true);
            InvoiceQueryControl.handleHyperLinkClick(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base class handles every item key first, so the cases below only add to its
        // behaviour.
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case InvoiceInvalidListPlugin.INV_ABOLISH:
                BillList billList = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] pks = selectedRows.getPrimaryKeyValues();
                // With no selected rows a tip shows for 3000 ms and the void flow is never
                // started.
                if (pks.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要作废的发票。", "InvoiceInvalidListPlugin_1", "imc-sim-formplugin", new Object[0]), 3000);
                } else {
                    InvoiceQueryControl.listAbolish(this);
                }
                break;
            case InvoiceInvalidListPlugin.BTN_EMPTY_INVALID:
                BillList billListInvalid = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRowsInvalid = billListInvalid.getSelectedRows();
                // The selected rows are reloaded as full sim_vatinvoice objects so iselepaper can
                // be read; with nothing selected the loop checks nothing and the dialog still
                // opens.
                DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRowsInvalid.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                for (DynamicObject object : objects) {
                    // The first flagged record stops the whole action with a tip naming its
                    // invoice number, so no dialog opens for any of the selected rows.
                    if (AllEleAuthHelper.isElePaper(object.getString("iselepaper"))) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("发票号码“%s”：不支持数电纸质发票空白作废，请在电子税局进行空白作废。", "InvoiceInvalidListPlugin_0", "imc-sim-formplugin", new Object[0]), object.getString("invoiceno")));
                        return;
                    }
                }
                ViewUtil.openDialog(this, null, InvoiceInvalidListPlugin.SIM_BLANK_INVALID_DIALOG, "sim_blank_invalid_dialog");
                break;
            case "reissue":
                // A new reopen plugin is used only for its reIssue logic; passing this plugin
                // makes it read this page's selection and open the dialog here, so this class's
                // closedCallBack receives the sim_invalid_preview_list result.
                new InvoiceInvalidReopenListPlugin().reIssue(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // A message box closed under callback id msg_inv_abolish refreshes the list whatever the
        // answer was.
        if ("msg_inv_abolish".equals(event.getCallBackId())) {
            this.getView().invokeOperation("refresh");
        }
        if ("cancelOrRedArInvoice".equals(event.getCallBackId())) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // The bill keys kept in the page cache go to BotpHelper for write-off before the
                // void dialog opens with the currently selected invoice keys.
                String paramStr = (String) this.getPageCache().get("cancelOrRedArInvoiceBillPks");
                BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_vatinvoice");
                Map<String, Object> customParams = new HashMap<>(4);
                BillList billList = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] pks = selectedRows.getPrimaryKeyValues();
                // A non-blank iselepaper flag selects the sim_inv_prev_abolish_alle dialog; the
                // flag is removed on use, so a later void on this page without the flag opens
                // sim_inv_prev_abolish.
                String elePaper = this.getPageCache().get("iselepaper");
                customParams.put("keys", pks);
                if (StringUtils.isNotBlank(elePaper)) {
                    this.getPageCache().remove("iselepaper");
                    ViewUtil.openDialog(this, customParams, "sim_inv_prev_abolish_alle", "msg_inv_abolish");
                } else {
                    ViewUtil.openDialog(this, customParams, "sim_inv_prev_abolish", "msg_inv_abolish");
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A dialog closed with no return data skips every branch below.
        Object returnData = event.getReturnData();
        if (returnData != null) {
            if ("msg_inv_abolish".equals(event.getActionId())) {
                InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(this, returnData);
            }
            // Reissue dialogs launched from this page report back here, so the reopen plugin's
            // success message is repeated.
            if ("success".equals(returnData)
                    && ("sim_invalid_preview_list".equals(event.getActionId()) || "sim_create_invoice".equals(event.getActionId()))) {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交重开成功，请刷新查看重开状态。", "InvoiceInvalidReopenListPlugin_2", "imc-sim-formplugin", new Object[0]));
            }
        }
    }
}
