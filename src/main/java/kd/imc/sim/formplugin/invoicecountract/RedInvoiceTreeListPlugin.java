/*
 * Backs the red-offset button on a list of issued blue invoices and routes each selection to the
 * right red-offset flow. itemClick runs checkCounteract on the selected rows, then fullCounteract
 * picks a path by row count, invoice type and paper flag: a dialog for red information, a red
 * confirmation bill, a red reason, or a confirm box. The dialogs and confirm boxes return through
 * closedCallBack and confirmCallBack, which lead to redOneNormalInvoice, batchRed or
 * redinfoSpecialInvoices. Steps share state through the page cache keys
 * "cancelOrRedArInvoiceBillPks", "cancelOrRedArInvoiceredReason" and "org", so each key must be
 * written before the callback that reads it.
 */
package kd.imc.sim.formplugin.invoicecountract;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.FiArFinArBillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillAddDialogPlugin;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillListPlugin;

/**
 * 发票查询红冲tree_list
 */
public class RedInvoiceTreeListPlugin extends AbstractListPlugin {

    private static Log LOGGER = LogFactory.getLog(RedInvoiceTreeListPlugin.class);

    /**
     * Callback id for the multi-row special-invoice confirm box; confirmCallBack routes it to
     * redinfoSpecialInvoices instead of the red reason dialog.
     */
    private static final String SPECIAL_RED = "SPECIAL_RED";

