/*
 * Confirms the printer for a paper invoice print job. afterCreateNewData shows the invoice code,
 * number and type passed in, keeps the machine number "jqbh" in the page cache, and asks the
 * component service at that machine's URL for its printers. It then fills the printer dropdown and
 * preselects the printer last used for that machine, or else the service's default. On click, the
 * chosen printer is remembered in CacheHelper under a key built from the print type and jqbh. A
 * PrintInvoiceDTO is then returned to the parent and the dialog closes. The page cache entry
 * "jqbh" is the state that links the creation step to the click step.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.PrintInvoiceDTO;
import kd.imc.sim.common.dto.PrinterInfoDTO;
import kd.imc.sim.formplugin.issuing.paperprint.control.PrintInvoiceControl;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 打印机弹框确认, 打印自助
 *
 */
public class InvoicePrinterConfirmDialogPlugin extends AbstractFormPlugin {
    /** 页面控件: 打印机选择 */
    private static final String PAGE_KEY_PRINTERSELECT = "printerselect";
    /** 页面控件: 发票类型 */
    private static final String PAGE_KEY_INVOICETYPENAME = "invoicetypename";
    /** 页面控件: 打印预览 */
    private static final String PAGE_KEY_CHECKPRINTREVIEW = "checkprintreview";
    
    private static final Log LOG = LogFactory.getLog(InvoicePrinterConfirmDialogPlugin.class);
    
    @Override
    public void registerListener(EventObject e) {
        // click does not check which control fired, so it relies on btnok being the button
        // registered here.
        addClickListeners("btnok");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams != null) {
            // A missing machine or terminal number becomes an empty string instead of null.
            String equipmentNo=ObjectUtils.defaultIfNull(customParams.get("jqbh"), "").toString();
            String terminalNo=ObjectUtils.defaultIfNull(customParams.get("terminalno"), "").toString();
            
            // click reads this back to build both the printer cache key and the DTO.
            getPageCache().put("jqbh", equipmentNo);
            // 设置显示值: 发票代码, 发票号码, 发票类型的页面字段名称与传入参数名称一致
            ImmutableList.of("invoicecode", "invoiceno", "invoicetype").asList()
                    .forEach(item -> getModel().setValue(item, customParams.get(item)));
            // A null invoice type is passed on as "" to getInvoiceDescription.
            getModel().setValue(PAGE_KEY_INVOICETYPENAME, InvoiceType
                    .getInvoiceDescription(ObjectUtils.defaultIfNull(getModel().getValue("invoicetype"), "").toString()));
            
            String url = null;
            try {
                // A KDBizException while resolving the URL is shown as a 3-second tip. Setup then
                // ends with no printers listed.
                url = ComponentServiceHelper.getComponentRequestUrl(equipmentNo);
            } catch (KDBizException ex) {
                getView().showTipNotification(ex.getMessage(), 3000);
                return;
            }
            // With an empty URL no request is sent and the dropdown stays unfilled.
            if (StringUtils.isNotEmpty(url)) {
                // Sends the GETPRINTINFO operation code with the terminal number and parses the
                // reply into a PrinterInfoDTO.
                ComponentResponse<PrinterInfoDTO> componentResponse = ComponentServiceHelper.doPost(url, JSON.toJSONString(new ComponentRequest(ComponentInterfaceTypeEnum.GETPRINTINFO.getCzlx(), null, null,terminalNo)), PrinterInfoDTO.class);
                if (componentResponse.isSucess() && componentResponse.getResponse() != null) {
                    PrinterInfoDTO printerInfoDTO = componentResponse.getResponse();
                    // The dropdown is filled only when both the printer list and a default printer
                    // are present.
                    if (printerInfoDTO != null && printerInfoDTO.getPrinters() != null && printerInfoDTO.getDefault_printer() != null) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("print_size: " + printerInfoDTO.getPrinters().size());
                            LOG.info("print_default: " + printerInfoDTO.getDefault_printer());
                        }
                        bindPrinterSelect(printerInfoDTO);
                    }
                }
            }
        }
    }
    
    
    /**
     * Each printer's "name" is used as both key and label, so duplicate names collapse into one
     * entry. The cached name wins over the service default, which is used only when the cache has
     * no entry. If the chosen name is not among the listed printers, nothing is preselected. For
     * example, a cached "P2" missing from the list leaves the field empty.
     */
    private void bindPrinterSelect(PrinterInfoDTO printerInfoDTO) {
        // 绑定打印机选择
        HashMap<String,String> map=new HashMap<>();
        printerInfoDTO.getPrinters().forEach(element -> {
            map.put(element.get("name"), element.get("name"));
        });
        ViewUtil.setDropDownViewData(this,PAGE_KEY_PRINTERSELECT,map);
        /* 默认选择的打印机*/
        String jqbh = ObjectUtils.defaultIfNull(getView().getFormShowParameter().getCustomParam("jqbh"), "");
        String defaultPrinterName = StringUtils.defaultString(
                CacheHelper.get(PrintInvoiceControl.getPrinterNameCacheKey(PrintTypeEnum.INVOICE_PRINT.getType(), jqbh)),
                printerInfoDTO.getDefault_printer());
        if (StringUtils.isNotEmpty(defaultPrinterName) && map.containsKey(defaultPrinterName)) {
            this.getView().getModel().setValue(PAGE_KEY_PRINTERSELECT, defaultPrinterName);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        Object printMachine=getModel().getValue(PAGE_KEY_PRINTERSELECT);
        // With no printer chosen, a tip is shown and the dialog stays open.
        if(printMachine==null){
            getView().showTipNotification(ResManager.loadKDString("打印机不能为空。",
                    "InvoicePrinterConfirmDialogPlugin_0", "imc-sim-formplugin"));
            return;
        }
        // The timeout 24*60*60*30 equals 2,592,000, the number of seconds in 30 days. The next
        // time the dialog opens for the same machine, bindPrinterSelect reads this entry back.
        CacheHelper.put(
                PrintInvoiceControl.getPrinterNameCacheKey(PrintTypeEnum.INVOICE_PRINT.getType(),getPageCache().get("jqbh"))
                ,printMachine.toString(), 24 * 60 * 60 * 30);

        PrintInvoiceDTO printInvoiceDTO = new PrintInvoiceDTO();
        printInvoiceDTO.setFpdm(getModel().getValue("invoicecode").toString());
        printInvoiceDTO.setFphm(getModel().getValue("invoiceno").toString());
        // The model's invoice type is converted to the print request's type code by
        // InvoiceType.getTypeCodeHx.
        printInvoiceDTO.setKpzl(InvoiceType.getTypeCodeHx(getModel().getValue("invoicetype").toString()));
        printInvoiceDTO.setPrint_type("0");
        // Only the text "true" yields true, so a null checkbox value ("null") means no preview.
        // The flag becomes "1" or "0".
        Boolean previewFlag = Boolean.valueOf(String.valueOf(getModel().getValue( PAGE_KEY_CHECKPRINTREVIEW)));
        printInvoiceDTO.setYlbz(previewFlag?"1":"0");
        printInvoiceDTO.setPrinter_name(ObjectUtils.defaultIfNull(getModel().getValue(PAGE_KEY_PRINTERSELECT), "").toString());
        printInvoiceDTO.setJqbh(getPageCache().get("jqbh"));
        getView().returnDataToParent(printInvoiceDTO);
        getView().close();
    }
    
}
