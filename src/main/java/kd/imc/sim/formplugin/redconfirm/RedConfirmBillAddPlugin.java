/*
 * Builds and edits a red confirmation bill that reverses all or part of a blue invoice, with
 * negative item amounts. When the bill is created from an invoice, it loads that invoice and fills
 * the bill through a helper. It also stores the invoice's remaining red amount and taxed type in
 * the page cache. After binding, it snapshots each item's original quantity, prices and amounts
 * into the page cache, keyed by original sequence. It then applies an editability rule that
 * depends on the red reason and restores rows from that snapshot. User edits to item fields go
 * through propertyChanged to the add control; bulk writes set the DOES_NOT_CHANGE cache flag so
 * they are not treated as user edits. Guarded toolbar buttons pass a risk-control check, submit
 * saves first and may require a tax login, and dialogs report back through closedCallBack and
 * confirmCallBack.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.helper.RimInvoiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.AllESpecialTypeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillAddControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillIssueControl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin that also receives basedata picker (F7) events for the goodsid and taxratecodeid
 * fields; registerListener attaches these listeners.
 */
public class RedConfirmBillAddPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {
    /**
     * Custom parameter naming the entity from which the source invoice is loaded;
     * afterCreateNewData falls back to sim_vatinvoice when it is absent.
     */
    private static final String BILL_KEY = "billKey";
    private static final String BTN_ADDROW = "addrow";
    private static final String EDIT_TAX = "edittax";
    private static final String BTN_SUBMIT = "btn_submit";
    private static final String EDIT_DISCOUNT = "editdiscount";
    private static final String RESET_DISCOUNT = "resetdiscount";

    /**
     * Form key of the discount dialog opened by the editdiscount button; its result returns to
     * closedCallBack under the action id EDIT_DISCOUNT.
     */
    private static final String SIM_RED_COMFIRM_BILL_DISCOUNT = "sim_red_confirm_discount";

    /**
     * Page-cache key set to "1" while this plugin writes amount, tax and taxamount in bulk;
     * propertyChanged returns at once while it exists, and the writers remove it in a finally
     * block.
     */
    private static final String DOES_NOT_CHANGE = "DOES_NOT_CHANGE";

