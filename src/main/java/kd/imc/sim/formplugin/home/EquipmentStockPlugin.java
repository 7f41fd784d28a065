/*
 * Form plugin that fills an entry grid with stock records for the devices of the orgs the current
 * user may see, and refreshes stock either for all records or for a single row. When new data is
 * created it resolves the permitted orgs and gathers their device numbers. It then loads the
 * matching bdm_stock_manage records and adds one grid row for each. The refreshall button and the
 * grid hyperlink both call QueryStockHelper.refreshStock and then invoke the form's refresh
 * operation. Neither fires unless registerListener has hooked up the button and the grid.
 */
package kd.imc.sim.formplugin.home;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.QueryStockHelper;

/**
 * 设备库存查询
 */
public class EquipmentStockPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log LOGGER = LogFactory.getLog(EquipmentStockPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            LOGGER.info("查询设备库存");
            // A "1 = 1" filter matches every org and is kept only when the user holds permission
            // for all orgs.
            QFilter qFilter = new QFilter("1", "=", 1);
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
            if (!userHasPermOrgs.hasAllOrgPerm()) {
                // Otherwise the orgs from OrgHelper are narrowed in place by retainAll to those in
                // the permission result, and the filter is rebuilt from that intersection.
                List<Long> orgIds = OrgHelper.getAuthOrgs();
                orgIds.retainAll(userHasPermOrgs.getHasPermOrgs());
                qFilter = OrgHelper.getIdFilter(orgIds);
            }
            DynamicObject[] orgArray = BusinessDataServiceHelper.load("bdm_org", "equipmentno,devlist_tag", qFilter.toArray());
            // The set drops device numbers repeated across orgs, so each number appears only once
            // in the stock query.
            HashSet<String> equipNoSet = new HashSet<>();
            for (DynamicObject org : orgArray) {

                DynamicObject[] dynamicObjectCollection = EquipmentUtil.getEquipmentDynamicObjectsByOrg(org);
                for (DynamicObject object : dynamicObjectCollection) {
                    equipNoSet.add(object.getString("equipmentno"));
                }
            }
            // Each stock record whose equipmentno is in the set becomes its own row, so several
            // records with one device number give several rows.
            DynamicObject[] array = BusinessDataServiceHelper.load("bdm_stock_manage", "equipmentno,epname,equipmenttype,einvoicestock,especialinvoicestock,invoicestock,specialinvoicestock,modifytime", OrgHelper.getIdFilter(equipNoSet, "equipmentno").toArray());
            String entryName = "entryentity";
            for (DynamicObject object : array) {
                int rowIndex = getModel().createNewEntryRow(entryName);
                getModel().setValue("equipmentno", object.getString("equipmentno"), rowIndex);
                getModel().setValue("epname", object.getString("epname"), rowIndex);
                getModel().setValue("equipmenttype", object.getString("equipmenttype"), rowIndex);
                getModel().setValue("einvoicestock", object.getString("einvoicestock"), rowIndex);
                getModel().setValue("especialinvoicestock", object.getString("especialinvoicestock"), rowIndex);
                getModel().setValue("invoicestock", object.getString("invoicestock"), rowIndex);
                getModel().setValue("specialinvoicestock", object.getString("specialinvoicestock"), rowIndex);
                getModel().setValue("refreshtime", object.get("modifytime"), rowIndex);
            }
        } catch (Exception e1) {
            // Any failure is only logged, at info level with the request's org id, so rows added
            // before the failure stay in the grid and the user sees no error.
            LOGGER.info("没有查询到当前组织对应的库存信息" + RequestContext.get().getOrgId(), e1);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Grid hyperlinks are routed to hyperLinkClick and the refreshall button to click; without
        // this registration neither handler runs.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        this.addClickListeners(new String[]{"refreshall"});
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();

        if (StringUtils.equals("refreshall", source.getKey())) {
            // A null filter loads every stock record, so refresh-all is not limited to the orgs
            // shown in the grid.
            DynamicObject[] array = BusinessDataServiceHelper.load("bdm_stock_manage", PropertieUtil.getAllPropertiesSplitByComma("bdm_stock_manage", true), null);
            for (DynamicObject stock : array) {
                try {
                    // A failure on one record is swallowed so the rest still refresh, and the
                    // success notification is shown regardless.
                    QueryStockHelper.refreshStock(stock);
                } catch (Exception e) {
                    // 单台设备刷新失败时继续刷新其余设备
                }
            }

            // The refresh operation runs only after every record has been attempted.
            getView().invokeOperation("refresh");
            getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "EquipmentStockPlugin_3", "imc-sim-formplugin", new Object[0]), 3000);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The row is matched back to stock records by its equipmentno, equipmenttype and epname
        // values; a blank device number does nothing.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        Object epName = getModel().getValue("epname", rowIndex);
        Object equipmentno = getModel().getValue("equipmentno", rowIndex);
        Object equipmenttype = getModel().getValue("equipmenttype", rowIndex);
        if (StringUtils.isNotBlank(equipmentno)) {
            QFilter filter = new QFilter("equipmentno", "=", equipmentno).and("equipmenttype", "=", equipmenttype).and("epname", "=", epName);
            DynamicObject[] array = BusinessDataServiceHelper.load("bdm_stock_manage", PropertieUtil.getAllPropertiesSplitByComma("bdm_stock_manage", true), filter.toArray());
            // If any matching record's device is disabled according to EquipmentHelper, the
            // exception is thrown before any refresh, so no record is refreshed.
            for (DynamicObject stock : array) {
                String taxNo = stock.getString("taxno");
                String equipmentNo = stock.getString("equipmentno");
                if (EquipmentHelper.isDisableJQBH(taxNo, equipmentNo)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("设备“%s”已“禁用”。", "EquipmentStockPlugin_2", "imc-sim-formplugin", new Object[0]), equipmentNo));
                }
            }
            if (array.length > 0) {
                LOGGER.info("QueryStockHelperRefreshStock");
                // Only the first matching record is refreshed, even when several match.
                DynamicObject stock = array[0];
                try {
                    QueryStockHelper.refreshStock(stock);
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "EquipmentStockPlugin_3", "imc-sim-formplugin", new Object[0]), 3000);
                } catch (KDBizException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.error("equipmentStockRefresh:" + e.getMessage(), e);
                    getView().showErrorNotification(ResManager.loadKDString("刷新失败，请稍后重试。", "EquipmentStockPlugin_4", "imc-sim-formplugin", new Object[0]));
                }
            }
        }
    }
}
