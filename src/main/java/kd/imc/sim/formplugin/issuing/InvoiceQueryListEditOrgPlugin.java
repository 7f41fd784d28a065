/*
 * Adds an "editorg" list action that moves selected VAT invoices to another business unit.
 * itemClick requires a selection whose records all have buyertype "2" or "9" and share one orgid.
 * It then checks permission and opens EditOrgController's org picker preset to that org.
 * closedCallBack takes non-null return data as the new org id. It reloads the still-selected rows,
 * checks permission again, sets orgid on each row and saves. The list's selection is what links
 * the two steps, so it must not change in between.
 */
package kd.imc.sim.formplugin.issuing;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.editorg.EditOrgController;

/**
 * 查询页面  修改组织
 *
 */
public class InvoiceQueryListEditOrgPlugin extends AbstractVatInvoiceListPlugin {
    private static final String KEY_EDIT_ORG = "editorg";

    /**
     * buyertype codes that may have their org changed; any other code on a selected record stops
     * the action.
     */
    private Set<String> editTypeSet = Sets.newHashSet("2","9");


    @Override
    public void itemClick(ItemClickEvent evt) {
        if(KEY_EDIT_ORG.equals(evt.getItemKey())){
            Object[] primaryKeyValues = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
            if(primaryKeyValues.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的数据。",
                        "InvoiceQueryListEditOrgPlugin_0", "imc-sim-formplugin"));
                return;
            }
            //校验数据来源是否为数据同步或进项下载
            DynamicObject[] dataEntity = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            // Distinct org ids of the selection. For example, orgs 100, 100 and 200 give size 2
            // and are rejected.
            Set<Long> orgSet = Sets.newHashSetWithExpectedSize(1);
            for(DynamicObject dataObj : dataEntity){
                // The first record with another buyertype stops the loop with a tip, and nothing
                // is opened.
                if(!editTypeSet.contains(dataObj.getString("buyertype"))){
                    this.getView().showTipNotification(ResManager.loadKDString("只能对数据来源为\"数据同步\",\"进项下载\"进行修改",
                            "InvoiceQueryListEditOrgPlugin_1", "imc-sim-formplugin"), 2000);
                    return;
                }
                orgSet.add(DynamicObjectUtil.getDynamicObjectLongValue(dataObj.get("orgid")));
            }
            if(orgSet.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("只能对相同业务单元数据进行操作。",
                        "InvoiceQueryListEditOrgPlugin_2", "imc-sim-formplugin"), 2000);
                return;
            }
            //权限校验
            PermissionHelper.checkPermission("sim","sim_vatinvoice",((Long[])orgSet.toArray(new Long [0]))[0],ImcPermItemEnum.IMC_SIM_RED_INFO_EDIT_ORG);
            // All records share one org at this point, so the first record's org presets the
            // picker.
            new EditOrgController().openEditOrgView(this,
                    DynamicObjectUtil.getDynamicObjectLongValue(dataEntity[0].get("orgid")), "组织");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        BillList list = (BillList)this.getControl("billlistap");
        // Null return data means the picker was closed without a choice, so only the clear and
        // refresh below run.
        if(closedCallBackEvent.getReturnData() != null){
            //选择数据 为空的情况已在 itemclick中处理
            Object[] primaryKeyValues = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
            // Rows are reloaded here so the save works on current data, not on what itemClick
            // loaded.
            DynamicObject[] dataEntity = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dataEntity[0].get("orgid"));
            // Permission is checked against the first record's current org before every selected
            // record is updated.
            PermissionHelper.checkPermission("sim","sim_vatinvoice",orgId,ImcPermItemEnum.IMC_SIM_RED_INFO_EDIT_ORG);
            Object returnData = closedCallBackEvent.getReturnData();
            for(DynamicObject dataObj : dataEntity){
                dataObj.set("orgid",returnData);
            }
            // Persists the changed orgid of all selected records in one update call.
            SaveServiceHelper.update(dataEntity);
            this.getView().showSuccessNotification(ResManager.loadKDString("组织修改成功。",
                    "InvoiceQueryListEditOrgPlugin_4", "imc-sim-formplugin"), 3000);
        }
        // Runs on every close, so the selection is cleared and the list redrawn whether or not
        // anything was saved.
        list.clearSelection();
        list.refresh();
    }
}
