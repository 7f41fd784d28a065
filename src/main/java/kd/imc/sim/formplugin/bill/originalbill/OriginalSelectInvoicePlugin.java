/*
 * Backs a dialog that lists bills in the "entryentity" grid, filled by
 * OriginSelectInvoiceControl.initData and fully preselected after data binding. On OK it checks,
 * for every row's org, the permission that matches the cached operateKey. It then hands off to
 * OriginSelectInvoiceControl.opRedWorkbench.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;

public class OriginalSelectInvoicePlugin extends AbstractFormPlugin {

    /**
     * Grid key shared by the permission loop and the row selection.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化列表数据
        OriginSelectInvoiceControl.initData( this );
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals( key )) {
            // 进行操作权限校验
            String  operateKey = getPageCache().get( "operateKey" );
            // Permissions are checked before opRedWorkbench runs.
            checkPermission(operateKey);
            OriginSelectInvoiceControl.opRedWorkbench( this );
        }
    }

    private void checkPermission(String operateKey) {
        // Checks every row in the entry, not only the rows still selected in the grid.
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject dynamicObject : entryEntity) {
            long orgId =  DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("orgid"));
            // operateKey must be in the page cache; a switch on a null String throws
            // NullPointerException.
            switch (operateKey) {
                case "bill_red":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId, ImcPermItemEnum.SIM_RED);
                    break;
                case "bill_red_reopen":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId, ImcPermItemEnum.SIM_RED_REOPEN);
                    break;
                case "bill_invalid":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId, ImcPermItemEnum.INV_ABOLISH);
                    break;
                case "bill_invalid_reopen":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId, ImcPermItemEnum.IMC_RE_ISSUE);
                    break;
                case "bill_reopen":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId, ImcPermItemEnum.IMC_REOPEN);
                    break;
                // Any other operation key passes without a permission check.
                default:
                    break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 默认全选所有行
        selectAllRows();
    }

    private void selectAllRows() {
        EntryGrid grid = this.getControl("entryentity");
        DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity("entryentity");
        int size = entryentity.size();
        // Builds the index list of all rows; for three rows it is {0, 1, 2}.
        int[] rows = new int[size];
        for (int i = 0; i < size; i++) {
            rows[i] = i;
        }
        grid.selectRows(rows, 0);
    }
}
