/*
 * Turns the data on an invoice form into a sim_vatinvoice record, checks it, passes it to
 * IssueInvoiceService.doIssueInvoice and sends the reply to success dialogs, print confirmation or
 * failure handling. There are two entry flows. singleIssueInvoice holds a lock keyed by tax number
 * and device, and picks preview, save, confirmed save or reissue from flags in the page cache.
 * newSingleIssue guards each order number with a lock plus a cache marker, and acts on the clicked
 * button key. Both flows read shared page-cache keys such as invoiceBatchFid and originInvoice,
 * and form custom parameters. clearParameterAndRemoveCache drops those parameters after a save or
 * a successful issue, so later actions on the same page no longer see a batch, copy, red or scan
 * context.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.PrintInvoiceDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.FilePreviewHelper;
import kd.imc.sim.common.helper.PaperPrintHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.BeanUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.issuing.CreateInvoicePlugin;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCustomViewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;
import kd.imc.sim.formplugin.vehicle.VehicleInvoiceFormPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class IssueInvoiceHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceHelper.class);

    /**
     * Custom parameters removed by clearParameterAndRemoveCache; lockButton reads the first three
     * of them and both scan-binding paths read scan_pk, so once they are removed the page behaves
     * like a plain new issue.
     */
    public static final List<String> paramterKey = Lists.newArrayList("invoiceBatchShowFid", "copyissueid",
            "redInvoiceFid", "scan_pk");


    /**
     * 开票
     *
     * @param plugin    开票单插件
     * @param view      界面视图
     * @param itemarray 明细数组
     */
    public void singleIssueInvoice(AbstractFormPlugin plugin, IFormView view, String itemarray) {
        // The lock key is built from the seller tax number and the device number (jqbh). Two issue
        // requests for the same pair are therefore serialised, and try-with-resources releases the
        // lock however the block exits.
        String key = IssueInvoiceMqHelper.getIssueInvoiceLockKey((String) view.getModel().getValue("salertaxno"), (String) view.getModel().getValue("jqbh"));
        String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
        // True when the form's iselepaper value counts as e-paper. Together with an all-electronic
        // invoice type, it selects the lock-failure wording here and the account/drawer filling in
        // alleInvoiceWarpData.
        boolean isAllEInvoiceCache = AllEleAuthHelper.isElePaper(plugin.getView().getModel().getValue("iselepaper"));
        // 加锁
        try (DLock lock = DLock.create(key)) {
            // 尝试获取锁
            boolean isGetLock = lock.tryLock(200L);
            // tryLock(200L) gives up after a bounded wait instead of blocking. The MsgException
            // thrown here reaches the catch below and becomes an error notification, not an
            // exception for the caller.
            if (!isGetLock) {
                String tip = ResManager.loadKDString("设备正在“开票中”，请稍后再试。", "IssueInvoiceHelper_0", "imc-sim-formplugin", new Object[0]);
                // All-electronic types and e-paper get the "another request for this tax number"
                // wording; every other type gets the "device busy" wording.
                if (isAllEInvoiceCache || InvoiceUtils.isAllEInvoice(invoiceType)) {
                    tip = ResManager.loadKDString("该税号有其他开票请求在处理中，请稍后再试。", "IssueInvoiceHelper_1", "imc-sim-formplugin", new Object[0]);
                }
                throw new MsgException(tip);
            }
            // Only for types that are not all-electronic, the current user id is cached under
            // "choose_terminalno" plus the order number for 60*60*24 = 86400 seconds.
            if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 记录本次选择的终端号和用户，作为下一次开票时选择终端号的依据
                CacheHelper.put("choose_terminalno" + plugin.getView().getModel().getValue("orderno"), RequestContext.get().getUserId(), 60 * 60 * 24);
            }
            //开票
            DynamicObject invoice = null;
            DynamicObject copyInvalid = null;
            // The invoice comes from one of three sources: a batch wait record whose id is in the
            // page cache, an invalid invoice being reissued (invalidPrimaryKey custom parameter),
            // or a new build from the page. The first source that applies wins.
            String batchFId = plugin.getPageCache().get("invoiceBatchFid");
            Long copyIssueId = (Long) view.getFormShowParameter().getCustomParam("invalidPrimaryKey");
            boolean buildNewInv = false;
            // Batch case: the stored record is reloaded and merged with page data (mode 1), then
            // its order number is replaced by batchOrderNo from the page cache and its device
            // number by the page value.
            if (StringUtils.isNotEmpty(batchFId)) {
                //判断是否是更换合票物理表，是否存在已经生成数据。重开
                DynamicObject batchInvoice = BusinessDataServiceHelper.loadSingle(Long.valueOf(batchFId), "sim_vatinvoice");
                invoice = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(plugin, view, batchInvoice, 1);
                invoice.set("orderno", plugin.getPageCache().get("batchOrderNo"));
                invoice.set("jqbh", view.getModel().getValue("jqbh"));
            } else if (copyIssueId != null) {
                copyInvalid = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");
                // If the invalid invoice already has a reorderno that matches a stored invoice,
                // that record is reused (mode 0), so repeating a reissue does not build a second
                // invoice. An empty reorderno, or one with no match, falls back to a fresh build.
                if (StringUtils.isNotEmpty(copyInvalid.getString("reorderno"))) {
                    DynamicObject reInv = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                            "id", new QFilter("orderno", "=", copyInvalid.getString("reorderno")).toArray());
                    if (reInv != null) {
                        DynamicObject batchInvoice = BusinessDataServiceHelper.loadSingle(reInv.getPkValue(), "sim_vatinvoice");
                        invoice = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(plugin, view, batchInvoice, 0);
                    } else {
                        buildNewInv = true;
                    }
                } else {
                    buildNewInv = true;
                }
            } else {
                buildNewInv = true;
            }
            if (buildNewInv) {
                //创建一个新的
                invoice = buildNewInvoice(plugin, view, itemarray);
            }
            // The null test comes first because invoice can still be null here; red-info invoices
            // skip the list-mark handling, which runs on a one-element list with an empty map.
            if (null != invoice && !InvoiceUtils.isRedInfoInvoice(invoice.getString("issuetype"),
                    invoice.getString("invoicetype"))) {
                //纸票若短号提示，清除页面明细短号
                ArrayList<DynamicObject> tmpInvList = new ArrayList<>();
                tmpInvList.add(invoice);
                InvoiceUtils.dealInvoicesListMark(new HashMap<>(), tmpInvList);
            }
            if (invoice == null) {
                view.showErrorNotification(ResManager.loadKDString("创建待开发票失败。",
                        "IssueInvoiceHelper_2", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // issuesource is set from the form first and then overwritten by
            // pageCacheNewEquipmentType when that is present, so the equipment type cached for a
            // reissue takes precedence.
            String issuesource = (String) view.getModel().getValue("issuesource");
            if (issuesource != null) {
                invoice.set("issuesource", issuesource);
            }
            //重开发票情况修改开票设备类型
            if (!StringUtils.isEmpty(plugin.getPageCache().get("pageCacheNewEquipmentType"))) {
                invoice.set("issuesource", plugin.getPageCache().get("pageCacheNewEquipmentType"));
            }
            // The page-cache flags are tested in the order btnpreview, btnsave, confirm_save, then
            // the reissue id. The first match returns, so each call performs at most one of these
            // actions, and the scan and issue steps further down run only when none matches.
            if (StringUtils.isNotBlank(plugin.getPageCache().get("btnpreview"))) {
                //预览
                invoicePreview(plugin, invoice);
                return;
            } else if (StringUtils.isNotBlank(plugin.getPageCache().get("btnsave"))) {
                //保存
                ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("保存后，发票数据将提交至开票过程监控页面，可进入开票过程监控页面继续开票。是否保存?",
                                "IssueInvoiceHelper_18", "imc-sim-formplugin", new Object[0]),
                        "btnsave");
                plugin.getPageCache().remove("btnsave");
                return;
            } else if (StringUtils.isNotBlank(plugin.getPageCache().get("confirm_save"))) {
                plugin.getPageCache().remove("confirm_save");
                alleInvoiceWarpData(plugin, view, invoiceType, isAllEInvoiceCache, invoice);
                invoice.set("issuestatus", IssueStatusEnum.none.getCode());
                invoice.set("billdate", new Date());
                invoice.set("issuebillstatus",
                        BillHelper.getBillStatusByTableName("sim_invoice_wait", "", DynamicObjectUtil.getDynamicObjectLongValue(view.getModel().getValue("orgid"))));
                ImcSaveServiceHelper.save(invoice);
                CreateInvoiceControl.flushPageData(plugin);   //刷新页面其他数据
                view.getModel().setValue("orderno", UUID.next());
                return;
            } else if (copyIssueId != null) {
                // 无效发票重开
                singleReIssueInvoice(plugin, copyInvalid, invoice);
                return;
            }
            // 判断是否是扫码开票，如果是就把扫码数据修改状态
            if (null != view.getFormShowParameter().getCustomParams().get("scan_pk")) {
                DynamicObject scanInvoice = BusinessDataServiceHelper.loadSingle(view.getFormShowParameter().getCustomParams().get("scan_pk"), "sim_scan_invoice");
                invoice.set("buyertype", "7");
                invoice.set("wxid", scanInvoice.get("wxid"));
                long invpk = DBServiceHelper.genGlobalLongId();
                invoice.set("id", invpk);
                scanInvoice.set("invoiceid", invpk);
                scanInvoice.set("status", "1");
                ImcSaveServiceHelper.save(scanInvoice);
            }
            //判断是否需要提示AR校验
            boolean showTip = BotpHelper.isRedNeedShowArTip(invoice);
            if (showTip) {
                view.showTipNotification(BotpHelper.getRedFiTip(), 8000);
            }
            // Account and drawer are filled only now, right before the invoice is sent to the
            // issue service.
            alleInvoiceWarpData(plugin, view, invoiceType, isAllEInvoiceCache, invoice);
            // 开票
            MsgResponse msgResponse = IssueInvoiceService.doIssueInvoice(invoice);
            // Passing false makes a success bind the hsbz flag to the custom control and reset the
            // view for the next invoice.
            handleDoIssueInvoiceResponse(plugin, view, msgResponse, batchFId, invoice, false);
        } catch (MsgException e) {
            LOGGER.error("CreateInvoiceFailed_" + e.getErrorMsg(), e);
            view.showErrorNotification(e.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("CreateInvoiceFailed_" + e, e);
            view.showErrorNotification(String.format(ResManager.loadKDString("开票异常：%s。",
                    "IssueInvoiceHelper_3", "imc-sim-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Runs only for all-electronic types or e-paper. The page account is copied in trimmed, with
     * null becoming "". The drawer is looked up by tax number and account only when the account is
     * non-blank and isLqptChannel is false for the seller tax number.
     */
    private void alleInvoiceWarpData(AbstractFormPlugin plugin, IFormView view, String invoiceType, boolean isAllEInvoiceCache, DynamicObject invoice) {
        if (InvoiceUtils.isAllEInvoice(invoiceType) || isAllEInvoiceCache) {
            String terminalno = (String) plugin.getView().getModel().getValue("account");
            invoice.set("account", StringUtils.trimToEmpty(terminalno));
            String salertaxno = (String) view.getModel().getValue("salertaxno");
            if (StringUtils.isNotBlank(terminalno) && !EnterpriseHelper.isLqptChannel(salertaxno)) {
                invoice.set("drawer", AllEleAuthHelper.getDrawerByAccount((String) view.getModel().getValue("salertaxno"), StringUtils.trimToEmpty(terminalno)));
            }
        }
    }

    /**
     * Builds the preview parameters from the unsaved invoice and opens sim_preissue_preview. The
     * btnpreview flag is cleared so the next singleIssueInvoice call does not preview again.
     */
    public void invoicePreview(AbstractFormPlugin plugin, DynamicObject invoice) {
        Map<String, Object> customParam = new FilePreviewHelper().getCustomControlParam(invoice);
        ViewUtil.openDialog(plugin, customParam, "sim_preissue_preview", "");
        plugin.getPageCache().remove("btnpreview");
        plugin.getView().setVisible(true, "btnflush", "btnpreview");
    }


    /**
     * Rejects the build when a stored sim_vatinvoice already has this order number; a blank order
     * number skips that check.
     */
    public DynamicObject buildNewInvoice(AbstractFormPlugin plugin, IFormView view, String itemarray) {
        String orderno = (String) plugin.getView().getModel().getValue("orderno");

        if (StringUtils.isNotBlank(orderno)) {
            if (QueryServiceHelper.exists("sim_vatinvoice", new QFilter("orderno", "=", orderno).toArray())) {
                throw new KDBizException(ResManager.loadKDString("已存在同样“流水号”的发票，请前往“开票过程管理>开票过程监控”进行“开票”操作。",
                        "IssueInvoiceHelper_4", "imc-sim-formplugin", new Object[0]));
            }
        }
        // The view-built invoice then has its code, number and issue time cleared, so it starts
        // out as not yet issued.
        DynamicObject invoice = new ViewBuildInvoiceHelper().buildInvoiceByView(plugin, view, itemarray, "sim_vatinvoice");
        invoice.set("orderno", view.getModel().getValue("orderno"));
        invoice.set("operator", view.getModel().getValue("operatorname"));
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("issuetime", null);
        // Red-reason fallback: only when the original code and number are both non-blank and
        // redreason is blank is the cache read. The key is code + number + "redreason"; for
        // example, code "A1" with number "B2" reads "A1B2redreason".
        String originalinvoicecode = invoice.getString("originalinvoicecode");
        String originalinvoiceno = invoice.getString("originalinvoiceno");
        String redreason = invoice.getString("redreason");
        if (StringUtils.isNotBlank(originalinvoicecode) && StringUtils.isNotBlank(originalinvoiceno) && StringUtils.isBlank(redreason)) {
            String redReasonFromCache = CacheHelper.get(originalinvoicecode + originalinvoiceno + "redreason");
            if (StringUtils.isNotBlank(redReasonFromCache)) {
                LOGGER.info(String.format("redReasonFromCache:%s", redReasonFromCache));
                invoice.set("redreason", redReasonFromCache);
            }
        }
        // buyertype defaults to "0"; the red/blue buyer type in the page cache replaces it when it
        // is non-empty.
        if(StringUtils.isEmpty(plugin.getPageCache().get("red_blue_invoice_buyer_type"))){
            invoice.set("buyertype", "0");
        }else {
            invoice.set("buyertype", plugin.getPageCache().get("red_blue_invoice_buyer_type"));
        }
        // The current user id is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        invoice.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        invoice.set("issuewritebackstatus", "0");
        invoice.set("abolishwritebackstatus", "2");
        // reductiontaxtype is kept only when the page's taxedtype is all_e_reduced_tax; it is
        // cleared for every other taxed type.
        if(!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(view.getModel().getValue("taxedtype"))){
            invoice.set("reductiontaxtype", null);
        }
        return invoice;
    }

    /**
     * Reissues an invalid invoice. Only on the first attempt (no singleIssueReOrderNo in the page
     * cache) is the invalid record linked to the new order number through reorderno, with
     * reissuestatus "2", and saved before issuing; singleIssueInvoice later follows that reorderno
     * to reuse the new record. buyertype is set to "5". A success returns "singleReIssueSuccess"
     * to the parent and closes the view. A failure goes to issueFailed with a null batch id, which
     * saves the failed record and opens the wait list.
     */
    private void singleReIssueInvoice(AbstractFormPlugin plugin, DynamicObject invalidInvoice, DynamicObject invoice) {
        if (StringUtils.isEmpty(plugin.getPageCache().get("singleIssueReOrderNo"))) {
            //第一次重开
            invalidInvoice.set("reorderno", invoice.getString("orderno"));
            invalidInvoice.set("reissuestatus", "2");
            ImcSaveServiceHelper.save(invalidInvoice);
        }
        invoice.set("buyertype", "5");
        MsgResponse msgResponse = IssueInvoiceService.doIssueInvoice(invoice);
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            plugin.getView().returnDataToParent("singleReIssueSuccess");
            plugin.getView().close();
        } else {
            issueFailed(plugin, plugin.getView(), msgResponse, null, invoice);
        }
    }

    /**
     * Closed-callback handler for the printer dialog. The return data must be a PrintInvoiceDTO
     * with a printer name, otherwise KDBizException is thrown. The device number is the DTO's jqbh
     * when non-empty, else the form's jqbh, else "".
     */
    public static void handleInvoicePrinterConfirm(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        PrintInvoiceDTO printInvoiceDTO = event.getReturnData() == null ? null : (PrintInvoiceDTO) event.getReturnData();
        if (printInvoiceDTO == null || StringUtils.isEmpty(printInvoiceDTO.getPrinter_name())) {
            throw new KDBizException(ResManager.loadKDString("没有检测到可用的打印机(请先检查打印机状态，再前往“发票推送及打印”页面打印发票)", "IssueInvoiceHelper_5", "imc-sim-formplugin", new Object[0]));
        }
        // 打印发票
        Object deviceNo = formPlugin.getView().getModel().getValue("jqbh");
        String value = ObjectUtils.defaultIfNull(deviceNo, "").toString();
        ComponentResponse<String> componentResponse = PaperPrintHelper.printInvoice(printInvoiceDTO, StringUtils.isNotEmpty(printInvoiceDTO.getJqbh()) ? printInvoiceDTO.getJqbh() : value);
        QFilter qFilter = new QFilter("invoicecode", "=", printInvoiceDTO.getFpdm());
        qFilter.and("invoiceno", "=", printInvoiceDTO.getFphm());
        // Error code "5012" is tested before the success flag and raises the "not printed" error.
        if ("5012".equals(componentResponse.getErrcode())) {
            throw new KDBizException(ResManager.loadKDString("发票未打印", "IssueInvoiceHelper_6", "imc-sim-formplugin", new Object[0]));
        }
        // On success, the record with this code and number is loaded with only id and printflag:
        // the vehicle invoice entity for VehicleInvoiceFormPlugin, sim_vatinvoice otherwise.
        // printflag is set to "1", but when no record matches, the update is skipped and the
        // success dialog still opens.
        if (componentResponse.isSucess()) {
            String entityName = formPlugin instanceof VehicleInvoiceFormPlugin ? "sim_vatinvoice_vehicles" : "sim_vatinvoice";
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(entityName,
                    "id,printflag", qFilter.toArray());
            if (invoice != null) {
                invoice.set("printflag", "1");
                SaveServiceHelper.update(invoice);
            }
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("invoicecode", printInvoiceDTO.getFpdm());
            customParams.put("invoiceno", printInvoiceDTO.getFphm());
            ViewUtil.openDialog(formPlugin, ResManager.loadKDString("发票打印成功", "IssueInvoiceHelper_8", "imc-sim-formplugin", new Object[0]), customParams, "sim_show_invoice_dialog", "sim_show_invoice_dialog");
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("发票打印失败：%s。",
                    "IssueInvoiceHelper_7", "imc-sim-formplugin", new Object[0]), componentResponse.getDescription()));
        }
    }

    /**
     * 处理发票开具
     *
     * @param formPlugin      开票单插件
     * @param view            页面
     * @param msgResponse     开票结果
     * @param batchFId        物理表id
     * @param invoice         开票对象
     * @param isNewSingleIssue 是否为新建单张开票
     */
    private void handleDoIssueInvoiceResponse(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse, String batchFId, DynamicObject invoice, boolean isNewSingleIssue){
        // The outcome is chosen by error code, compared without case: SUCCESS, then SUBMITED, and
        // anything else is a failure.
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            // A batch issue returns a message to the parent and closes the view, unless buyertype
            // is "13", which goes through issueSuccess like a non-batch issue. newSingleIssue
            // passes "", so it always reaches issueSuccess.
            if (!StringUtils.isEmpty(batchFId)&&!"13".equals(invoice.getString("buyertype"))) {
                view.returnDataToParent(ResManager.loadKDString("发票开票成功，请进入“开票过程管理>开票过程监控”查看。",
                        "IssueInvoiceHelper_9", "imc-sim-formplugin", new Object[0]));
                view.close();
            } else {
                issueSuccess(formPlugin, view, msgResponse, invoice, isNewSingleIssue);
            }
        } else if (ErrorType.SUBMITED.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            // When the issue is only submitted, a confirmation with callback
            // LYOpenInvoiceCommitCallBack opens, and the page gets a new order number so the
            // submitted one is not reused.
            ViewUtil.openConfirmOK("LYOpenInvoiceCommitCallBack",
                    ResManager.loadKDString("数据已提交开票，可前往“销项发票池>发票查询”页面查看发票数据。",
                            "IssueInvoiceHelper_10", "imc-sim-formplugin", new Object[0]),
                    formPlugin, ResManager.loadKDString("确认",
                            "IssueInvoiceHelper_11", "imc-sim-formplugin", new Object[0]));

            view.getModel().setValue("orderno", UUID.next());
        } else {
            issueFailed(formPlugin, view, msgResponse, batchFId, invoice);
        }
    }

    /**
     * Non-batch failure: the invoice is saved with failed status and the error text in result, the
     * view closes and the wait list opens with the error. Batch failure only shows a notification:
     * nothing is saved and the view stays open.
     */
    private void issueFailed(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse, String batchFId, DynamicObject invoice) {
        if (StringUtils.isEmpty(batchFId)) {
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("result", msgResponse.getErrorMsg());
            ImcSaveServiceHelper.save(invoice);
            formPlugin.getView().close();
            IssueInvoiceHelper.jumpWaitInvoiceListPage(formPlugin, String.format(ResManager.loadKDString("开票失败：%s"
                    + "您可以进入“开票过程管理>开票过程监控”发票重新发起开票。",
                    "IssueInvoiceHelper_13", "imc-sim-formplugin", new Object[0]), msgResponse.getErrorMsg()), null);
        } else {
            view.showErrorNotification(String.format(ResManager.loadKDString("开票失败：%s。",
                    "IssueInvoiceHelper_14", "imc-sim-formplugin", new Object[0]), msgResponse.getErrorMsg()));
        }
    }

    /**
     * Opens the sim_invoice_wait list in a new main tab with the two messages, either of which may
     * be null, then returns "sim_invoice_wait" to the parent view.
     */
    public static void jumpWaitInvoiceListPage(AbstractFormPlugin formPlugin,String showErrorMsg,String showSuccessMsg){
        Map<String, Object> showDataMap = new HashMap<>();
        showDataMap.put("showErrorMsg",showErrorMsg);
        showDataMap.put("showSuccessMsg",showSuccessMsg);
        ViewUtil.openListPageByMainPage(formPlugin,null,showDataMap,"sim_invoice_wait", "sim_invoice_wait", ShowType.MainNewTabPage );
        formPlugin.getView().returnDataToParent("sim_invoice_wait");
    }



    /**
     * A non-empty originInvoice in the page cache selects the red-flush success path; otherwise
     * the normal path runs. Both are followed by a new order number and the setNextInvoiceCodeNo
     * client callback (100).
     */
    private void issueSuccess(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse, DynamicObject invoice, boolean isNewSingleIssue){
        String originInvoice = formPlugin.getPageCache().get("originInvoice");
        if (StringUtils.isEmpty(originInvoice)) {
            issueInvoiceSuccess(formPlugin, msgResponse,isNewSingleIssue);
        } else {
            issueInvoiceSuccessRed(formPlugin, view, msgResponse);
        }
        view.getModel().setValue("orderno", UUID.next());
        view.addClientCallBack("setNextInvoiceCodeNo",100);
        // 设置特定业务控件可选
        formPlugin.getView().setEnable(true, "specialtype");
        //单张开票成功以后，缓存本次开票选择的发票类型并默认给下次开票界面
        if(formPlugin.getPageCache().get("fromSingleIssue") != null && !StringUtils.isEmpty(RequestContext.get().getUserId())){
            CacheHelper.put(CreateInvoiceBaseControl.getSingleIssueCacheInvoiceTypeKey(),invoice.getString("invoicetype"));
            view.getModel().setValue("invoicetype",invoice.getString("invoicetype"));
        }
    }

    /**
     * Reads the invoice code and number from the response JSON. If respData is null or not JSON,
     * parsing fails before any dialog opens.
     */
    private void issueInvoiceSuccess(AbstractFormPlugin formPlugin, MsgResponse msgResponse, boolean isNewSingleIssue) {
        JSONObject respdata = JSONObject.parseObject(msgResponse.getRespData());
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoicecode", respdata.get("invoicecode"));
        customParams.put("invoiceno", respdata.get("invoiceno"));
        // Only the older flow sends eventkey sethsbz with hsbz "1" to the customcontrolap control.
        if (!isNewSingleIssue) {
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put("eventkey", "sethsbz");
            showDataMap.put("hsbz", "1");
            ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
        }
        String invoicetype = formPlugin.getView().getModel().getValue("invoicetype").toString();
        Object iselepaper = formPlugin.getView().getModel().getValue("iselepaper");
        // 电子发票 数电纸票
        if (InvoiceUtils.getEtcInvoiceType().contains(invoicetype) || AllEleAuthHelper.isElePaper(iselepaper)) {
            ViewUtil.openDialog(formPlugin, customParams, "sim_show_invoice_dialog", null);
        } else if (InvoiceUtils.getPaperInvoiceType().contains(invoicetype)) {
            //打印确认弹窗
            if (!EquipmentHelper.isBlockChainOrHostModeDevice(respdata.getString("issuesource"))) {
                customParams.put("invoicetype", invoicetype);
                customParams.put("jqbh", formPlugin.getView().getModel().getValue("jqbh"));
                customParams.put("terminalno", formPlugin.getView().getModel().getValue("terminalno"));
                ViewUtil.openDialog(formPlugin, customParams, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");
            } else {
                ViewUtil.openDialog(formPlugin, customParams, "sim_show_invoice_dialog", null);
            }
        }
        // Only the older flow resets the form here; newSingleIssue updates its buttons or invokes
        // "new" itself.
        if (!isNewSingleIssue) {
            //重置供 重新开票使用
            resetView(formPlugin, isNewSingleIssue);
        }
    }

    /**
     * Clears the estate and lease fields, marks the collection method, issue type and invoice type
     * as changed, re-enables remark and specialtype, resets the seller title and deletes every row
     * of the extra entry. Both branches refresh the page, and only types that are neither
     * all-electronic nor e-paper also run the blue-invoice selection with "026".
     */
    private void resetView(AbstractFormPlugin formPlugin, boolean isNewSingleIssue) {
        //重置部分暂存数据
        String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
        formPlugin.getView().getModel().setValue("simpleaddress", null);
        formPlugin.getView().getModel().setValue("detailaddress", null);
        formPlugin.getView().getModel().setValue("crosscitysign", null);
        formPlugin.getView().getModel().setValue("areaunit", null);
        formPlugin.getView().getModel().setValue("startleasedate", null);
        formPlugin.getView().getModel().setValue("endleasedate", null);
        formPlugin.getView().getModel().setValue("buildingname", null);
        formPlugin.getView().getModel().setValue("landtaxno", null);
        formPlugin.getView().getModel().setValue("estateid", null);
        formPlugin.getView().getModel().setValue("approvedprice", null);
        formPlugin.getView().getModel().setValue("actualturnover", null);
        formPlugin.getView().getModel().setValue("estatecode", null);
        formPlugin.getPageCache().put("has_change_zsfs", "yes");
        formPlugin.getPageCache().put("has_change_issue_type", "yes");
        formPlugin.getPageCache().put("has_change_invoice_type", "yes");
        formPlugin.getView().setEnable(true,
                "remark",
                "specialtype");

        //刷新出单位抬头
        CreateInvoiceCustomViewControl.updateTitleToCustomView(formPlugin, "salernamediy", "");

        Object iselepaper = formPlugin.getView().getModel().getValue("iselepaper");
        formPlugin.getView().getModel().deleteEntryData("extra");
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(iselepaper)) {
            CreateInvoiceControl.flushPageData(formPlugin);
        } else {
            //刷新页面其他数据
            CreateInvoiceControl.flushPageData(formPlugin);
            //选择蓝票校验和调用发票池查询红蓝信息税务明细接口
            CreateInvoiceControl.selectBlueInvoice("026", formPlugin, formPlugin.getView());
        }
    }

    /**
     * The dialogs and page reset apply only when the plugin is a CreateInvoicePlugin; any other
     * plugin returns "success" to its parent and closes. Dialogs follow issueInvoiceSuccess with
     * the red-flush message, but the print confirmation carries no terminalno.
     */
    private void issueInvoiceSuccessRed(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse) {
        if (formPlugin instanceof CreateInvoicePlugin) {
            JSONObject respdata = JSONObject.parseObject(msgResponse.getRespData());
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("invoicecode", respdata.get("invoicecode"));
            customParams.put("invoiceno", respdata.get("invoiceno"));
            String invoicetype = formPlugin.getView().getModel().getValue("invoicetype").toString();
            // 电子发票
            if (InvoiceUtils.getEtcInvoiceType().contains(invoicetype)) {
                ViewUtil.openDialog(formPlugin, ResManager.loadKDString("发票红冲成功。",
                        "IssueInvoiceHelper_15", "imc-sim-formplugin", new Object[0]), customParams, "sim_show_invoice_dialog", null);
            } else if (InvoiceUtils.getPaperInvoiceType().contains(invoicetype)) {
                if (!EquipmentHelper.isBlockChainOrHostModeDevice(respdata.getString("issuesource"))) {
                    customParams.put("invoicetype", invoicetype);
                    customParams.put("jqbh", formPlugin.getView().getModel().getValue("jqbh"));
                    ViewUtil.openDialog(formPlugin, customParams, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");
                } else {
                    ViewUtil.openDialog(formPlugin, ResManager.loadKDString("发票红冲成功。",
                            "IssueInvoiceHelper_15", "imc-sim-formplugin", new Object[0]), customParams, "sim_show_invoice_dialog", null);
                }
            }
            // Switches the page back to issue type "0", records "1" as the old issue type and
            // flags the changes, then refreshes the page and runs the blue-invoice selection.
            formPlugin.getPageCache().put("has_change_zsfs", "yes");
            formPlugin.getPageCache().put("issuetype", "0");
            formPlugin.getPageCache().put("issue_type_old_value", "1");
            formPlugin.getPageCache().put("has_change_issue_type", "yes");
            //刷新页面其他数据
            CreateInvoiceControl.flushPageData(formPlugin);
            //选择蓝票校验和调用发票池查询红蓝信息税务明细接口
            CreateInvoiceControl.selectBlueInvoice("026", formPlugin, formPlugin.getView());
        } else {
            view.returnDataToParent("success");
            view.close();
        }
    }

    /**
     * Returns true when issuing may go ahead now, and false when a roll-selection dialog was
     * opened instead; its callback key names both roll info and issuing. All-electronic types and
     * e-paper return true at once.
     */
    public boolean preIssueInvoice(AbstractFormPlugin plugin) {
        boolean preIssue = true;
        Object iselepaper = plugin.getView().getModel().getValue("iselepaper");
        // 数电票 数电纸票
        if (InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(iselepaper)) {
            return true;
        }

        // A null or empty device number throws KDBizException before any roll query.
        String jqbh = plugin.getView().getModel().getValue("jqbh") == null ? "" : plugin.getView().getModel().getValue("jqbh").toString();
        if (StringUtils.isEmpty(jqbh)) {
            throw new KDBizException(ResManager.loadKDString("设备编号不能为空",
                    "IssueInvoiceHelper_16", "imc-sim-formplugin", new Object[0]));
        }
        String invoicetype = plugin.getView().getModel().getValue("invoicetype").toString();
        String equipmenttype = EquipmentHelper.getEquipmentTypeByNo(jqbh);
        // checked为true 才会支持选择发票卷
        if (EquipmentHelper.checkIsSupportSelectInvoiceRoll(invoicetype, equipmenttype)) {
            plugin.getView().showLoading(new LocaleString(ResManager.loadKDString("正在获取发票卷。",
                    "IssueInvoiceHelper_17", "imc-sim-formplugin", new Object[0])));
            PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO = EquipmentHelper.queryPaperInvoiceRollInfo(invoicetype, jqbh);
            plugin.getView().hideLoading();
            if (null != paperInvoiceRollInfoDTO && paperInvoiceRollInfoDTO.getVolumn().size() > 1) {
                preIssue = false;
                // 可选卷超过一卷
                ViewUtil.openDialog(plugin, BeanUtil.objectToMap(paperInvoiceRollInfoDTO), "sim_invoice_volumn_info", "callback_sim_invoice_volumn_info_and_issueinvoice");
            }
        }
        return preIssue;
    }


    /**
     * Builds the invoice from the whole form, runs every check in checkWaitInvoice (the first
     * failure throws) and shows the AR tip before acting on the clicked key. initNewSingleIssue is
     * read first because it decides between invoking "new" and disabling the page.
     */
    public void newSingleIssue(AbstractFormPlugin plugin, String clickKey) {
        IFormView view = plugin.getView();
        DynamicObject invoice = buildVatInvoiceNew(plugin);
        checkWaitInvoice(invoice);
        //判断是否需要提示AR校验
        boolean showTip = BotpHelper.isRedNeedShowArTip(invoice);
        if (showTip) {
            view.showTipNotification(BotpHelper.getRedFiTip(), 8000);
        }
        String initNewSingleIssue = view.getPageCache().get("initNewSingleIssue");

        // 暂存 开票 逻辑分离
        if ("fillandsave".equals(clickKey) || "issueinv".equals(clickKey)) {
            /**
             * 校验重复提交，防止页面连点
             */
            String orderNo = invoice.getString("orderno");
            // Two guards per order number: a cache marker and a DLock. The marker is checked
            // before locking, set for 10*60 = 600 seconds once the lock is held, and removed in
            // finally, so it blocks repeats only while the request runs, or at most 600 seconds if
            // it is never removed.
            String submitKey = "new_single_issue_submit_" + orderNo;
            String lockKey = "new_single_issue_" + orderNo;
            
            if (StringUtils.isNotBlank(CacheHelper.get(submitKey))) {
                throw new KDBizException(ResManager.loadKDString("请勿重复提交，当前单据正在处理中。",
                        "IssueInvoiceHelper_501", "imc-sim-formplugin", new Object[0]));
            }
            try (DLock lock = DLock.create(lockKey, "newSingleIssue")) {
                if (!lock.tryLock(200L)) {
                    throw new KDBizException(ResManager.loadKDString("请勿重复提交，当前单据正在处理中。",
                            "IssueInvoiceHelper_501", "imc-sim-formplugin", new Object[0]));
                }
                CacheHelper.put(submitKey, "1", 10 * 60);
                try {
                    // Save: the scan record is bound before saving so the saved invoice already
                    // has the scan buyer type and id. Batch pages stay editable. Other pages are
                    // locked, have their parameters cleared, cache the invoice type, and then
                    // either invoke "new" or disable the split container.
                    if ("fillandsave".equals(clickKey)) {
                        //用户选单聚合选发票扫码,先绑定发票ID
                        bindScanInvoiceBeforeIssue(view, invoice);
                        ImcSaveServiceHelper.save(invoice);
                        view.showSuccessNotification(ResManager.loadKDString("保存成功",
                                "CreateInvoiceWaitControl_4", "imc-sim-service", new Object[0]));
                        // invoiceBatchFid must be read before clearParameterAndRemoveCache, which
                        // removes it from the page cache.
                        String invoiceBatchFid = view.getPageCache().get("invoiceBatchFid");
                        if(StringUtils.isBlank(invoiceBatchFid)){
                            view.getPageCache().put("lockButton", "yes");
                            view.setEnable(false, "issueinv", "btnpreview", "fillandsave", "red", "btninsert");
                            clearParameterAndRemoveCache(view);
                            view.getPageCache().put("CACHE_KEY_LATEST_INVOICETYPE",invoice.getString("invoicetype"));
                            if(StringUtils.isNotBlank(initNewSingleIssue)){
                                // 支持重新开票
                                view.invokeOperation("new");
                            }else{
                                view.setEnable(false, "splitcontainerap");
                            }

                        }
                    }
                    // Issue: scan binding, then the already-issued check, then the service call.
                    // The response is handled with isNewSingleIssue true before the buttons are
                    // locked.
                    if ("issueinv".equals(clickKey)) {
                        //用户选单聚合选发票扫码,先绑定发票ID
                        bindScanInvoiceBeforeIssue(view, invoice);
                        beforeIssue(view, invoice);
                        // 开票点击
                        final MsgResponse msgResponse = IssueInvoiceService.doIssueInvoice(invoice);
                        handleDoIssueInvoiceResponse(plugin, view, msgResponse, "", invoice, true);
                        //开票中不可点击
                        lockButton(view, msgResponse);
                        // On success or submission, deduction is re-enabled and the
                        // batch/copy/red/scan context is cleared. The page then either invokes
                        // "new" or disables the action buttons and the split container.
                        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode()) ||
                                ErrorType.SUBMITED.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                            view.setEnable(true, "deduction");
                            clearParameterAndRemoveCache(view);
                            view.getPageCache().put("CACHE_KEY_LATEST_INVOICETYPE",invoice.getString("invoicetype"));
                            if(StringUtils.isNotBlank(initNewSingleIssue)){
                                // 支持重新开票
                                view.invokeOperation("new");
                            }else{
                                view.setEnable(false, "issueinv", "btnpreview", "fillandsave", "red", "edit", "cancel", "btninsert");
                                view.setEnable(false, "splitcontainerap");
                            }
                        }
                    }
                } finally {
                    CacheHelper.remove(submitKey);
                }
            }
        }

        // Preview takes no lock and saves nothing; unit prices are normalised first so the preview
        // shows the values dealPrice would send.
        if ("btnpreview".equals(clickKey)) {
            // 预览前处理明细单价
            this.dealPrice(invoice);
            invoicePreview(plugin, invoice);
        }
    }

    /**
     * 开具前校验
     * @param view 视图
     * @param invoice 发票
     */
    private void beforeIssue(IFormView view, DynamicObject invoice) {
        // 批量开票/重开开票都需要校验
        String invoiceBatchFid = view.getPageCache().get("invoiceBatchFid");
        // Only batch pages are checked: a wait record whose issuestatus already equals the ok code
        // is rejected, so a batch invoice cannot be issued twice.
        if(StringUtils.isNotBlank(invoiceBatchFid) ){
            // 校验开票状态是否已开票
            if(IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))){
                throw new KDBizException(ResManager.loadKDString("该数据已开具发票,请检查", "IssueInvoiceHelper_59", "imc-sim-formplugin", new Object[0]));
            }

        }
    }

    /**
     * 开票前绑定扫码数据「用户选单聚合选发票扫码 」
     * @param view 页面视图
     * @param invoice 发票
     */
    private void bindScanInvoiceBeforeIssue(IFormView view, DynamicObject invoice) {
        FormShowParameter parameter = view.getFormShowParameter();
        Object scan_pk = parameter.getCustomParams().get("scan_pk");
        // With no scan_pk parameter, or no scan record for it, the invoice is left unchanged.
        if (scan_pk == null) {
            return;
        }
        DynamicObject scanInvoice = BusinessDataServiceHelper.loadSingle(scan_pk, "sim_scan_invoice");
        if (scanInvoice == null) {
            return;
        }
        // As in singleIssueInvoice, the generated id is set on the invoice before the scan record
        // stores it. The scan record is saved at once, before the invoice is saved or issued.
        invoice.set("buyertype", "7");
        invoice.set("wxid", scanInvoice.get("wxid"));
        long invpk = DBServiceHelper.genGlobalLongId();
        invoice.set("id", invpk);
        scanInvoice.set("invoiceid", invpk);
        scanInvoice.set("status", "1");
        ImcSaveServiceHelper.save(scanInvoice);
    }

    /**
     * Removes the four paramterKey entries from the form's custom parameters and invoiceBatchFid
     * from the page cache, so later checks such as beforeIssue and lockButton treat the page as a
     * plain single issue.
     */
    private void clearParameterAndRemoveCache(IFormView view) {
        for(String parm : paramterKey){
            view.getFormShowParameter().getCustomParams().remove(parm);
        }
        view.getPageCache().remove("invoiceBatchFid");
    }

    /**
     * 批量填开发票，单个开出的不可点击
     * @param view
     * @param msgResponse
     */
    private void lockButton(IFormView view, MsgResponse msgResponse){
        FormShowParameter showParam = view.getFormShowParameter();

        Object batchFId = showParam.getCustomParam("invoiceBatchShowFid");
        Object invpk = showParam.getCustomParam("copyissueid");
        Object redInvoiceFid = showParam.getCustomParam("redInvoiceFid");
        // Each parameter is turned into a string only when present, so a missing one stays null
        // and counts as blank.
        String batchFIdStr = batchFId == null ? null : String.valueOf(batchFId);
        String invoiceIdStr = invpk == null ? null : String.valueOf(invpk);
        String redInvoiceFidStr = redInvoiceFid == null ? null : String.valueOf(redInvoiceFid);

        // Only pages opened for a batch, copy or red invoice, and only after success or
        // submission, get the lockButton flag and the four disabled buttons.
        if(StringUtils.isNotBlank(batchFIdStr) || StringUtils.isNotBlank(invoiceIdStr) || StringUtils.isNotBlank(redInvoiceFidStr)){
            if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode()) ||
                    ErrorType.SUBMITED.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                view.getPageCache().put("lockButton", "yes");
                view.setEnable(false,"issueinv", "btnpreview", "fillandsave", "red");
            }
        }
    }


    /**
     * Runs the checks in a fixed order: base parameters, additional parameters, vehicle rows, full
     * parameters, all-electronic special fields and extra items. The first non-empty tip or caught
     * exception stops the rest as a KDBizException.
     */
    private static void checkWaitInvoice(DynamicObject invoice) {
        String tip = InvoiceCheckService.checkBaseParams(invoice, true);
        if (!StringUtils.isEmpty(tip)) {
            throw new KDBizException(tip);
        }
        tip = InvoiceCheckService.checkAdditionalParams(invoice);
        if (!StringUtils.isEmpty(tip)) {
            throw new KDBizException(tip);
        }

        //货物行详情校验
        checkVehicleItem(invoice);

        tip = InvoiceCheckService.checkParams(invoice, true);
        if (!StringUtils.isEmpty(tip)) {
            throw new KDBizException(tip);
        }

        try {
            new ViewBuildInvoiceHelper().checkAllEleSpecialFields(invoice);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

        tip = InvoiceCheckService.checkExtraItems(invoice);
        if (!StringUtils.isEmpty(tip)) {
            throw new KDBizException(tip);
        }
    }

    /**
     * 构建发票前处理单价
     *
     * @param invoice
     */
    private void dealPrice(DynamicObject invoice) {
        // The issue setting is loaded only for issuetype 0, and only those invoices get the length
        // check below.
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        DynamicObject  invoiceIssueSetting = null;
        if (invoice.getInt("issuetype") == 0){
            invoiceIssueSetting = IssueInvSettingHelper.getIssueInvSetting(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
        }

        for (int i = 0; i < items.size(); i++) {
            DynamicObject invoiceitem = items.get(i);
            //校验单价最长16位，含小数点（整数位最多12位，小数位最多13位）
            if (invoice.getInt("issuetype") == 0 && invoiceitem.getBigDecimal("unitprice").stripTrailingZeros().toPlainString().length() > 16){
                //特殊配置 超限截取
                if (null != invoiceIssueSetting && !BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(invoiceIssueSetting.getString("pricetolong"))) {
                    throw new MsgException(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString("第%s行明细单价长度超限。使用电子税局开票时，单价最长16位（含小数点），整数位最多12位，精度最多13位。可请往“基础资料>开票参数设置>开票其他设置”中设置为超长自动截取。", "AllEleIssueInvoiceImpl_1", "imc-sim-common", new Object[0]), i + 1));
                }
                invoiceitem.set("unitprice", PriceHelper.getValue(invoiceitem.getBigDecimal("unitprice"),Boolean.FALSE).stripTrailingZeros());
            } else {
                // Prices that fit, and every price when issuetype is not 0, only lose trailing
                // zeros; for example 12.500 becomes 12.5.
                invoiceitem.set("unitprice", invoiceitem.getBigDecimal("unitprice").stripTrailingZeros());
            }

        }
    }

    /**
     * 校验货物行
     * @param invoice
     */
    private static void checkVehicleItem(DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        String specialtype = invoice.getString("specialtype");
        String invoicetype = invoice.getString("invoicetype");

        // Each row is checked with the invoice's specialtype and type, its rowtype, its zero-based
        // index, num and unitprice as plain strings, and its unit. Any exception is rethrown as
        // KDBizException with the same message.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            String rowtype = item.getString("rowtype");
            String num = item.getBigDecimal("num").toPlainString();
            String unitprice = item.getBigDecimal("unitprice").toPlainString();
            String unit = item.getString("unit");
            try {
                InvoiceCheckService.checkVehicleItem(specialtype, invoicetype, rowtype, i, num, unitprice, unit);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * 以页面数据构建单张开票发票
     *
     * @param plugin
     * @return
     */

    public DynamicObject buildVatInvoiceNew(AbstractFormPlugin plugin) {
        // Uses the form's full data entity, then builds a new or batch wait record from it with
        // buildNewSingleInvoice and fills the common fields.
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // 获取表单数据包
        DynamicObject invoice = model.getDataEntity(true);

        //以页面开票为基础构建待开发票
        invoice = buildNewSingleInvoice(plugin, invoice);

        fillCommonField(plugin, invoice, view);
        return invoice;
    }

    private void fillCommonField(AbstractFormPlugin plugin, DynamicObject invoice, IFormView view) {
        // The list-mark handling skips red-info invoices, as in singleIssueInvoice.
        if (!InvoiceUtils.isRedInfoInvoice(invoice.getString("issuetype"), invoice.getString("invoicetype"))) {
            //纸票若短号提示,清除页面明细短号
            ArrayList<DynamicObject> tmpInvList = new ArrayList<>();
            tmpInvList.add(invoice);
            InvoiceUtils.dealInvoicesListMark(new HashMap<>(), tmpInvList);
        }
        // For types that are not all-electronic and not e-paper, the device must exist for this
        // jqbh and seller tax number, otherwise MsgException is thrown. Its equipment type becomes
        // issuesource.
        if (!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) && !AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"))) {
            //设备类型
            DynamicObject equipmentDynamicObject = EquipmentUtil.getEquipmentDynamicObjectByDevNo(invoice.getString("jqbh"), invoice.getString("salertaxno"));
            if (equipmentDynamicObject == null) {
                throw new MsgException(String.format(ResManager.loadKDString("销方税号不存在设备编号“%s”。" , "IssueInvoiceService_2",
                        "imc-sim-common", new Object[0]),invoice.getString("jqbh")));
            }
            invoice.set("issuesource", equipmentDynamicObject.get("equipmenttype"));
        }
        String invoicetype = invoice.getString("invoicetype");
        // Here e-paper means iselepaper is exactly "1", whereas the line above uses
        // AllEleAuthHelper.isElePaper.
        boolean isAllEInvoiceCache = "1".equals(invoice.getString("iselepaper"));
        alleInvoiceWarpData(plugin, view, invoicetype, isAllEInvoiceCache, invoice);
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Rows are renumbered 0, 1, 2… in their current order, and the zero-tax mark handler runs
        // on each row.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).set("seq", i);
            ZeroTaxMarkUtil.handlerZeroTaxMark(items.get(i));
        }
    }



    /**
     * On a batch page the stored wait record is updated from the page and returned. Otherwise a
     * new sim_vatinvoice is copied from the page data and given unissued defaults.
     */
    public static DynamicObject buildNewSingleInvoice(AbstractFormPlugin plugin, DynamicObject invoiceView) {
        String invoiceBatchFid = plugin.getView().getPageCache().get("invoiceBatchFid");

        if (StringUtils.isNotBlank(invoiceBatchFid)) {
            //批量开票时在已有的待开发票上更新页面数据
            DynamicObject invWaitInv = BusinessDataServiceHelper.loadSingle(Long.valueOf(plugin.getPageCache().get("invoiceBatchFid")), "sim_vatinvoice");
            buildWaitInvoiceFromView(plugin, invWaitInv, invoiceView);
            return invWaitInv;
        }
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // 1. 构建待开发票主数据
        DynamicObjectUtil.copyDynamicObject(invoiceView, invoice, StringUtils.isNotBlank(invoiceBatchFid), true, true);

        // 2. 把发票明细行的税收优惠和税收代码赋值上
        DynamicObjectCollection invoiceViewItems = invoiceView.getDynamicObjectCollection("items");
        DynamicObjectCollection newInvoiceItems = invoice.getDynamicObjectCollection("items");
        // Rows are paired by index with the page rows, so the copy must keep row count and order.
        // The displayed tax-code and preference fields are copied into taxpremark and zzstsgl.
        for (int i = 0; i < newInvoiceItems.size(); i++) {
            newInvoiceItems.get(i).set("taxpremark", invoiceViewItems.get(i).get("taxpremarkshow"));
            newInvoiceItems.get(i).set("zzstsgl", invoiceViewItems.get(i).get("zzstsglshow"));
        }
        invoice.set("orgid", invoiceView.get("orgid"));


        // A "1" already set is kept; otherwise more than 8 rows sets "1" and fewer sets "0". For
        // example, 9 rows gives "1" and 8 rows gives "0".
        String inventoryMark = invoice.getString("inventorymark");
        if(!"1".equals(inventoryMark)){
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");

            inventoryMark = items.size() > 8 ? "1" : "0";
            invoice.set("inventorymark", inventoryMark);
        }
        // Clears code, number and issue time, and sets occupystatus "0", the current user as
        // operator, write-back statuses "0" and "2", issuestatus none, and the org's bill status
        // for sim_invoice_wait.
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("issuetime", null);
        invoice.set("occupystatus", "0");
        invoice.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        invoice.set("issuewritebackstatus", "0");
        invoice.set("abolishwritebackstatus", "2");
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("issuebillstatus",
                BillHelper.getBillStatusByTableName("sim_invoice_wait", "", DynamicObjectUtil.getDynamicObjectLongValue(invoiceView.get("orgid"))));//生成单据状态
        // As in buildNewInvoice, reductiontaxtype survives only for the all_e_reduced_tax taxed
        // type.
        if(!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(invoiceView.getString("taxedtype"))){
            invoice.set("reductiontaxtype", null);
        }
        // A blank specialtype defaults to "00", and uploadmark always starts at "0".
        if (StringUtils.isBlank(invoice.getString("specialtype"))) {
            invoice.set("specialtype", "00");
        }
        invoice.set("uploadmark", "0");
        return invoice;
    }

    /**
     * Goods rows are merged before the main data, and the cezs, freight, traveler and vessel
     * entries are copied next. Estate handling and the extra-row rebuild come after, and a
     * non-empty extra-row tip throws MsgException.
     */
    private static void buildWaitInvoiceFromView(AbstractFormPlugin plugin, DynamicObject invWaitInv, DynamicObject invoiceView) {
        //构建待开发票主数据
        copyGoodsItems(invWaitInv, invoiceView);
        CreateInvoiceWaitControl.updateInvMainData(plugin.getView(), invWaitInv, invoiceView);
        ViewBuildInvoiceHelper.copyCezsItems(invoiceView, invWaitInv);
        ViewBuildInvoiceHelper.copySpecialItems(invoiceView, invWaitInv, "freights");
        ViewBuildInvoiceHelper.copyTravelerItems(invoiceView, invWaitInv);
        ViewBuildInvoiceHelper.copyVesselItems(invoiceView, invWaitInv);

        //不动产特殊处理
        ViewBuildInvoiceHelper.dealEstateSale(plugin, invWaitInv);
        ViewBuildInvoiceHelper.rebuildExtraItems(plugin.getView(), invWaitInv);
        String tip = InvoiceCheckService.checkExtraItems(invWaitInv);
        if (!StringUtils.isEmpty(tip)) {
            throw new MsgException(tip);
        }
        //清单校验
        DynamicObjectCollection items = invWaitInv.getDynamicObjectCollection("items");

        // The page's inventory mark is kept unless the record has more than 8 rows, which forces
        // "1"; unlike the new-invoice path, a blank page value stays blank when there are 8 rows
        // or fewer.
        String inventoryMark = invoiceView.getString("inventorymark");

        if(items.size() > 8){
            inventoryMark = "1";
        }
        invWaitInv.set("inventorymark", inventoryMark);
    }

    /**
     * 复制页面发票明细到待开发票
     * @param invWaitInv
     * @param invoiceView
     */
    private static void copyGoodsItems(DynamicObject invWaitInv, DynamicObject invoiceView) {
        DynamicObjectCollection waitItems = invWaitInv.getDynamicObjectCollection("items");
        DynamicObjectCollection items = invoiceView.getDynamicObjectCollection("items");
        // Rows are matched by position. Page row i overwrites stored row i and keeps that row's
        // id; page rows past the stored count become new rows with fresh global ids. For example,
        // 5 stored rows and 3 page rows update rows 0–2 and drop rows 3–4; 5 stored and 7 page
        // rows update 5 and add 2.
        HashSet<Long> allItemPkSet = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            DynamicObject newItem = items.get(i);
            DynamicObject waitItem;
            if(i < waitItems.size()){
                waitItem = waitItems.get(i);
                allItemPkSet.add(waitItem.getLong("id"));
            }else{
                waitItem = waitItems.addNew();
                // 在这里生成物理id
                long itemPk = DBServiceHelper.genGlobalLongId();
                waitItem.set("id",itemPk);
                allItemPkSet.add(itemPk);
            }
            DynamicObjectUtil.copyDynamicObject(newItem, waitItem, false);
            // 设置税收代码以及税收优惠
            waitItem.set("taxpremark", newItem.get("taxpremarkshow"));
            waitItem.set("zzstsgl", newItem.get("zzstsglshow"));
        }
        // Stored rows whose id was not collected in the loop, meaning those beyond the page row
        // count, are removed here.
        waitItems.removeIf(waitItem -> !allItemPkSet.contains(waitItem.getPkValue()));
        // 这里重排下分录的序号
        for (int i = 0; i < waitItems.size(); i++) {
            waitItems.get(i).set("seq", i);
        }
    }

}