    /**
     * Adds two filters on top of any already on the event, so the list only shows rows whose
     * issuetype is the blue-invoice code and whose invoicestatus is in
     * InvoiceStatus.NormalStatusArray.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode()));
        e.getQFilters().add(new QFilter("invoicestatus", "in", InvoiceStatus.NormalStatusArray));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "btn_close");
    }

    /**
     * Only the invoiceno link is taken over: the default handling is cancelled and
     * InvoiceQueryControl handles the click; other link fields keep the platform behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("invoiceno".equals(args.getFieldName())) {
            args.setCancel(true);
            InvoiceQueryControl.handleHyperLinkClick(this);
        }
    }

    /**
     * Only the "fulldashed" item is handled; fullCounteract runs only when checkCounteract accepts
     * the current selection.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        if ("fulldashed".equals(evt.getItemKey())) {
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            if (!checkCounteract(rows)) {
                return;
            }
            fullCounteract(rows, evt.getItemKey());
        }

    }

    /**
     * Validates the selection before any red-offset work and returns false after showing a tip on
     * the first failure, so only one problem is reported at a time. Beyond the tip checks it calls
     * the permission/same-org, organisation and machine-number helpers, which may stop the flow
     * themselves. The first loaded invoice is the reference for invoice type and paper flag.
     */
    private boolean checkCounteract(ListSelectedRowCollection rows) {
        if (rows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要红冲的发票。",
                    "RedInvoiceTreeListPlugin_4", "imc-sim-formplugin"), 3000);
            return false;
        }
        DynamicObject[] blueInvoiceDOs = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "id", "invoicetype", "invoicecode", "invoiceno", "issuetime",
                        "issuetype", "invoicestatus", "invoiceamount", "remainredamount", "totaltax", "canredtaxamount",
                        "buyertype", "orgid", "jqbh", "salertaxno", "iselepaper", "applicant"), new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
        // Permission and organisation are checked for all loaded invoices before any field rule
        // below.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.SIM_RED, blueInvoiceDOs);

        //校验组织信息
        TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoiceDOs[0].get("orgid")));

        // 校验机器编号
        if (blueInvoiceDOs.length > 1) {
            // The machine-number check is only needed when more than one invoice is selected.
            EquipmentHelper.checkIssueJQBH(blueInvoiceDOs);
        }
        int primaryKeyLength = rows.getPrimaryKeyValues().length;
        String invoiceType = blueInvoiceDOs[0].getString("invoicetype");
        // A blank iselepaper counts as "0", so a blank flag and "0" compare as equal in the loop
        // below.
        String isElePaper = StringUtils.isBlank(blueInvoiceDOs[0].getString("iselepaper")) ? "0" : blueInvoiceDOs[0].getString("iselepaper");
        for (DynamicObject obj : blueInvoiceDOs) {
            if (!IssueType.BLUE_INVOICE.getTypeCode().equals(obj.get("issuetype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("“正数发票”才能“红冲”。",
                        "RedInvoiceTreeListPlugin_5", "imc-sim-formplugin"));
                return false;
            }
            if (!InvoiceStatus.isNormalInvIncludePartRed(obj.getString("invoicestatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只能“红冲”已开具的发票。",
                        "RedInvoiceTreeListPlugin_6", "imc-sim-formplugin"));
                return false;
            }
            if (!obj.getString("invoicetype").equals(invoiceType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择同一种“发票种类”进行“红冲”。",
                        "RedInvoiceTreeListPlugin_7", "imc-sim-formplugin"));
                return false;
            }
            // The partial-red checks apply only to batches; a single invoice may be red-offset
            // even after a partial red.
            if (blueInvoiceDOs.length > 1) {
                String buyerType = obj.getString("buyertype");
                // Buyer types "9" and "10" skip every remaining check for that row, including the
                // paper-flag comparison at the end of the loop.
                if ("9".equals(buyerType) || "10".equals(buyerType)) {
                    continue;
                }
                //发票金额 和 红冲剩余金额
                if (obj.getBigDecimal("invoiceamount").compareTo(obj.getBigDecimal("remainredamount")) != 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("发票代码“%1s”，号码“%2$s”已“部分红冲”，不能批量进行“红冲”。", "RedInvoiceTreeListPlugin_32",
                            "imc-sim-formplugin"), obj.get("invoicecode"), obj.get("invoiceno")));
                    return false;
                }
                //税额 和可冲红税额
                if (obj.getBigDecimal("totaltax").compareTo(obj.getBigDecimal("canredtaxamount")) != 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("发票代码“%1s”，号码“%2$s”已“部分红冲”，不能批量进行“红冲”。", "RedInvoiceTreeListPlugin_32",
                            "imc-sim-formplugin"), obj.get("invoicecode"), obj.get("invoiceno")));
                    return false;
                }
            }
            String objIsElePaper = StringUtils.isBlank(obj.getString("iselepaper")) ? "0" : obj.getString("iselepaper");
            if (!isElePaper.equals(objIsElePaper)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择红冲数电纸票或者非数电纸票！", "RedInvoiceTreeListPlugin_9",
                        "imc-sim-formplugin"));
                return false;
            }
        }

        // 如果选中的是数电纸票，只允许选择一行数据
        if (AllEleAuthHelper.isElePaper(isElePaper) && primaryKeyLength != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选发票为“数电纸票”，只能选择一张录入红字确认单。",
                    "RedInvoiceTreeListPlugin_36", "imc-sim-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Reloads the selection with the extra fields the red/cancel rule needs, and aborts on the
     * first invoice for which FiArFinArBillHelper returns a non-blank message. A single invoice
     * goes straight to a dialog chosen by type. Several invoices must share one accounting
     * organisation, then either open the confirmation bill dialog with the whole array or raise a
     * confirm box whose callback id picks the next step in confirmCallBack.
     */
    public void fullCounteract(ListSelectedRowCollection rows, String itemKey) {
        // 查询选中行的发票信息
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "id", "invoicetype", "invoicecode", "specialtype", "invoiceno", "issuetime",
                        "issuetype", "invoicestatus", "invoiceamount", "remainredamount", "totaltax",
                        "canredtaxamount", "buyertype", "systemsource",
                        "orgid", "canredtaxamount", "cancelredlable", "iselepaper"), new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());

        //判断能否红冲和作废
        for (DynamicObject invoice : invoices) {
            String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
            if (StringUtils.isNotBlank(errmsg)) {
                // 如果存在一条无法红冲的数据，就不允许红冲
                this.getView().showTipNotification(errmsg);
                return;
            }
        }
        String invoiceType = invoices[0].getString("invoicetype");
        String isElePaper = invoices[0].getString("iselepaper");

        // Single invoice: a special non-paper invoice opens the red information dialog, an
        // all-electronic or paper-flag invoice opens the red confirmation bill dialog with the
        // invoice as "data", and any other invoice goes to the red reason dialog.
        if (invoices.length == 1) {
            DynamicObject dynamicObject = invoices[0];
            Map<String, Object> map = new HashMap<>(2);
            map.put("data", dynamicObject);
            if (InvoiceUtils.isSpecialInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
                ViewUtil.openDialog(this, map, "sim_red_info_dialog", "sim_red_info_dialog");
            } else if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
                //数电票/数电纸票打开红字确认单新增
				ViewUtil.openDialog(this, map, "sim_red_confirm_bill_add", "sim_red_confirm_bill_add");
            } else {
                BotpHelper.cancelOrRedArInvoice(invoices, CancelRedEum.ISSUE_RED_NORMAL);
                ViewUtil.openDialog(this, null, "sim_red_reason", "sim_red_reason");
            }
            return;
        }
        // Throws when the selected rows span more than one organisation, so the multi-row paths
        // below always work on a single organisation.
        checkSelectOrg(invoices);
        //多行数电票打开红字确认单新增
        if (InvoiceUtils.isAllEInvoice(invoiceType)){
            Map<String, Object> map = new HashMap<>(2);
            map.put("data", invoices);
            map.put("billKey", "sim_vatinvoice");
            ViewUtil.openDialog(this, map, "sim_red_confirm_bill_add", "sim_red_confirm_bill_add");
            return;
        }
        // The button key "fulldashed" is the default callback id; special invoices switch to
        // SPECIAL_RED with a different prompt.
        String callBackId = itemKey;
        // 普票走当前逻辑；专票走红字信息表逻辑，换一个提示语
        String confirmMsg = ResManager.loadKDString("确认红冲选中的发票？", "RedInvoiceTreeListPlugin_14",
                "imc-sim-formplugin");
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            callBackId = SPECIAL_RED;
            // 专票走红字信息表
            confirmMsg = ResManager.loadKDString("确认提交选中的发票数据到红字信息表？", "RedInvoiceTreeListPlugin_15",
                    "imc-sim-formplugin");
        }
        // The bill keys are cached only when billPksSize is positive; the sim_red_reason branch of
        // closedCallBack uses their presence to decide whether an extra receivable confirm is
        // needed.
        JSONObject param = BotpHelper.cancelOrRedArInvoice(invoices, CancelRedEum.ISSUE_RED_NORMAL);
        if (param.getInteger("billPksSize") > 0) {
            getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
        }
        ViewUtil.openNormalConfirm(this, confirmMsg, callBackId);
    }

    /**
     * Collects the id of each row's orgid reference into a set, so duplicates collapse; orgs A, A,
     * B give the set {A, B} of size 2 and a KDBizException. An empty array passes.
     */
    public static void checkSelectOrg(DynamicObject[] objs) {
        Set<String> orgSet = Sets.newHashSetWithExpectedSize(objs.length);
        for (DynamicObject obj : objs) {
            DynamicObject org = obj.getDynamicObject("orgid");
            orgSet.add(org.getString("id"));
        }
        if (orgSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作", "RedInvoiceTreeListPlugin_0", "imc-sim-formplugin"));
        }
    }

    /**
     * Routes confirm-box answers by callback id; only a Yes answer acts in every branch
     * (SPECIAL_RED checks the answer inside redinfoSpecialInvoices).
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        switch (e.getCallBackId()) {

            case "sim_red_info_edit":
                if (e.getResult() == MessageBoxResult.Yes) {
                    Map<String, Object> map = new HashMap<>();
                    // "org" is put into the page cache by redinfoSpecialInvoices before it shows
                    // this confirm box, so the red information list opens for that organisation.
                    map.put("org", getPageCache().get("org"));
                    ViewUtil.openListPageByMainPage(this, null, map, "sim_red_info", null, null);
                }
                break;

            case "fulldashed":
                if (e.getResult() == MessageBoxResult.Yes) {
                    // Opening the reason dialog here leads back to closedCallBack under
                    // "sim_red_reason", where the batch continues.
                    ViewUtil.openDialog(this, null, "sim_red_reason", "sim_red_reason");
                }
                break;
            case SPECIAL_RED:
                // 专票逻辑走专门编辑页面
                redinfoSpecialInvoices(e);
                break;
            case "cancelOrRedArInvoice":
                if (e.getResult() == MessageBoxResult.Yes) {
                    // The write-off runs only when bill keys are found in the cache; the
                    // red-offset batch below runs either way.
                    String paramStr = getPageCache().get("cancelOrRedArInvoiceBillPks");
                    if (StringUtils.isNotBlank(paramStr)) {
                        BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_vatinvoice");
                    }
                    // The reason was stored by closedCallBack before this confirm box; it is
                    // removed before use so a later batch cannot reuse it.
                    String redReason = getPageCache().get("cancelOrRedArInvoiceredReason");
                    getPageCache().remove("cancelOrRedArInvoiceredReason");
                    batchRed(redReason);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Red-offsets every selected blue invoice through the pending-issue queue. A blue invoice with
     * no existing red invoice gets a new one built by saveWaitRed; one that already has red
     * invoices reuses them. Example: three blue invoices where one already has two red invoices
     * give two new plus two existing, four in total sent to the queue.
     */
    private void batchRed(String redReason) {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        DynamicObject[] blueInvoiceList = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        LOGGER.info(String.format("批量红冲冲红原因：%s", redReason));
        // 待提交的红票
        List<DynamicObject> redInvoiceList = new ArrayList<>();
        // 新生成的红票
        List<DynamicObject> newRedInvoiceList = new ArrayList<>();
        for (DynamicObject blueDynamicObject : blueInvoiceList) {
            DynamicObject[] redInvoiceListByBlueDO = getRedInvoiceListByBlueDO(blueDynamicObject);
            if (redInvoiceListByBlueDO.length == 0) {
                newRedInvoiceList.add(saveWaitRed(redReason, blueDynamicObject));
            } else {
                redInvoiceList.addAll(Arrays.asList(redInvoiceListByBlueDO));
            }
        }

        if (!newRedInvoiceList.isEmpty()) {
            // All new red invoices are saved in one call and only then added to the submit list,
            // so the queue receives records that have been saved.
            Object[] save = ImcSaveServiceHelper.save(newRedInvoiceList);
            LOGGER.info(String.format("批量红冲保存红票成功：%s", save.length));
            redInvoiceList.addAll(newRedInvoiceList);
        }
        IssueInvoiceMqHelper.submitInvoice2MQ(redInvoiceList.toArray(new DynamicObject[0]));
        // The view is closed before the receivable tip is worked out and the pending-invoice list
        // is opened.
        this.getView().close();
        String fiInvoiceTip = "";
        Set<Long> billPks = new HashSet<>();
        for (DynamicObject dynamicObject : blueInvoiceList) {
            // Only invoices whose systemsource passes BotpHelper.isFromAr contribute their source
            // bill ids; the receivable tip is added only when that set is non-empty and
            // BotpHelper.isArNeedShowTip accepts it.
            if (BotpHelper.isFromAr(dynamicObject.getString("systemsource"))) {
                billPks.addAll(Arrays.stream(RelationHelper.getOriBillByInvoice(dynamicObject)).map(o -> o.getLong("id")).collect(Collectors.toSet()));
            }
        }
        if (billPks.size() > 0 && BotpHelper.isArNeedShowTip(billPks)) {
            fiInvoiceTip = BotpHelper.getArFiTip();
        }
        String tip = String.format(ResManager.loadKDString("批量红冲提交到待开成功，请到发票查询查看红冲成功的发票。%s", "RedInvoiceTreeListPlugin_34", "imc-sim-formplugin"), fiInvoiceTip);
        IssueInvoiceHelper.jumpWaitInvoiceListPage(this, null,tip);
    }

    /**
     * Builds the red counterpart of one blue invoice and sets its reason and buyertype "0";
     * nothing is saved here, because batchRed saves all new red invoices together.
     */
    private DynamicObject saveWaitRed(String redReason, DynamicObject blueDynamicObject) {
        DynamicObject redDynamicObject = RedInvoiceUtil.blueInvoiceConvertToRed(blueDynamicObject, true);
        redDynamicObject.set("redreason", redReason);
        redDynamicObject.set("buyertype", "0");
        return redDynamicObject;
    }

    /**
     * Runs only on a Yes answer. Converts each selected special invoice into a red information
     * record using the seller info of the first invoice's organisation, saves them all, then
     * offers to go to the red information list. The confirm box's "sim_red_info_edit" id returns
     * to confirmCallBack, which reads the "org" cached here.
     */
    private void redinfoSpecialInvoices(MessageBoxClosedEvent e) {
        // 专票校验通过，提交到红字信息表
        if (e.getResult() == MessageBoxResult.Yes) {
            try {

                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

                // 查询蓝票信息
                DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                        EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                // 查询核算组织
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(objs[0].get("orgid"));

                getPageCache().put("org", String.valueOf(orgId));

                // 查询销方信息
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
                int index = 0;
                DynamicObject[] redInfoArray = new DynamicObject[objs.length];
                for (DynamicObject invoice : objs) {
                    DynamicObject redInfo = RedInfoHelper.convertInvoice2RedInfo(invoice, saleInfo);
                    redInfoArray[index] = redInfo;
                    index++;
                }
                SaveServiceHelper.save(redInfoArray);
                Map<Integer, String> btnNameMaps = new HashMap<>(4);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "RedInvoiceTreeListPlugin_19", "imc-sim-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即前往", "RedInvoiceTreeListPlugin_20", "imc-sim-formplugin"));
                this.getView().showConfirm(ResManager.loadKDString("操作成功,请前往红字信息表页面进行红冲操作。", "RedInvoiceTreeListPlugin_21",
                        "imc-sim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("sim_red_info_edit"), btnNameMaps);

            } catch (KDBizException bizE) {
                // Business exceptions are logged and rethrown so their own message reaches the
                // user; any other failure is logged and replaced by a generic error notice.
                LOGGER.error("专票红冲:" + bizE.getMessage(), bizE);
                throw bizE;
            } catch (Exception ex) {
                LOGGER.error("专票红冲:" + ex.getMessage(), ex);
                this.getView().showErrorNotification(ResManager.loadKDString("专票红冲失败。", "RedInvoiceTreeListPlugin_23",
                        "imc-sim-formplugin"));
            }
        }
    }


    /**
     * Handles dialog closes by action id, then shows notices for the "needApproval" and
     * "redHasWait" return values and refreshes the list. The only path that skips that trailing
     * part is the early return in "sim_red_reason", which leaves the flow to the receivable
     * confirm box.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    	String actionId = event.getActionId();
    	switch (actionId) {
    		case "sim_red_info_dialog":

    			// The red information dialog returns a map whose "id" becomes the page id of the
    			// edit tab it opens.
    			if (null != event.getReturnData()) {
    				Map<String, Object> map = (Map<String, Object>) event.getReturnData();
    				ViewUtil.openMainNewTabPage(this, String.valueOf(map.get("id")), map, "sim_red_info_edit",
    						"sim_red_info_edit");
    			}
    			break;
			case "sim_red_confirm_bill_add":
				//数电开票成功/纸票跳单据 回调
				if (null != event.getReturnData()) {
					Map<String, Object> map = (Map<String, Object>) event.getReturnData();
					// A missing "invoiceNum" counts as 1. An id of "0" means none was created:
					// with invoiceNum 3 the message reads total 3, success 0, failed 3.
					int invoiceNum = map.get("invoiceNum")==null?1: (int) map.get("invoiceNum");
					String id = (String) map.get("id");
					String errorMessage = (String) map.get("errorMessage");
					if (id.equals("0")) {
						this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条单据，生成红字确认单成功%2$s条，失败%3$s条",
														"RedConfirmBillListPlugin_69", "imc-sim-formplugin"), invoiceNum, 0, invoiceNum), errorMessage, MessageTypes.Commit);
					} else {
						if (invoiceNum > 1) {
							String redReason = (String) map.get("redreason");
							//发票id多个情况，
							String account = (String) map.get("account");
							// successNum starts at the number of comma-separated ids and drops by
							// one for each error returned: ids "a,b,c" with one error give success
							// 2 and failed 1 out of invoiceNum 3.
							String[] split = id.split(",");
							int successNum = split.length;
							if (successNum > 1) {
								Map<Boolean, Object> returnData = RedConfirmBillListPlugin.newRedConfirmBillByInvoice(split, redReason, account,
										"sim_vatinvoice", "2");
								Map<String, String> errorMap = (Map<String, String>) returnData.get(false);
								for (Map.Entry<String, String> entry : errorMap.entrySet()) {
									successNum--;
									errorMessage = RedConfirmBillAddDialogPlugin.addString(errorMessage,
											String.format(ResManager.loadKDString("发票号码[%1$s]，失败原因[%2$s]",
															"RedConfirmBillListPlugin_70", "imc-sim-formplugin")
											,entry.getKey(),entry.getValue())
									,System.lineSeparator());
								}
								this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条单据，生成红字确认单成功%2$s条，失败%3$s条",
																"RedConfirmBillListPlugin_69", "imc-sim-formplugin"), invoiceNum, successNum, invoiceNum - successNum), errorMessage, MessageTypes.Commit);
								this.getView().invokeOperation("refresh");
								// The entry under key true holds the ids of the created
								// confirmation bills, which are opened as a tracked list.
								Set<Object> redConfirmBillIds = (Set<Object>) returnData.get(true);
								// 打开生成的红字确认单列表
								ViewUtil.openTrackListPage(this, "sim_red_confirm_bill", redConfirmBillIds);
								break;
							} else {
								// Only one id came back for several invoices: the add page opens
								// for it and the counts follow from the ids, e.g. invoiceNum 3
								// with one id reports success 1 and failed 2.
								RedConfirmBillListPlugin.openRedConfirmAddPage(this, map);
								this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条单据，生成红字确认单成功%2$s条，失败%3$s条",
																"RedConfirmBillListPlugin_69", "imc-sim-formplugin"), invoiceNum, successNum, invoiceNum - successNum), errorMessage, MessageTypes.Commit);
								break;
							}
						} else {
							//单张开票结果显示
							RedConfirmBillListPlugin.openRedConfirmAddPage(this, map);
						}
					}
				}
				break;
    		case "sim_red_info_edit":
    			// The edit page returning data is treated as success and gets the same go-to-list
    			// confirm box as redinfoSpecialInvoices.
    			if (null != event.getReturnData()) {

    				Map<Integer, String> btnNameMaps = new HashMap<>(4);
    				btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "RedInvoiceTreeListPlugin_19", "imc-sim-formplugin"));
    				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即前往", "RedInvoiceTreeListPlugin_20", "imc-sim-formplugin"));
    				this.getView().showConfirm(ResManager.loadKDString("操作成功,请前往红字信息表页面进行红冲操作。", "RedInvoiceTreeListPlugin_21",
    						"imc-sim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
    						new ConfirmCallBackListener("sim_red_info_edit"), btnNameMaps);
    			}
    			break;
    		case "sim_red_reason":
    			ListSelectedRowCollection rows = this.getSelectedRows();
    			if (null != event.getReturnData()) {
    				Object[] primaryKeyValues = rows.getPrimaryKeyValues();
    				//普票流程
    				if (primaryKeyValues.length == 1) {
    					redOneNormalInvoice(event, rows);
    					break;
    				} else {
    					// The bill keys are read and removed at once, so they drive this decision
    					// only once per button press.
    					String paramStr = getPageCache().get("cancelOrRedArInvoiceBillPks");
    					getPageCache().remove("cancelOrRedArInvoiceBillPks");
    					if (StringUtils.isNotBlank(paramStr)) {
    						// With bill keys present the reason is parked in the cache and the
    						// user must confirm the receivable write-off first; confirmCallBack
    						// "cancelOrRedArInvoice" then runs batchRed.
    						getPageCache().put("cancelOrRedArInvoiceredReason", String.valueOf(event.getReturnData()));
    						ViewUtil.openNormalConfirm(this,
    								ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？",
    										"RedInvoiceTreeListPlugin_37", "imc-sim-formplugin"),
    								"cancelOrRedArInvoice");
    						return;
    					} else {
    						batchRed(String.valueOf(event.getReturnData()));
    					}
    				}
    			}
    			break;

    		case "waitRed":
    			// The pending-invoice form's return text is shown only when it contains the word
    			// 成功.
    			if (event.getReturnData() != null && event.getReturnData().toString().contains("成功")) {
    				this.getView().showSuccessNotification(event.getReturnData().toString(), 5000);
    			}
    			break;
    		default:
    			break;
    	}

        // These two strings come as return data from any closed dialog, so they are checked after
        // the switch for every action id.
        if ("needApproval".equals(event.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已开启开票审核，"
                    + "请前往“发票云>开票管理>开票过程管理>开票过程监控”提交审核后，进行红冲。", "RedInvoiceTreeListPlugin_25",
                    "imc-sim-formplugin"), 6000);
        } else if ("redHasWait".equals(event.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("该蓝票红冲已提交开票审核，请进入待开发票列表提交审核后，进行红冲",
                    "RedInvoiceTreeListPlugin_26", "imc-sim-formplugin"), 6000);
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * 普票单张冲红
     */
    private void redOneNormalInvoice(ClosedCallBackEvent event, ListSelectedRowCollection rows) {
        // Loads every property of the single selected blue invoice; existing red invoices are
        // shown instead of creating a new one.
        Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
        DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("id", "=", primaryKeyValue).toArray());
        DynamicObject[] redInvoiceDOS = getRedInvoiceListByBlueDO(blueInvoiceDO);
        if (redInvoiceDOS.length > 0) {
            //已存在该蓝票生成的红票
            existRedInvoice(redInvoiceDOS);
        } else {
            jumNewSingleRedInvoicePage((String) event.getReturnData(), blueInvoiceDO);
        }

    }

    /**
     * 获取蓝字发票对应所有的红冲单
     *
     * @param blueInvoiceDO
     * @return
     */
    private DynamicObject[] getRedInvoiceListByBlueDO(DynamicObject blueInvoiceDO) {
        // Red invoices are matched to the blue one by organisation plus original invoice code and
        // number, excluding statuses "0" and "6"; an empty array means none exists yet.
        QFilter qFilter = new QFilter("orgid", "=",
                DynamicObjectUtil.getDynamicObjectLongValue(blueInvoiceDO.get("orgid")));
        qFilter.and("originalinvoicecode", "=",
                blueInvoiceDO.getString("invoicecode"));
        qFilter.and("originalinvoiceno", "=",
                blueInvoiceDO.getString("invoiceno"));
        qFilter.and("invoicestatus", "not in", new String[]{"0", "6"});
        return BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "issuesource", "issuestatus", "result", "id", "invoiceamount", "salertaxno", "jqbh", "orderno"), qFilter.toArray());
    }

    /**
     * 提示存在红票的情况
     *
     * @param redInvoiceDOS
     */
    private void existRedInvoice(DynamicObject[] redInvoiceDOS) {
        // Several red invoices send the user to the pending-invoice list with a message; exactly
        // one opens its pending form. The page id is the current page id plus the red invoice key,
        // so each red invoice gets its own page, and the "waitRed" action returns to
        // closedCallBack.
        if (redInvoiceDOS.length > 1) {
            IssueInvoiceHelper.jumpWaitInvoiceListPage(this, ResManager.loadKDString("存在多张蓝票红冲生成的红票，请到待开发票进行红冲",
                    "RedInvoiceTreeListPlugin_27", "imc-sim-formplugin"),null);
        } else {
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("invoiceBatchShowFid", redInvoiceDOS[0].getPkValue());
            ViewUtil.openBillFormPage(this, getView().getPageId() + redInvoiceDOS[0].getPkValue(), customParams,
                    "sim_invoice_wait", "waitRed",
                    ResManager.loadKDString("待开发票查看", "InvoiceBatchPlugin_11", "imc-sim-formplugin"), null);
        }
    }

    /**
     * 打开红冲单新增页面
     */
    private void jumNewSingleRedInvoicePage(String redInvoiceReason, DynamicObject blueInvoiceDO) {
        // The blue invoice and its key go to the new red invoice form under "data" and
        // "redInvoiceFid".
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
        map.put("data", blueInvoiceDO);
        map.put("redInvoiceFid", blueInvoiceDO.getPkValue());

        // A blank reason throws before anything is cached or opened.
        if (StringUtils.isBlank(redInvoiceReason)) {
            throw new KDBizException(ResManager.loadKDString("请重新选择“红冲原因”。", "RedInvoiceTreeListPlugin_29",
                    "imc-sim-formplugin"));
        }
        String invoiceCode = blueInvoiceDO.getString("invoicecode");
        String invoiceNo = blueInvoiceDO.getString("invoiceno");
        // Key is invoice code plus number plus "redreason": code C and number N give
        // "CNredreason", stored with 60 as the timeout argument. The same reason is also passed in
        // the form map. The "red_invoice" action id has no case in closedCallBack, so its close
        // only reaches the trailing notices and the refresh.
        CacheHelper.put(invoiceCode + invoiceNo + "redreason", redInvoiceReason, 60);
        LOGGER.info(String.format("redInvoiceReason：%s", redInvoiceReason));
        map.put("redreason", redInvoiceReason);
        ViewUtil.openBillFormPage(this, null, map, "sim_invoice_wait", "red_invoice", ResManager.loadKDString("发票红冲",
                "RedInvoiceTreeListPlugin_30", "imc-sim-formplugin"), null);
    }

}
