/*
 * Fills the page with a red invoice built from a chosen blue invoice. confirmInputRedInvoice
 * resolves the dialog's return data to a stored sim_vatinvoice record through findBlueInvoice. If
 * none is found it resets the issue type to blue; otherwise newRedInvoiceInitData converts the
 * record and loads it into the model without reacting, and the page is locked to that source. The
 * blue invoice's primary key is kept in the page cache under originInvoice and redInvoiceFid.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

/**
 * 单张开票红冲：由蓝票生成红票页面数据，选择蓝票后的回调
 */
public class CreateInvoiceRedControl {

    private CreateInvoiceRedControl() {
    }

    /** 蓝票转红票后填入页面，明细不可修改，记录原蓝票 */
    public static void newRedInvoiceInitData(DynamicObject blueInvoice, CreateInvoicePluginNew plugin) {
        DynamicObject red = RedInvoiceUtil.blueInvoiceConvertToRed(blueInvoice, false);
        IFormView view = plugin.getView();
        // Loading happens without reacting, so the field-change handlers such as recalc do not
        // rework the converted amounts.
        CreateInvoicePropertyChangeNewControl.setNoReact(view, () -> ModelUtil.setModelAndEntryValueFromDynamicObject(red, plugin, false));
        view.getPageCache().put("originInvoice", String.valueOf(blueInvoice.getPkValue()));
        view.setVisible(Boolean.TRUE, CreateInvoiceBaseControl.ORIGINAL_FIELDS);
        view.setEnable(Boolean.FALSE, CreateInvoiceBaseControl.ORIGINAL_FIELDS);
        int size = plugin.getModel().getEntryEntity("items").size();
        for (int i = 0; i < size; i++) {
            // Rows are disabled after loading, using the row count of the filled entry.
            view.setEnable(false, i, "goodsname", "goodscode", "taxrate", "unitprice", "taxunitprice", "tax");
        }
        view.setEnable(false, "addrow", "newdiscountrow", "copyrow");
        CreateInvoicePluginNew.refreshBigTotalAmount(plugin);
    }

    /**
     * 选择蓝票弹窗返回：按返回的蓝票（主键、选中行或发票代码号码）生成红票；lockBuyer 为 true 时购方信息不可改
     */
    public static void confirmInputRedInvoice(ClosedCallBackEvent event, CreateInvoicePluginNew plugin, IFormView view, boolean lockBuyer) {
        DynamicObject blue = findBlueInvoice(event.getReturnData());
        if (blue == null) {
            view.showTipNotification(ResManager.loadKDString("未找到需要红冲的蓝字发票。", "CreateInvoiceRedControl_2", "imc-sim-formplugin"));
            // The issue type goes back to blue without reacting, so changeIssueType does not
            // prompt again.
            CreateInvoicePropertyChangeNewControl.updateViewFiledValue(view, "issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            return;
        }
        newRedInvoiceInitData(blue, plugin);
        view.getPageCache().put("redInvoiceFid", String.valueOf(blue.getPkValue()));
        CreateInvoicePropertyChangeNewControl.updateViewFiledValue(view, "issuetype", IssueType.RED_INVOICE.getTypeCode());
        view.setVisible(Boolean.TRUE, "red");
        view.setVisible(Boolean.FALSE, "issueinv");
        view.setEnable(Boolean.FALSE, "specialtype", "taxedtype", "invoicetype");
        if (lockBuyer) {
            view.setEnable(Boolean.FALSE, "buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerproperty");
        }
        plugin.getView().addClientCallBack(CreateInvoicePluginNew.UPDATE_INVOICE_TOTAL_AMOUNT, 100);
    }

    /**
     * Accepts three shapes of return data. A selection uses the first row's key, and an empty
     * selection means no invoice. A map with invoiceno is looked up by code and number, with a
     * missing code treated as "". A map otherwise uses id, then pk. Any other value is itself
     * taken as the key.
     */
    private static DynamicObject findBlueInvoice(Object data) {
        Object pk = data;
        if (data instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
            pk = rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        } else if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            if (map.get("invoiceno") != null) {
                return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", InvoiceUtils.getInvoiceFilter(
                        StringUtils.defaultString((String) map.get("invoicecode")), (String) map.get("invoiceno")).toArray());
            }
            pk = map.get("id") != null ? map.get("id") : map.get("pk");
        }
        if (pk == null || StringUtils.isBlank(String.valueOf(pk))) {
            return null;
        }
        // Long.valueOf throws NumberFormatException for a key that is not numeric.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(pk)), "sim_vatinvoice");
    }
}
