/*
 * Runs the dialog that issues a batch of pending vehicle invoices. On creation it reads the first
 * pending record to cache its organization and to choose between a digital-account dropdown and a
 * device selector. It also shows a count and money summary. Pressing OK checks the invoicing
 * permission against the cached organization and issues the whole batch through
 * BatchInvoiceControl. The page-cache "orgid" written in afterCreateNewData is read by both the
 * click handler and getOrderBy, so both depend on creation having run first.
 */
package kd.imc.sim.formplugin.vehicle;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.invoicebatch.AbstractBatchDialogPlugin;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

import org.apache.commons.lang3.tuple.Pair;

public class VehicleInvoiceBatchPlugin extends AbstractBatchDialogPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if(source.getKey().equals("btnok")){
            // The org id comes from the page cache filled in afterCreateNewData; if it is absent,
            // Long.parseLong throws before any permission check.
            PermissionHelper.checkPermission("sim", "sim_vehicles_wait",
                    Long.parseLong(getPageCache().get("orgid")), ImcPermItemEnum.IMC_SIM_INVOICE);
            issueInvoice();
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        getView().setVisible(Boolean.FALSE,"customcontrolap");
        // Only the first selected id is inspected, and its organization and invoice type decide
        // the settings for the entire batch.
        Object firstId = getIssueIds()[0];
        DynamicObject waitDynamic = BusinessDataServiceHelper.loadSingle(firstId, EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
        getPageCache().put("orgid",String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(waitDynamic.get("orgid"))));

        String invoiceType = waitDynamic.getString("invoicetype");
        // Fully digital vehicle invoices and used-car invoices pick a digital account; every other
        // type picks a tax device.
        if(InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType)){
            initAccountListAndSetDefault(waitDynamic);
        }else{
            setJqbh(waitDynamic);
        }

        setTotalCount();
        setListFilter();
    }

    private void initAccountListAndSetDefault(DynamicObject waitDynamic) {
        getView().setVisible(Boolean.TRUE,"account");
        getView().setVisible(Boolean.FALSE,"jqbh");
        //账号设置默认值
        String account = waitDynamic.getString("account");
        String salerTaxNo = waitDynamic.getString("salertaxno");
        // 二手车发票取开票方税号
        if(InvoiceUtils.isUsedCarInvoice(waitDynamic.getString("invoicetype"))){
            salerTaxNo = waitDynamic.getString("issuetaxno");
        }
        // The account dropdown is filled from the accounts tied to that tax number, then
        // preselected with the record's own account value.
        DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
        Pair<String,Map<String,String>> accountList= AllEleAuthHelper.getAccountList(accountObj,true);
        ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
        getModel().setValue("account",account);
    }

    private void setJqbh(DynamicObject waitDynamic) {
        getView().setVisible(Boolean.TRUE,"jqbh");
        getView().setVisible(Boolean.FALSE,"account");
        //设备号设置默认值
        String jqbh = waitDynamic.getString("jqbh");
        getModel().setValue("jqbh",jqbh);
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(waitDynamic.get("orgid"));
        // When the record yields 0 for its organization, the current request's organization is
        // used for the default-device lookup instead.
        orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
        EquipmentUtil.bindDefaultDev(this, "jqbh", orgId, EquipmentUtil.getDefaultDevNoByOrg(orgId));
    }

    private void setTotalCount() {
        // 选择要查询的字段
        String needField = String.join(",",
                "totalamount",
                "totaltax",
                "invoiceamount"
        );

        // The count shown is the number of ids passed in, while the sums cover only the rows the
        // query actually returns.
        Object[] listIds = getIssueIds();
        QFilter filter = new QFilter("id", "in", listIds);
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal taxtAmount = BigDecimal.ZERO;

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "sim_vatinvoice_vehicles", needField, filter.toArray(), "id")) {
            if (ds != null) {
                for (Row data : ds) {
                    // Amounts are summed unrounded and rounded half-up to two decimals only when
                    // formatted. For example, 100.005 plus 50.000 totals 150.005 and displays as
                    // 150.01.
                    totalAmount = totalAmount.add(data.getBigDecimal("totalamount"));
                    taxtAmount = taxtAmount.add(data.getBigDecimal("totaltax"));
                }
            }
        }

        String sumMess = String.format(ResManager.loadKDString("总计：开票份数 %1$s 份，价税合计 %2$s 元，税额 %3$s 元。",
                "VehicleInvoiceBatchPlugin_3", "imc-sim-formplugin"),
                listIds.length, totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP),
                taxtAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
        getModel().setValue("labelap", sumMess);
    }

    @Override
    public String getOrderBy() {
        //排序条件优先按照拆单排序的设置来，如果没有设置则按照单据编号排序
        DynamicObject issueInvSetting = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache("bdm_issue_inv_setting",
                new QFilter("org","=",Long.parseLong(getPageCache().get("orgid"))).toArray());
        // Without a setting for the org the result stays bill number. Otherwise the setting is
        // mapped: "batchbelong" sorts by batch number, "splitorder" by bill number, and any other
        // value is used as the sort field itself.
        String orderBy = "billno";
        if(null != issueInvSetting){
            orderBy = issueInvSetting.getString("issueinvoiceorder");
        }
        switch (orderBy) {
            case "batchbelong":
                orderBy = "batchno";
                break;
            case "splitorder":
                orderBy = "billno";
                break;
            default:
                break;
        }
        return orderBy;
    }

    private void issueInvoice(){
        try{
            // The invoice type comes from the first record, so the whole batch is checked against
            // that one type.
            DynamicObject[] batchList = getDynamicObjects("sim_vatinvoice_vehicles");
            String invoiceType = batchList[0].getString("invoicetype");
            String devNo = (String) getModel().getValue("jqbh");
            String account = (String) getModel().getValue("account");
            // Non-digital types require a device number, while digital and used-car types require
            // an account. A missing value shows a notification and returns before the loading mask
            // appears.
            if(!InvoiceUtils.isAllEVehicleInv(invoiceType) && !InvoiceUtils.isUsedCarInvoice(invoiceType)){
                if(StringUtils.isBlank(devNo)){
                    getView().showErrorNotification(ResManager.loadKDString("请选中一个设备",
                            "VehicleInvoiceBatchPlugin_1", "imc-sim-formplugin"));
                    return;
                }
            }else{
                if(StringUtils.isBlank(account)){
                    getView().showErrorNotification(ResManager.loadKDString("请选择一个数电账号。",
                            "VehicleInvoiceBatchPlugin_4", "imc-sim-formplugin"));
                    return;
                }
            }
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在开票中",
                    "VehicleInvoiceBatchPlugin_2", "imc-sim-formplugin")));
            // Both device number and account are passed on whatever the type, though only one of
            // them was checked above.
            BatchInvoiceControl.doBatchVehicleInvoice(devNo,account,batchList);
            // On success the parent receives "success" and the dialog closes. On any exception the
            // error is shown and the dialog stays open. The loading mask is hidden either way.
            getView().returnDataToParent("success");
            getView().close();
        }catch (MsgException e){
            getView().showErrorNotification(e.getErrorMsg());
        }catch (Exception e){
            getView().showErrorNotification(e.getMessage());
        }finally {
            getView().hideLoading();
        }
    }

}
