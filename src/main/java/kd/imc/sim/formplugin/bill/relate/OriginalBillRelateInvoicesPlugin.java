/*
 * Shows the invoices related to a set of original bills in an entry grid, and lets the user open
 * each row's document by clicking its hyperlink. When new data is created, the bill keys passed in
 * by the opening form fill the grid. registerListener wires the grid hyperlink and the toolbar
 * clicks, which hyperLinkClick and itemClick then handle.
 */
package kd.imc.sim.formplugin.bill.relate;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.dto.bill.ConfrimBillInvoiceDTO;
import kd.imc.sim.formplugin.bill.helper.OriginalBillRelateInvoicesHelper;

public class OriginalBillRelateInvoicesPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String KEY_ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The opener must pass the keys under "orginalBillPrimaryKey" as a JSONArray, and they are
        // converted to a plain array for the helper.
        JSONArray primaryKeys = (JSONArray) customParams.get("orginalBillPrimaryKey");
        // 展示关联发票
        OriginalBillRelateInvoicesHelper.showRelateInvoicesEntry(primaryKeys.toArray(), this.getModel());
    }

    /**
     * 列表超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        IDataModel model = this.getModel();
        Object invoiceCode = model.getValue("invoicecode", rowIndex);
        Object invoiceNo = model.getValue("invoiceno", rowIndex);
        Object sourceid = model.getValue("sourceid", rowIndex);
        Object type = model.getValue("type", rowIndex);
        // Red info rows and red confirmation rows without an invoice number open their source
        // record by sourceid. Any other row with an invoice number opens the invoice by code and
        // number, so a red info row whose number is filled opens the invoice. A row matching none
        // of these does nothing.
        if (ConfrimBillInvoiceDTO.TYPE_REDINFO.equals(type) && StringUtils.isBlank(invoiceNo)) {
            OriginalBillRelateInvoicesHelper.showRedInfo(sourceid, this);
        } else if (ConfrimBillInvoiceDTO.TYPE_REDCONFIRMBILL.equals(type) && StringUtils.isBlank(invoiceNo)) {
            OriginalBillRelateInvoicesHelper.showRedConfirm(sourceid, this);
        } else if (StringUtils.isNotBlank(invoiceNo)) {
            OriginalBillRelateInvoicesHelper.invoiceShow(invoiceCode, invoiceNo, this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        // Both toolbars route to itemClick, where only "exist" closes the view.
        this.addItemClickListeners("toolbarap", "advtoolbar");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("exist".equals(itemKey)) {
            this.getView().close();
        }
    }
}
