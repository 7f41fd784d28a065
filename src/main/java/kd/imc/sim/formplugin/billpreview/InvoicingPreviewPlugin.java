/*
 * Shows invoice previews for a shared link, identified by the "key" custom parameter.
 * afterCreateNewData loads every preview record for that key and checks the first record for
 * expiry and a password; once it passes, initPlgin adds one grid row per record and caches that
 * record's BillPreviewData list under "Bill"+row. Two page-cache entries hold the position:
 * "CurrentRow" is the selected grid row and "invoiceIndex" is the bill within that row. Row clicks
 * reset invoiceIndex to 0, and the prev/next buttons move it. refreshBill loads a preview form
 * into a container. click and refreshBill need initPlgin to have filled the cache first.
 */
package kd.imc.sim.formplugin.billpreview;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.billpreview.BillPreviewData;

/**
 *开票预览
 */
public class InvoicingPreviewPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Row clicks on the grid change which record is previewed, and the two buttons step through
     * the bills inside that record.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        addClickListeners("btn_pre","btn_next");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Any failure reading or parsing the cached state, such as a missing "CurrentRow" entry
        // before initPlgin has run, lands in the catch and is reported as an expired page.
        try {
            //获取当前行数
            int currentRow = Integer.parseInt(this.getView().getPageCache().get("CurrentRow"));
            //获取当前行内容
            List<BillPreviewData> datasList = JSON.parseArray(this.getPageCache().get("Bill"+currentRow), BillPreviewData.class);
            int num = datasList.size();
            //获取当前票据序号
            int invoiceIndex = Integer.parseInt(this.getView().getPageCache().get("invoiceIndex"));
            // With only one bill in the row there is nothing to step through, so both buttons
            // return silently without a tip.
            if (num== 1) {
                return;
            }
            switch (control.getKey()) {
                case "btn_pre":
                    if (invoiceIndex == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("已是第一张。", "InvoicingPreviewPlugin_0", "imc-sim-formplugin"));
                        return;
                    }
                    // refreshBill re-reads the current row from the cache but does not read
                    // invoiceIndex itself.
                    this.getPageCache().put("invoiceIndex", String.valueOf(invoiceIndex-1));
                    refreshBill();
                    break;
                case "btn_next":
                    // The index is zero-based: with num 3 and invoiceIndex 2, 2+1 >= 3 shows the
                    // last-bill tip and the index stays at 2.
                    if (invoiceIndex+1 >= num) {
                        this.getView().showTipNotification(ResManager.loadKDString("已是最后一张。", "InvoicingPreviewPlugin_1", "imc-sim-formplugin"));
                        return;
                    }
                    this.getPageCache().put("invoiceIndex", String.valueOf(invoiceIndex+1));
                    refreshBill();
                    break;
                default:
                    break;
            }
        } catch (Exception e){
            this.getView().showErrorNotification(ResManager.loadKDString("页面已过期，请刷新页面。", "InvoicingPreviewPlugin_2", "imc-sim-formplugin"));
        }
    }
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("entryentity".equals(key)) {
            int currentRow = evt.getRow();
            // Selecting a row always restarts at the first bill of that row's list.
            this.getPageCache().put("CurrentRow", String.valueOf(currentRow));
            this.getPageCache().put("invoiceIndex", "0");
            refreshBill();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String key = (String) this.getView().getFormShowParameter().getCustomParam("key");
        // All preview records sharing the originbillseq given by the "key" parameter are loaded,
        // and each one later becomes one grid row.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_invoice_preview_data", PropertieUtil.getAllPropertiesSplitByComma("sim_invoice_preview_data")
                ,new QFilter("originbillseq","=",key).toArray());
        if(dynamicObjects.length==0){
            this.getView().showErrorNotification(ResManager.loadKDString("“地址”错误或“链接”已过期。","InvoicingPreviewPlugin_3","imc-sim-formplugin"));
            return;
        }
        // Only the first record's expiretime is checked. When the difference against now is
        // positive, every record for the key is deleted and nothing is shown.
        if(DateUtils.timeDifference(dynamicObjects[0].getDate("expiretime"),new Date())>0){
            DeleteServiceHelper.delete("sim_invoice_preview_data", new QFilter("originbillseq", "=", key).toArray());
            this.getView().showErrorNotification(ResManager.loadKDString("链接已过期。","InvoicingPreviewPlugin_4","imc-sim-formplugin"));
            return;
        }
        // The first record's password decides for the whole set. An empty value shows the bills at
        // once; otherwise the sim_enter_password dialog opens with the stored value, and
        // closedCallBack finishes the loading.
        if(dynamicObjects[0].getString("password").isEmpty()) {
            initPlgin(dynamicObjects);
        }
        else{
            Map<String,Object> customParams = Maps.newHashMapWithExpectedSize(0);
            customParams.put("password",dynamicObjects[0].getString("password"));
            ViewUtil.openDialog(this,customParams,"sim_enter_password","sim_enter_password");
        }
    }

    private void initPlgin(DynamicObject[] dynamicObjects){
        // The loop index i is both the grid row index and the cache suffix, so grid row n maps to
        // cache entry "Bill"+n. This relies on the grid starting empty.
        for(int i=0;i<dynamicObjects.length;i++){
            List<BillPreviewData> datasList = JSON.parseArray(dynamicObjects[i].getString("jsonstring_tag"),BillPreviewData.class);
            setEntryEntity(dynamicObjects[i],i);
            this.getPageCache().put("Bill"+i, SerializationUtils.toJsonString(datasList));
        }
        this.getPageCache().put("CurrentRow", "0");
        this.getPageCache().put("invoiceIndex", "0");
        refreshBill();
    }

    private void setEntryEntity(DynamicObject dynamicObject,int billIndex){
        IDataModel modelDetail = this.getView().getControl("entryentity").getModel();
        // createNewEntryRow appends a row, so billIndex must equal the row count before the call
        // for the following setValue calls to land on that new row.
        modelDetail.createNewEntryRow("entryentity");
        modelDetail.setValue("bill_amount",dynamicObject.get("amount"),billIndex);
        modelDetail.setValue("bill_tax",dynamicObject.get("totaltax"),billIndex);
        modelDetail.setValue("bill_total",dynamicObject.get("totalamount"),billIndex);
        modelDetail.setValue("bill_number",dynamicObject.get("billno"),billIndex);
    }

    /**
     * 刷新票据信息
     */
    private void refreshBill() {
        try {
            int currentRow = Integer.parseInt(this.getPageCache().get("CurrentRow"));
            // Only the first bill of the row picks the form. An invoicetype containing "xdp" loads
            // sim_preview_ele, and anything else loads sim_preview_sk. An empty list throws and
            // ends in the expired-page error.
            List<BillPreviewData> datasList = JSON.parseArray(this.getPageCache().get("Bill"+currentRow), BillPreviewData.class);
            // 创建需要动态加载的页面参数
            FormShowParameter showParameter = new FormShowParameter();
            // 设置页面在容器中打开
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // 设置要加载页面的容器主键
            showParameter.getOpenStyle().setTargetKey("flexpanelap21");
            // 设置需要加载页面的ID
            if(datasList.get(0).getInvoicetype().contains("xdp")){
                showParameter.setFormId("sim_preview_ele");
            }
            else{
                showParameter.setFormId("sim_preview_sk");
            }
            // Each call replaces whatever form is currently shown in container flexpanelap21.
            this.getView().showForm(showParameter);

        } catch (Exception e){
            this.getView().showErrorNotification(ResManager.loadKDString("页面已过期，请刷新页面。", "InvoicingPreviewPlugin_2", "imc-sim-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if("sim_enter_password".equals(closedCallBackEvent.getActionId())){
            // A null return means the dialog closed without an answer, so nothing is loaded.
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            boolean returnData = (Boolean) closedCallBackEvent.getReturnData();
            if(returnData) {
                String key = (String) this.getView().getFormShowParameter().getCustomParam("key");
                // The records are loaded again because the array from afterCreateNewData was
                // local. The expiry check is not repeated here.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_invoice_preview_data", PropertieUtil.getAllPropertiesSplitByComma("sim_invoice_preview_data")
                        , new QFilter("originbillseq", "=", key).toArray());
                initPlgin(dynamicObjects);
            }

        }
    }
}
