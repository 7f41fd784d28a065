/*
 * Guards the check operation on the all-electronic invoice comparison list. Before the operation
 * runs, it loads the org of each selected sim_ele_check_bill and checks the retry-compare
 * permission for every distinct organisation among them. Other operation keys pass through with no
 * extra check.
 */
package kd.imc.sim.formplugin.report.reconciliation;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class AllEleInvoiceCheckListPlugin extends AbstractListPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        // The bills' organisation ids go into a Set, so several selected bills from one
        // organisation cause only one permission check for it.
        if ("check".equals(operateKey)) {
            //全电票比对 组织权限检查
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_ele_check_bill",
                    "org", OrgHelper.getIdFilter(Arrays.stream(rows.getPrimaryKeyValues()).collect(Collectors.toSet())).toArray());
            //所有组织id
            Set<Long> orgIdSet = Arrays.stream(bills).map(o ->
                    DynamicObjectUtil.getDynamicObjectLongValue(o.getDynamicObject("org"))).collect(Collectors.toSet());
            for (Long orgPk : orgIdSet) {
                PermissionHelper.checkPermission("sim", "sim_ele_check_bill", orgPk.longValue(), ImcPermItemEnum.RETRY_COMPARE);
            }
        }
    }
}
