/*
 * Drives a modal dialog that issues a batch of pending VAT invoices (sim_vatinvoice) together. On
 * new data it reads the first invoice to cache the org id and seller tax number in the page cache.
 * It sums the batch with SQL, then sets up one of two panels: an all-electronic account panel with
 * remaining credit quota, or a tax-device panel with terminal number and paper invoice-roll
 * selection. The issue button runs confirmBatch, which validates the device or platform login,
 * fills drawers, shows red-invoice tips and checks vehicle invoices. It then calls
 * batchOpenInvoice, which issues under a per-page distributed lock and always reports "success" to
 * the parent and closes. Dialog callbacks either set the chosen invoice roll or resume issuing
 * after a tax platform login.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.request.base.vehicle.VehicleCertificateLockUnlockRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.vehicle.VehicleCertificateLockUnlockResponse;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.helper.vehicle.AllEVehicleHelper;
import kd.imc.sim.common.utils.BeanUtil;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Form plugin for the batch-issue dialog. The page cache keys orgid, salertaxno, ids, invoicetype
 * and invoiceAmount are written during afterCreateNewData and read by later handlers, so those
 * handlers depend on that setup having run first.
 */
public class InvoiceBatchDialogListPlugin extends AbstractBatchDialogPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceBatchDialogListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only these two controls get click handling; click dispatches on the control key to issue
        // the batch or open the invoice-roll picker.
        this.addClickListeners(new String[] { "issueinvoice", "imgvolumninfo" });
    }

    @Override
    public void click(EventObject evt) {
        // The event source is cast to Control without a check, so this handler assumes only
        // control clicks reach it.
        Control source = (Control) evt.getSource();
        if (source.getKey().equals("issueinvoice")) {
            // 开票
            this.confirmBatch();
        } else if ("imgvolumninfo".equals(source.getKey())) {
            // 选择发票卷
            this.popPaperInvoiceRollInfoDialog();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom control area starts hidden; no shown code makes it visible again.
        getView().setVisible(false, new String[] {"customcontrolap"});
        // The first id stands for the whole batch: its invoice type, seller tax number and org
        // decide how the dialog is set up. At least one id is therefore required.
        Object[] issueIds = this.getIssueIds();
        // 获取发票信息
        DynamicObject waitDynamic =
            BusinessDataServiceHelper.loadSingle(issueIds[0],
                EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        // 缓存组织和销方税号
        this.getPageCache().put("orgid",
            String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(waitDynamic.get("orgid"))));
        // Cached seller tax number, read back by setAllEleCreditQuota when it asks for the credit
        // quota.
        this.getPageCache().put("salertaxno", waitDynamic.getString("salertaxno"));
        // 设置合计和列表过滤
        this.setTotalCount();
        this.setListFilter();
        // Hides the credit-quota panel by default; the all-electronic branch below shows it again
        // and fills the figures.
        this.setAllEleCreditQuota(false);
        // 个性化业务 全电/数电纸票
        if (InvoiceUtils.isAllEInvoice(waitDynamic.getString("invoicetype"))
            || AllEleAuthHelper.isElePaper(waitDynamic.getString("iselepaper"))) {
            // 隐藏税盘控件
            getView().setVisible(false, new String[]{"flexdev"});
            // 获取剩余授信额度
            setAllEleCreditQuota(true);
            // 设置全电账号
            getView().setVisible(true, new String[]{"accountflex"});
            // Fills the account dropdown for this seller, drawer and special type; the invoice's
            // own account is then preselected when it has one.
            SelectDeviceUtil.setAccount(this, waitDynamic.getString("salertaxno"),
                waitDynamic.getString("drawer"), waitDynamic.getString("specialtype"));
            // 给下拉框默认赋值
            String account = waitDynamic.getString("account");
            if (StringUtils.isNotEmpty(account)) {
                getView().getModel().setValue("account", account);
            }

        } else {
            // 去掉全电账号并设置“税盘设备”，点击设置联动“税控终端号”
            this.getView().setVisible(false, new String[] {"accountflex"});
            // Device mode: sets jqbh only if the device is enabled, builds the device and terminal
            // lists, and copies the terminal number when a device ended up selected.
            setJqbh(waitDynamic);
            try {
                // 切换设备时隐藏选择发票卷
                getView().setVisible(false, new String[] {"flexvolumninfo"});
                // Roll info starts hidden and read-only; changeDevice shows it again only when the
                // device has matching roll data.
                getView().setEnable(false, new String[] {"textvolumninfo"});
                DynamicObject equipment = EquipmentUtil
                    .getEquipmentDynamicObjectByDevNo(waitDynamic.getString("jqbh"), waitDynamic.getString("salertaxno"));
                // Equipment type "8" gets no invoice-roll display, both here and in
                // propertyChanged; a missing equipment record also skips it.
                if (equipment != null && !"8".equals(equipment.getString("equipmenttype"))) {
                    logger.info("批量开票预览初始化显示发票卷");
                    changeDevice(waitDynamic.getString("jqbh"), equipment.getString("equipmenttype"));
                }
            } catch (Exception ex) {
                // Device or roll lookup failures show up as a notification, so the dialog still
                // opens.
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * Shows or hides the credit panel. When visible, it computes remaining quota as the platform
     * quota minus the batch's invoice amount. Example: quota "10,000.00" with cached invoiceAmount
     * 1234.50 gives 8765.50, formatted by CreditQuotaHelper.
     */
    private void setAllEleCreditQuota(Boolean visible) {
        this.getView().setVisible(visible, new String[] {"alleleflex"});
        if (visible) {
            String creditQuotaStr = CreditQuotaHelper.getCreditQuota(this, this.getPageCache().get("salertaxno"));
            this.getModel().setValue("creditquota", creditQuotaStr);

            // 可用剩余授信额度
            BigDecimal invoiceAmount = new BigDecimal(this.getPageCache().get("invoiceAmount"));
            // Commas are stripped because the quota string arrives formatted with grouping
            // separators, which BigDecimal cannot parse.
            this.getModel().setValue("remaincreditquota", CreditQuotaHelper
                .getNumberFormat(new BigDecimal(creditQuotaStr.replaceAll(",", "")).subtract(invoiceAmount)));
        }
    }

    @Override
    public String getOrderBy() {
        // Ordering comes from the org's issue-invoice setting, found by the cached orgid. That
        // value must already be in the page cache, or Long.parseLong fails.
        DynamicObject issueInvSetting =
            BusinessDataServiceHelper.loadSingleFromCache("bdm_issue_inv_setting", new QFilter("org", "=",
                Long.valueOf(Long.parseLong(this.getPageCache().get("orgid")))).toArray());
        // With no setting the list is ordered by bill number alone.
        String orderBy = "billno";
        if (null != issueInvSetting) {
            // 设置列表查询结果排序规则
            orderBy = issueInvSetting.getString("issueinvoiceorder");
        }
        // Bill number is always kept as one sort key. Example: setting "splitorder" gives
        // "billno,splitorder"; any other value x gives "x,billno"; "billno" stays as it is.
        if (!"billno".equals(orderBy)) {
            if ("splitorder".equals(orderBy)) {
                orderBy = String.format("%s,%s", "billno", orderBy);
            } else {
                orderBy = String.format("%s,%s", orderBy, "billno");
            }
        }
        return orderBy;
    }

    private void setJqbh(DynamicObject waitDynamic) {
        // 初始化页面填充的jqbh
        String jqbh = waitDynamic.getString("jqbh");
        String sellerTaxNo = waitDynamic.getString("salertaxno");
        // 根据设备是否可用再次设置
        if (EquipmentHelper.isEnable(sellerTaxNo, jqbh)) {
            // The bill's device number is preselected only when EquipmentHelper reports it
            // enabled; otherwise jqbh keeps whatever the model already held.
            this.getModel().setValue("jqbh", jqbh);
        }
        // 设置设备和终端号列表
        setEquipmentAndTerminaNo(this, DynamicObjectUtil.getDynamicObjectLongValue(waitDynamic.get("orgid")));
        // 如果设备有值，不设置联动，取单据上的终端号，设置终端号默认值
        if (StringUtils.isNotBlank(this.getModel().getValue("jqbh"))) {
            // The bill's terminal number is copied only when a device is selected, so a disabled
            // device does not leave a stray terminal value.
            this.getModel().setValue("terminalno", waitDynamic.getString("terminalno"));
        }
    }

    /**
     * 批量开票初始化设备信息
     * 
     * @param that
     * @param orgId
     */
    public static void setEquipmentAndTerminaNo(AbstractFormPlugin that, long orgId) {
        // An org id of 0 means the invoice had no org, so the current request's org is used
        // instead.
        orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        // Fills the jqbh and terminalno fields for the org's seller tax number; the last argument
        // is passed as true here, while propertyChanged passes false when it refreshes terminals.
        EquipmentUtil.initEquipmentAndTerminal(that, orgId, saleInfo.getSaleTaxNo(), "jqbh",
            "terminalno", true);
    }

    /**
    * 计算合计
    */
    private void setTotalCount() {
        // The opener passes the selected invoice ids as a fastjson JSONArray under "ids" and the
        // invoice kind under "invoiceType"; both are cached for later handlers.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        JSONArray jsonArray = (JSONArray) customParams.get("ids");
        this.getPageCache().put("ids", jsonArray.toJSONString());// 批量开票选中的发票ID
        // 获取当前开票的发票种类
        String invoiceType = (String) customParams.get("invoiceType");
        // Cached invoice kind, used by changeDevice and popPaperInvoiceRollInfoDialog when they
        // query invoice-roll data.
        this.getPageCache().put("invoicetype", invoiceType);
        // 计算合计
        Map<String, Object> amtMap = getAmt(jsonArray.toArray());
        this.getModel().setValue("countfw", amtMap.get("count"));
        this.getModel().setValue("totalamounttext", CreditQuotaHelper.getNumberFormat((BigDecimal) amtMap.get("totalAmount")));
        // 税额
        this.getModel().setValue("labelap", CreditQuotaHelper.getNumberFormat((BigDecimal) amtMap.get("taxAmount")));
        // invoiceAmount is not in the returned map; getAmt writes it to the page cache as a side
        // effect, and it is read back here.
        BigDecimal invoiceAmount = new BigDecimal(this.getPageCache().get("invoiceAmount"));
        this.getModel().setValue("invoiceamounttext", CreditQuotaHelper.getNumberFormat(invoiceAmount));
    }

    /**
     * Sums count, tax, total amount and invoice amount for the given ids with one aggregate SQL
     * query, using a positional placeholder per id.
     */
    private Map<String, Object> getAmt(Object[] ids) {
        StringBuilder sql = new StringBuilder();
        sql.append(
            " SELECT count(1) as count,SUM(t.FTOTALTAX) as taxTotal,SUM(t.FTOTALAMOUNT) as totalAmount, SUM(T.FINVOICEAMOUNT) as invoiceAmount");
        sql.append(" FROM t_sim_vatinvoice t ");
        sql.append(" WHERE t.fid in (");
        // Builds one "?" per id, separated by commas. Example: three ids give "in (?,?,?)", bound
        // in order from the ids array.
        for (int i = 0; i < ids.length; i++) {
            sql.append('?');
            if (i != ids.length - 1) {
                sql.append(',');
            }
        }
        sql.append(')');
        Map<String, Object> map = new HashMap<String, Object>(4);
        try (DataSet ds =
            DB.queryDataSet("getInvoiceBatchAmt", new DBRoute("taxc"), sql.toString(), ids);) {
            if (ds != null) {
                for (Row data : ds) {
                    // SUM yields null when no rows match, so each null total is replaced with zero
                    // before rounding.
                    BigDecimal taxAmount =
                        data.getBigDecimal("taxTotal") != null ? data.getBigDecimal("taxTotal") : BigDecimal.ZERO;
                    BigDecimal totalAmount =
                        data.getBigDecimal("totalAmount") != null ? data.getBigDecimal("totalAmount") : BigDecimal.ZERO;
                    BigDecimal invoiceAmount =
                        data.getBigDecimal("invoiceAmount") != null ? data.getBigDecimal("invoiceAmount") : BigDecimal.ZERO;

                    map.put("count", data.get("count"));
                    // Amounts are rounded half-up to two decimals. Example: 12.345 becomes 12.35
                    // and 12.344 becomes 12.34.
                    map.put("taxAmount", taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
                    map.put("totalAmount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
                    this.getPageCache().put("invoiceAmount", invoiceAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                }
            }
        }
        return map;
    }

    /**
     * 批量开具发票
     */
    public void confirmBatch() {
        try {
            String devNo = (String) this.getModel().getValue("jqbh");
            String terminalNo = (String) this.getModel().getValue("terminalno");
            String allEAccount = (String) this.getModel().getValue("account");

            DynamicObject[] batchList = this.getDynamicObjects("sim_vatinvoice");

            boolean allEleFlag = false;
            // 全电或者数电纸票不需要校验税盘号
            if (InvoiceUtils.isAllEInvoice(batchList[0].getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(batchList[0].getString("iselepaper"))) {
                HashMap<String, Object> param = Maps.newHashMap();
                param.put("salertaxno", batchList[0].getString("salertaxno"));
                param.put("account", allEAccount);
                // When a login is reported as needed, issuing stops here; the bdm_tax_login branch
                // of closedCallBack can later resume it with the chosen account.
                if (AllEleServiceHelper.isNeedLogin(this, param)) {
                    return;
                }
                allEleFlag = true;
            } else {
                // Device mode cannot continue without a selected device.
                if (StringUtils.isBlank(devNo)) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请选中一个设备", "InvoiceBatchDialogListPlugin_0", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                long orgId = RequestContext.get().getOrgId();
                if (batchList[0] != null) {
                    // The invoice's own org takes precedence over the request org for the drawer
                    // and seller lookups.
                    orgId = DynamicObjectUtil.getDynamicObjectLongValue(batchList[0].get("orgid"));
                }

                /* ======设置开票人和复核人开始======= */
                this.warpDrawer(devNo, batchList, orgId);
                /* ======设置开票人和复核人结束======= */
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
                // Terminal validation runs after drawers are filled, so a bad terminal still
                // aborts the batch before anything is issued.
                EquipmentHelper.checkTerminalNo(devNo, saleInfo.getSaleTaxNo(), terminalNo);
            }

            // 红字发票提示
            boolean isShowTip = false;
            for (DynamicObject invoice : batchList) {
                DynamicObject[] reds = null;
                if(allEleFlag) {
                    invoice.set("account", allEAccount);
                }
                // Once one invoice calls for the tip, the loop stops querying. The account is
                // assigned before this check, so invoices after that point still receive it.
                if(isShowTip){
                    continue;
                }
                // Red invoices backed by red info are matched by info code and org.
                if (InvoiceUtils.isRedInfo(invoice)) {
                    QFilter filter = new QFilter("infocode", "=", invoice.getString("infocode"))
                        .and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(invoice.getDynamicObject("orgid")));
                    reds = BusinessDataServiceHelper.load("sim_red_info", PropertieUtil.getAllPropertiesSplitByComma("sim_red_info"),
                            filter.toArray());
                }
                // An all-electronic red invoice instead loads a red confirmation bill. When both
                // conditions hold, this result replaces the red-info result.
                if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.get("issuetype")) && InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                    QFilter filter = RedConfirmHelper.getFilter(invoice.getString("infocode"),
                        DynamicObjectUtil.getDynamicObjectLongValue(invoice.getDynamicObject("orgid")));
                    reds = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_red_info"), filter.toArray());
                }
                // A non-empty lookup result decides the tip through BotpHelper, based on those red
                // documents.
                if (reds != null && reds.length > 0) {
                    isShowTip = BotpHelper.isRedConfirmOrInfoNeedShowArTips(reds);
                }
                // When neither lookup ran but the invoice is still red, the downstream
                // blue-invoice push is checked instead. An empty lookup result reaches neither
                // branch.
                if (reds == null && IssueType.RED_INVOICE.getTypeCode().equals(invoice.get("issuetype"))) {
                    // 查询下游蓝票推单单据,判断是否需要提示
                    isShowTip = BotpHelper.isRedNeedShowArTip(invoice);
                }
            }
            if (isShowTip) {
                // The tip is only informative: it stays for 8000 ms and issuing continues.
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("待开发票中%s", "InvoiceBatchDialogListPlugin_7", "imc-sim-formplugin",new Object[0]),BotpHelper.getRedFiTip()),
                        8000);
            }

            /* ======开票前检查机动车发票===== */
            // 验证不通过提示
            if (checkVehicleFaceRecognition(batchList)) {
                return;
            }

            batchOpenInvoice(devNo, terminalNo, batchList);

        } catch (KDBizException exception) {
            // KDBizException and MsgException carry user-facing text through different getters;
            // any other exception is shown through toString.
            this.getView().showErrorNotification(exception.getMessage());
        } catch (MsgException exception) {
            this.getView().showErrorNotification(exception.getErrorMsg());
        } catch (Exception exception) {
            this.getView().showErrorNotification(exception.toString());
        } finally {
            // Hides any loading mask on every path, including the one batchOpenInvoice shows.
            this.getView().hideLoading();
        }
    }

    private void batchOpenInvoice(String devNo, String terminalNo, DynamicObject[] batchList) {
        // The lock name is the class name plus the page id, so it only blocks repeat issuing from
        // the same dialog page. tryLock does not wait: a second click during issuing is logged and
        // skipped.
        try (DLock issueLock = DLock.create(InvoiceBatchDialogListPlugin.class.getSimpleName() + this.getView().getPageId())) {
            // 获取锁
            if (issueLock.tryLock()) {
                getView().showLoading(new LocaleString(ResManager.loadKDString("正在开票中", "InvoiceBatchDialogListPlugin_2", "imc-sim-formplugin", new Object[0])));
                long user = Long.parseLong(RequestContext.get().getUserId());
                for (DynamicObject invoice : batchList) {
                    // Every invoice records the current user as the invoicing operator before it
                    // is handed to BatchInvoiceControl.
                    invoice.set("invoicingoperator", user);
                }
                // 批量开票
                BatchInvoiceControl.doBatchInvoice(devNo, terminalNo, batchList);
            } else {
                logger.info("未获取到锁，正在开票中");
            }
        } finally {
            // Runs whether or not the lock was taken or issuing threw, so the parent always
            // receives "success" and the dialog closes. Exceptions still propagate after this.
            this.getView().returnDataToParent("success");
            this.getView().close();
        }
    }

    private void warpDrawer(String devNo, DynamicObject[] batchList, long orgId) {
        for (DynamicObject waitInvoice : batchList) {
            // Drawer, payee and reviewer are worked out for each invoice from its own values plus
            // the org and device, through the drawer strategy.
            DrawerInfo drawerInfo =
                DrawerStrategyHelper.getDrawerInfoNonOriginalBill(waitInvoice.getString("drawer"), waitInvoice.getString("payee"),
                    waitInvoice.getString("reviewer"), orgId, devNo);
            if (StringUtils.isEmpty(drawerInfo.getDrawer())) {
                // The first invoice without a drawer aborts the whole batch; the device number is
                // quoted in the message.
                throw new KDBizException(String.format(
                    ResManager.loadKDString(
                        "设备“%s”的开票人为空，无法开票。", "InvoiceBatchDialogListPlugin_3", "imc-sim-formplugin", new Object[0]),
                    devNo));
            }
            waitInvoice.set("drawer", drawerInfo.getDrawer());
            waitInvoice.set("payee", drawerInfo.getPayee());
            waitInvoice.set("reviewer", drawerInfo.getReviewer());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only device changes are handled: the terminal list is refreshed and invoice-roll info is
        // reloaded for the new device.
        if ("jqbh".equals(e.getProperty().getName())) {
            String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
            // Clearing the device leaves the terminal and roll fields as they were.
            if (StringUtils.isBlank(equipmentNo)) {
                return;
            }
            SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(this.getBillOrgId());
            EquipmentUtil.showTerminalNo(this, equipmentNo, saleInfoByOrg.getSaleTaxNo(), "terminalno", false);

            DynamicObject equipment =
                EquipmentUtil.getEquipmentDynamicObjectByDevNo(equipmentNo, saleInfoByOrg.getSaleTaxNo());

            // Equipment type "8" gets no invoice-roll handling, the same rule used in
            // afterCreateNewData.
            if ("8".equals(equipment.getString("equipmenttype"))) {
                return;
            }
            try {
                changeDevice(String.valueOf(e.getChangeSet()[0].getNewValue()), equipment.getString("equipmenttype"));
            } catch (KDBizException ex) {
                // Business errors from the roll lookup become notifications, so the device change
                // itself stays in place.
                this.getView().showErrorNotification(ex.getMessage());
                return;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Dialogs closed without an action id need no handling.
        if (actionId == null) {
            return;
        }
        // 选择发票卷
        if ("callback_sim_invoice_volumn_info_dialog".equals(actionId)) {
            this.handleSelectInvoiceVolumn(event);
        }
        if ("bdm_tax_login".equals(actionId)) {
            AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) event.getReturnData();
            if (null != response) {
                // A login started by the credit-quota query only refreshes the quota panel and
                // does not issue.
                if (AllEleInterfaceTypeEnum.QUERY_CREDIT_QUOTA.getRequestPath()
                            .equals(response.getCustomParams().get("request_path"))) {
                    setAllEleCreditQuota(true);
                    return;
                }
                // After any other successful login, the dialog's account is written to every
                // invoice, and the batch is issued with empty device and terminal numbers because
                // the platform mode uses neither.
                DynamicObject[] invoices = getDynamicObjects("sim_vatinvoice");
                if (invoices != null && invoices.length > 0) {
                    String allEAccount = (String) this.getModel().getValue("account");
                    for (DynamicObject invoiceObj : invoices) {
                        invoiceObj.set("account", allEAccount);
                    }
                }
                // 登录税务平台成功进入开票
                batchOpenInvoice("", "", invoices);
            }
            else {
                // A null return means the login dialog closed without a result, which is reported
                // as a failed login.
                this.getView().showErrorNotification(
                    ResManager.loadKDString("登录失败，请检查数电账号", "InvoiceBatchDialogListPlugin_4", "imc-sim-formplugin", new Object[0]));
            }
        }
    }

    public void handleSelectInvoiceVolumn(ClosedCallBackEvent event) {
        // The invoice-roll dialog returns a map with invoice_code and invoice_num; an empty or
        // null map changes nothing.
        Map map = (Map) event.getReturnData();
        if (MapUtils.isNotEmpty(map)) {
            String invoiceCode = ObjectUtils.defaultIfNull(map.get("invoice_code"), "").toString();
            String invoiceNum = ObjectUtils.defaultIfNull(map.get("invoice_num"), "").toString();
            Map<String, String> sjdMap = new HashMap<>();
            sjdMap.put("fpdm", invoiceCode);
            // fphm gets the same value as invoiceNum above.
            sjdMap.put("fphm", ObjectUtils.defaultIfNull(map.get("invoice_num"), "").toString());
            sjdMap.put("kpzl", "2");
            String deviceId = ObjectUtils.defaultIfNull(this.getModel().getValue("jqbh"), "").toString();
            // Without a selected device there is no component to send the roll choice to, so the
            // selection is dropped silently.
            if (StringUtils.isEmpty(deviceId)) {
                return;
            }
            // 获取开票终端号
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(this.getBillOrgId());
            // Posts the roll choice to the device's component URL, using the seller's default
            // terminal instead of the terminal chosen in the dialog.
            ComponentResponse componentResponse =
                    ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(deviceId),
                            JSON.toJSONString(new ComponentRequest(ComponentInterfaceTypeEnum.SETINVOICEVOLUME.getCzlx(), sjdMap,
                                    null, saleInfo.getDefaultTerminal())),
                            Map.class);
            // Any error code other than "0" aborts the choice with the component's description,
            // and the displayed roll text is left unchanged.
            if (!"0".equals(componentResponse.getErrcode())) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("选择发票卷异常(%s)", "InvoiceBatchDialogListPlugin_8", "imc-sim-formplugin", new Object[0]), componentResponse.getDescription()));
            }

            // The display text shows code, starting number and the form type description that
            // InvoiceUtils derives from the invoice code.
            String lc = InvoiceUtils.getInvoiceFormsType(invoiceCode).getDesc();
            String volumnInfoStr = String.format(
                ResManager.loadKDString("发票代码: %1$s 起始号码: %2$s %3$s", "InvoiceBatchDialogListPlugin_9", "imc-sim-formplugin", new Object[0]),
                invoiceCode, invoiceNum, lc);
            this.getModel().setValue("textvolumninfo", volumnInfoStr);
        }
    }

    private void changeDevice(String equipmentNo, String equipmentType) {
        // Starts by hiding and locking the roll field and clearing its cached text, so a device
        // without roll data never shows the previous device's roll.
        getView().setVisible(false, new String[] {"flexvolumninfo"});
        getView().setEnable(false, new String[] {"textvolumninfo"});
        this.getPageCache().put("textvolumninfo", null);

        String invoiceType = this.getPageCache().get("invoicetype");

        // 检查是否支持选择发票卷
        if (!EquipmentHelper.checkIsSupportSelectInvoiceRoll(invoiceType, equipmentType)) {
            return;
        }
        // 1.查询当前发票领用情况
        PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO = EquipmentHelper.queryPaperInvoiceRollInfo(invoiceType, equipmentNo);

        // No roll data or an empty roll list also leaves the field hidden.
        if (paperInvoiceRollInfoDTO == null || CollectionUtils.isEmpty(paperInvoiceRollInfoDTO.getVolumn())) {
            return;
        }

        // 2.设置【选择发票卷】控件为可见
        getView().setVisible(true, new String[] {"flexvolumninfo"});

        // 3.获取当前发票领用情况
        for (PaperInvoiceRollInfoDTO.RollInfo volumn : paperInvoiceRollInfoDTO.getVolumn()) {
            // 4.判断是否在领用范围内，如果在范围，设置【选择发票卷】描述，结束循环
            if (paperInvoiceRollInfoDTO.getInfo().getInvoice_code().equals(volumn.getInvoice_code())
                && Long.parseLong(paperInvoiceRollInfoDTO.getInfo().getInvoice_num()) >= Long.parseLong(volumn.getInvoice_num())
                && Long.parseLong(paperInvoiceRollInfoDTO.getInfo().getInvoice_num()) <= Long.parseLong(volumn.getInvoice_num())
                    + Long.parseLong(volumn.getAmount())) {
                String lc = InvoiceUtils.getInvoiceFormsType(volumn.getInvoice_code()).getDesc();
                String volumnInfoStr =
                    String.format(ResManager.loadKDString("发票代码: %1$s 起始号码: %2$s %3$s", "InvoiceBatchDialogListPlugin_9", "imc-sim-formplugin",
                        new Object[0]), volumn.getInvoice_code(), volumn.getInvoice_num(), lc);
                this.getModel().setValue("textvolumninfo", volumnInfoStr);
                // Only the first matching roll is displayed; if none matches, the field is shown
                // but its value is not set here.
                break;
            }
        }
    }

    /**
     * 点击【选择发票卷】，弹出选择发票卷信息弹窗
     */
    private void popPaperInvoiceRollInfoDialog() {
        // A missing device becomes an empty string before the roll query.
        String equipmentNo = ObjectUtils.defaultIfNull(this.getModel().getValue("jqbh"), "").toString();
        PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO =
            EquipmentHelper.queryPaperInvoiceRollInfo(this.getPageCache().get("invoicetype"), equipmentNo);
        if (paperInvoiceRollInfoDTO != null) {
            // The roll DTO is passed as a map of dialog parameters. The callback id is the one
            // closedCallBack routes to handleSelectInvoiceVolumn.
            ViewUtil.openDialog(this, BeanUtil.objectToMap(paperInvoiceRollInfoDTO),
                    "sim_invoice_volumn_info", "callback_sim_invoice_volumn_info_dialog");
        }
    }

    private Long getBillOrgId() {
        Long orgId;
        try {
            // Falls back to the request org when the cached orgid is missing or not numeric.
            orgId = Long.valueOf(this.getPageCache().get("orgid"));
        } catch (Exception ignore) {
            orgId = RequestContext.get().getOrgId();
        }
        return orgId;
    }

    /**
     * 校验机动车发票，需要人脸识别时弹出认证页面
     */
    public boolean checkVehicleFaceRecognition(DynamicObject[] batchList) {
        boolean checkResult = false;
        boolean hasVehicle = false;
        boolean hasOther = false;
        for (DynamicObject invoice : batchList) {
            String specialType = invoice.getString("specialtype");
            String invoiceType = invoice.getString("invoicetype");
            // An invoice counts as a vehicle invoice only when it is all-electronic with special
            // type "E14"; every other invoice counts as other.
            if (InvoiceUtils.isAllEInvoice(invoiceType) && "E14".equals(specialType)) {
                hasVehicle = true;
            }
            else {
                hasOther = true;
            }
        }
        // 有车辆，有非车辆报错
        if (hasVehicle && hasOther) {
            // 车辆与非车辆不能同时开具
            this.getView().showTipNotification(
                ResManager.loadKDString("批量提交开票特殊票种不一致", "InvoiceBatchDialogListPlugin_10", "imc-sim-formplugin", new Object[0]));
            return true;
        }
        // The red check uses the first invoice's issue type: red batches skip face recognition
        // entirely.
        if (IssueType.RED_INVOICE.getTypeCode().equals(batchList[0].getString("issuetype"))) {
            return false;
        }
        if (hasVehicle) {
            String sellerTaxNo = batchList[0].getString("salertaxno");
            // Sellers outside the Lqpt channel need no vehicle lock, so issuing continues.
            if (!EnterpriseHelper.isLqptChannel(sellerTaxNo)) {
                return false;
            }
            InvoiceNoService invoiceNoService = new InvoiceNoService();
            LqptService lqptService = new LqptService();
            AllEVehicleHelper allEVehicleHelper = new AllEVehicleHelper();
            String ewm;
            for (DynamicObject invoice : batchList) {
                // 请求获取锁定条形码
                if (StringUtils.isBlank(invoice.getString("invoiceno"))) {
                    // 时间
                    Date issueTime = invoice.getDate("issuetime");
                    // A missing issue time is set to the current time, and that time is saved with
                    // the new invoice number.
                    if (null == issueTime) {
                        issueTime = new Date();
                    }
                    // 获取发票号码
                    String invoiceNo = invoiceNoService.getInvoiceNo(invoice.getString("salertaxno"), issueTime);
                    if (StringUtils.isBlank(invoiceNo)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("未获取到“发票号码”，请稍后再试。",
                                "InvoiceBatchDialogListPlugin_11", "imc-sim-formplugin", new Object[0]));
                        // Without an invoice number the lock request cannot be built, so the batch
                        // is blocked with a notification.
                        return true;
                    }
                    invoice.set("invoiceno", invoiceNo);
                    invoice.set("issuetime", issueTime);
                    // The number and time are saved right away, so a later attempt finds them and
                    // does not request a new number.
                    SaveServiceHelper.update(invoice);
                }
                // 锁定获取条形码
                VehicleCertificateLockUnlockRequest request = allEVehicleHelper.getVehicleLockRequest(lqptService, invoice);
                LqptResponse response = new LqptService().send(request);
                // A failed response, or one with no QR codes, moves on to the next invoice; if no
                // invoice yields a code, the method returns false and issuing proceeds.
                if (response.success()) {
                    VehicleCertificateLockUnlockResponse data = (VehicleCertificateLockUnlockResponse) response.getData();
                    if (data != null && CollectionUtils.isNotEmpty(data.getEwmList())) {
                        // 获取成功
                        ewm = ((VehicleCertificateLockUnlockResponse.QRCodeInfo) data.getEwmList().get(0)).getEwm();
                        // 获取到标签码后, 回写入票数据
                        invoice.set("jqbh",
                            ((VehicleCertificateLockUnlockResponse.QRCodeInfo) data.getEwmList().get(0)).getEwmid());
                        SaveServiceHelper.update(invoice);
                        FormShowParameter formShowParameter = new FormShowParameter();
                        formShowParameter.setFormId("bdm_vehicle_auth");
                        formShowParameter.getCustomParams().put("ewm", ewm);
                        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                        getView().showForm(formShowParameter);
                        // Only the first invoice that yields a QR code opens the auth page; the
                        // loop stops so just one modal is shown.
                        checkResult = true;
                        break;
                    }
                }
            }
        }
        return checkResult;
    }
}
