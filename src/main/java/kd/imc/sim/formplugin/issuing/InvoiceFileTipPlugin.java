/*
 * Backs a dialog that a parent form opens with custom params: invoice ids, invoices that can be
 * sent, and invoice numbers missing OFD, PDF or XML files. afterCreateNewData fills the general
 * tip and a per-file-type list of missing files. The two buttons hand the same params map back to
 * the parent with a "way" entry naming the chosen path, then close the dialog. "downloadandpush"
 * first asks AllEleServiceHelper whether a login is needed and stays open if so. "continuepush"
 * stays open when there is nothing to send.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;

public class InvoiceFileTipPlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(InvoiceFileTipPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // "toolbarap" is registered too, but its clicks reach the default branch and do nothing.
        this.addItemClickListeners(new String[]{"cancel", "downloadandpush", "continuepush",
            "toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        switch (itemKey) {
            case "downloadandpush": {
                // allInvoice is read as a JSONArray of invoice ids, used for the "in" filter.
                JSONArray allInvoice = (JSONArray) params.get("allInvoice");
                String fields = String.join(",", "salertaxno");
                DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", fields,
                    new QFilter("id", "in", allInvoice.toArray()).toArray());
                // None of the ids matched an invoice, so the dialog stays open with an error.
                if (invoices.length == 0) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("未查询到发票信息", "InvoiceFileTipPlugin_0", "imc-sim-formplugin"));
                    return;
                }
                // The login check uses only the seller tax number of the first loaded invoice.
                String sellerTaxNo = invoices[0].getString("salertaxno");
                HashMap<String, Object> param = Maps.newHashMap();
                param.put("salertaxno", sellerTaxNo);
                boolean isNeedlogin = AllEleServiceHelper.isNeedLogin(this, param);
                LOGGER.info("是否进行了登录" + isNeedlogin);
                // When a login is needed the handler returns without sending data back, so the
                // dialog remains open.
                if (isNeedlogin) {
                    return;
                }
                // The parent receives the original params plus "way", telling it which path the
                // user chose.
                params.put("way", "downloadandpush");
                getView().returnDataToParent(params);
                getView().close();
                break;
            }
            case "continuepush": {
                JSONArray canSendInvoice = (JSONArray) params.get("canSendInvoice");
                // An empty canSendInvoice array shows the tip and keeps the dialog open.
                if (canSendInvoice.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("所选数电发票OFD格式的版式文件都缺失，请下载后推送。",
                        "InvoiceFileTipPlugin_2", "imc-sim-formplugin"));
                    return;
                }
                params.put("way", "continuepush");
                getView().returnDataToParent(params);
                getView().close();
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String tip = ResManager.loadKDString(
            "勾选发票缺失一部分文件，需要先登录电子税局，下载发票文件，如不登录，仅支持推送已有的发票文件。",
            "InvoiceFileTipPlugin_3", "imc-sim-formplugin");

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // These params are cast to String; a missing key gives null, which isNotEmpty skips.
        String noFile = (String) params.get("noFile");
        String noPdf = (String) params.get("noPdf");
        String noXml = (String) params.get("noXml");
        getModel().setValue("tip", tip);
        StringBuilder tipBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(noFile)) {
            tipBuilder.append(ResManager.loadKDString("缺失OFD文件发票号码：", "InvoiceFileTipPlugin_4",
                "imc-sim-formplugin")).append(noFile).append(System.lineSeparator());
        }
        if (StringUtils.isNotEmpty(noPdf)) {
            tipBuilder.append(ResManager.loadKDString("缺失PDF文件发票号码：", "InvoiceFileTipPlugin_5",
                "imc-sim-formplugin")).append(noPdf).append(System.lineSeparator());
        }
        if (StringUtils.isNotEmpty(noXml)) {
            tipBuilder.append(ResManager.loadKDString("缺失XML文件发票号码：", "InvoiceFileTipPlugin_6",
                "imc-sim-formplugin")).append(noXml).append(System.lineSeparator());
        }
        // checkmessage is set only when at least one file type is missing. Example: only
        // noPdf="123" gives a single line with the PDF label, "123" and a line separator.
        if (tipBuilder.length() > 0) {
            getModel().setValue("checkmessage", tipBuilder.toString());
        }
    }

}
