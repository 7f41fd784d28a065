/*
 * Dialog that runs a status sync for the invoice list passed in the invoices custom parameter.
 * With download channel "2", each invoice goes through the RPA query using the issue account; any
 * other channel uses the Leqi query. Per-invoice results are totalled into counts and an HTML
 * failure message. The parent list is refreshed, and the totals are returned to the parent before
 * the dialog closes.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.imc.sim.formplugin.issuing.helper.DataSyncHelper;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 勾选结果同步
 */
public class InvoiceStatusSyncPlugin extends AbstractFormPlugin {
    /**
     * Key of the list control in the parent view, refreshed and cleared after syncing.
     */
    public static final String BILLLISTID = "billlistap";


    /**
     * 参数赋值  取参 赋值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taxNo = (String) formShowParameter.getCustomParam("taxNo");
        // taxNo and the issueaccount field key go to DataSyncHelper.setAccount when the dialog
        // opens.
        DataSyncHelper.setAccount(this, taxNo, "issueaccount");
    }

    /**
     * 控制是否可见
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Channel "2" shows the account field; any other value hides it. Only the first entry of
        // the change set is read.
        if ("downloadchannel".equals(name)) {
            Object newValue = changeSet[0].getNewValue();
            boolean isRpa = "2".equals(newValue);
            this.getView().setVisible(isRpa, "issueaccount");
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // Listeners are added for both buttons, but click only acts on confirm_sync.
        this.addClickListeners(new String[]{"confirm_sync"});
        this.addClickListeners(new String[]{"cancel"});
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased before comparing, so the button key matches regardless of case.
        String key = c.getKey().toLowerCase();
        if ("confirm_sync".equals(key)) {

            String downloadChannel = (String) getModel().getValue("downloadchannel");
            Map<String, Object> params;
            if ("2".equals(downloadChannel)) {
                String account = (String) getModel().getValue("issueaccount");
                // An empty account on the RPA channel stops with an error. The dialog stays open
                // and nothing is synced.
                if (StringUtils.isEmpty(account)){
                    this.getView().showErrorNotification(ResManager.loadKDString("“电子税局账号”不能为空。",
                            "InvoiceStatusSyncPlugin_0", "imc-sim-formplugin"));
                    return;
                }
                params = queryRedInfoPre(true);
            } else {
                params = queryRedInfoPre(false);
            }
            // Totals are returned to the parent before the dialog closes.
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }


    /**
     * 勾选状态同步
     */
    private Map<String, Object> queryRedInfoPre(boolean isRpa) {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在同步，请稍候。",
                "InvoiceStatusSyncPlugin_1", "imc-sim-formplugin")));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taxNo = (String) formShowParameter.getCustomParam("taxNo");
        JSONArray invoicesArr = (JSONArray) formShowParameter.getCustomParam("invoices");
        int totalNum = invoicesArr.size();
        int successNum = 0;
        int failNum;
        StringBuilder failMsg = new StringBuilder();
        // Invoices are synced one by one in list order on this thread.
        for (int i = 0; i < totalNum; i++) {
            JSONObject resultJson = queryRedInfoPreRpa(invoicesArr.getJSONObject(i), taxNo, isRpa);
            // successNum adds up the success values, and failNum is total minus that sum. For
            // example, results 1, 0, 1 give successNum 2 and failNum 1.
            int success = resultJson.getIntValue("success");
            if (0 == success) {
                String invoiceNo = invoicesArr.getJSONObject(i).getString("invoiceno");
                // Invoice number and failure text are HTML-escaped because errorMsg is later set
                // as HTML content.
                failMsg.append("<br>").append(String.format(ResManager.loadKDString("发票号码%1$s:%2$s",
                        "InvoiceStatusSyncPlugin_3", "imc-sim-formplugin"), StringEscapeUtils.escapeHtml4(invoiceNo),
                        StringEscapeUtils.escapeHtml4(resultJson.getString("failMsg")))).append("</br>");
            }
            successNum += success;
        }
        failNum = totalNum - successNum;
        BillList billList = this.getView().getParentView().getControl(BILLLISTID);
        billList.refresh();
        billList.clearSelection();
        Map<String, Object> params = new HashMap<>(1);
        params.put("totalNum", totalNum);
        params.put("successNum", successNum);
        params.put("failNum", failNum);
        params.put("errorMsg", failMsg.toString());
        return params;


    }

    private JSONObject queryRedInfoPreRpa(JSONObject jsonObject, String taxNo, boolean isRpa) {
        //开票方纳税人识别号
        String sellerTaxNo = jsonObject.getString("salertaxno");
        //购买方纳税人识别号
        String buyerTaxNo = jsonObject.getString("buyertaxno");
        // Applicant is "1" when the dialog's taxNo equals the seller tax number, ignoring case,
        // and "2" otherwise.
        String applicant = taxNo.equalsIgnoreCase(sellerTaxNo) ? "1" : "2";
        //电子税务账号
        String account = (String) getModel().getValue("issueaccount");
        //发票代码
        String invoiceCode = jsonObject.getString("invoicecode");
        //发票号码
        String invoiceNo = jsonObject.getString("invoiceno");
        //发票类型
        String invoiceType = jsonObject.getString("invoicetype");
        //发票日期
        String invoiceDate = jsonObject.getString("issuetime");
        //发票id
        Object invoiceId = jsonObject.get("id");
        if (isRpa) {
            return DataSyncHelper.queryRedInfoPreRpa(applicant, sellerTaxNo, buyerTaxNo, account, invoiceCode,
                    invoiceNo, invoiceType, invoiceDate, invoiceId);
        } else {
            return DataSyncHelper.queryRedInfoPreLeqi(applicant, sellerTaxNo, buyerTaxNo, invoiceCode,
                    invoiceNo, invoiceType, invoiceDate, invoiceId);
        }

    }
}
