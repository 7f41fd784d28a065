/*
 * Shows one invoice inside a host form, looking it up from the custom parameters by id, then by
 * orderno, then by invoice number and code, in either sim_vatinvoice or sim_vatinvoice_vehicles.
 * When ofdstatus is "1" the invoice PDF is shown, either through the sim_preissue_preview form for
 * a local file or in the iframeap control for a remote or ISMC URL. Otherwise, for non-vehicle
 * invoices only, a detail form is opened into flexpanelap. After that, unless the invoice is
 * all-electronic or electronic-paper, a background task pushes it to ISMC or syncs it back.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.util.IsmcToken;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;
import kd.imc.sim.common.helper.FilePreviewHelper;
import kd.imc.sim.common.helper.allele.RpaInvoiceFileHelper;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.InvoiceIsmcSyncToImcService;

import org.apache.commons.lang3.StringUtils;

/**
 * 原生单据明细查看
 */
public class InvoiceShowPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(InvoiceShowPlugin.class);


    /**
     * 获取参数 查询对应的单据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // entryentity is read here only to tell vehicle invoices apart; queryInvoiceDynamicObject
        // reads it again to pick the entity to load.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryentity = customParams.get("entryentity") != null ? customParams.get("entryentity").toString() : null;
        DynamicObject invoiceDynamicObject = queryInvoiceDynamicObject();

        // A failed lookup stops here with an error, so no form is opened and no ISMC work starts.
        if (invoiceDynamicObject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("“发票”不存在。",
                    "InvoiceShowPlugin_0", "imc-sim-formplugin"));
            return;
        }
        // The PDF path returns early, so invoices with ofdstatus "1" never reach the ISMC push or
        // sync below.
        if (Objects.equals(invoiceDynamicObject.get("ofdstatus"), "1")) {
            showInvoicePDFImage(invoiceDynamicObject);
            return;
        }
        // Vehicle invoices whose ofdstatus is not "1" get no detail form and no ISMC sync.
        if (!"sim_vatinvoice_vehicles".equals(entryentity)) {
            jumpShowInvoiceView(invoiceDynamicObject);
            // 全电发票或电子纸质发票不与ISMC同步
            if (InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))
                    || AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper"))
            ) {
                return;
            }
            // Invoices with buyertype "8" are left out of the ISMC push and sync.
            ImmutableSet<String> buyerTypeSet = ImmutableSet.of("8");
            // 0 未推 2已推送
            if (!"2".equals(invoiceDynamicObject.get("uploadismcstatus")) && !buyerTypeSet.contains(invoiceDynamicObject.getString("buyertype"))) {
                // The task runs after this method returns and uses the invoice object already
                // loaded here, so it does not hold up the view.
                ThreadPools.executeOnceIncludeRequestContext("invoice_query_handleHyperLinkClick", () -> {
                    // Together with the outer check, which excludes "2", any other non-empty
                    // status such as "1" syncs from ISMC, and an empty status or "0" pushes the
                    // invoice.
                    if (!StringUtils.isEmpty(invoiceDynamicObject.getString("uploadismcstatus")) && !"0".equals(invoiceDynamicObject.get("uploadismcstatus"))) {
                        //调接口查询ISMC系统提交信息
                        logger.info("InvoiceQuery sync ismc invoice");
                        ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("orderno", invoiceDynamicObject.getString("orderno"));
                        jsonObjects.add(jsonObject);
                        // The sync request carries only the orderno in a one-element list.
                        InvoiceIsmcSyncToImcService.executeSyncIsmcInvoice(jsonObjects, null);
                    } else {
                        logger.info("InvoiceQuery push invoice to ismc");
                        ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(invoiceDynamicObject, true);
                    }

                });


            }

        }
    }


    /**
     * Lookup order is id, then orderno, then invoice number plus code. A step is tried only when
     * the one before has no input. Null comes back when nothing matches or no key is given.
     */
    private DynamicObject queryInvoiceDynamicObject() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long id = BigDecimalUtil.transDecimal(customParams.get("id")).longValue();
        String entryentity = customParams.get("entryentity") != null ? customParams.get("entryentity").toString() : null;
        String formId = "sim_vatinvoice_vehicles".equals(entryentity)?"sim_vatinvoice_vehicles":"sim_vatinvoice";
        // An id of 0 or less falls through to the orderno lookup.
        if (id>0L) {
            //按id查看
            return BusinessDataServiceHelper.loadSingle(id, formId);
        } else if (customParams.get("orderno")!=null) {
            //按流水号查看
            DynamicObject idObject = QueryServiceHelper.queryOne(formId, "id",
                    new QFilter("orderno", "=", customParams.get("orderno").toString()).toArray());
            // The query fetches only the id; loadSingle then loads the full object from that id.
            if (idObject == null) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(idObject.get("id"), formId);
        } else {
            Object invoiceNo = customParams.get("invoiceno");
            Object invoiceCodeObject = customParams.get("invoicecode");
            if (invoiceNo != null) {
                //源单id 查询不到 通过发票号码和发票代码匹配
                QFilter filter1 = new QFilter("invoiceno", "=", invoiceNo.toString());
                // A missing invoicecode becomes an empty string, so the filter then matches only
                // records whose invoicecode equals "".
                String invoiceCode = invoiceCodeObject == null ? "" : invoiceCodeObject.toString();
                QFilter filter2 = new QFilter("invoicecode", "=", invoiceCode);
                DynamicObject idObject = QueryServiceHelper.queryOne(formId, "id",
                        new QFilter[]{filter1, filter2});
                if (idObject == null) {
                    return null;
                }
                return BusinessDataServiceHelper.loadSingle(idObject.get("id"), formId);
            } else {
                return null;
            }
        }
    }

    /**
     * Used-car and vehicle all-electronic types, and any all-electronic type, take the local-file
     * path. Other types use the stored PDF URL when no ISMC config exists, or an ISMC viewer URL
     * when it does.
     */
    public void showInvoicePDFImage(DynamicObject dynamicObject) {
        IFrame iframe = this.getView().getControl("iframeap");
        String invoiceType = dynamicObject.getString("invoicetype");
        if (InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equals(invoiceType) || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType) ||
                InvoiceUtils.isAllEInvoice(dynamicObject.getString("invoicetype"))
        ) {
            showAllEInvoice(iframe, dynamicObject);
            return;
        }

        Map<String, String> paramMap = ImcConfigUtil.getValue("bdm_ismc_config");
        // An empty bdm_ismc_config map means the stored pdffileurl is shown directly, after
        // AwsFpyService.replaceUrl.
        if (paramMap.isEmpty()) {
            String pdfFileUrl = dynamicObject.getString("pdffileurl");
            if (StringUtils.isNotBlank(pdfFileUrl)) {
                iframe.setSrc(AwsFpyService.replaceUrl(pdfFileUrl));
            } else {
                this.getView().showTipNotification("pdf not generated");
            }

            return;
        }
        String lsh = dynamicObject.getString("orderno");
        String taxNo = dynamicObject.getString("salertaxno");
        // For specialtype "02" the buyer tax number, not the seller's, goes into the viewer URL
        // path.
        if ("02".equals(dynamicObject.getString("specialtype"))) {
            taxNo = dynamicObject.getString("buyertaxno");
        }
        IsmcToken ismcToken = new IsmcToken();
        // The viewer URL carries the tax number as path and the orderno as id, and is passed
        // through IsmcToken.getRequestUrl before it is set on the iframe.
        String url = "/index.html?userId=Guest&formId=dim_invoice_show&path=" + taxNo + "&id=" + lsh;
        iframe.setSrc(ismcToken.getRequestUrl(url));
    }

    /**
     * 全电发票预览，优先使用本地pdf文件
     */
    private void showAllEInvoice(IFrame iframe, DynamicObject invoice) {
        String pdfFileUrl = invoice.getString("pdffileurl");
        if (StringUtils.isBlank(pdfFileUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("pdf文件未生成。",
                    "InvoiceShowPlugin_2", "imc-sim-formplugin"));
            return;
        }
        // A pdffileurl that does not start with "http" is treated as a local file path and
        // previewed directly.
        if (!pdfFileUrl.startsWith("http")) {
            showAllEInvoiceBySim(pdfFileUrl);
            return;
        }
        // The matching file record is looked up by invoice number and PDF file type.
        QFilter qFilter = new QFilter("invoiceno", "=", invoice.getString("invoiceno"))
                .and("filetype", "=", FileType.PDF.getFileExtension());
        Date issueTime = invoice.getDate("issuetime");
        // With an issue time of day D, only file records issued from D-1 to D+1 match. Without an
        // issue time, number and file type alone decide.
        if (issueTime != null) {
            qFilter.and("issuetime", ">=", DateUtils.addDay(issueTime, -1))
                    .and("issuetime", "<=", DateUtils.addDay(issueTime, 1));
        }
        DynamicObject invoiceFile = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_file", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"), qFilter.toArray());
        // With no file record, the remote URL is shown in the iframe.
        if (invoiceFile == null) {
            iframe.setSrc(AwsFpyService.replaceUrl(pdfFileUrl));
            return;
        }
        String localFileUrl = invoiceFile.getString("localfileurl");
        if (StringUtils.isNotBlank(localFileUrl)) {
            showAllEInvoiceBySim(invoiceFile.getString("localfileurl"));
            return;
        }
        // For RPA-issued files without a local copy, a download is tried. localfileurl is checked
        // afterwards to see whether it succeeded.
        if ("rpa".equals(invoiceFile.getString("issuechannel"))) {
            AllEleUpdateInvoiceStatusRequestDTO data = new AllEleUpdateInvoiceStatusRequestDTO();
            data.setPdfUrl(invoice.getString("pdffileurl"));
            RpaInvoiceFileHelper.downloadFile(data, invoice, Collections.singletonList(invoiceFile));
            if (StringUtils.isNotBlank(invoiceFile.getString("localfileurl"))) {
                // The downloaded path is saved so later views take the local-file branch above.
                ImcSaveServiceHelper.update(invoiceFile);
                showAllEInvoiceBySim(invoiceFile.getString("localfileurl"));
                return;
            }
        }
        // Reached when the download left no local path or the channel is not rpa. The remote URL
        // is then the fallback.
        iframe.setSrc(AwsFpyService.replaceUrl(pdfFileUrl));

    }


    /**
     * The iframe is hidden and the PDF is shown in the sim_preissue_preview form inside
     * flexpanelap instead. Preview parameters come either from base64 bytes or from a preview of
     * the file path, depending on configuration.
     */
    private void showAllEInvoiceBySim(String localPdfFileUrl) {
        this.getView().setVisible(Boolean.FALSE, "iframeap");
        Map<String, Object> customControlParam = new HashMap<>(16);

        FilePreviewHelper filePreviewHelper = new FilePreviewHelper();
        // 获取配置 判断是否使用base64预览
        if (filePreviewHelper.isBase64Preview()) {
            // base64 预览
            byte[] bytes;
            try (InputStream localInputStream = DownLoadCenterHelper.getLocalInputStream(localPdfFileUrl)) {
                bytes = DownLoadCenterHelper.inputStreamToByteArray(localInputStream);
            } catch (Exception e) {
                this.getView().showErrorNotification("preview failed");
                return;
            }
            filePreviewHelper.handleBase64Preview(customControlParam, bytes);
        } else {
            // Each preview gets a fresh file name built from a batch number plus "_preview.pdf".
            filePreviewHelper.preview(customControlParam, localPdfFileUrl, UUID.getBatchNumber() + "_preview.pdf");
        }

        FormShowParameter param = new FormShowParameter();
        param.setCustomParams(customControlParam);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        param.setFormId("sim_preissue_preview");
        this.getView().showForm(param);
    }

    /**
     * Only the invoice primary key is passed to the opened form. Roll paper invoices get the roll
     * layout, specialtype "06" or "07" gets the txf layout, all-electronic types get the shared
     * layout, and everything else gets sim_vatinvoice_show.
     */
    public void jumpShowInvoiceView(DynamicObject invoiceDynamicObject) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("id", invoiceDynamicObject.getPkValue());
        String invoiceType = invoiceDynamicObject.getString("invoicetype");
        String formId = InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType) ? "sim_vatinvoice_show_roll" : "sim_vatinvoice_show";
        String specialType = invoiceDynamicObject.getString("specialtype");
        // This check runs before the all-electronic check, so the txf layout wins even for
        // all-electronic invoices.
        if ("06".equals(specialType) || "07".equals(specialType)) {
            formId = "sim_vatinvoice_show_txf";
            openDialog(ResManager.loadKDString("发票查看", "InvoiceShowPlugin_1", "imc-sim-formplugin"), map, formId, true);
            return;
        }
        //所有的全电都用一个页面
        formId = InvoiceUtils.isAllEInvoice(invoiceType) ? "sim_vatinvoice_show_all" : formId;
        openDialog(ResManager.loadKDString("发票查看", "InvoiceShowPlugin_1", "imc-sim-formplugin"), map, formId, true);
    }

    //弹出窗口方法
    public void openDialog(String titleName, Map<String, Object> customParams, String formId, boolean isShowTitle) {
        // The iframe is hidden so only the form opened into flexpanelap is visible.
        this.getView().setVisible(false, "iframeap");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // An empty title leaves the caption unset, and null customParams leave the parameters
        // unset.
        if (!StringUtils.isEmpty(titleName)) {
            formShowParameter.setCaption(titleName);
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        if (customParams != null) {
            formShowParameter.setCustomParams(customParams);
        }
        // 是否显示标题
        formShowParameter.setShowTitle(isShowTitle);
        this.getView().showForm(formShowParameter);
    }
}
