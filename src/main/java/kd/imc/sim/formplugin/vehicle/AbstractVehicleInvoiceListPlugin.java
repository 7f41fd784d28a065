/*
 * Shared base for the vehicle invoice list plugins. It reads the ticked rows of billlistap and
 * loads the matching sim_vatinvoice_vehicles records, returning an empty array when nothing is
 * ticked.
 */
package kd.imc.sim.formplugin.vehicle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 机动车发票列表（已开、待开）公共基类
 */
public abstract class AbstractVehicleInvoiceListPlugin extends AbstractListPlugin {

    public static final String VEHICLE_ENTITY = "sim_vatinvoice_vehicles";

    public static final String BILL_LIST = "billlistap";

    /**
     * 列表勾选行对应的机动车发票（全部字段）
     */
    public DynamicObject[] getSelectedVehicleInvoices() {
        BillList billList = getView().getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return new DynamicObject[0];
        }
        // All properties are loaded, so callers can read any field. The records come fresh from
        // storage, filtered by the rows' primary keys.
        return BusinessDataServiceHelper.load(VEHICLE_ENTITY, PropertieUtil.getAllPropertiesSplitByComma(VEHICLE_ENTITY, true),
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
    }
}
