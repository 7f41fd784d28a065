/*
 * Drives a dialog that lists the vehicle invoices chosen for red-letter reversal, totals their tax
 * and amount, and on OK returns to the parent form the parameters for a red confirmation bill. The
 * ids arrive as the "keys" custom parameter. afterCreateNewData filters the embedded list to them
 * and fills the summary, red-reason and account fields. beforeBindData selects every row, and the
 * click handler reads the selection back. Only the first selected invoice supplies the
 * organization, type and original-invoice data that are returned.
 */
package kd.imc.sim.formplugin.vehicle;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

public class VehicleInvoiceBatchRedPlugin extends AbstractListPlugin {

    private  static Log LOGGER = LogFactory.getLog(VehicleInvoiceBatchRedPlugin.class);
    /**
     * The summary text is loaded once per plugin instance and filled with count, total tax and
     * total amount, in that order.
     */
    private String  summaryFormat = ResManager.loadKDString("总计：\u0020开票份数%1$s份，合计税额%2$s元，价税合计%3$s元",
                "VehicleInvoiceBatchRedPlugin_3", "imc-sim-formplugin");

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject args) {
        //设置列表数据
        BillList billList = getView().getControl("billlistap");
        // The list is limited to exactly the ids passed by the opener, and refreshData reloads it
        // under that filter.
        List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("keys");
        //设置过滤条件
        QFilter qFilter = new QFilter("id", "in", ids);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(qFilter);
        billList.setFilterParameter(fp);
        billList.refreshData();
        // 合计
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        DynamicObject[] vehicles = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
        // With no records loaded the method logs and returns early, leaving the summary,
        // red-reason and account fields unset.
        if(vehicles.length == 0){
            LOGGER.info("vehiclesSize:" + 0);
            return;
        }
        for (DynamicObject invoice: vehicles) {
            totalTax = totalTax.add(invoice.getBigDecimal("totaltax"));
            totalAmount = totalAmount.add(invoice.getBigDecimal("totalamount"));
        }
        Label titleLabel = getView().getControl("allaccount");
        // Tax and amount sums are shown at two decimals, and the count is the number of records
        // actually loaded.
        titleLabel.setText(String.format(summaryFormat,vehicles.length, totalTax.setScale(2,0), totalAmount.setScale(2,0)));
        //redreason
        String invoiceType = vehicles[0].getString("invoicetype");
        // Used-car invoices get a red-reason dropdown limited to two choices, invoice error and
        // sales return, mapping each description to its code.
        if(InvoiceUtils.isUsedCarInvoice(invoiceType)){
            HashMap<String, String> map = new HashMap<>();
            map.put(RedConfirmBillRedReasonEnum.INVOICE_ERR.getDesc(),RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode());
            map.put(RedConfirmBillRedReasonEnum.SALES_RETURN.getDesc(),RedConfirmBillRedReasonEnum.SALES_RETURN.getCode());
            ViewUtil.setDropDownViewData(this, "redreason", map);
        }
        // For vehicle and used-car types, the seller tax number is looked up from the first
        // record's organization and used to fill the account selector.
        if(InvoiceUtils.isVehicleInvoice(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType)){
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(vehicles[0].get("orgid")));
            SelectDeviceUtil.setAccount(this, saleInfo.getSaleTaxNo(), "", "", invoiceType);
        }
    }

    @Override
    public void beforeBindData(EventObject e)  {
        BillList billList = getView().getControl("billlistap");
        // Every row is preselected before binding, so OK acts on all listed invoices unless the
        // user deselects some.
        billList.selectAllRows();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if(source.getKey().equals("btnok")){
            // If confirmRed throws, on an empty selection or a failed permission check, the close
            // call is skipped and the dialog stays open.
            confirmRed();
            getView().close();
        }
    }

    private void confirmRed(){
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // An empty selection is rejected before any loading. A non-empty one is loaded in full,
        // and the first record's organization is checked for the red-flush right.
        if (rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一条数据。",
                    "VehicleInvoiceBatchRedPlugin_4", "imc-sim-formplugin"));
        }
        DynamicObject[] vehicles = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
        PermissionHelper.checkPermission("sim", "sim_vatinvoice_vehicles",
                DynamicObjectUtil.getDynamicObjectLongValue(vehicles[0].get("orgid")), ImcPermItemEnum.SIM_RED);

        String  invoiceType =  vehicles[0].getString("invoicetype");
        // Used-car invoices return a string-valued map describing the original invoice with the
        // paper used-car red type. Any other type returns a smaller map with the normal digital
        // vehicle type.
        if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            DynamicObject vehicle = vehicles[0];
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(0);
            // 根据组织判断权限
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(vehicle.get("orgid"));
            // Creating a red confirmation bill also needs the new-item right in the same
            // organization.
            PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", orgId, ImcPermItemEnum.ITEM_NEW);

            String issueWay = vehicle.getString("issueway");
            // Issue way "1" gives applicant "1" with entered identity "1"; any other value,
            // including null, gives applicant "2" with identity "0".
            if("1".equals(issueWay)){
                returnData.put("applicant", "1");
                returnData.put("enteridentity", "1");
            }else {
                returnData.put("applicant", "2");
                returnData.put("enteridentity", "0");
            }
            // 原发票信息
            String invoiceCode = vehicle.getString("invoicecode");
            String invoiceNo = vehicle.getString("invoiceno");
            String alleTaxInvoiceNo = vehicle.getString("alletaxinvoiceno");
            returnData.put("originalinvoicecode", invoiceCode);
            returnData.put("originalinvoiceno", invoiceNo);
            returnData.put("originaletaxinvoiceno", alleTaxInvoiceNo);
            returnData.put("org", String.valueOf(orgId));
            returnData.put("invoicetype", InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode());
            returnData.put("originalinvoicetype", vehicle.getString("invoicetype"));
            // Null red reason and account become empty strings here, whereas the other branch
            // passes the raw model values.
            returnData.put("redreason", getModel().getValue("redreason") == null ? "" : getModel().getValue("redreason").toString());
            returnData.put("account", getModel().getValue("account") == null ? "" : getModel().getValue("account").toString());
            returnData.put("billKey", "sim_vatinvoice_vehicles");
            returnData.put("status", "D");
            returnData.put("id", vehicle.getPkValue().toString());
            getView().returnDataToParent(returnData);
        }else{
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(vehicles[0].get("orgid"));
            PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", orgId, ImcPermItemEnum.ITEM_NEW);
            Map<String, Object> map = new HashMap<String, Object>(4);
            map.put("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            map.put("org", String.valueOf(orgId));
            map.put("invoicetype", InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode());
            // Only the first selected invoice's id is returned, even when more rows are selected.
            map.put("id", String.valueOf(vehicles[0].getPkValue()));
            map.put("redreason", getModel().getValue("redreason"));
            map.put("account", getModel().getValue("account"));
            map.put("billKey", "sim_vatinvoice_vehicles");
            getView().returnDataToParent(map);
        }
    }

}