    /**
     * 明细行默认不可编辑的字段
     */
    private static final String[] ITEM_DISABLE_KEY = new String[]{"num", "taxamount", "amount"};

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillAddPlugin.class);

    /**
     * Runs only for a new bill. It copies the applicant and red reason passed by the opening page,
     * then builds the bill from the source invoice if one is given.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("applicant", customParams.get("applicant"));
        this.getModel().setValue("redreason", customParams.get("redreason"));
        // Set before the early returns, so a new bill gets this value even when no source invoice
        // id is passed.
        this.getModel().setValue("returnstatus", "2");
        // 通过蓝字发票进行生成数据
        String invoiceIdStr = (String) customParams.get("id");
        // A blank id or an id of 0 means there is no source invoice: the method stops after the
        // header defaults, and no page-cache keys are written.
        if (StringUtils.isBlank(invoiceIdStr)) {
            return;
        }
        // Long.parseLong throws NumberFormatException for a non-numeric id, and nothing here
        // catches it.
        long invoiceId = Long.parseLong(invoiceIdStr);
        if (0 == invoiceId) {
            return;
        }
        String billKey = (String) customParams.getOrDefault(BILL_KEY, "sim_vatinvoice");

        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, billKey);
        // 非销项发票时，由收票数据构造发票对象
        if (!"sim_vatinvoice".equals(billKey) && !"sim_vatinvoice_vehicles".equals(billKey)) {
            invoice = RimInvoiceHelper.createInvoiceByRim(invoice);
        }
        // If remainredamount is null, toPlainString throws and the exception is swallowed, leaving
        // both cache keys unset; the partial-red check in propertyChanged then never fires,
        // because it needs remainRedAmount.
        try {
            this.getPageCache().put("remainRedAmount", invoice.getBigDecimal("remainredamount").toPlainString());
            this.getPageCache().put("taxedtype", invoice.getString("taxedtype"));
        } catch (Exception ex) {
            // ignore
        }
        // Fills the header and items from the invoice; it runs after the cache writes, but its own
        // use of the cache is not visible here.
        RedConfirmBillHelper.initRedConfirmBillFromInvoice(this, invoice, billKey);
        // Only sim_vatinvoice keeps item tax editable; the vehicle entity and the receipt-side
        // entities lock tax on every row.
        if (!"sim_vatinvoice".equals(billKey)) {
            // 非销项发票不允许编辑明细税额
            this.setItemTaxEnable(false);
        }
        // The org is only cached here; afterBindData reads it back and writes it to org, useorg
        // and createorg.
        String orgId = (String) customParams.get("org");
        if (StringUtils.isNotBlank(orgId)) {
            this.getPageCache().put("org", orgId);
        }
        // 原票开票时间缺少时分秒时，查询补全
        queryLqOriginalInvoiceIssueTime();
    }

    /**
     * 税控票原票开票时间缺少时分秒时，通过Lqpt渠道查询补全
     */
    private void queryLqOriginalInvoiceIssueTime() {
        // Every guard returns without a query. The lookup happens only when the type is set and is
        // not an all-electronic invoice, the issue time is set, its time of day formats as 000000
        // (exactly midnight), and the tax number uses the Lqpt channel.
        try {
            String originalInvoiceType = (String) getModel().getValue("originalinvoicetype");
            if (StringUtils.isBlank(originalInvoiceType)) {
                return;
            }
            if (InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
                return;
            }
            Date originalIssueTime = (Date) getModel().getValue("originalissuetime");
            if (originalIssueTime == null) {
                return;
            }
            String hhmmss = DateUtils.format(originalIssueTime, "HHmmss");
            if (!"000000".equals(hhmmss)) {
                return;
            }
            // The seller tax number is used unless enteridentity is "1", which marks the buyer as
            // the logged-in party.
            String taxNo = (String) getModel().getValue("salertaxno");
            if ("1".equals(getModel().getValue("enteridentity"))) {
                taxNo = (String) getModel().getValue("buyertaxno");
            }
            if (!EnterpriseHelper.isLqptChannel(taxNo)) {
                return;
            }
            // The query uses tax number, invoice type, code, number and the date-only issue time.
            // A non-null kprq replaces the stored time. Any failure, including a null response, is
            // only logged at info level and leaves the date unchanged.
            InvoiceStatusQueryResponse statusQueryResponse = new RimLqptQueryHelper().invoiceAccountingQuery
                    (taxNo, originalInvoiceType, (String) getModel().getValue("originalinvoicecode"),
                            (String) getModel().getValue("originalinvoiceno"), originalIssueTime);
            if (statusQueryResponse.getKprq() != null) {
                getModel().setValue("originalissuetime", statusQueryResponse.getKprq());
            }
        } catch (Exception e) {
            LOGGER.info("税控票设置原蓝票日期失败" + e.getMessage());
        }
    }

    /**
     * Runs for new and existing bills alike. It applies the cached org, shows or hides
     * special-type fields, snapshots item values and applies the red-reason rules. It then sets up
     * the tax-account dropdown unless the tax number uses the Lqpt channel.
     */
    @Override
    public void afterBindData(EventObject e) {
        String orgStr = this.getPageCache().get("org");
        if (StringUtils.isNotBlank(orgStr)) {
            long orgId = Long.parseLong(orgStr);
            this.getModel().setValue("org", orgId);
            this.getModel().setValue("useorg", orgId);
            this.getModel().setValue("createorg", orgId);
        }
        AllESpecialTypeControl.showOrHideFields(this, true);
        AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(this);
        // Clears the changed flag after the org and display setup, so these values set by the
        // program do not count as unsaved user changes.
        this.getModel().setDataChanged(false);
        //原发票参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String invoiceIdStr = (String) formShowParameter.getCustomParam("id");
        String originalinvoiceno = (String) this.getModel().getValue("originalinvoiceno");
        //单据状态
        String uploadstatus = (String) this.getModel().getValue("uploadstatus");
        // 缓存的原票金额
        this.cacheRedConfirmItems();

        // First branch: the bill was opened from an invoice, whose caches afterCreateNewData has
        // already filled. Second branch: an existing bill with uploadstatus "0" and an original
        // number. Its remainRedAmount and taxedtype caches must be reloaded, because
        // afterCreateNewData does not run when a saved bill is opened.
        if (StringUtils.isNotEmpty(invoiceIdStr)) {
            long invoiceId = Long.parseLong(invoiceIdStr);
            if (0 != invoiceId) {
                // 根据红冲原因控制明细行字段可编辑性
                this.readReasonShowView();
            }
        } else if ("0".equals(uploadstatus) && StringUtils.isNotEmpty(originalinvoiceno)) {
            // The blue invoice is matched on invoice number alone, without the invoice code, and
            // only in the sim_vatinvoice pool.
            QFilter qFilter = new QFilter("invoiceno", "=", originalinvoiceno);
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "remainredamount,taxedtype", qFilter.toArray());
            if (null != blueInvoice) {
                this.getPageCache().put("remainRedAmount", blueInvoice.getBigDecimal("remainredamount").toPlainString());
                this.getPageCache().put("taxedtype", blueInvoice.getString("taxedtype"));

                this.readReasonShowView();

                // 红冲原因为折让时，不允许修改红冲原因
                Object redReason = this.getModel().getValue("redreason");
                // With the discount reason, the reason field is locked for a reopened bill,
                // because switching reasons would restore rows from the snapshot and discard the
                // discounted amounts.
                if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
                    getView().setEnable(false, "redreason");
                }
            }
        }

        // 控制关联税务账户是否可见
        Object uploadStatus = this.getModel().getValue("uploadstatus");
        // When uploadstatus is "1", the submit button is hidden and the seller tax number is kept
        // even if the buyer is the logged-in party.
        boolean uploadFlag = "1".equals(uploadStatus);
        this.getView().setVisible(!uploadFlag, BTN_SUBMIT);
        String taxNo = (String) getModel().getValue("salertaxno");
        if (!uploadFlag && "1".equals(getModel().getValue("enteridentity"))) {
            // 购方为登录方
            taxNo = (String) getModel().getValue("buyertaxno");
        }
        // Lqpt-channel tax numbers hide the account dropdown and return early, so the dropdown is
        // not filled and dealSetBuyerNameFieldMethod is also skipped in that case.
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            this.getView().setVisible(Boolean.FALSE, "account");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "account");
        // 获取关联的税务账号信息
        DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(taxNo);
        // The value of the returned pair is a map of dropdown options for the account field; the
        // pair's key is not used here.
        Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
        ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        // Only a new bill takes a preselected account from the opener's account parameter; saved
        // bills keep their stored account.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            // 增加默认值
            String account = (String) getView().getFormShowParameter().getCustomParam("account");
            if (StringUtils.isNotBlank(account)) {
                getModel().setValue("account", account);
            }
        }
        // 处理买方名称是否可以编辑
        dealSetBuyerNameFieldMethod(uploadStatus);
    }

    /**
     * 缓存明细行原始数量、单价和金额
     */
    private void cacheRedConfirmItems() {
        // The snapshot is a JSON object keyed by originseq, for example
        // {"3":{"num":..,"amount":..}} for the row whose original sequence is 3.
        // setItemValueAndDisable and resetDiscount read it back, and clearCacheRedConfirmItem
        // prunes it.
        DynamicObjectCollection itemList = getModel().getEntryEntity("items");
        JSONObject blueInvoiceItems = new JSONObject();
        // An empty item list leaves any previous snapshot in the cache untouched rather than
        // clearing it.
        if (CollectionUtils.isNotEmpty(itemList)) {
            for (DynamicObject dynamicObject : itemList) {
                JSONObject blueInvoiceItem = new JSONObject();
                blueInvoiceItem.put("num", dynamicObject.get("num"));
                blueInvoiceItem.put("unitprice", dynamicObject.get("unitprice"));
                blueInvoiceItem.put("taxunitprice", dynamicObject.get("taxunitprice"));
                blueInvoiceItem.put("amount", dynamicObject.get("amount"));
                blueInvoiceItem.put("tax", dynamicObject.get("tax"));
                blueInvoiceItem.put("taxamount", dynamicObject.get("taxamount"));
                // Two rows with the same originseq share one key, so the later row's values
                // overwrite the earlier one's.
                blueInvoiceItems.put(dynamicObject.getString("originseq"), blueInvoiceItem);
            }
            this.getPageCache().put("blueInvoiceItems", blueInvoiceItems.toJSONString());
        }
    }

    /**
     * Acts only when uploadstatus is "0" or "2"; for any other status, the buyer-name field keeps
     * whatever enable state it already has.
     */
    private void dealSetBuyerNameFieldMethod(Object uploadStatus) {
        // 仅未提交或被驳回时处理买方名称可编辑性
        if ("0".equals(uploadStatus) ||
                "2".equals(uploadStatus)) {
            String approvalStatus = (String) getModel().getValue("status");
            if (!"B".equals(approvalStatus) && !"C".equals(approvalStatus)) {
                // 非已提交、已审核状态时可编辑
                getView().setEnable(true, "buyername");
            } else {
                getView().setEnable(false, "buyername");
            }
        }
    }

    /**
     * 用缓存的原始数量、单价和金额还原明细行，并设置字段可编辑性
     *
     * @param disableKey
     *         不可编辑的字段
     */
    private void setItemValueAndDisable(String[] disableKey) {
        // Restores each row from the snapshot and then sets per-row editability. Because the
        // restore overwrites current values, any manual edit or discount on a row found in the
        // snapshot is lost whenever the red reason changes.
        boolean emptyFlag = false;
        Object redReason = this.getModel().getValue("redreason");
        if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
            // 折让时清空数量和单价
            emptyFlag = true;
        }
        DynamicObjectCollection itemList = getModel().getEntryEntity("items");
        // ableKey is ITEM_DISABLE_KEY minus disableKey. For example, {"num"} leaves
        // {"taxamount","amount"} enabled; null enables all three and disables none; the full array
        // leaves nothing to enable.
        String[] ableKey = ITEM_DISABLE_KEY;
        if (null != disableKey) {
            ableKey = Arrays.asList(ITEM_DISABLE_KEY).stream().filter(n -> !Arrays.asList(disableKey).contains(n)).collect(Collectors.toList())
                    .toArray(new String[0]);
        }
        String blueInvoiceItems = this.getPageCache().get("blueInvoiceItems");
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject itemObject = itemList.get(i);
            // The snapshot string is parsed again for each row. Rows whose originseq has no entry
            // keep their current values.
            if (StringUtils.isNotEmpty(blueInvoiceItems)) {
                JSONObject blueInvoiceItemJSON = JSONObject.parseObject(blueInvoiceItems);
                JSONObject blueInvoiceItem = blueInvoiceItemJSON.getJSONObject(itemList.get(i).getString("originseq"));
                if (null != blueInvoiceItem && !blueInvoiceItem.isEmpty()) {
                    itemObject.set("num", blueInvoiceItem.getString("num"));
                    itemObject.set("unitprice", blueInvoiceItem.getString("unitprice"));
                    itemObject.set("taxunitprice", blueInvoiceItem.getString("taxunitprice"));
                    itemObject.set("amount", blueInvoiceItem.getString("amount"));
                    itemObject.set("tax", blueInvoiceItem.getString("tax"));
                    itemObject.set("taxamount", blueInvoiceItem.getString("taxamount"));
                }
            }
            // For a discount, quantity and both unit prices are cleared after the restore, so only
            // the amounts of the blue line remain.
            if (emptyFlag) {
                itemObject.set("num", "");
                itemObject.set("unitprice", "");
                itemObject.set("taxunitprice", "");
            }

            // Rows with no quantity get a num lock; it is issued before the row's disable and
            // enable lists are applied.
            if (MathUtils.isNullOrZero(itemObject.getBigDecimal("num"))) {
                // 数量为0时，数量不可编辑
                this.getView().setEnable(false, i, "num");
            }
            if (null != disableKey) {
                this.getView().setEnable(false, i, disableKey);
            }
            if (null != ableKey && 0 != ableKey.length) {
                this.getView().setEnable(true, i, ableKey);
            }
        }
        // The collection is written back and the grid refreshed before the header totals are
        // summed again from the restored rows.
        this.getModel().setValue("items", itemList);
        this.getView().updateView("items");
        RedConfirmBillAddControl.countHeadAmount(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks reach itemClick and beforeItemClick; the goodscode and goodsname controls
        // get click listeners; the two basedata fields get picker listeners.
        this.addItemClickListeners("tbmain", "advcontoolbarap");
        this.addClickListeners("goodscode","goodsname");
        addF7SelectListener("goodsid", "taxratecodeid");
    }

    /**
     * Keys without a BasedataEdit control are skipped. Both listeners point back to this plugin,
     * whose picker handlers switch on the control key.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getView().getControl(key);
            if (basedataEdit != null) {
                // 选择后带出相关字段
                basedataEdit.addAfterF7SelectListener(this);
                // 校验是否设置含税标志
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // edittax unlocks tax on every row. editdiscount opens the discount dialog, and
        // resetdiscount restores amounts, but each runs only when at least one item row is
        // selected.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (EDIT_TAX.equals(itemKey)) {
            setItemTaxEnable(true);
        } else if (EDIT_DISCOUNT.equals(itemKey)) {
            if (validateSelectedRows()) {
                HashMap<String, Object> params = Maps.newHashMap();
                ViewUtil.openDialog(this, params, SIM_RED_COMFIRM_BILL_DISCOUNT, EDIT_DISCOUNT);
            }
        } else if (RESET_DISCOUNT.equals(itemKey) && validateSelectedRows()) {
            resetDiscount();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Submit, confirm and red buttons first pass the risk-control check. If it reports a hit,
        // the click is cancelled, and the callback key lets confirmCallBack replay the same button
        // after the user confirms.
        String itemKey = evt.getItemKey();
        // 防重复点击校验
        if (BTN_SUBMIT.equals(itemKey)
                || "btn_confirm".equals(itemKey)
                || "btn_red".equals(itemKey)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            List<DynamicObject> list = Collections.singletonList(dataEntity);
            // The button key is appended to the prefix, for example risk_control_check_btn_red;
            // confirmCallBack strips the prefix to recover btn_red.
            String callbackKey = "risk_control_check_" + itemKey;

            RiskControlRecordConstant.ExecuteActionEnum executeAction =
                    RiskControlRecordConstant.ExecuteActionEnum.getExecuteActionEnumByButtonKey(itemKey);
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(list, "sim_red_confirm_bill",
                    executeAction,
                    this, callbackKey);
            if (antiReplayControlFlag) {
                evt.setCancel(true);
                return;
            }
        }
        // 仅提交按钮继续处理
        if (!BTN_SUBMIT.equals(evt.getItemKey())) {
            return;
        }
        switch (itemKey) {
            case EDIT_TAX:
                setItemTaxEnable(true);
                break;
            // 提交前保存并校验是否需要登录
            case BTN_SUBMIT:
                submitRedConfirm(evt);
                break;
            case BTN_ADDROW:
                break;
            default:
                break;
        }
    }

    /**
     * Sets the tax cell of each current row; rows added later are not covered by this call.
     */
    private void setItemTaxEnable(boolean editAble) {
        DynamicObjectCollection itemList = getModel().getEntryEntity("items");
        for (int i = 0; i < itemList.size(); i++) {
            this.getView().setEnable(editAble, i, "tax");
        }
    }

    /**
     * Returns false and shows an error notification when the items grid has no selected rows.
     */
    private boolean validateSelectedRows() {
        EntryGrid entryGrid = this.getView().getControl("items");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            return true;
        }
        this.getView().showErrorNotification(ResManager
                .loadKDString("请先选择需折让的明细。",
                        "RedConfirmBillAddPlugin_8", "imc-sim-formplugin"));
        return false;
    }

    @SuppressWarnings("unchecked")
    private void resetDiscount() {
        EntryGrid entryGrid = this.getView().getControl("items");
        int[] selectRows = entryGrid.getSelectRows();
        String blueInvoiceItemStr = this.getPageCache().get("blueInvoiceItems");
        // Without a snapshot there is nothing to restore, and the selected rows are left as they
        // are.
        if (StringUtils.isBlank(blueInvoiceItemStr)) {
            return;
        }
        JSONObject blueInvoiceItems = JSONObject.parseObject(blueInvoiceItemStr);
        this.getPageCache().put(DOES_NOT_CHANGE, "1");
        try {
            for (int selectRow : selectRows) {
                Object originalSeq = this.getModel().getValue("originseq", selectRow);
                // A row whose originseq is not in the snapshot yields null here. The resulting
                // exception is logged, earlier rows keep their restored values, and the totals are
                // not recounted; the finally block still clears the flag.
                JSONObject item = blueInvoiceItems.getJSONObject(String.valueOf(originalSeq));
                this.getModel().setValue("amount", item.get("amount"), selectRow);
                this.getModel().setValue("tax", item.get("tax"), selectRow);
                this.getModel().setValue("taxamount", item.get("taxamount"), selectRow);
            }
            //重新计算累计信息
            RedConfirmBillAddControl.countHeadAmount(this);
        } catch (Exception e) {
            LOGGER.error("重置折让率异常：", e);
        } finally {
            this.getPageCache().remove(DOES_NOT_CHANGE);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Ignores changes while a bulk write in this plugin holds the DOES_NOT_CHANGE flag.
        if (!StringUtils.isEmpty(this.getPageCache().get(DOES_NOT_CHANGE))) {
            return;
        }
        // Row edits are applied to the row that raised the change.
        // Only the first change in the set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        int editIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // Dispatches on the changed field. The numeric cases cast the values to BigDecimal, and
        // taxrate casts to String.
        switch (name) {
            case "num":
                RedConfirmBillAddControl.editNum(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "amount":
                RedConfirmBillAddControl.editAmount(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "unitprice":
                RedConfirmBillAddControl.editUnitPrice(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "taxunitprice":
                RedConfirmBillAddControl.editTaxUnitPrice(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "taxamount":
                RedConfirmBillAddControl.editTaxAmount(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "tax":
                editTax(editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "taxrate":
                RedConfirmBillAddControl.editTaxRate(this, editIndex, (String) newValue);
                break;
            // 对于纸票需要设置iselepaper字段为是
            case "invoicetype":
                this.getModel().setValue("originalinvoicetype", newValue);
                if (InvoiceUtils.isPaperInvoice((String) newValue)) {
                    this.getModel().setValue("iselepaper", "1");
                } else {
                    this.getModel().setValue("iselepaper", "0");
                }
                // oldValue now holds the current red reason. If a check in the fall-through
                // rejects it, the reason is written back to itself instead of to the previous
                // invoice type.
                oldValue = this.getModel().getValue("redreason");
                // 继续执行红冲原因校验
            case "redreason":
                // 校验红冲原因并控制明细字段可编辑性
                Object redReason = this.getModel().getValue("redreason");
                String remainRedAmount = this.getPageCache().get("remainRedAmount");
                String taxedtype = this.getPageCache().get("taxedtype");
                Object specialtype = getModel().getValue("specialtype");
                Object invoiceamount = getModel().getValue("invoiceamount");
                // Reason INVOICE_ERR needs the whole invoice still open for red. For example, a
                // cached remaining amount of 100.00 negates to -100.00; an invoiceamount of -60.00
                // differs, so the reason is reverted, while -100.00 passes.
                if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode().equals(redReason)
                        && StringUtils.isNotEmpty(remainRedAmount) && (new BigDecimal(invoiceamount.toString())
                        .compareTo(new BigDecimal(remainRedAmount).negate()) != 0)) {
                    // 可红冲总额(负)不等于合计金额，则该原蓝票已部分红冲
                    this.getView().getModel().setValue("redreason", oldValue);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("当前所选号码已进行部分红冲，不支持红冲原因：开票有误。",
                                    "RedConfirmBillAddDialogPlugin_12", "imc-sim-formplugin"));
                    return;
                }
                // 红冲原因选择销货退回时，不支持减按计征及通行费发票
                if (RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason)) {
                    if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(taxedtype)) {
                        this.getView().getModel().setValue("redreason", oldValue);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("当前所选号码征税方式为减按计征，不支持红冲原因为【销货退回】！",
                                        "RedConfirmBillAddDialogPlugin_22", "imc-sim-formplugin"));
                        return;
                    }
                    if ("E08".equals(specialtype)) {
                        this.getView().getModel().setValue("redreason", oldValue);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("数电通行费发票不支持“销货退回”的红冲原因，请重新选择。",
                                        "RedConfirmBillAddDialogPlugin_80", "imc-sim-formplugin"));
                        return;
                    }
                }
                // 根据红冲原因控制明细行字段可编辑性
                this.readReasonShowView();
                break;
            default:
                break;
        }
    }

    /**
     * 修改明细税额后校验并重算金额
     *
     * @param editIndex
     *         编辑行
     * @param newTax
     *         新税额
     * @param oldTax
     *         原税额
     */
    private void editTax(int editIndex, BigDecimal newTax, BigDecimal oldTax) {
        // Model writes happen between beginInit and endInit, and endInit sits in finally, so the
        // model leaves init mode even on the early returns.
        this.getModel().beginInit();
        try {
            //大于0校验
            if (BigDecimalUtil.greaterZero(newTax)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("“明细税额”应小于等于0。", "RedConfirmBillAddPlugin_2", "imc-sim-formplugin"), 3000);
                this.getModel().setValue("tax", oldTax, editIndex);
                return;
            }
            BigDecimal itemTaxAmount = (BigDecimal) this.getModel().getValue("taxamount", editIndex);
            // Tax may not exceed the row's tax-inclusive total in absolute value. For example,
            // with taxamount -113.00, a tax of -13.00 gives amount -113.00 - (-13.00) = -100.00,
            // while -120.00 is refused.
            if (itemTaxAmount.abs().compareTo(newTax.abs()) < 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("“明细税额”绝对值应小于等于“含税金额”绝对值。", "RedConfirmBillAddPlugin_3", "imc-sim-formplugin"), 3000);
                this.getModel().setValue("tax", oldTax, editIndex);
                return;
            }
            BigDecimal itemAmount = itemTaxAmount.subtract(newTax);
            this.getModel().setValue("amount", itemAmount, editIndex);
        } finally {
            this.getModel().endInit();
        }
        // Reached only when the new tax was accepted; the early returns skip both the field update
        // and the total recount.
        RedConfirmBillAddControl.updateField(this, editIndex, null);
        //重新计算累计信息
        RedConfirmBillAddControl.countHeadAmount(this);
    }

    /**
     * Saves first and cancels the click if the save fails. It then picks the tax number to check
     * for login: seller for applicant "2" (buyer for purchase-type invoices), partytaxno for "3",
     * otherwise buyer. A needed login also cancels the click; closedCallBack resubmits once
     * bdm_tax_login returns data.
     */
    private void submitRedConfirm(BeforeItemClickEvent evt) {
        // The "save" key exists only while this invokeOperation runs, so afterDoOperation can tell
        // a save started here from one the user started, and suppress its message and refresh.
        this.getPageCache().put("save", "save");
        OperationResult operationResult = this.getView().invokeOperation("save", OperateOption.create());
        this.getPageCache().remove("save");
        if (!operationResult.isSuccess()) {
            this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
            evt.setCancel(true);
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        String taxNo = null;
        if ("2".equals(this.getModel().getValue("applicant"))) {
            taxNo = (String) getModel().getValue("salertaxno");
            if (InvoiceSpecialType.isPurchaseType((String) getModel().getValue("specialtype"))) {
                // 收购类发票使用购方税号
                taxNo = (String) getModel().getValue("buyertaxno");
            }
        } else if ("3".equals(getModel().getValue("applicant"))) {
            taxNo = (String) getModel().getValue("partytaxno");
        } else {
            taxNo = (String) getModel().getValue("buyertaxno");
        }
        params.put("salertaxno", taxNo);
        params.put("account", getModel().getValue("account"));
        if (AllEleServiceHelper.isNeedLogin(this, params)) {
            evt.setCancel(true);
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For save, it checks travelers and transport type, turning any exception into a
        // KDBizException so the save stops with that message. For btn_red, it passes the create
        // org. For deleteentry, it prunes the snapshot.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            String billNo = dynamicObject.getString("orderno");
            DynamicObjectCollection itemObjectCollection = dynamicObject.getDynamicObjectCollection("items");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("travelers");
            try {
                // 校验明细行与出行人信息
                InvoiceOriginalFormControl.dealCheckTravelerItemMethod(billNo, itemObjectCollection, dynamicObjectCollection);
                // 校验交通类型
                InvoiceOriginalFormControl.dealCheckTransportTypeMethod(dynamicObjectCollection);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
            // 校验备注字符长度，如果超长则校验组织的配置项，如果开启该配置项，则裁剪字符串
            String remark = dynamicObject.getString("remark");
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
            // String.valueOf turns a null remark into "null" (4 characters), so a missing remark
            // passes. A remark over 450 characters fails unless the org allows trimming, in which
            // case it is cut to 450.
            if (String.valueOf(remark).length() > 450) {
                if (!InvoiceUtils.isCutRemark(orgId)) {
                    // 没有开启配置项，则报错
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("单据编号%1$s，原蓝票号码%2$s的红字确认单备注超长。",
                                            "RedConfirmBillSaveValidator_26", "imc-sim-formplugin"),
                                    dynamicObject.getString("billno"), dynamicObject.getString("originalinvoiceno")));
                } else {
                    dynamicObject.set("remark", InvoiceUtils.cutRemarkChar(remark, 450));
                }
            }
        } else if ("btn_red".equals(operateKey)) {
            // The create org's id is passed as a string variable named org on the red operation's
            // options.
            operate.getOption().setVariableValue("org", String.valueOf(
                    DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("createorg"))));
        } else if ("deleteentry".equals(operateKey)) {
            //需要清理原始明细缓存信息
            clearCacheRedConfirmItem();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Follow-up per operation. For submit, the view is refreshed and tax is locked on success.
        // For a save started by submit, no message is shown and no refresh happens. For red, the
        // issue flow continues. After deleteentry, the totals are recounted. Workflow operations
        // re-evaluate the buyer-name lock, and addrow opens the item picker.
        switch (args.getOperateKey()) {
            case BTN_SUBMIT:
                this.getView().invokeOperation("refresh");
                if (args.getOperationResult().isSuccess()) {
                    setItemTaxEnable(false);
                }
                break;
            case "save":
                // 提交时触发的保存不显示提示，也不刷新页面
                if (StringUtils.isNotBlank(this.getPageCache().get("save"))) {
                    args.getOperationResult().setShowMessage(false);
                } else {
                    this.getView().invokeOperation("refresh");
                }
                if (args.getOperationResult().isSuccess()) {
                    setItemTaxEnable(false);
                }
                break;
            case "btn_red":
                OperationResult operationResult = args.getOperationResult();
                operationResult.setShowMessage(false);
                if (!operationResult.isSuccess()) {
                    this.getView().showTipNotification(OperationConstant.getErrorMsg(operationResult));
                    return;
                }
                String message = operationResult.getMessage();
                // The success message is parsed as JSON and extended with the operation key and
                // saved ids before it goes to the issue handler or is cached.
                JSONObject json = JSONObject.parseObject(message);
                json.put("operateKey", args.getOperateKey());
                json.put("pkIds", operationResult.getSuccessPkIds());
                // When receivable bills are involved, the JSON is cached and the user is asked to
                // confirm; confirmCallBack with cancelOrRedArInvoice continues the flow, and
                // cancelling leaves it unissued.
                if (json.containsKey("cancelOrRedArInvoiceBillPks")) {
                    // 判断是否销账应收
                    this.getPageCache().put("cancelOrRedArInvoiceBillPks", json.toJSONString());
                    // 提示用户是否销账应收
                    ViewUtil.openNormalConfirm(this, ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？",
                            "RedConfirmBillListPlugin_55", "imc-sim-formplugin"), "cancelOrRedArInvoice");
                    return;
                }
                new RedConfirmBillIssueControl().handlerRedConfirmIssue(this, json);
                break;
            case "deleteentry":
                //重新计算累计信息
                RedConfirmBillAddControl.countHeadAmount(this);
                break;
            // 提交审批后触发买方名称可编辑处理方法
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                Object uploadStatus = this.getModel().getValue("uploadstatus");
                dealSetBuyerNameFieldMethod(uploadStatus);
                break;
            case BTN_ADDROW:
                addRedConfirmRows();
                break;
            default:
                break;
        }
    }

    /**
     * 删除明细后需要删除对应的缓存的原蓝票明细行信息
     */
    private void clearCacheRedConfirmItem() {
        // Removes the snapshot entries of the selected rows by originseq and saves the pruned
        // JSON; a blank snapshot is left alone.
        String blueInvoiceItemStr = this.getPageCache().get("blueInvoiceItems");
        if (StringUtils.isBlank(blueInvoiceItemStr)) {
            return;
        }
        JSONObject blueInvoiceItems = JSONObject.parseObject(blueInvoiceItemStr);
        IDataModel model = getModel();
        EntryGrid entry = this.getControl("items");
        int[] selectRows = entry.getSelectRows();
        for (int selectRow : selectRows) {
            Object originalSeq = model.getValue("originseq", selectRow);
            blueInvoiceItems.remove(String.valueOf(originalSeq));
        }
        this.getPageCache().put("blueInvoiceItems", blueInvoiceItems.toJSONString());
    }

    /**
     * Opens a list of blue invoice items that can still be added. The user's selection comes back
     * to closedCallBack under action id sim_vatinvoice_item and is added by fillinItemByOriItems.
     */
    private void addRedConfirmRows() {
        String invoiceCode = (String) getModel().getValue("originalinvoicecode");
        String invoiceNo = (String) getModel().getValue("originalinvoiceno");
        if (StringUtils.isBlank(invoiceNo)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("原蓝票号码不能为空。",
                            "RedConfirmBillAddPlugin_5",
                            "imc-sim-formplugin")
            );
            return;
        }
        DynamicObject redConfirm = this.getModel().getDataEntity(true);
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
        // Ids of blue items already on the bill, so the picker does not offer the same line twice.
        Set<Object> oriItemIdSet = new HashSet<>(redConfirmItems.size());
        for (DynamicObject redConfirmItem : redConfirmItems) {
            Object oriItemId = redConfirmItem.get("originalinvoiceitemid");
            if (oriItemId != null) {
                oriItemIdSet.add(oriItemId);
            }
        }
        // The blue invoice must exist in the sales pool under the original code and number;
        // otherwise the user gets a tip and nothing opens.
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id",
                InvoiceQueryUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        if (invoice == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("销项票池未找到对应原蓝票信息。",
                            "RedConfirmBillAddPlugin_7", "imc-sim-formplugin")
            );
            return;
        }

        QFilter qFilter = new QFilter("invoiceid", "=", invoice.get("id"));
        if (!oriItemIdSet.isEmpty()) {
            qFilter.and("id", "not in", oriItemIdSet);
        }
        // Items must also have a rowtype other than "1", a positive amount and a positive
        // remaining red amount; if no such item exists, no picker is shown.
        qFilter.and("rowtype", "!=", "1")
                .and("amount", ">", BigDecimal.ZERO)
                .and("itemremainredamount", ">", BigDecimal.ZERO);
        if (!QueryServiceHelper.exists("sim_vatinvoice_item", qFilter.toArray())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无可红冲明细。",
                            "RedConfirmBillAddPlugin_6", "imc-sim-formplugin")
            );
            return;
        }
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("invoiceId", invoice.get("id"));
        ViewUtil.openListPage(this, qFilter, "sim_vatinvoice_item", "sim_vatinvoice_item", true, true, null, customParams, null);
    }

    /**
     * 处理子页面关闭后的回调
     *
     * @param closedCallBackEvent
     *         关闭回调事件
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A login result resubmits the bill; closing the issue page refreshes it whether or not
        // data came back, since that check comes before the null return below.
        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            // 登录成功后重新提交
            this.getView().invokeOperation(BTN_SUBMIT);
        }
        if ("sim_red_confirmbill_issue".equals(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if ("sim_red_coinfirm_account".equals(closedCallBackEvent.getActionId())) {
            JSONObject json = (JSONObject) closedCallBackEvent.getReturnData();
            new RedConfirmBillIssueControl().executeBatchRed(this, json);
        }
        if ("sim_vatinvoice_item".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection itemIds = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            fillinItemByOriItems(itemIds);
        }
        // 计算折让
        if (EDIT_DISCOUNT.equals(closedCallBackEvent.getActionId())) {
            Map returnData = (Map) closedCallBackEvent.getReturnData();
            // The dialog returns a percentage string, turned into a fraction with 8 decimals, for
            // example "80" becomes 0.80000000.
            BigDecimal percent = new BigDecimal((String) returnData.get("discount"));
            BigDecimal discount = percent.divide(new BigDecimal(100), 8, RoundingMode.HALF_UP);
            updateAmount(discount);
        }
    }

    /**
     * Scales amount and tax of each selected row by the fraction, each rounded HALF_UP to 2
     * decimals, and sets taxamount to their sum. For example, -100.00 and -13.00 at 0.8 give
     * -80.00, -10.40 and -90.40. The factor applies to current values, so two 80% discounts leave
     * 64%.
     */
    private void updateAmount(BigDecimal discount) {
        EntryGrid entryGrid = this.getView().getControl("items");
        int[] rows = entryGrid.getSelectRows();

        this.getPageCache().put(DOES_NOT_CHANGE, "1");
        try {
            for (int row : rows) {
                // HALF_UP rounds halves away from zero, so -33.33 × 0.5 = -16.665 becomes -16.67.
                BigDecimal amount = ((BigDecimal) this.getView().getModel().getValue("amount", row)).multiply(discount)
                        .setScale(2, RoundingMode.HALF_UP);
                this.getModel().setValue("amount", amount, row);

                BigDecimal tax = ((BigDecimal) this.getView().getModel().getValue("tax", row)).multiply(discount)
                        .setScale(2, RoundingMode.HALF_UP);
                this.getModel().setValue("tax", tax, row);

                BigDecimal taxAmount = amount.add(tax);
                this.getModel().setValue("taxamount", taxAmount, row);
            }
            //重新计算累计信息
            RedConfirmBillAddControl.countHeadAmount(this);
        } catch (Exception e) {
            LOGGER.error("计算金额异常：", e);
        } finally {
            this.getPageCache().remove(DOES_NOT_CHANGE);
        }

    }

    /**
     * 根据所选原蓝票明细新增红字确认单明细行
     *
     * @param itemIds
     *         勾选项目行信息
     */
    @SuppressWarnings("unchecked")
    private void fillinItemByOriItems(ListSelectedRowCollection itemIds) {
        // Adds one negative row per selected blue item, in rowno order, and adds the same
        // negatives to the header totals. The model stays in init mode until the end, so the views
        // are refreshed explicitly afterwards.
        Object[] primaryKeyValues = itemIds.getPrimaryKeyValues();
        // 加载所选原蓝票明细
        DynamicObject[] items = BusinessDataServiceHelper.load("sim_vatinvoice_item",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_item"),
                new QFilter("id", "in", primaryKeyValues).toArray(), "rowno");
        // 得到当前单据数据模型
        IDataModel model = this.getModel();
        model.beginInit();
        BigDecimal invoiceAmount = (BigDecimal) model.getValue("invoiceamount");
        BigDecimal totalTax = (BigDecimal) model.getValue("totaltax");
        BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount");
        // 原票行号是否从0开始
        boolean startZero = RedConfirmBillHelper.checkOriginalInvoiceStartZero(
                (String) model.getValue("originalinvoicecode"), (String) model.getValue("originalinvoiceno"));
        // 批量新增行
        int[] indexArr = model.batchCreateNewEntryRow("items", items.length);
        for (int i = 0; i < items.length; i++) {
            DynamicObject item = items[i];
            // 当前新增行行号
            int index = indexArr[i];
            // 把原明细值赋到新增行上
            model.setValue("originseq", startZero ? item.getInt("rowno") + 1 : item.getInt("rowno"), index);
            model.setValue("goodsname", item.get("goodsname"), index);
            model.setValue("specification", item.get("specification"), index);
            model.setValue("unit", item.get("unit"), index);
            model.setValue("taxrate", item.get("taxrate"), index);
            model.setValue("goodscode", item.get("goodscode"), index);
            model.setValue("rowtype", "0", index);
            model.setValue("billsourceid", item.get("billsourceid"), index);
            model.setValue("originalinvoiceitemid", item.get("id"), index);
            model.setValue("taxpremark", item.get("taxpremark"), index);
            model.setValue("zzstsgl", item.get("zzstsgl"), index);
            //行项目金额相关要负值
            model.setValue("amount", item.getBigDecimal("itemremainredamount").negate(), index);
            model.setValue("tax", item.getBigDecimal("itemremainredtax").negate(), index);
            BigDecimal taxAmount = item.getBigDecimal("itemremainredamount").add(
                    item.getBigDecimal("itemremainredtax")).negate();
            model.setValue("taxamount", taxAmount, index);
            //计算合计值
            invoiceAmount = invoiceAmount.add(item.getBigDecimal("itemremainredamount").negate());
            totalTax = totalTax.add(item.getBigDecimal("itemremainredtax").negate());
            totalAmount = totalAmount.add(taxAmount);

            // Quantity and prices are filled only when the reason is not a discount and the blue
            // unit price is nonzero; a discount row carries amounts only.
            if (!RedConfirmBillRedReasonEnum.SALES_DISCOUNTS
                    .getCode().equals(model.getValue("redreason"))
                    && !MathUtils.isNullOrZero(item.getBigDecimal("unitprice"))) {
                model.setValue("num", item.getBigDecimal("itemremainrednum").negate(), index);
                // If nothing of the line has been reversed yet, the blue unit prices are copied.
                // Otherwise, the unit price is redprice, or the remaining amount divided by the
                // remaining quantity (200.00 / 3 = 66.6666666666667 at 13 decimals), and the
                // tax-inclusive price is -226.00 / -3.
                if (item.getBigDecimal("itemremainredamount")
                        .compareTo(item.getBigDecimal("amount")) == 0) {
                    // 剩余可红冲金额等于蓝票金额，则设置为蓝票单价
                    model.setValue("unitprice", item.getBigDecimal("unitprice"), index);
                    model.setValue("taxunitprice", item.getBigDecimal("taxunitprice"), index);
                } else {
                    if (MathUtils.isNullOrZero(item.getBigDecimal("redprice"))) {
                        model.setValue("unitprice",
                                item.getBigDecimal("itemremainredamount").divide(
                                        item.getBigDecimal("itemremainrednum"), 13, RoundingMode.HALF_UP),
                                index);
                    } else {
                        model.setValue("unitprice", item.getBigDecimal("redprice"), index);
                    }
                    model.setValue("taxunitprice", taxAmount.divide(item.getBigDecimal("itemremainrednum").negate()
                            , 13, RoundingMode.HALF_UP), index);
                }

            }


        }
        model.setValue("invoiceamount", invoiceAmount);
        model.setValue("totaltax", totalTax);
        model.setValue("totalamount", totalAmount);
        model.endInit();
        IFormView view = this.getView();
        //更新view
        view.updateView("items");
        view.updateView("invoiceamount");
        view.updateView("totaltax");
        view.updateView("totalamount");
        // 缓存的原票金额
        this.cacheRedConfirmItems();
        // 根据红冲原因控制明细行字段可编辑性
        this.readReasonShowView();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        // The first selected grid row is treated as the row that was picked for; with no selection
        // the event is ignored.
        String key = ((Control) event.getSource()).getKey();
        EntryGrid grid = this.getControl("items");
        int[] rows = grid.getSelectRows();
        if (rows.length < 1) {
            return;
        }
        int selectRow = grid.getSelectRows()[0];
        switch (key) {
            // 当前行的商品，自带分类编码带出税收分类
            case "goodsid":
                RedConfirmBillAddControl.editGoodsId(this, event, selectRow);
                break;
            case "taxratecodeid":
                DynamicObject taxCode = (DynamicObject) this.getModel().getValue("taxratecodeid", selectRow);
                // A chosen tax rate code copies its mergecode into the row's goodscode.
                this.getModel().setValue("goodscode", taxCode.get("mergecode"), selectRow);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The goods picker is blocked until the hsbz tax-inclusive flag is set; other pickers are
        // not checked here.
        String key = ((Control) e.getSource()).getKey();
        // 在选择之前校验是否已设置含税标志
        if ("goodsid".equals(key) && StringUtils.isBlank((String) this.getModel().getValue("hsbz"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先设置含税标志。",
                            "RedConfirmBillAddPlugin_4", "imc-sim-formplugin")
            );
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 判断用户是否点击"取消"按钮
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        String callBackId = StringUtils.defaultString(messageBoxClosedEvent.getCallBackId());
        // The button key is recovered from the prefix and the risk record unlocked. The click is
        // then replayed through beforeItemClick, which runs the risk check, and for submit the
        // save and login step, again; the operation is invoked only if that replay was not
        // cancelled.
        if (callBackId.startsWith("risk_control_check_")) {
            String key = callBackId.substring(callBackId.indexOf("risk_control_check_") +
                    "risk_control_check_".length());
            BillRiskControlService.unlockRiskRecord(this);
            //模拟各按钮点击
            BeforeItemClickEvent evt = new BeforeItemClickEvent(new Object(), key, key);
            beforeItemClick(evt);
            if (!evt.isCancel()){
                this.getView().invokeOperation(key);
            }
        } else if ("cancelOrRedArInvoice".equals(callBackId)) {
            // 用户确认销账应收、红冲发票
            JSONObject json = JSONObject.parseObject(this.getPageCache().get("cancelOrRedArInvoiceBillPks"));
            // The cached JSON holds the full red result; only its cancelOrRedArInvoiceBillPks
            // value is sent to the write-off, and the whole object goes on to the issue handler.
            String confirmParamStr = json.getString("cancelOrRedArInvoiceBillPks");
            // 销账应收并添加标记
            BotpHelper.writeOffArBillAndAddMark(confirmParamStr, "sim_red_confirm_bill");
            // 初始化红冲发票页面
            new RedConfirmBillIssueControl().handlerRedConfirmIssue(this,
                    JSONObject.parseObject(this.getPageCache().get("cancelOrRedArInvoiceBillPks")));
        }
    }

    /**
     * Maps the red reason to the item fields to lock. Any other reason or none locks quantity,
     * tax-inclusive amount and amount. Sales return leaves quantity editable, service cut locks
     * none, and sales discount locks only quantity.
     */
    private void readReasonShowView() {
        Object redReason = this.getModel().getValue("redreason");
        String[] disableKey = ITEM_DISABLE_KEY;
        if (RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason)) {
            disableKey = new String[]{"taxamount", "amount"};
        } else if (RedConfirmBillRedReasonEnum.SERVICE_CUT.getCode().equals(redReason)) {
            disableKey = null;
        } else if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
            disableKey = new String[]{"num"};
        }
        String taxedtype = this.getPageCache().get("taxedtype");
        // For the two deduction taxed types, all three fields are locked whatever the reason, and
        // the deleterow button is disabled.
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxedtype) ||
                TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxedtype)) {
            disableKey = ITEM_DISABLE_KEY;
            this.getView().setEnable(false, "deleterow");
        }
        // Passes the chosen lock list on, which also restores every row from the cached snapshot
        // and recounts the header totals.
        this.setItemValueAndDisable(disableKey);
    }

}
