/*
 * Fills a dialog with one invoice's details and shows a QR code whose link opens a mobile delivery
 * page for that invoice. The caller passes invoiceId, and optionally invoiceForm, as custom show
 * parameters. The invoice is loaded by id from that entity, which defaults to sim_vatinvoice, and
 * is copied into the form model. Its orderno and entity name are then put into the link. The link
 * starts from the current client context path unless a well-formed qrCode/baseUrl config value
 * replaces it.
 */
package kd.imc.sim.formplugin.issuing.invoice;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.QRCode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ModelUtil;

import org.apache.commons.lang3.StringUtils;

public class InvoiceQrSendFormPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(InvoiceQrSendFormPlugin.class);
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // The cast expects the id to be passed as a Long.
        Long invoiceId = (Long) this.getView().getFormShowParameter().getCustomParam("invoiceId");
        String invoiceForm = (String)this.getView().getFormShowParameter().getCustomParam("invoiceForm");
        // Without an id the form stays empty and no QR code URL is set.
        if (invoiceId == null) {
            return;
        }
        if (StringUtils.isBlank(invoiceForm)) {
            invoiceForm = "sim_vatinvoice";
        }
        // A missing record raises a business exception shown to the user instead of a QR code that
        // points at nothing.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, invoiceForm);
        if (null == invoice) {
            throw new KDBizException(String
                .format(ResManager.loadKDString("未查询到待交付的发票信息[%s]", "InvoiceQrSendFormPlugin_0", "imc-sim-formplugin"), invoiceId));
        }
        // 单据详情赋值
        ModelUtil.setModelValueFromDynamicObject(invoice, this);

        // 二维码
        RequestContext context = RequestContext.get();
        // 无任何配置的情况下，默认取当前域名
        String baseUrl = context.getClientFullContextPath();
        // 有其他配置的情况下，取配置参数
        String configBaseUrl = ImcConfigUtil.getValue("qrCode", "baseUrl");
        if (StringUtils.isNotBlank(configBaseUrl)) {
            try {
                // The URL constructor serves only as a format check; a malformed configured value
                // is ignored and the context path stays in use.
                new URL(configBaseUrl);
                baseUrl = configBaseUrl;
            } catch (MalformedURLException ignored) {}
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        QRCode qrCode = this.getControl("qrcode");
        String csrfToken = SessionManager.getCSRFTokenValue(context.getGlobalSessionId());
        // The link carries a Guest user id, the session's CSRF token as kd_cs_ticket and the
        // account id; the keys orderNo and invoiceForm match what InvoiceQrSendMobileFormPlugin
        // reads to find the invoice.
        String url = baseUrl + "mobile.html?userId=Guest&form=sim_inv_mob_qrcode_send&kd_cs_ticket="
                + csrfToken + "&accountId="
                + context.getAccountId() + "&orderNo=" + invoice.getString("orderno") + "&invoiceForm="
                + invoice.getDataEntityType().getName();
        qrCode.setUrl(url);
        if (LOGGER.isInfoEnabled()) {
            // 日志中隐藏会话令牌
            LOGGER.info("qrCodeUrl:{}", StringUtils.isEmpty(csrfToken) ? url : url.replace(csrfToken, "******"));
        }
    }

}
