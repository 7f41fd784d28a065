/*
 * Mobile page that finds an invoice by the orderNo custom parameter within the invoiceForm entity,
 * which defaults to sim_vatinvoice. It copies the invoice's fields into the page model and lets
 * the user fetch its three files. Each download button's key, without its _btn suffix, names the
 * model field that holds that file's address. Relative addresses become attachment download URLs
 * carrying the session CSRF token. The qrCode/type config then chooses between opening the URL
 * directly and handing it to the filedownload HTML control.
 */
package kd.imc.sim.formplugin.issuing.invoice.mobile;

import com.google.common.collect.ImmutableSet;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.invoice.InvoiceQrSendFormPlugin;

public class InvoiceQrSendMobileFormPlugin extends AbstractMobFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(InvoiceQrSendFormPlugin.class);

    /**
     * Both registerListener and click use this set, so a new download button must be added here
     * and must have a model field named by its key prefix.
     */
    public static final ImmutableSet<String> BUTTON_KEY  = new ImmutableSet.Builder<String>().add("fileurl_btn")
                                                                .add("pdffileurl_btn").add("xmlfileurl_btn").build();

    @Override
    public void registerListener(EventObject e) {
        for (String key : BUTTON_KEY) {
            addClickListeners(key);
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject invoice = getInvoice();
        // If no invoice matches, a tip shows for 2000 ms and the page stays empty instead of
        // failing.
        if (invoice == null) {
            getView().showTipNotification(ResManager.loadKDString("交付“发票”不存在。", "InvoiceSendAndPrintMobileFormPlugin_0",
                    "imc-sim-formplugin"), 2000);
            return;
        }
        // 单据详情赋值
        ModelUtil.setModelValueFromDynamicObject(invoice, this);
    }
    
    private DynamicObject getInvoice() {
        String orderNo = (String)this.getView().getFormShowParameter().getCustomParam("orderNo");
        String formId = (String)this.getView().getFormShowParameter().getCustomParam("invoiceForm");
        if (StringUtils.isBlank(formId)) {
            formId = "sim_vatinvoice";
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("qrCode交付的流水号是:{}", orderNo);
        }
        // Loads every property of the entity so that ModelUtil can fill all matching page fields,
        // filtering on orderno alone.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(formId,
                PropertieUtil.getAllPropertiesSplitByComma(formId), new QFilter("orderno", "=", orderNo).toArray());
        return invoice;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if (BUTTON_KEY.contains(control.getKey())) {
            // 下载相应类型的文件
            String fileKey = control.getKey().split("_")[0];
            downloadFile((String)this.getModel().getValue(fileKey));
        }
    }

    private void downloadFile(String fileUrl) {
        // Values that already start with http are used as they are; anything else is treated as an
        // attachment path.
        if (!fileUrl.startsWith("http")) {
            // 需要拼接成完整的url地址
            fileUrl = UrlService.getAttachmentDownloadUrl(fileUrl) + "&kd_cs_ticket="
                    + SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        }
        // 根据配置决定直接打开文件地址或跳转到下载页
        if ("1".equals(ImcConfigUtil.getValue("qrCode", "type"))) {
            // 直接在新窗口打开
            this.getView().openUrl(fileUrl);
        } else {
            // Any config value other than 1, including none, binds the address to the filedownload
            // HTML control with a success code and a download event key.
            Map<String, Object> param = new HashMap<>(4);
            param.put("errCode", "0000");
            param.put("eventKey", "download");
            param.put("url", fileUrl);
            //跳转到下载页
            ViewUtil.bindDataToHtml(this, param, "filedownload");
        }
    }

}
