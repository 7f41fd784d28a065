/*
 * Backs the edit form of an invoice application bill and routes each UI event through a switch on
 * the control, item or field key. Pickers are opened in click, itemClick or openInvoice with a
 * callback id, and closedCallBack or confirmCallBack later dispatch on that same id to copy the
 * chosen red confirm bill, red info table, blue invoice, buyer title, address or imported rows
 * into the model. propertyChanged recalculates rows and head fields after each edit. It returns
 * early while the page cache holds fillCopyInfo, DOES_NOT_CHANGE or the per-page
 * not_property_change flag, which bulk fills set around their writes. Actions that change rows
 * queue a delayed UPDATE_BILL_TOTAL_AMOUNT client callback, and afterBindData sets visibility and
 * editability according to operation status, bill source, confirm state and red or blue property.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CurrencyConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceBuyerTypeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.QueryTitleHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.DrawerStrategyWithFilterHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginBaseControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginCopyRedInfoControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginTaxCodeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl;
import kd.imc.sim.formplugin.bill.originalbill.op.AbstractOriginalBillSavePlugin;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang.time.StopWatch;

/**
 * 发票申请单form
 */
public class InvoiceOriginalFormPlugin extends AbstractFormPlugin
        implements AfterF7SelectListener, BeforeF7SelectListener, SimFormPluginConstellationUntrans {

    /**
     * Page cache key put on every property change and removed on save and on each bind;
     * openInvoice reads it to refuse issuing a bill that needs no approval while it has unsaved
     * edits.
     */
    public static final String BILL_EDIT = "billEdit";
    /**
     * Marker put by afterCopyData and read by afterBindData, which calls fromCopy and then removes
     * it; formEdit also checks it so a copied bill does not get the needCheckTotalAmount flag.
     */
    public static final String FROM_COPY = "fromCopy";

    /**
     * Shared by all instances; used for the bind failure, the legacy estate conversion failure and
     * the item import failures.
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalFormPlugin.class);

    /**
     * Client callback name queued with a 100 ms delay after actions that change rows or amounts;
     * clientCallBack answers it by recomputing the head totals once the client has applied the row
     * change.
     */
    public static final String UPDATE_BILL_TOTAL_AMOUNT = "updateBillTotalAmount";
    /**
     * Key of the custom HTML control that serves as a searchable buyer name input;
     * setBuyerNameFlex shows either this control or the plain buyername field, never both.
     */
    private static final String CUSTOM_CONTROL_KEY = "epnamequery";
    /**
     * Bill source codes for which formEdit disables the taxadjust field, together with a non-zero
     * confirm state and the source 2 case checked there.
     */
    private static final Set<String> disableTaxAdjust = new ImmutableSet.Builder<String>().add("3").add("4").add("5").add("7").build();

    /**
     * Wires toolbar item clicks for both toolbars, plain clicks on three head fields, text edit
     * clicks that open pickers, and F7 before and after listeners on the base data fields of the
     * items and other entries.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap", "advcontoolbarap");
        addClickListeners("saleraddr", "buyername", "buyeraddr");
        InvoiceOriginalFormControl.addTextEditClickListener(this, new String[]{"infocode", "blueinvoiceno", "blueinvoicecode", "startplace", "endplace", "travelerstartplace",
                "travelerendplace", "saleprincename", "extrainfoname"});
        addF7SelectListener("goodsid", "materialtype", "taxratecodeid", "expenseitem", "materielfield",
                "mergerule", "operator", "unitfield", "bizcontroltype", "salebasedata");
    }

    /**
     * Registers this plugin as both before and after F7 listener on each key; a key whose control
     * is not on the current form layout returns null and is skipped, so one key list serves every
     * layout.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = getView().getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addAfterF7SelectListener(this);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Each branch opens a list or dialog and passes a callback id, either the field key itself or
     * a named id; closedCallBack switches on that id to write the selection back into the model.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "blueinvoiceno":
            case "blueinvoicecode":
                openVatInvoiceListView();
                break;
            // The red document kind depends on the invoice: all-electric and paper-electric bills
            // pick red confirm bills, all others pick red info tables; closedCallBack makes the
            // same test so the returned rows match the list that was opened.
            case "infocode":
                if (isAllEleInvoice() || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
                    openRedConfirmBillView();
                    break;
                } else {
                    openRedInvoiceListView();
                    break;
                }
            case "saleraddr":
                // The seller address list only shows invoice settings whose tax number equals the
                // seller tax number on the bill.
                QFilter qFilter = new QFilter("taxno", "=", getModel().getValue("salertaxno"));
                ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "close_call_back_seller_bank_addr");
                break;
            case "buyeraddr":
                // The buyer address dialog receives the org and the current buyer name so it can
                // list addresses for that title; the result comes back under
                // close_call_back_buyer_bank_addr.
                Object orgId = getOrgId();
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("orgId", orgId);
                customParams.put("name", getModel().getValue("buyername"));
                ViewUtil.openDialog(this, ResManager.loadKDString("购方抬头信息列表", "InvoiceOriginalFormPlugin_53", "imc-sim-formplugin", new Object[0]), customParams,
                        "bdm_invice_title_adr_ctr", "close_call_back_buyer_bank_addr");
                break;
            case "startplace":
            // Start and end place cells of the freights entry pick an administrative division; the
            // callback id is the field key, so closedCallBack writes the chosen name into that
            // same field on the selected freights row.
            case "endplace": {
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(showParameter);
                break;
            }
            case "travelerstartplace":
            // Same division picker for the travelers entry; the chosen name goes into the selected
            // row of the travelers grid.
            case "travelerendplace": {
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(showParameter);
                break;
            }
            // Division picker for the estate sales entry; closedCallBack splits the chosen name
            // into province, city and detail and writes all three into the selected row.
            case "saleprincename": {
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(showParameter);
                break;
            }
            case "extrainfoname":
                // Extra info picker limited to the bill's org; closedCallBack writes the selected
                // entries from the currently selected extra row downward, adding rows when needed.
                ViewUtil.openListPage(this, ImcBaseDataHelper.getExtraInfoFilter(getOrgId()), "bdm_extra_info", "extrainfoname", true,
                        true, null);
                break;
            default:
                break;
        }

    }

    /**
     * True when the invoice type code is an all-electric type or the paper-electric flag is set;
     * it decides whether infocode holds red confirm bill numbers or red info table codes.
     */
    private boolean isAllEleInvoice() {
        Object invoiceType = getModel().getValue("invoicetype");
        return InvoiceUtils.isAllEInvoice(String.valueOf(invoiceType)) || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"));
    }

    /**
     * Builds the red confirm bill list filter step by step: usable bills, optional exact amount
     * match, counterparty, original invoice type group, confirm status, org base data, not already
     * used and matching seller side, then opens the list with callback id infocode.
     */
    private void openRedConfirmBillView() {
        QFilter filter = RedConfirmHelper.getNormalUsefulFilter();
        // When the org parameter negativebilldiff is zero, a non-zero bill total narrows the list
        // to confirm bills with exactly the same total amount and tax; a non-zero parameter skips
        // this narrowing.
        BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(
                Long.parseLong(this.getOrgId().toString()), "negativebilldiff");
        if (MathUtils.isZero(negativeBillDiff)) {
            BigDecimal totalAmount = (BigDecimal) getModel().getValue("totalamount");
            BigDecimal totalTax = (BigDecimal) getModel().getValue("totaltax");
            if (!BigDecimalUtil.compareZero(totalAmount)) {
                QFilter totalAmountFilter = new QFilter("totalamount", "=", totalAmount);
                QFilter totalTaxFilter = new QFilter("totaltax", "=", totalTax);
                filter = filter.and(totalAmountFilter).and(totalTaxFilter);
            }
        }
        Object buyerName = getModel().getValue("buyername");
        Object buyerTaxNo = getModel().getValue("buyertaxno");
        // Tax number takes precedence over name as the counterparty key; for purchase special
        // types the bill's buyer appears as the seller on the confirm bill, so the seller column
        // is matched instead.
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            QFilter buyerFilter;
            if (InvoiceSpecialType.isPurchaseType((String) getModel().getValue("specialtype"))) {
                buyerFilter = new QFilter("salertaxno", "=", buyerTaxNo);
            } else {
                buyerFilter = new QFilter("buyertaxno", "=", buyerTaxNo);
            }
            filter = filter.and(buyerFilter);
        } else if (StringUtils.isNotBlank(buyerName)) {
            QFilter buyerFilter;
            if (InvoiceSpecialType.isPurchaseType((String) getModel().getValue("specialtype"))) {
                buyerFilter = new QFilter("salername", "=", buyerName);
            } else {
                buyerFilter = new QFilter("buyername", "=", buyerName);
            }
            filter = filter.and(buyerFilter);
        }
        // orgid may hold a loaded base data object or a raw Long; both shapes are reduced to the
        // org's id for the base data filter.
        Object org = getModel().getValue("orgid");
        Long orgPk = org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : (Long) org;
        Object isElePaper = getModel().getValue("iselepaper");
        String invoiceType = (String) getModel().getValue("invoicetype");
        // The allowed original invoice type codes depend on the paper-electric flag and on whether
        // the bill's type is a normal invoice; outside paper-electric the normal group also admits
        // the all-electric normal type and each group gets one extra code.
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                filter = filter.and(new QFilter("originalinvoicetype", "in", new String[]{"026", "007"}));
            } else {
                filter = filter.and(new QFilter("originalinvoicetype", "in", new String[]{"028", "004"}));
            }
        } else {
            if (InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                filter = filter.and(new QFilter("originalinvoicetype", "in", new String[]{"026", "007", "10xdp"}));
            } else {
                filter = filter.and(new QFilter("originalinvoicetype", "in", new String[]{"028", "004", "08xdp"}));
            }
        }
        // Only confirm bills in status 01 or 04 are offered.
        QFilter confirmStatusFilter = new QFilter("confirmstatus", "in", new String[]{"01", "04"});
        QFilter baseDataFilter = ImcBaseDataHelper.getRedConfirmFilter(orgPk);
        QFilter billUsedFilter = RedConfirmHelper.getBillUsedFilter();
        QFilter taxNoFilter;
        // For purchase types the bill's seller tax number is compared with the confirm bill's
        // buyer tax number, mirroring the counterparty swap above.
        if (InvoiceSpecialType.isPurchaseType((String) getModel().getValue("specialtype"))) {

            taxNoFilter = new QFilter("buyertaxno", "=", getModel().getValue("salertaxno"));
        } else {
            taxNoFilter = new QFilter("salertaxno", "=", getModel().getValue("salertaxno"));
        }
        // All filters are combined with AND, so a confirm bill must pass every one of them to be
        // listed.
        filter = filter.and(baseDataFilter).and(billUsedFilter).and(taxNoFilter).and(confirmStatusFilter);
        ViewUtil.openListPage(this, filter, "sim_red_confirm_bill", "infocode", true, false, null, null,null);

    }

    /**
     * Opens the buyer title list limited to the bill's org; the selection returns under
     * close_call_back_buyer_name and is applied by setBuyerTitleData.
     */
    private void chooseBuyerTitle() {
        ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(getOrgId()), "bdm_invice_title_strate", "close_call_back_buyer_name");

    }

    /**
     * Resolves the red info codes already on the bill to their serial numbers so the approval
     * check dialog can show them, then opens that dialog with the applicant and both tax numbers.
     */
    private void openRedInvoiceListView() {
        String infocode = getModel().getValue("infocode").toString();
        String[] codeArr = null;
        Object orgId = getOrgId();
        if (StringUtils.isNotBlank(infocode)) {
            // Example: infocode "A,B" gives an in-filter on both codes limited to the current org;
            // codeArr gets one serial number per loaded record, so a code with no record in this
            // org adds nothing.
            String[] infos = infocode.split(",");
            QFilter filter = new QFilter("infocode", "in", infos).and("org", "=", orgId);
            DynamicObject[] ids = BusinessDataServiceHelper.load("sim_red_info", "infoserialno", filter.toArray());
            codeArr = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                codeArr[i] = ids[i].getString("infoserialno");
            }
        }

        // 打开红字信息表选择框
        HashMap<String, Object> params = new HashMap<>();
        params.put("infoserialnos", codeArr);
        params.put("orgPk", orgId);
        // The applicant must be chosen first; with it blank a tip is shown for 3000 ms and no
        // dialog opens.
        if (StringUtils.isBlank((Object) getModel().getValue("applicant"))) {
            getView().showTipNotification(ResManager.loadKDString("请先选择红字信息表申请方。", "InvoiceOriginalFormPlugin_1", "imc-sim-formplugin", new Object[0]), 3000);
            return;
        }
        params.put("applicant", getModel().getValue("applicant"));
        params.put("buyertaxno", getModel().getValue("buyertaxno"));
        params.put("salertaxno", getModel().getValue("salertaxno"));
        ViewUtil.openDialog(this, null, params, "sim_redinfo_approve_check", "infocode", false);

    }

    /**
     * Lists blue invoices usable as originals: normal status, same org, not occupied, invoice type
     * group matching the bill's type, blue issue type, and the counterparty tax number when one is
     * filled in.
     */
    private void openVatInvoiceListView() {
        QFilter qFilter = new QFilter("invoicestatus", "in", InvoiceStatus.NormalStatusArray).and("orgid", "=", getOrgId()).and("occupystatus", "!=", "1");
        String invoiceType = (String) getModel().getValue("invoicetype");
        if (InvoiceUtils.isNormalInvoice(invoiceType)) {
            // Normal invoice bills accept any normal invoice type, all-electric bills accept the
            // related electronic and paper types plus status 0 or 2, and every other bill accepts
            // the special invoice types.
            qFilter.and("invoicetype", "in", InvoiceUtils.getNormalInvoiceType());
        } else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                qFilter.and("invoicetype", "in", new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()});
            } else if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                qFilter.and("invoicetype", "in", new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()});
            }
            qFilter.and("invoicestatus", "in", new String[]{"0", "2"});
        } else {
            qFilter.and("invoicetype", "in", InvoiceUtils.getSpecialInvoiceType());
        }
        // For purchase types the bill's seller tax number is compared with the invoice's buyer tax
        // number; a blank tax number leaves the counterparty unfiltered.
        if (InvoiceSpecialType.isPurchaseType((String) getModel().getValue("specialtype"))) {
            Object salerTaxNo = getModel().getValue("salertaxno");
            if (StringUtils.isNotBlank(salerTaxNo)) {
                qFilter.and("buyertaxno", "=", salerTaxNo);
            }
        } else {
            Object buyerTaxNo = getModel().getValue("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                qFilter.and("buyertaxno", "=", buyerTaxNo);
            }
        }
        AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"));
        // Invoices with buyer type 8 or 10 are excluded from the list.
        ImmutableSet<String> integerImmutableSet = ImmutableSet.of("8", "10");
        qFilter.and("buyertype", "not in", integerImmutableSet);
        qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        ViewUtil.openListPage(this, qFilter, "sim_choose_vatinvoice", "blueinvoicecode");

    }

    /**
     * Toolbar dispatch; the four row actions queue UPDATE_BILL_TOTAL_AMOUNT so head totals are
     * recomputed after the client has applied the row change.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        switch (key) {
            case "save":
                // Saving clears the edited marker so a later openInvoice does not refuse because
                // of edits that are now stored.
                getPageCache().remove(BILL_EDIT);
                break;
            case "itemdel":
                goodsItemDel();
                break;
            case "nextquery":
                // Permission is checked against the bill's org before the downstream query is
                // opened for this bill's primary key.
                PermissionHelper.checkPermission("sim", "sim_original_bill", DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid")), ImcPermItemEnum.IMC_NEXT_QUERY);
                BillHelper.nextQuery(this, new Object[]{this.getModel().getDataEntity().getPkValue()});
                break;
            case "refresh":
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "InvoiceOriginalFormPlugin_2", "imc-sim-formplugin", new Object[0]), 2500);
                break;
            case "addrow":
                // addrow passes the grid's current rowcount from its entry data to the row helper.
                EntryGrid grid = (EntryGrid) getControl("sim_original_bill_item");
                Object rowcount = grid.getEntryData().getData().get("rowcount");
                OriginalBillPluginRowControl.addRow(getView(), (Integer) rowcount);
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "delrow":
                deleteRow();
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "newdiscountrow":
                OriginalBillPluginRowControl.addDiscountRow(this, getView());
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "copyrow":
                OriginalBillPluginRowControl.copyRow(this, getView());
                getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            // The form is refreshed after openInvoice returns, including when it stopped early on
            // one of its guards.
            case "openinvoice":
                PermissionHelper.checkPermission("sim", "sim_original_bill",
                        DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid")), ImcPermItemEnum.IMC_SIM_OPEN_INVOICE);
                openInvoice();
                getView().invokeOperation("refresh");
                break;
            // Removes the per-bill amount entries that formEdit put in CacheHelper; any failure is
            // swallowed so closing the form is not blocked.
            case "close":
                try {
                    String billno = (String) getModel().getValue("billno");
                    if (StringUtils.isNotBlank(CacheHelper.get(billno + "needCheckTotalAmount"))) {
                        OriginalBillFormEditUtil.removeCacheHelperEditAmount(billno);
                    }
                } catch (Exception ignored) {
                }
                break;
            case "bill_process_preview":
            // Both preview keys share one path; the temp-save key passes true to the process
            // preview.
            case "bill_tempsave_preview":
                DynamicObject bill = getModel().getDataEntity(true);
                EquipmentHelper.checkIssueOriginalBillJQBH(bill);
                OriginalBillPluginPreviewIssueControl.openProcessPreview(bill, this, "bill_tempsave_preview".equals(key));
                break;
            // Builds the import dialog parameters: org, type fields, and for a stored bill its id,
            // each item's primary key under its zero-based position, and UPDATE_ITEM when a
            // relation row in sim_bill_inv_relation points at the bill.
            case "importitems":
                Object org = getModel().getValue("orgid");
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
                PermissionHelper.checkPermission("sim", "sim_original_bill", orgId, ImcPermItemEnum.ITEMS_IMPORT);
                Map<String, Object> seqPkMap = new HashMap<>(8);
                Object billNoStr = getModel().getValue("billno");
                // A non-null org is cast to a base data object to read its primary key for the
                // bill lookup.
                if (null != org) {
                    QFilter filters = new QFilter("billno", "=", billNoStr)
                            .and("orgid", "=", ((DynamicObject) org).getPkValue());
                    DynamicObject[] array = BusinessDataServiceHelper.load("sim_original_bill",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                            filters.toArray());
                    if (array.length > 0) {
                        Object pkValue = array[0].getPkValue();
                        QFilter filter = new QFilter("sbillid", "=", pkValue);
                        seqPkMap = new HashMap<>();
                        seqPkMap.put("id", array[0].getPkValue());
                        DynamicObjectCollection items = array[0].getDynamicObjectCollection("sim_original_bill_item");
                        // Example: a stored bill with three items adds keys "0", "1" and "2"
                        // mapped to those item keys in entry order.
                        for (int i = 0; i < items.size(); i++) {
                            DynamicObject item = items.get(i);
                            seqPkMap.put(String.valueOf(i), item.getPkValue());
                        }
                        if (QueryServiceHelper.exists("sim_bill_inv_relation",
                                filter.toArray())) {
                            seqPkMap.put("UPDATE_ITEM", "UPDATE_ITEM");
                        }
                    }

                }
                seqPkMap.put("orgId", orgId);
                seqPkMap.put("specialtype", getModel().getValue("specialtype"));
                seqPkMap.put("invoicetype", getModel().getValue("invoicetype"));
                seqPkMap.put("iselepaper", getModel().getValue("iselepaper"));
                ViewUtil.openDialog(this, seqPkMap, "sim_bill_items_import", "importitems");
                break;
            // Opens the part workbench in the process step with pratiques as page source.
            case "bill_pratiques_part":
                Map<String, Object> partMap = new HashMap<>(1);
                partMap.put("step", "process");
                partMap.put("pageSource", "pratiques");
                openPartWorkBench(partMap);
                break;
            // checkSpecialBill runs its validations first, so the workbench opens only if they do
            // not throw.
            case "bill_process":
                checkSpecialBill();
                billProcess(key);
                break;
            default:
                break;
        }
    }


    /**
     * Validates the bill with the list plugin's part workbench check; any exception is shown as a
     * tip and the split process dialog is not opened.
     */
    public void openPartWorkBench(Map<String, Object> param) {
        Object[] primaryKeyValues = {getView().getModel().getDataEntity().get("id")};
        try {
            InvoiceOriginalBillPlugin originalBillPlugin = new InvoiceOriginalBillPlugin();
            originalBillPlugin.checkPartWorkbenchData(this, primaryKeyValues);
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        param.put("pks", primaryKeyValues);
        ViewUtil.openDialog(this, param, "sim_split_process", "sim_split_process");
    }

    /**
     * Kept for callers of the old signature; delegates with the bill_process key.
     */
    @Deprecated
    protected void billProcess() {
        billProcess("bill_process");
    }

    /**
     * Loads the bill from storage by the form's id and opens the workbench in the process step;
     * tempSavePreview is added only for the bill_tempsave_preview key.
     */
    private void billProcess(String key) {
        Object billId = this.getView().getModel().getDataEntity().get("id");
        Map<String, Object> map = new HashMap<>(1);
        map.put("step", "process");
        if ("bill_tempsave_preview".equals(key)) {
            map.put("tempSavePreview", true);
        }
        InvoiceOriginalBillPlugin originalBillPlugin = new InvoiceOriginalBillPlugin();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "sim_original_bill");
        originalBillPlugin.openWorkBench(this, new DynamicObject[]{bill}, map);
    }


    /**
     * Runs the list plugin's special bill check under the operation name, then the machine number
     * check on the form's current entity.
     */
    private void checkSpecialBill() {
        Object id = this.getView().getModel().getDataEntity().get("id");
        new InvoiceOriginalBillPlugin().checkSpecialBill(new Object[]{id}, "单据处理");
        DynamicObject bill = getModel().getDataEntity();
        EquipmentHelper.checkIssueOriginalBillJQBH(bill);
    }

    /**
     * Intentionally empty; row side effects are handled in itemClick and propertyChanged.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * Blocks configured toolbar items on closed bills and cancels trackup when the tracking helper
     * returns false.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        HashSet<String> needCheckKeySet = new HashSet<>();
        // Built-in keys that a closed bill may not run; configuration can add keys and then remove
        // keys, removal winning.
        Collections.addAll(needCheckKeySet, "submit", "unsubmit",  "audit", "unaudit", "bill_process_preview",
                "cancel_invoice", "bill_process", "bill_pratiques_part","addrelateinvoice","cancelrelateinvoice",
                "baritemap", "bill_red_reopen", "bill_invalid", "bill_invalid_reopen", "bill_reopen", "shelve", "recovery");
        Set<String> itemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needCheckCloseItemKey");
        needCheckKeySet.addAll(itemKeys);
        Set<String> removeItemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needRemoveItemKey");
        // Example: with needCheckCloseItemKey adding copy and needRemoveItemKey listing shelve,
        // clicking copy on a bill with closestatus 1 throws, while shelve is allowed.
        Set<String> needCheckKeyList = needCheckKeySet.stream().filter(o -> !removeItemKeys.contains(o)).collect(Collectors.toSet());
        if (needCheckKeyList.contains(itemKey)) {
            Object closeStatus = getModel().getValue("closestatus");
            if ("1".equals(closeStatus)) {
                throw new KDBizException(ResManager.loadKDString("单据已关闭不能执行该操作。", "InvoiceOriginalFormPlugin_4", "imc-sim-formplugin", new Object[0]));
            }
        }

        switch (itemKey) {
            case "trackup":
                if (!BillHelper.originalBillTrackup(this, this.getView().getEntityId(), new Object[]{this.getModel().getValue("id")})) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 复制清空页面上的值
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // Prepares a copied bill: re-enables seller and org fields, marks it as a fresh bill of
        // source 6 type A with confirm state 0, clears systemsource and editable, recomputes the
        // bill tax rate and flags FROM_COPY for afterBindData.
        getView().setEnable(Boolean.TRUE, "salertaxno", "salername", "buyerproperty",
                "salesorg", "settlementorg", "capitalorg");

        IDataModel model = getModel();
        model.setValue("systemsource", "");
        model.setValue("billsource", "6");
        model.setValue("billsourcetype", "A");
        model.setValue("confirmstate", "0");
        // setBillTaxRate computes on the data entity; its result is then written back through
        // setValue so the field change goes through the model like any edit.
        DynamicObject bill = getModel().getDataEntity(true);
        AbstractOriginalBillSavePlugin.setBillTaxRate(bill);
        model.setValue("billtaxrate", bill.getString("billtaxrate"));
        model.setValue("editable", "");
        getPageCache().put(FROM_COPY, FROM_COPY);

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Bills from AR are locked first, then toolbar items are hidden, and modify is shown again
        // only in the tracker case below.
        DynamicObject dataEntity = getModel().getDataEntity();
        String systemSource = dataEntity.getString("systemsource");
        if (BotpHelper.isFromAr(systemSource)) {
            InvoiceOriginalFormControl.botpNotEdit(this);
        }
        getView().setVisible(Boolean.FALSE, "newdiscountrow", "terminalno");
        getView().setVisible(Boolean.FALSE, "modify");
        // Opened from the tracker, modify is offered only for a valid, unconfirmed bill that is
        // temp-saved or needs no approval.
        if ("botp_lookuptracker".equals(getView().getFormShowParameter().getParentFormId())) {
            String billstatus = dataEntity.getString("billstatus");
            String validstate = dataEntity.getString("validstate");
            String confirmstate = dataEntity.getString("confirmstate");
            if ("0".equals(validstate) && "0".equals(confirmstate) && (BillStatusEnum.TEMP_SAVE.getCode().equals(billstatus) ||
                    BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(billstatus))) {
                getView().setVisible(Boolean.TRUE, "modify");
            }
        }
        // Any source custom parameter hides the whole main toolbar.
        String customParam = (String) getView().getFormShowParameter().getCustomParam("source");
        if (StringUtils.isNotBlank(customParam)) {
            this.getView().setVisible(Boolean.FALSE, "toolbarap");
        }

        // 楼盘销售信息表老单据相关兼容字段初始化
        String specialtype = dataEntity.getString("specialtype");
        // For E05 and E06 bills with no estatesales row, one row is built from the old head
        // fields; the address name is split and its detail part is joined with the head
        // detailaddress, and any failure is only logged so binding continues.
        try {
            if ("E05".equals(specialtype) || "E06".equals(specialtype)) {
                DynamicObjectCollection sales = dataEntity.getDynamicObjectCollection("estatesales");
                if (CollectionUtils.isEmpty(sales)) {
                    DynamicObject dynamicObject = sales.addNew();
                    DynamicObject simpleAddressObj = dataEntity.getDynamicObject("simpleaddress");
                    Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddressObj.getString("name"));
                    dynamicObject.set("saleestateid", dataEntity.getString("estateid"));
                    dynamicObject.set("saleprincename", adrressMap.get("province"));
                    dynamicObject.set("salecityname", adrressMap.get("city"));
                    dynamicObject.set("saledetailaddress", adrressMap.get("detail") +dataEntity.getString("detailaddress"));
                    dynamicObject.set("salecrosscitysign", dataEntity.getString("crosscitysign"));
                    dynamicObject.set("saleunit", dataEntity.getString("areaunit"));
                    // E06 bills copy the lease dates, E05 bills copy estate code, land tax number
                    // and the two amounts and leave the contract number empty.
                    if ("E06".equals(specialtype)) {
                        dynamicObject.set("leasestartdate", dataEntity.getDate("startleasedate"));
                        dynamicObject.set("leaseenddate", dataEntity.getDate("endleasedate"));
                    } else if ("E05".equals(specialtype)) {
                        dynamicObject.set("saleestatecode", dataEntity.getString("estatecode"));
                        dynamicObject.set("onlinecontracteno", "");
                        dynamicObject.set("salelandtaxno", dataEntity.getString("landtaxno"));
                        dynamicObject.set("assessmenttaxamount", dataEntity.getBigDecimal("approvedprice"));
                        dynamicObject.set("actualtotalamount", dataEntity.getBigDecimal("actualturnover"));
                    }
                }
            }
        }catch (Exception ex){
            LOGGER.error("change history bulidingsale data error:"+ex);
        }
    }

    /**
     * Chooses which buyer name control is visible, then pushes the current buyer name and a fixed
     * input style into the HTML control with event key enable_title.
     */
    private void initCustomControl() {
        setBuyerNameFlex();
        Map<String, Object> showDataMap = new HashMap<>(4);
        String style = "border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px";
        showDataMap.put("inputStyle", style);
        showDataMap.put("eventkey", "enable_title");
        showDataMap.put("buyername", getModel().getValue("buyername"));
        ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
    }

    /**
     * 设置文本和查询控件可见
     */
    private void setBuyerNameFlex() {
        // The search control is shown only for an editable bill (temp-saved or no approval needed)
        // of a normal source type, valid state 0, confirm state 0 and not in an asynchronous batch
        // status; otherwise the plain buyername field is shown.
        Object billStatus = getModel().getValue("billstatus");
        Object batchStatus = getModel().getValue("batchstatus");
        boolean isDealing = BillHelper.dealBatchStatusSet.contains(batchStatus);
        boolean isEditStatus = BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus) || BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(billStatus);
        boolean isNormalBill = !OriginalBillConstant.isSpecialSourcType(getModel().getValue("billsourcetype"));
        boolean isValidNormal = "0".equals(getModel().getValue("validstate"));
        if (isEditStatus && isNormalBill && isValidNormal && "0".equals(getModel().getValue("confirmstate")) && !isDealing) {
            this.getView().setVisible(Boolean.TRUE, CUSTOM_CONTROL_KEY);
            this.getView().setVisible(Boolean.FALSE, "buyername");
        } else {
            this.getView().setVisible(Boolean.TRUE, "buyername");
            this.getView().setVisible(Boolean.FALSE, CUSTOM_CONTROL_KEY);
        }
    }

    /**
     * Handles events sent by the buyer name HTML control.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        switch (e.getEventName()) {
            case "queryTitle":
                // DOES_NOT_CHANGE makes propertyChanged return at once, so typing does not clear
                // the customer link or push the name back into the control; the queryTitle client
                // callback then runs the title search.
                getPageCache().put("DOES_NOT_CHANGE", "DOES_NOT_CHANGE");
                getModel().setValue("buyername", args);
                getPageCache().remove("DOES_NOT_CHANGE");
                getView().updateView("buyername");
                getView().addClientCallBack("queryTitle");
                break;
            // The payload is a JSON text carrying tax and name.
            case "updateBuyerTaxNo":
                confirmEnterprise(args);
                break;
            case "chooseTitle":
                chooseBuyerTitle();
                break;
            default:break;
        }
    }

    /**
     * Writes buyertaxno and then buyername from the JSON payload; no suppression flag is set, so
     * propertyChanged handles each of the two writes.
     */
    private void confirmEnterprise(String args) {
        JSONObject jsonObject = JSONObject.parseObject(args);
        getView().getModel().setValue("buyertaxno", jsonObject.get("tax"));
        getView().getModel().setValue("buyername", jsonObject.get("name"));
    }

    /**
     * Runs after every bind: initializes equipment and split rule, then applies the layout for
     * new, view and edit status, red bills, copies, fixed sources and linked invoices, and resets
     * the data-changed flag so these writes do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            // 购方名称显示控件修改
            InvoiceOriginalFormControl.buyerNameEdit(this);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // Allowing tax adjustment starts unchecked on every bind.
            getModel().setValue("taxadjust", Boolean.FALSE);    // 允许调整 - 默认不勾选
            getPageCache().remove(BILL_EDIT);
            // getOrgId falls back to the request context org when the bill has none.
            long orgId = Long.parseLong(this.getOrgId().toString());
            String taxno = (String) getModel().getValue("salertaxno");

            // 机器编号被禁用时置空
            if (EquipmentHelper.isDisableJQBH(getModel().getValue("salertaxno"), getModel().getValue("jqbh"))) {
                getModel().setValue("jqbh", null);
            }

            OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
            LOGGER.info("operationStatus:" + operationStatus);
            // New bills pass true to the equipment initializer; existing bills pass false.
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                EquipmentUtil.initEquipmentAndTerminal(this, orgId, taxno, "jqbh", "terminalno", true);
            } else {
                EquipmentUtil.initEquipmentAndTerminal(this, orgId, taxno, "jqbh", "terminalno", false);
            }
            // 绑定组织的拆分规则
            SplitRuleHelper.bindSplitRuleByOrg(this, "splitrule", orgId, true);
            // The maximum tax difference for the items under the current machine number is kept in
            // the page cache as a plain string.
            getPageCache().put("itemsMaxTaxDiff",
                    new BillMergeHelper().getItemsMaxTaxDiff(dataEntity, dataEntity.getString("jqbh")).toPlainString());
            String systemSource = (String) getModel().getValue("systemsource");
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                Object billstatus = getModel().getValue("billstatus");
                getPageCache().put("isAddNew", "true");

                // Only a new bill with no item rows gets the four address and bank display flags
                // from the org's parameters.
                if (getModel().getEntryEntity("sim_original_bill_item").size() == 0) {
                    getModel().setValue("showsalerbank", SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank"));
                    getModel().setValue("showbuyerbank", SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank"));
                    getModel().setValue("showbuyeraddresstel", SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyeraddresstel"));
                    getModel().setValue("showsaleraddresstel", SystemParameterHelper.getBdmParameterBoolean(orgId, "showsaleraddresstel"));
                }

                // Bills in audit or already audited keep their layout; others get one of three
                // setups by origin: AR or BGD_COLLECT, billsource 3, or any other source.
                if (!BillStatusEnum.IN_AUDIT.getCode().equals(billstatus) && !BillStatusEnum.AUDIT_SUCCESS.getCode().equals(billstatus)) {
                    OpenStyle openStyle = this.getView().getFormShowParameter().getOpenStyle();

                    if (BotpHelper.isFromAr(systemSource) || "BGD_COLLECT".equals(systemSource)) {
                        // Inside a container the toolbar and row buttons are hidden; otherwise
                        // refreshKey makes the hiding happen only on the first bind of this page.
                        if (ShowType.InContainer.equals(openStyle.getShowType())) {
                            getView().setVisible(Boolean.FALSE, "toolbarap", "shelve", "refresh", "nextquery","addrow","copyrow");
                        } else {
                            String refreshKey = this.getPageCache().get("refreshKey");
                            if (StringUtils.isBlank(refreshKey)) {
                                getView().setVisible(Boolean.FALSE, "submit", "shelve", "refresh", "nextquery", "audit", "viewflowchart","addrow","copyrow");
                                this.getPageCache().put("refreshKey", "refreshKey");
                            }
                        }

                    } else if ("3".equals(getModel().getValue("billsource"))) {
                        OriginalBillPluginAddControl.initBotpBill(this);
                        getView().setVisible(Boolean.TRUE, "save");
                        getView().setVisible(Boolean.FALSE, "shelve", "refresh", "nextquery");
                    } else {
                        OriginalBillPluginAddControl.initNewBill(this, getView());
                        getView().setVisible(Boolean.TRUE, "save");
                        getView().setVisible(Boolean.FALSE, "shelve", "refresh", "nextquery");
                        getView().setVisible(Boolean.FALSE,"travelerflex");
                    }
                }
            } else if (OperationStatus.VIEW.equals(operationStatus)) {
                getView().setStatus(OperationStatus.VIEW);
                getView().setVisible(Boolean.FALSE, "save");
                getView().setVisible(Boolean.TRUE, "shelve");
                getView().setEnable(Boolean.FALSE, "attachmentpanelap");
            } else if (OperationStatus.EDIT.equals(operationStatus)) {
                Object confirmState = getModel().getValue("confirmstate");
                Object billStatus = getModel().getValue("billstatus");
                Object validState = getModel().getValue("validstate");
                if (!"2".equals(confirmState) && "0".equals(validState) && BillStatusEnum.isEditStatus(billStatus)) {
                    formEdit();
                }
                if("2".equals(validState)){
                    getView().setEnable(Boolean.FALSE,"travelerflex","vehichevesselflex");
                    getView().setVisible(Boolean.FALSE, "advconbaritemap5", "advconbaritemap6", "advconbaritemap7", "advconbaritemap8");
                }

            }
            // The tax-included flag is editable only in confirm state 0; states 1 and 2 disable it
            // and any other value leaves it as it is.
            String confirmState = dataEntity.getString("confirmstate");
            if ("2".equals(confirmState) || "1".equals(confirmState)) {
                getView().setEnable(Boolean.FALSE, new String[]{"hsbz"});
            } else if ("0".equals(confirmState)) {
                getView().setEnable(Boolean.TRUE, new String[]{"hsbz"});
            }

            // 如果是红单显示红字信息
            if ("-1".equals(dataEntity.getString("billproperties"))) {
                getView().setVisible(Boolean.TRUE, "redinfo");
                setRedOriginlBillVisibleColumn(false);
            } else {
                getView().setVisible(Boolean.FALSE, "redinfo");
            }
            // 复制的单子是新增单不能删除明细；
            if (StringUtils.isNotBlank(this.getPageCache().get(FROM_COPY))) {
                fromCopy(dataEntity);
            }
            // Sources 3, 2 and 5 hide the four row buttons, but itemdel is made visible again just
            // below, so only addrow, newdiscountrow and copyrow stay hidden unless later steps
            // change them.
            ImmutableSet<String> billSourceSet = ImmutableSet.of("3", "2", "5");
            if (billSourceSet.contains(dataEntity.getString("billsource"))) {
                showEditItem(Boolean.FALSE);
            }
            String complete = dataEntity.getString("billcomplete");
            getView().setVisible(Boolean.TRUE, "itemdel");
            DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");

            initCustomControl();
            // 发票票种为空时默认全电专票
            String invoiceType = String.valueOf(this.getView().getModel().getValue("invoicetype"));
            if (StringUtils.isEmpty(invoiceType)) {
                getModel().setValue("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            }
            //根据发票种类设置发票类型
            OriginalBillPluginControl.initInvoiceSpecialType(this, (String) this.getView().getModel().getValue("invoicetype"));
            Object editable = this.getModel().getValue("editable");
            // The condition reduces to: editable is set, or the bill is incomplete, or it is not
            // new and comes from a BOTP system source.
            if (StringUtils.isNotBlank(editable) ||
                    ((!OperationStatus.ADDNEW.equals(operationStatus) && BotpHelper.isBotpSystemSource(String.valueOf(systemSource)) && !BotpHelper.isNotComplete(complete)) || BotpHelper.isNotComplete(complete))) {
                InvoiceOriginalFormControl.editableInfluence(itemList, editable, this);

            }
            // Incomplete bills get their add, discount and copy row buttons back.
            if (BotpHelper.isNotComplete(complete)) {
                getView().setVisible(Boolean.TRUE, "addrow", "newdiscountrow","copyrow");
            }
            // AR bills that arrived complete get per-item enable states and unit change rules, and
            // the tax-included flag locked.
            if (BotpHelper.isArBotpCompleteBill(systemSource, complete)) {
                InvoiceOriginalFormControl.dealItemEnalbeStatus(itemList, this);
                InvoiceOriginalFormControl.enableUnitChange(itemList, this);
                getView().setEnable(Boolean.FALSE, "hsbz");
            }

            // 如果是手工录入增加删除功能
            DynamicObject entity = getModel().getDataEntity();
            if ("3".equals(entity.getString("billsource"))) {
                getView().setVisible(Boolean.TRUE, "itemdel");
            }

            // 关联蓝票判断按钮和字段可编辑
            Object pkValue = entity.getPkValue();
            QFilter filter = new QFilter("sbillid", "=", pkValue);
            if (null != pkValue && !Objects.equals(pkValue, 0L) &&
                    QueryServiceHelper.exists("sim_bill_inv_relation", filter.toArray())) {
                getView().setVisible(Boolean.FALSE, "itemdel", "addrow", "newdiscountrow","copyrow");
                getView().setEnable(Boolean.FALSE, "billno", "billdate"
                        , "reductiontaxtype", "bizcontroltype");
            }

            InvoiceOriginalFormControl.notEdit(this);
            // Removing the marker here keeps later binds of the same page from resetting the copy
            // again.
            getPageCache().remove(FROM_COPY);

            // The quota panel for the seller tax number and machine number is checked only for
            // invoice types that are not all-electric.
            if (!InvoiceUtils.isAllEInvoice(String.valueOf(getModel().getValue("invoicetype")))) {
                //查询税号-机器编号余量并打开面板
                SynchronizationQuotaHelper.checkAndOpenSyncQuota(this, getModel().getValue("salertaxno") + "", getModel().getValue("jqbh") + "");
            }

            OriginalBillPluginControl.changeSpecialType(this);

            //纸电票清空其他数据
            if (AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
                OriginalBillFormEditUtil.clearElePaperOtherData(getModel());
            }

            // Clears the data-changed flag so the setValue calls above do not make the freshly
            // bound bill look modified.
            this.getModel().setDataChanged(false);
            // These four steps leave reductiontaxtype visible only when taxationstyle equals the
            // reduced-tax value; every other bill ends with it hidden whatever the earlier checks
            // decided.
            if (!InvoiceUtils.isAllEInvoice(dataEntity.getString("invoicetype"))) {
                this.getView().setVisible(Boolean.FALSE, "reductiontaxtype");
            }

            // 当为乐企渠道时，不可用减按计税类型
            if (EnterpriseHelper.isLqptChannel((String) getModel().getValue("salertaxno"))) {
                getView().setVisible(Boolean.FALSE, "reductiontaxtype");
            }
            //不可用减按计税
            getView().setVisible(Boolean.FALSE, "reductiontaxtype");
            //特殊票种显示减按计税
            if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(dataEntity.getString("taxationstyle"))) {
                getView().setVisible(Boolean.TRUE, "reductiontaxtype");
            }
            //全电正数票，或者纸电正数票，蓝票显示业务附件，红票不显示附件
            boolean isAllEle = (InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(getModel().getValue("iselepaper")))
                    &&"1".equals(getModel().getValue("billproperties"));
            getView().setVisible(isAllEle, "advconap");

            // Extra info editing is locked for any confirm state other than 0.
            if(!"0".equals(confirmState)){
                getView().setEnable(false,"extra","addextrainfo","advconbaritemap10");
            }

            // Only extra rows of type 2 keep their time cell editable.
            DynamicObjectCollection entry = getModel().getEntryEntity("extra");
            for(int i = 0;i<entry.size();i++){
                if(!"2".equals(getModel().getValue("extrainfotype",i))){
                    getView().setEnable(false,i,"extrainfotime");
                }
            }

            // These three run last so they see the invoice type, special type and buyer property
            // set above.
            setPurchaseField();
            setBuyerProperty();
            setMotorVehicleField();
        } catch (Exception ex) {
            LOGGER.error("OriginalBillPluginInitError" + ex.getMessage(), ex);
            throw ex;
        }

    }

    /**
     * Special type 18 with the combined channel reported by isLeqiCombineChannel for the seller
     * tax number gets an account caption that also mentions the certificate number and shows the
     * account field; otherwise the plain caption is set and visibility is left as it is.
     */
    private void setMotorVehicleField() {
        String specialType = (String) getModel().getValue("specialtype");
        boolean isLeQiSelfUse= EnterpriseHelper.isLeqiCombineChannel((String) getModel().getValue("salertaxno"));
        if("18".equals(specialType)&&isLeQiSelfUse){
            Map<String,Object> map = new HashMap<>();
            map.put("caption",new LocaleString(ResManager.loadKDString("电子税局账号/证件号","InvoiceOriginalFormPlugin_112","imc-sim-formplugin",new Object[0])));
            getView().updateControlMetadata("account",map);
            getView().setVisible(true,"account");
        }else{
            Map<String,Object> map = new HashMap<>();
            map.put("caption",new LocaleString(ResManager.loadKDString("电子税局账号","InvoiceOriginalFormPlugin_111","imc-sim-formplugin",new Object[0])));
            getView().updateControlMetadata("account",map);
        }
    }

    /**
     * Buyer property 0 captions buyertaxno as taxpayer identification number, any other value as
     * certificate number; card type and nation are shown only for property 1 with a gold special
     * type or special type 02.
     */
    private void setBuyerProperty() {
        Object buyerProperty = getModel().getValue("buyerproperty");
        boolean isEnterprise = "0".equals(buyerProperty);
        TextEdit control = getView().getControl("buyertaxno");
        if (isEnterprise) {
            control.setCaption(new LocaleString(ResManager.loadKDString("纳税人识别号", "CreateInvoicePlugin_23", "imc-sim-formplugin", new Object[0])));
        } else {
            control.setCaption(new LocaleString("证件号码:"));
        }

        if ("1".equals(buyerProperty) && (InvoiceSpecialType.isGoldSpecialType((String) getModel().getValue("specialtype")) ||
                "02".equals(getModel().getValue("specialtype")))) {
            getView().setVisible(true, "cardtype", "nation");
        } else {
            getView().setVisible(false, "cardtype", "nation");
        }

    }

    /**
     * All-electric or paper-electric purchase bills caption the buyer tax number as certificate
     * number, and a new bill is forced to buyer property 1, with red bills also getting
     * salerorbuyer 1. In afterBindData setBuyerProperty runs right after this and sets the caption
     * again from buyerproperty.
     */
    private void setPurchaseField() {
        Object invoiceType = getModel().getValue("invoicetype");
        Object specialType = getModel().getValue("specialtype");
        TextEdit control = getView().getControl("buyertaxno");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"));
        if (isAllEle && InvoiceSpecialType.isPurchaseType((String) specialType)) {
            control.setCaption(new LocaleString("证件号码:"));
            OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                getModel().setValue("buyerproperty", "1");
                if ("-1".equals(getModel().getValue("billproperties"))) {
                    getModel().setValue("salerorbuyer", "1");
                }

            }
        } else {
            control.setCaption(new LocaleString(ResManager.loadKDString("纳税人识别号", "CreateInvoicePlugin_23", "imc-sim-formplugin", new Object[0])));
        }
    }

    /**
     * The flag goes straight into setEntryRowEnable, so false disables the ten amount, tax and
     * goods columns on every item row and true enables them.
     */
    private void lockItemEdit(boolean lock) {
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
        for (int i = 0; i < itemList.size(); i++) {
            ViewUtil.setEntryRowEnable(getView(), "num", lock, i);
            ViewUtil.setEntryRowEnable(getView(), "amount", lock, i);
            ViewUtil.setEntryRowEnable(getView(), "taxamount", lock, i);
            ViewUtil.setEntryRowEnable(getView(), "unitprice", lock, i);
            ViewUtil.setEntryRowEnable(getView(), "taxunitprice", lock, i);
            ViewUtil.setEntryRowEnable(getView(), "taxrate", lock, i);
            ViewUtil.setEntryRowEnable(getView(), "taxratecodeid", lock, i);
            ViewUtil.setEntryRowEnable(getView(), "expenseitem", lock, i);
            ViewUtil.setEntryRowEnable(getView(), "materielfield", lock, i);
            ViewUtil.setEntryRowEnable(getView(), "goodsid", lock, i);
        }
    }

    /**
     * 显示新增明细相关按钮
     */
    private void showEditItem(Boolean aFalse) {
        // The argument sets the visibility of the add, delete, discount and copy row buttons.
        getView().setVisible(aFalse, new String[]{"addrow", "itemdel", "newdiscountrow","copyrow"});
    }

    /**
     * 复制新增表单
     */
    private void fromCopy(DynamicObject dataEntity) {

        // Resets a copied bill: issued amounts go to zero, surplus returns to the full invoice
        // amount and tax, and invoice numbers, times, status and red or blue references are
        // cleared.
        showEditItem(Boolean.TRUE);
        getView().setEnable(Boolean.TRUE, "sim_original_bill_item");
        getView().setEnable(Boolean.FALSE, "taxationstyle");
        getModel().setValue("billproperties", dataEntity.get("billproperties"));
        getModel().setValue("mainissuedamount", 0);
        getModel().setValue("mainissuedtax", 0);
        getModel().setValue("confirmamount", 0);
        getModel().setValue("maintaxdeviation", 0);
        getModel().setValue("surplusamount", dataEntity.get("invoiceamount"));
        getModel().setValue("surplustax", dataEntity.get("totaltax"));
        getModel().setValue("invoicecode", null);
        getModel().setValue("invoiceno", null);
        getModel().setValue("issuetime", null);
        getModel().setValue("invoicestatus", null);
        // 清空已开票金额、已开票税额
        getModel().setValue("invoicedtotalamount", null);
        getModel().setValue("invoicedtax", null);
        getModel().setValue("invoicedamount", null);
        getModel().setValue("applicant", "");
        getModel().setValue("infocode", "");
        getModel().setValue("blueinvoicecode", "");
        getModel().setValue("blueinvoiceno", "");
        getModel().setValue("originalissuetime", null);
        //复制的单据明细金额修改

        DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("sim_original_bill_item");

        // Each row's remaining valid quantity and tax come from the source row; remaining amount
        // copies amount when hsbz is 0 and taxamount otherwise, so a row with amount 100 and
        // taxamount 113 gets 100 or 113.
        for (int i = 0; i < items.size(); i++) {
            getModel().setValue("remainvalidnum", items.get(i).get("num"), i);
            getModel().setValue("remainvalidtax", items.get(i).get("tax"), i);
            if ("0".equals(dataEntity.get("hsbz"))) {
                getModel().setValue("remainvalidamount", items.get(i).get("amount"), i);
            } else {
                getModel().setValue("remainvalidamount", items.get(i).get("taxamount"), i);
            }

            getModel().setValue("taxdeviation", 0, i);
            getModel().setValue("amountdeviation", 0, i);
            getModel().setValue("numdeviation", 0, i);
            getModel().setValue("issuedamount", 0, i);
            getModel().setValue("issuedtax", 0, i);
            getModel().setValue("issuedtotaltaxamount", 0, i);
            getModel().setValue("zeropushflag", null, i);
        }
        // A red copy also gets its red columns laid out with their values cleared.
        String property = dataEntity.getString("billproperties");
        if ("-1".equals(property)) {
            setRedOriginlBillVisibleColumn();
        }


    }

    /**
     * Clearing variant, used when the bill becomes red or a copy is red.
     */
    private void setRedOriginlBillVisibleColumn() {
        setRedOriginlBillVisibleColumn(true);
    }

    /**
     * Lays out red-bill columns in one of three ways: confirm-bill style for all-electric or
     * paper-electric, info-table style for special invoices, and blue-invoice entry for the rest;
     * with isReSetValue true the linked values are also cleared.
     */
    private void setRedOriginlBillVisibleColumn(boolean isReSetValue) {
        String invoiceType = (String) getModel().getValue("invoicetype");
        boolean isSpecialInvoice = InvoiceUtils.isSpecialInvoice(invoiceType);
        // 纸电票不按专票处理
        Object isElePaper = getModel().getValue("iselepaper");
        // Paper-electric bills are never treated as special here, so they always take the first
        // layout.
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            isSpecialInvoice = false;
        }
        boolean elePaper = AllEleAuthHelper.isElePaper(isElePaper);
        getView().setVisible(isSpecialInvoice, "applicant", "infocode");
        if(InvoiceUtils.isAllEInvoice(invoiceType) || elePaper) {
            getView().setVisible(Boolean.TRUE, "salerorbuyer", "infocode", "blueinvoicetype", "blueinvoiceno", "originalissuetime", "redreason");
            getView().setVisible(Boolean.FALSE, "applicant", "blueinvoicecode");
            if(elePaper){
                getView().setVisible(Boolean.TRUE, "blueinvoicecode","originaletaxinvoiceno");
            }
            getView().setEnable(Boolean.FALSE, "blueinvoicetype", "blueinvoicecode", "blueinvoiceno", "originalissuetime","salerorbuyer");
            OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
            // A new bill with no salerorbuyer starts at 0; the reset below also writes 0.
            if (OperationStatus.ADDNEW.equals(operationStatus) && StringUtils.isBlank((Object) getModel().getValue("salerorbuyer"))) {
                getModel().setValue("salerorbuyer", "0");
            }
            getModel().setValue("applicant", null);
            if (isReSetValue) {
                getModel().setValue("infocode", null);
                getModel().setValue("blueinvoicecode", null);
                getModel().setValue("blueinvoiceno", null);
                getModel().setValue("originalissuetime", null);
                getModel().setValue("blueinvoicetype", null);
                getModel().setValue("redreason", null);
                getModel().setValue("originaletaxinvoiceno", null);
                getModel().setValue("salerorbuyer", "0");
            }

            // Final state of this layout: paper-electric keeps blue number, code and e-tax number
            // disabled, while all-electric keeps the blue number editable and the original issue
            // time disabled.
            getView().setEnable(Boolean.FALSE, "blueinvoiceno", "originalissuetime");
            if(elePaper){
                getView().setEnable(Boolean.FALSE,"blueinvoicecode", "originaletaxinvoiceno");
            }else{
                getView().setEnable(Boolean.TRUE,"blueinvoiceno");
            }

        }
        else if (isSpecialInvoice) {
            // Special invoices choose by red info table, so applicant and blue invoice fields are
            // editable and the confirm-bill fields are hidden.
            getView().setVisible(Boolean.FALSE, "salerorbuyer", "blueinvoicetype", "redreason", "originaletaxinvoiceno");
            getView().setVisible(Boolean.TRUE, "blueinvoicecode", "blueinvoiceno", "originalissuetime", "infocode", "applicant");
            getView().setEnable(Boolean.TRUE, "blueinvoicecode", "blueinvoiceno", "originalissuetime", "infocode", "applicant");
            getModel().setValue("salerorbuyer", null);
            if (isReSetValue) {
                getModel().setValue("infocode", null);
                getModel().setValue("originaletaxinvoiceno", null);
                getModel().setValue("blueinvoicecode", null);
                getModel().setValue("blueinvoiceno", null);
                getModel().setValue("originalissuetime", null);
                getModel().setValue("blueinvoicetype", null);
                getModel().setValue("redreason", null);
                getModel().setValue("applicant", null);
            }
        } else {
            // Other red bills are linked directly to a blue invoice, so its fields are editable
            // and applicant, info code and side are hidden.
            getView().setVisible(Boolean.FALSE, "applicant", "infocode", "salerorbuyer", "originaletaxinvoiceno");
            getView().setVisible(Boolean.TRUE, "originalissuetime", "blueinvoicetype", "redreason", "blueinvoiceno", "blueinvoicecode");
            getView().setEnable(Boolean.TRUE, "originalissuetime", "blueinvoicetype", "redreason", "blueinvoiceno", "blueinvoicecode");
            getModel().setValue("applicant", null);
            getModel().setValue("salerorbuyer", null);
            if (isReSetValue) {
                getModel().setValue("infocode", null);
                getModel().setValue("blueinvoicecode", null);
                getModel().setValue("blueinvoiceno", null);
                getModel().setValue("originalissuetime", null);
                getModel().setValue("originaletaxinvoiceno", null);
                getModel().setValue("blueinvoicetype", null);
                getModel().setValue("redreason", null);
            }
        }
    }


    /**
     * 删除明细行
     */
    private void goodsItemDel() {
        // Deletes the selected item rows together with their discount partners, then recomputes
        // the head amounts; nothing is deleted with no selection or when confirm state is not 0.
        EntryGrid entry = this.getControl("sim_original_bill_item");
        if (entry.getSelectRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的商品行。", "InvoiceOriginalFormPlugin_5", "imc-sim-formplugin", new Object[0]));
            return;
        }
        if (!"0".equals(getModel().getValue("confirmstate"))) {
            getView().showTipNotification(ResManager.loadKDString("该商品已拆分或确认，请回退单据或移步至已确认单据修改相关商品信息。", "InvoiceOriginalFormPlugin_6", "imc-sim-formplugin", new Object[0]));
            return;
        }
        int[] rows = entry.getSelectRows();
        DynamicObjectCollection items = this.getModel().getEntryEntity("sim_original_bill_item");
        Set<Integer> rowsSet = new HashSet<>(items.size());
        // A discount row (rowtype 1) also deletes the row above unless that row is a discount too;
        // a normal row also deletes the row below when that one is a discount. Example: rows
        // normal, discount, normal; selecting row 1 or row 0 deletes rows 0 and 1.
        for (int rowNum : rows) {
            DynamicObject item = items.get(rowNum);
            String rowType = item.getString("rowtype");
            rowsSet.add(rowNum);
            if ("1".equals(rowType)) {
                //获取上一行的单行类型
                boolean isDeleteLastRow;
                try {
                    // For row 0 the lookup at -1 may return null or throw; both cases leave the
                    // row above untouched.
                    Object lastRowType = getModel().getValue("rowtype", rowNum - 1);
                    if (null == lastRowType) {
                        isDeleteLastRow = false;
                    } else {
                        isDeleteLastRow = !"1".equals(lastRowType);
                    }

                } catch (Exception e) {
                    isDeleteLastRow = false;
                }
                if (isDeleteLastRow) {
                    rowsSet.add(rowNum - 1);
                }
            } else {
                // 删除的是非折扣行，要看下一行是不是折扣行，如果是删除下一行
                if (rowNum + 1 < items.size()) {
                    DynamicObject itemNext = items.get(rowNum + 1);
                    String nextRowType = itemNext.getString("rowtype");
                    if ("1".equals(nextRowType)) {
                        rowsSet.add(rowNum + 1);
                    }
                }
            }
        }
        // The set removes duplicates when both rows of a pair are selected; the indexes reach
        // deleteEntryRows in the set's iteration order.
        Integer[] rowsInteger = rowsSet.toArray(new Integer[]{});
        int[] rowsNew = new int[rowsSet.size()];
        for (int i = 0; i < rowsInteger.length; i++) {
            rowsNew[i] = (rowsInteger[i]).intValue();
        }
        //在界面删除行
        getModel().deleteEntryRows("sim_original_bill_item", rowsNew);
        //重新计算头部金额字段
        OriginalBillPluginControl.countHeadAmount(this.getModel());
        getView().showSuccessNotification(ResManager.loadKDString("删除成功", "InvoiceOriginalFormPlugin_7", "imc-sim-formplugin", new Object[0]), 2500);
    }

    /**
     * 编辑
     */
    private void formEdit() {
        // Switches the form to edit status and then decides which fields stay editable; rows
        // pushed from AR get amount, tax amount and quantity locked.
        getView().setStatus(OperationStatus.EDIT);
        getView().setVisible(Boolean.TRUE, "save");
        getView().setEnable(Boolean.TRUE, "attachmentpanelap");
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
        boolean arEdit = BotpHelper.isArEdit(getModel().getValue("systemsource"), this.getView().getFormShowParameter().getStatus());
        for (int i = 0; i < itemList.size(); i++) {
            //如果是下推过来的单据不允许编辑金额数量
            if (arEdit) {
                getView().setEnable(Boolean.FALSE, i, "amount");
                getView().setEnable(Boolean.FALSE, i, "taxamount");
                getView().setEnable(Boolean.FALSE, i, "num");
            }
        }
        String billSource = (String) getModel().getValue("billsource");
        // By operator precedence this disables taxadjust when confirm state is not 0, when the
        // source is in disableTaxAdjust, or when the source is 2 and the system source matches the
        // FI name; an incomplete bill re-enables it just below.
        if (!"0".equals(getModel().getValue("confirmstate")) || disableTaxAdjust.contains(billSource) || "2".equals(billSource)
                && StringUtils.equalsIgnoreCase("KINGDEE_FI", (String) getModel().getValue("systemsource"))) {
            getView().setEnable(Boolean.FALSE, "taxadjust");  // 允许调整只有未申请才可以编辑
        }

        Object complete = getModel().getValue("billcomplete");
        if (BotpHelper.isNotComplete(complete)) {
            getView().setEnable(Boolean.TRUE, "taxadjust");
        }

        // Sources 3, 2 and 5 hide the row buttons unless the bill is incomplete; source 3 then
        // shows itemdel again.
        ImmutableSet<String> billSourceSet = ImmutableSet.of("3", "2", "5");
        if (billSourceSet.contains(billSource) && !BotpHelper.isNotComplete(complete)) {
            showEditItem(Boolean.FALSE);
        } else {
            showEditItem(Boolean.TRUE);
        }
        // 手工录入单据显示删除按钮
        if ("3".equals(billSource)) {
            getView().setVisible(Boolean.TRUE, "itemdel");
        }

        // 单据头部信息锁定
        ViewUtil.setAllViewDisable(this.getView(), true, "sim_original_bill");
        if (OriginalBillPluginBaseControl.isCETaxStyle(getView()))
            getView().setEnable(Boolean.FALSE, "taxadjust");
        // Taxation style is editable only on blue bills.
        getView().setEnable("1".equals(getModel().getValue("billproperties")), "taxationstyle");
        // 红蓝不可更改
        getView().setEnable(Boolean.FALSE, "billproperties");
        if (arEdit) {
            getView().setEnable(Boolean.FALSE, "hsbz");
        }
        // 缓存修改前的金额
        DynamicObject dataEntity = getModel().getDataEntity(true);
        if (billSourceSet.contains(dataEntity.getString("billsource"))) {
            if (!"3".equals(dataEntity.getString("billsource")) &&
                    !CallbackHelperUtil.isSystemSourceFi(dataEntity.getString("systemsource")) &&
                    StringUtils.isEmpty(getPageCache().get(FROM_COPY))) {
                 CacheHelper.put(dataEntity.getString("billno") + "needCheckTotalAmount", "1", 3600);
            }
            CacheHelper.put(dataEntity.getString("billno") + "invoiceamount",
                    dataEntity.getString("invoiceamount"), 3600);
            CacheHelper.put(dataEntity.getString("billno") + "totalamount",
                    dataEntity.getString("totalamount"), 3600);
            CacheHelper.put(dataEntity.getString("billno") + "totaltax",
                    dataEntity.getString("totaltax"), 3600);
        }

    }

    /**
     * Routes message box results by callback id; each named prompt acts only on Yes, and any other
     * id goes to SimCallBackHelper.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (event.getCallBackId().equals("isNotExsit")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ArrayList<Object> objects = Lists.newArrayListWithCapacity(1);
                objects.add(getModel().getDataEntity().getPkValue());
                // The bill is reloaded from storage and checked as red before issuing after the
                // user chose to continue.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
                // 校验
                HashSet<Object> typeSet = Sets.newHashSet();
                typeSet.add("-1");
                BillHelper.checkIssuePushSpecialCodeRemark(this, dynamicObjects,typeSet);
            }
        } else if ("negativeBillDiffIssuePush".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ArrayList<Object> objects = Lists.newArrayListWithCapacity(1);
                objects.add(getModel().getDataEntity().getPkValue());
                OriginalBillPluginIssueControl.issuePush(this, objects.toArray(), JSON.parseObject(event.getCustomVaule()));
            }
        } else if ("negativeBillDiffPreview".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                String customValue = event.getCustomVaule();
                JSONObject jsonObject = JSON.parseObject(customValue);
                // The custom value carries one pk; it is wrapped into a one-element array, so
                // {"pks":123} becomes {"pks":[123]} before the process dialog opens.
                jsonObject.put("pks", new Object[]{jsonObject.get("pks")});
                ViewUtil.openDialog(this,jsonObject , "sim_bill_process", "sim_bill_process");
            }
        } else {
            String callBackId = event.getCallBackId();
            // A cancelled taxation style prompt restores the style that was kept under oldZSFS and
            // stops; any other answer goes to SimCallBackHelper.
            if (callBackId.startsWith("ZSFS_")) {
                if (event.getResult() == MessageBoxResult.Cancel) {
                    getModel().setValue("taxationstyle", getPageCache().get("oldZSFS"));
                    getPageCache().remove("oldZSFS");
                    return;
                }
            }
            SimCallBackHelper.callBack(this, event);
        }
    }


    /**
     * 弹窗关闭回调
     *
     * @param event 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Applies the data returned by each picker opened in this plugin; SimCallBackHelper runs
        // after every branch unless a branch returns early on an empty selection.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        switch (actionId) {
            case "infocode":
                // Uses the same test as click, so the returned rows are treated as the kind of red
                // document that was listed.
                if (isAllEleInvoice()) {
                    setRedConfirmBill(returnData);
                } else {
                    setInfoCode(returnData);
                }
                break;
            case "blueinvoicecode":
                setBlueInvoiceInfo(returnData);
                break;
            case "sim_bill_split_call":
                if (returnData != null) {
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("拆分成功。", "InvoiceOriginalFormPlugin_8", "imc-sim-formplugin", new Object[0]));
                }
                break;
            case "close_call_back_seller_bank_addr":
                CreateInvoiceViewCloseCallBackControl.handleChooseSaleAddress(event, this.getView());
                break;
            // Address and bank are overwritten from the selection; phone, email and red email are
            // filled only when all three are empty, so partly entered contacts are kept.
            case "close_call_back_buyer_bank_addr":
                Map<String, Object> customParams = (Map<String, Object>) event.getReturnData();
                if (customParams != null) {
                    getModel().setValue("buyeraddr", customParams.get("buyeraddr"));
                    getModel().setValue("buyerbank", customParams.get("buyerbank"));
                    String email = (String) getModel().getValue("buyeremail");
                    String redEmail = (String) getModel().getValue("buyerredemail");
                    String phone = (String) getModel().getValue("buyerphone");
                    if (StringUtils.isEmpty(email) && StringUtils.isEmpty(phone) && StringUtils.isEmpty(redEmail)){
                        getModel().setValue("buyeremail", customParams.get("buyeremail"));
                        getModel().setValue("buyerphone", customParams.get("buyerphone"));
                        getModel().setValue("buyerredemail", customParams.get("buyerredemail"));
                    }

                }
                break;

            case "close_call_back_buyer_name":
                setBuyerTitleData(returnData);
                break;
            case "importitems":
                try {
                    // The per-page not_property_change flag mutes propertyChanged, and beginInit
                    // and endInit batch the writes, so the fields written in createItems are
                    // refreshed with updateView; the flag is removed in finally even when the
                    // import fails, and the failure is shown as an error notification.
                    if (null != returnData) {
                        StopWatch stopWatch = new StopWatch();
                        stopWatch.start();
                        getPageCache().put("not_property_change" + this.getView().getPageId(), "id");
                        //设置批量
                        getModel().beginInit();
                        createItems(returnData);
                        getModel().endInit();
                        getView().updateView("sim_original_bill_item");
                        getView().updateView("hsbz");
                        getView().updateView("totaltax");
                        getView().updateView("totalamount");
                        getView().updateView("invoiceamount");
                        getView().updateView("oldtotalamount");
                        getView().updateView("surplusamount");
                        getView().updateView("surplustax");
                        getView().updateView("billproperties");
                        stopWatch.stop();
                        getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "InvoiceOriginalFormPlugin_9", "imc-sim-formplugin", new Object[0]));
                    }

                } catch (Exception e) {
                    LOGGER.error("OriginalBillItemsImportFail:"+e.getMessage(), e);
                    getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败%s", "InvoiceOriginalFormPlugin_40", "imc-sim-formplugin", new Object[0]), e.getMessage()));
                } finally {
                    getPageCache().remove("not_property_change" + this.getView().getPageId());

                }
                break;
            case "startplace":
            case "endplace": {
                // The first selected division's name goes into the same field on the first
                // selected freights row.
                ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
                EntryGrid grid = getControl("freights");
                getModel().setValue(actionId, admindivision.getString("name"), grid.getSelectRows()[0]);
                break;
            }
            case "travelerstartplace":
            case "travelerendplace": {
                // Same for the first selected travelers row.
                ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
                EntryGrid entryGrid = getControl("travelers");
                getModel().setValue(actionId, admindivision.getString("name"), entryGrid.getSelectRows()[0]);
                break;
            }

            case "saleprincename": {
                ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                // The division name is split into province, city and detail, each written into the
                // selected estate sales row.
                DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
                EntryGrid entryGrid = getControl("estatesales");
                String address = admindivision.getString("name");
                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(address);
                String provinceName = adrressMap.get("province");
                String cityName = adrressMap.get("city");
                String detail = adrressMap.get("detail");
                getModel().setValue("saleprincename", provinceName, entryGrid.getSelectRows()[0]);
                getModel().setValue("salecityname", cityName, entryGrid.getSelectRows()[0]);
                getModel().setValue("saledetailaddress", detail, entryGrid.getSelectRows()[0]);
                break;
            }
            case "extrainfoname": {
                ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                // All selected extra infos are loaded; rows are added when the chosen entries
                // would run past the end. Example: 3 rows, selected row 2, two entries gives 2 + 2
                // - 3 = 1 new row, and rows 2 and 3 are filled.
                DynamicObject[] extras = BusinessDataServiceHelper.load("bdm_extra_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_extra_info",true),
                        new QFilter("id", "in", list.getPrimaryKeyValues()).toArray());
                EntryGrid extra = getControl("extra");
                DynamicObjectCollection extraItems = getModel().getEntryEntity("extra");
                int selectRow = extra.getSelectRows()[0];
                if (selectRow + extras.length > extraItems.size()) {
                    getModel().batchCreateNewEntryRow("extra", selectRow + extras.length - extraItems.size());
                }
                for (DynamicObject dynamicObject : extras) {
                    getModel().setValue("extrainfoname", dynamicObject.get("name"), selectRow);
                    getModel().setValue("extrainfotype", dynamicObject.get("extrainfotype"), selectRow);
                    getModel().setValue("extrainfovalue", dynamicObject.get("extrainfovalue"), selectRow);
                    // The time value is copied only for extra info type 2, matching the editable
                    // time cell set in afterBindData.
                    if ("2".equals(dynamicObject.get("extrainfotype"))) {
                        getModel().setValue("extrainfotime", dynamicObject.get("extrainfotime"), selectRow);
                    }
                    selectRow++;
                }
                break;
            }
            default:break;
        }
        SimCallBackHelper.callBack(this, event);
    }

    /**
     * 所选择的红字确认单
     *
     * @param returnData 返回的确认单
     */
    private void setRedConfirmBill(Object returnData) {
        // Applies the selected red confirm bills; null leaves the bill unchanged, an empty
        // selection clears infocode, and the first loaded confirm bill supplies the invoice type,
        // buyer, original invoice data and, on a new empty bill, the items.
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            getModel().setValue("infocode", "");
            return;
        }

        QFilter redInfoFilter = new QFilter("id", "in", list.getPrimaryKeyValues());
        DynamicObject[] redConfirmBillArray = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                redInfoFilter.toArray());
        if (null == redConfirmBillArray || redConfirmBillArray.length == 0) {
            return;
        }
        ArrayList<DynamicObject> redConfirms = new ArrayList<>(Arrays.asList(redConfirmBillArray));

        // All selected confirm bill numbers are joined with commas, checked against invoices that
        // already use them, and stored as the info code.
        String redConfirmNo = redConfirms.stream().map(o -> o.getString("number")).collect(Collectors.joining(","));
        //校验已被使用的红字确认单
        RedConfirmHelper.checkInvoiceExistConfirmBillNo(redConfirmNo);
        DynamicObject redConfirm = redConfirms.get(0);

        String invoiceType = redConfirm.getString("invoicetype");
        getModel().setValue("invoicetype", invoiceType);
        // Buyer name and tax number are taken from the confirm bill only when the bill has none.
        if (StringUtils.isBlank((Object) getModel().getValue("buyername"))) {
            Object buyerName = redConfirm.get("buyername");
            updateBuyerName(buyerName);
            getModel().setValue("buyername", buyerName);
        }

        if (StringUtils.isBlank((Object) getModel().getValue("buyertaxno"))) {
            getModel().setValue("buyertaxno", redConfirm.getString("buyertaxno"));
        }

        getModel().setValue("infocode", redConfirmNo);
        Object originalInvoiceNo = redConfirm.get("originalinvoiceno");
        Object originalInvoiceType = redConfirm.get("originalinvoicetype");
        Object originalIssueTime = redConfirm.get("originalissuetime");
        Object oriInvoiceCode = redConfirm.get("originalinvoicecode");
        Object redReason = redConfirm.get("redreason");
        Object oriEtaxNo = redConfirm.get("originalEtaxInvoiceNo");
        Object applyCant = redConfirm.get("applicant");
        String billRedReason = RedConfirmHelper.matchBillRedReason(redReason);
        // The original blue invoice is looked up by code and number; it supplies address and bank
        // when either is blank, and card type and nation for purchase bills.
        QFilter invFilter = InvoiceUtils.getInvoiceFilter(oriInvoiceCode, originalInvoiceNo);
        DynamicObject[] blueInv = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), invFilter.toArray());
        //匹配蓝票的地址和银行地址
        if (StringUtils.isBlank((Object) getModel().getValue("buyeraddr")) ||
                StringUtils.isBlank((Object) getModel().getValue("buyerbank"))) {
            if (blueInv.length > 0) {
                if (StringUtils.isBlank((Object) getModel().getValue("buyeraddr"))) {
                    getModel().setValue("buyeraddr", blueInv[0].getString("buyeraddr"));
                }
                if (StringUtils.isBlank((Object) getModel().getValue("buyerbank"))) {
                    getModel().setValue("buyerbank", blueInv[0].getString("buyerbank"));
                }
            }

        }
        //如果为进项发票,对换销方和购方信息
        if (InvoiceSpecialType.isPurchaseType(redConfirm.getString("specialtype"))) {
            getModel().setValue("buyertaxno", redConfirm.get("salertaxno"));
            getModel().setValue("buyername", redConfirm.get("salername"));
            getModel().setValue("buyeraddr", redConfirm.get("saleraddr"));
            getModel().setValue("buyerbank", redConfirm.get("salerbank"));
            getModel().setValue("specialtype", redConfirm.get("specialtype"));
            getModel().setValue("salertaxno", redConfirm.get("buyertaxno"));
            getModel().setValue("salername", redConfirm.get("buyername"));
            getModel().setValue("saleraddr", redConfirm.get("buyeraddr"));
            getModel().setValue("salerbank", redConfirm.get("buyerbank"));

            if (blueInv.length > 0) {
                getModel().setValue("cardtype", blueInv[0].get("cardtype"));
                getModel().setValue("nation", blueInv[0].get("nation"));
            }
        }
        getModel().setValue("originalissuetime", originalIssueTime);
        getModel().setValue("blueinvoiceno", originalInvoiceNo);
        getModel().setValue("blueinvoicetype", originalInvoiceType);
        getModel().setValue("redreason", billRedReason);
        getModel().setValue("applicant", applyCant);
        // Applicant 2 maps to side 0; any other applicant value is copied as it is, so 1 gives 1.
        getModel().setValue("salerorbuyer", "2".equals(applyCant) ? "0" : applyCant);
        if (AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
            getModel().setValue("blueinvoicecode", oriInvoiceCode);
        }
        getModel().setValue("originaletaxinvoiceno", oriEtaxNo);
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        DynamicObjectCollection entry = getModel().getEntryEntity("sim_original_bill_item");

        // 只有新增状态下带入明细信息;
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Object hsbz = redConfirm.get("hsbz");
        Set<String> skipKey = new HashSet<>();
        Collections.addAll(skipKey, "id", "seq");
        // Items are copied only into a new bill with no rows; fillCopyInfo mutes propertyChanged
        // so no per-field recalculation runs, and head amounts are computed once at the end.
        if (OperationStatus.ADDNEW.equals(operationStatus) && entry.size() == 0) {
            OriginalBillPluginCopyRedInfoControl.deleteRow(this);
            getModel().setValue("hsbz", hsbz);
            try {
                getPageCache().put("fillCopyInfo", "id");
                DataEntityPropertyCollection collect = getModel().getEntryEntity("sim_original_bill_item").getDynamicObjectType().getProperties();
                for (DynamicObject item : items) {
                    int index = getModel().createNewEntryRow("sim_original_bill_item");
                    Iterator<IDataEntityProperty> it = item.getDataEntityType().getProperties().iterator();
                    while (it.hasNext()) {
                        IDataEntityProperty property = it.next();
                        String name = property.getName();
                        Object value = item.get(name);
                        // id and seq are skipped so the new row keeps its own identity and order,
                        // and properties the bill item type lacks are skipped too.
                        if (skipKey.contains(name)) {
                            continue;
                        }
                        if (name.equals("rowtype")) {
                            // rowtype 0 on the confirm bill becomes 2 on the bill; other row types
                            // are copied unchanged.
                            value = "0".equals(value) ? "2" : value;
                        }
                        if (!collect.containsKey(name)) {
                            continue;
                        }
                        getModel().setValue(name, value, index);
                    }
                    // These three fields have different names on the confirm bill items, so the
                    // loop above does not copy them.
                    getModel().setValue("originalseq", item.get("originseq"), index);
                    getModel().setValue("policycontants", item.get("zzstsgl"), index);
                    getModel().setValue("policylogo", item.get("taxpremark"), index);
                    // 可作废数量、可作废金额、可作废税额 - 可修改字段
                    getModel().setValue("remainvalidnum", getFiledValue("num", index), index);
                    getModel().setValue("remainvalidtax", getFiledValue("tax", index), index);
                    getModel().setValue("orispecification", getFiledValue("specification", index), index);
                    getModel().setValue("orinum", getFiledValue("num", index), index);
                    getModel().setValue("oriunit", getFiledValue("unit", index), index);
                    getModel().setValue("oriunitprice", getFiledValue("unitprice", index), index);
                    // The tax class is looked up from the goods code; its simple name is set only
                    // when a match exists.
                    DynamicObject goodsCode = TaxClassCodeCheckHelper.geTaxCode(String.valueOf(getFiledValue("goodscode", index)));
                    getModel().setValue("taxratecodeid", goodsCode, index);

                    if (null != goodsCode) {
                        getModel().setValue("goodssimplename", goodsCode.getString("simplename"), index);
                    }

                    // The confirm bill's hsbz decides the remaining amount: 0 takes amount, any
                    // other value takes taxamount.
                    if ("0".equals(hsbz)) {
                        getModel().setValue("remainvalidamount", getFiledValue("amount", index), index);
                    } else {
                        getModel().setValue("remainvalidamount", getFiledValue("taxamount", index), index);
                    }
                    // 机车
                    getModel().setValue("vehplate", item.get("vehplate"), index);
                    getModel().setValue("vehicletypecode", item.get("vehicletypecode"), index);
                    getModel().setValue("vehicletypename", item.get("vehicletypename"), index);
                    getModel().setValue("startdate", item.get("startdate"), index);
                    getModel().setValue("enddate", item.get("enddate"), index);
                }
                OriginalBillPluginControl.countHeadAmount(getModel());
            } finally {
                getPageCache().remove("fillCopyInfo");
            }

        }
    }

    /**
     * Reads a field of one item row from the model.
     */
    private Object getFiledValue(String name, int index) {
        return getModel().getValue(name, index);
    }

    /**
     * Applies rows returned by the import dialog. The first row's hsbz sets the head flag; when
     * the first row has an itempk the existing rows are updated in place, otherwise all rows are
     * replaced and head totals and the red or blue property are derived from the imported amounts.
     */
    private void createItems(Object returnData) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) returnData;
        Map<String, Object> rowMapFirst = list.get(0);
        String hsbz = (String) rowMapFirst.get("hsbz");
        if (StringUtils.isNotBlank(hsbz)) {
            getModel().setValue("hsbz", hsbz);
        }
        if (StringUtils.isNotBlank(rowMapFirst.get("itempk"))) {
            updateRow(list);
            return;
        }
        getModel().deleteEntryData("sim_original_bill_item");
        // Internal keys of the import rows that are not bill fields.
        Set<Object> otherKey = new HashSet<>(8);
        otherKey.add("flag");
        otherKey.add("row");
        otherKey.add("itempk");

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        try {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
            DynamicObjectType dy = ((EntryProp) mainEntityType.getProperty("sim_original_bill_item")).getDynamicCollectionItemPropertyType();
            // All rows are created up front, so rowIndex addresses them in list order.
            getModel().batchCreateNewEntryRow("sim_original_bill_item", list.size());
            int rowIndex = 0;
            Map<String, Object> valCache = new HashMap<>(list.size());
            for (Map<String, Object> stringObjectMap : list) {
                Set<Map.Entry<String, Object>> entries = stringObjectMap.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    if (otherKey.contains(entry.getKey())) {
                        continue;
                    }
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // A key such as goodsid.number names a base data field and the field to search
                    // by; the resolved primary key is cached under field plus value, so
                    // goodsid.number with value A01 is looked up once under goodsidA01 and reused
                    // on later rows.
                    int index = key.indexOf('.');
                    if (index > 0) {
                        String filterField = key.substring(index + 1);
                        String fieldCode = key.substring(0, index);
                        String cacheKey = fieldCode + value;
                        if (valCache.containsKey(cacheKey)) {
                            getModel().setValue(fieldCode, valCache.get(cacheKey), rowIndex);
                            continue;
                        }
                        DynamicProperty property = dy.getProperty(fieldCode);
                        if (property instanceof BasedataProp) {
                            BasedataProp basedataProp = (BasedataProp) property;
                            String baseentity = basedataProp.getBaseEntityId();
                            Object filterVal = value.toString();
                            if (filterField == null) {
                                filterField = "id";
                                filterVal = BigDecimalUtil.transDecimal(value);
                            }

                            DynamicObject baseobject = BusinessDataServiceHelper.loadSingleFromCache(baseentity,
                                    new QFilter(filterField, "=", filterVal).toArray());
                            if (baseobject != null) {
                                getModel().setValue(fieldCode, baseobject.getPkValue(), rowIndex);
                                valCache.put(cacheKey, baseobject.getPkValue());
                                continue;
                            } else {
                                // A miss is cached as null, so later rows with the same value get
                                // a null field without another lookup.
                                valCache.put(cacheKey, null);
                                continue;
                            }
                        } else if (property == null) {
                            continue;
                        }
                    }
                    getModel().setValue(key, value, rowIndex);
                    // 合计总金额、总税额、总含税金额

                    if ("tax".equals(key)) {
                        totalTax = totalTax.add(new BigDecimal(String.valueOf(value)));
                    } else if ("taxamount".equals(key)) {
                        totalAmount = totalAmount.add(new BigDecimal(String.valueOf(value)));
                    } else if ("amount".equals(key)) {
                        invoiceAmount = invoiceAmount.add(new BigDecimal(String.valueOf(value)));
                    }
                }
                rowIndex++;
            }
            stopWatch.stop();
            getModel().setValue("totaltax", totalTax);
            getModel().setValue("totalamount", totalAmount);
            getModel().setValue("invoiceamount", invoiceAmount);
            getModel().setValue("oldtotalamount", totalAmount);
            getModel().setValue("surplusamount", invoiceAmount);
            getModel().setValue("surplustax", totalTax);
            // 设置单据属性
            String billProperties = BigDecimal.ZERO.compareTo(totalAmount) > 0 ? "-1" : "1";
            getModel().setValue("billproperties", billProperties);
        } catch (Exception e) {
            // Any failure is logged and rethrown as one generic import error.
            LOGGER.error("itemImportError:" + e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("明细导入异常。", "InvoiceOriginalFormPlugin_11", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * 按导入数据更新已有明细的规格型号、单位和备注
     *
     * @param list
     */
    private void updateRow(List<Map<String, Object>> list) {
        // Rows are matched by position, so the import must have exactly as many rows as the bill;
        // only specification, unit and remark change, and discount rows (rowtype 1) are left as
        // they are.
        int dataSize = list.size();
        DynamicObjectCollection items = getModel().getEntryEntity("sim_original_bill_item");
        if (dataSize != items.size()) {
            throw new KDBizException(ResManager.loadKDString("导入数据的条数和单据原始明细条数不一致，请检查", "InvoiceOriginalFormPlugin_99", "imc-sim-formplugin", new Object[0]));
        }
        // 允许修改字段：
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> row = list.get(i);
            if (!"1".equals(getModel().getValue("rowtype", i))) {
                getModel().setValue("specification", row.get("specification"), i);
                getModel().setValue("unit", row.get("unit"), i);
                getModel().setValue("remark", row.get("remark"), i);

            }
        }
    }


    /**
     * 所选的购方抬头
     *
     * @param returnData 返回的抬头
     */
    private void setBuyerTitleData(Object returnData) {
        // Applies the first selected buyer title: name, buyer property, tax or ID number, customer
        // link and contact data; null or empty selections change nothing.
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            return;
        }

        Object buyerTitlePk = list.get(0).getPrimaryKeyValue();
        String filed = PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true);

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(buyerTitlePk, "bdm_invice_title_strate", filed);

        // 购方抬头名称
        String epName = dynamicObject.getString("name");
        getModel().setValue("buyername", epName);
        updateBuyerName(epName);

        // 购方抬头客户性质
        String buyer_property_invTitle = dynamicObject.getString("buyertype");
        // Title buyer type maps to buyer property: company 0, person 1, the third enum value 2,
        // and any other value an empty string.
        String buyerProperty = "";
        if (InvoiceBuyerTypeEnum.company.getTypeCode().equals(buyer_property_invTitle)) {
            buyerProperty = "0";
        } else if (InvoiceBuyerTypeEnum.person.getTypeCode().equals(buyer_property_invTitle)) {
            buyerProperty = "1";
        } else if (InvoiceBuyerTypeEnum.NO_COMPANY_PERSON.getTypeCode().equals(buyer_property_invTitle)) {
            buyerProperty = "2";
        }
        getModel().setValue("buyerproperty", buyerProperty);

        // 购方识别号
        String taxNo = buyerProperty.equals("0") ? dynamicObject.getString("taxno") : dynamicObject.getString("idcode");
        getModel().setValue("buyertaxno", taxNo);

        // Bills from AR keep their customer link.
        if (!BotpHelper.isFromAr(getModel().getValue("systemsource"))) {
            setCustomer(dynamicObject);
        }
        initMobileAndEmail(dynamicObject);
    }

    /**
     * 赋值用户信息
     *
     * @param buyer
     */
    private void setCustomer(DynamicObject buyer) {
        // Clears the customer link, then sets it only when the title lists exactly one customer.
        getModel().setValue("customnameid", null);
        if (buyer != null) {
            DynamicObjectCollection items = buyer.getDynamicObjectCollection("cust");
            if (items.size() != 1) {
                return;
            }
            Object custom = items.get(0).get("custom");
            getModel().setValue("customnameid", custom);
        }

    }

    /**
     * 初始化手机和邮箱
     *
     * @param dynamicObject
     */
    private void initMobileAndEmail(DynamicObject dynamicObject) {
        // Clears all five contact fields first, so a title without items leaves them empty.
        IDataModel model = this.getModel();
        // 购方地址
        model.setValue("buyeraddr", "");
        // 购方银行
        model.setValue("buyerbank", "");
        // 购方手机
        model.setValue("buyerphone", "");
        // 购方邮箱
        model.setValue("buyeremail", "");
        // 冲红邮箱
        model.setValue("buyerredemail", "");
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        if (items.isEmpty()) {
            return;
        }

        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // The matcher receives the data entity rather than the model, and the five fields are
        // refreshed with updateView afterwards.
        billMatchHelper.matchBuyerAddrAndBank(getModel().getDataEntity(), items);

        IFormView view = getView();
        view.updateView("buyerphone");
        view.updateView("buyeremail");
        view.updateView("buyeraddr");
        view.updateView("buyerbank");
        view.updateView("buyerredemail");

    }

    /**
     * 更新购方名称自定义控件
     *
     * @param epname 企业名称
     */
    private void updateBuyerName(Object epname) {
        // Pushes the given name into the HTML control with event key updateTitle and the same
        // input style as initCustomControl.
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("buyername", epname);
        String style = "border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px";
        showDataMap.put("inputStyle", style);
        showDataMap.put("eventkey", "updateTitle");
        ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
    }

    /**
     * 选择红字信息表编号数据
     *
     * @param returnData 数据
     */
    private void setInfoCode(Object returnData) {
        // Applies the selected red info tables: more than ten selections only raise a tip and
        // processing continues; a single selection also fills the original blue invoice code,
        // number and issue time.
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            getModel().setValue("infocode", "");
            return;
        }
        if (list.size() > 10) {
            getView().showTipNotification(ResManager.loadKDString("所选“红字信息表编号”数量最多不能超过10条，请重新选择。", "InvoiceOriginalFormPlugin_12", "imc-sim-formplugin", new Object[0]));
        }
        QFilter redInfoFilter = new QFilter("id", "in", list.getPrimaryKeyValues());
        DynamicObject[] redInfoArray = BusinessDataServiceHelper.load("sim_red_info", PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true), redInfoFilter.toArray());

        if (list.size() == 1) {
            if (redInfoArray == null) {
                return;
            }
            getModel().setValue("blueinvoicecode", redInfoArray[0].get("originalinvoicecode"));
            getModel().setValue("blueinvoiceno", redInfoArray[0].get("originalinvoiceno"));
            getModel().setValue("originalissuetime", redInfoArray[0].get("originalissuetime"));
        }


        if (null == redInfoArray || redInfoArray.length == 0) {
            return;
        }
        ArrayList<DynamicObject> redInfoObjs = new ArrayList<>(Arrays.asList(redInfoArray));

        // The codes are joined with commas; the not-null check runs only for bills whose source is
        // not 6.
        String infoCodes = redInfoObjs.stream().map(o -> o.getString("infocode")).collect(Collectors.joining(","));
        boolean addNew = "6".equals(getModel().getValue("billsource"));
        if (!addNew) {
            RedInfoHelper.checkRedInfoNotNull(infoCodes, this.getView().getModel().getDataEntity());
        }
        // Page cache marker callBackRedInfo is set to 0 before infocode is written.
        getPageCache().put("callBackRedInfo", "0");
        getModel().setValue("infocode", infoCodes);
        if (StringUtils.isBlank((Object) getModel().getValue("buyername"))) {
            Object buyerName = redInfoObjs.get(0).get("buyername");
            updateBuyerName(buyerName);
            getModel().setValue("buyername", buyerName);
        }

        if (StringUtils.isBlank((Object) getModel().getValue("buyertaxno"))) {
            getModel().setValue("buyertaxno", redInfoObjs.get(0).getString("buyertaxno"));
        }

        // Address and bank are overwritten whenever the first red info table has a non-blank
        // value, unlike name and tax number, which are filled only when blank.
        String buyerAddr = redInfoObjs.get(0).getString("buyeraddr");
        if (StringUtils.isNotBlank(buyerAddr)) {
            getModel().setValue("buyeraddr", redInfoObjs.get(0).getString("buyeraddr"));
        }
        String buyerBank = redInfoObjs.get(0).getString("buyerbank");
        if (StringUtils.isNotBlank(buyerBank)) {
            getModel().setValue("buyerbank", redInfoObjs.get(0).getString("buyerbank"));
        }

    }


    /**
     * 新增功能-选择蓝票信息后回填数据
     */
    private void setBlueInvoiceInfo(Object returnData) {
        // Applies the first selected blue invoice as the original: its code, number, issue time,
        // type, an invoice-error red reason and side 0 are set, and issue time and type are then
        // locked.
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            return;
        }

        Object objId = list.get(0).getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", objId);
        DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                filter.toArray());
        // 使用蓝票填充原蓝票编号
        getModel().setValue("blueinvoicecode", vatObj.getString("invoicecode"));
        getModel().setValue("blueinvoiceno", vatObj.getString("invoiceno"));
        getModel().setValue("originalissuetime", vatObj.getString("issuetime"));
        getModel().setValue("blueinvoicetype", vatObj.getString("invoicetype"));
        getModel().setValue("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
        getModel().setValue("salerorbuyer", "0");
        getView().setEnable(Boolean.FALSE, new String[]{"originalissuetime"});
        getView().setEnable(Boolean.FALSE, new String[]{"blueinvoicetype"});
        // 填充，当前，购方抬头名称、税号、地址、银行信息。
        // 1.抬头名称
        String buyerName = vatObj.getString("buyername");
        // The invoice's buyer name is pushed to the HTML control even when the model keeps its own
        // name; the no-argument updateBuyerName at the end pushes the model's value again.
        updateBuyerName(buyerName);
        if (StringUtils.isEmpty(getModel().getValue("buyername").toString())) {
            getModel().setValue("buyername", buyerName);
        }
        // 2.税号信息
        if (StringUtils.isEmpty(getModel().getValue("buyertaxno").toString())) {
            getModel().setValue("buyertaxno", vatObj.getString("buyertaxno"));
        }

        // 3.地址信息  。前端不显示控件 只更新
        if (StringUtils.isEmpty(getModel().getValue("buyeraddr").toString())) {
            getModel().setValue("buyeraddr", vatObj.getString("buyeraddr"));
        }
        // 4. 银行信息。前端不显示控件 只更新
        if (StringUtils.isEmpty(getModel().getValue("buyerbank").toString())) {
            getModel().setValue("buyerbank", vatObj.getString("buyerbank"));
        }
        // 蓝票的征收方式
        getModel().setValue("taxationstyle", vatObj.getString("taxedtype"));
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(vatObj.getString("taxedtype"))) {
            getModel().setValue("deduction", vatObj.getBigDecimal("deduction").negate());
        }

        //如果为进项发票,对换销方和购方信息
        if (InvoiceSpecialType.isPurchaseType(vatObj.getString("specialtype"))) {
            getModel().setValue("buyertaxno", vatObj.get("salertaxno"));
            getModel().setValue("buyername", vatObj.get("salername"));
            getModel().setValue("buyeraddr", vatObj.get("saleraddr"));
            getModel().setValue("buyerbank", vatObj.get("salerbank"));
            getModel().setValue("specialtype", vatObj.get("specialtype"));
            getModel().setValue("cardtype", vatObj.get("cardtype"));
            getModel().setValue("salertaxno", vatObj.get("buyertaxno"));
            getModel().setValue("salername", vatObj.get("buyername"));
            getModel().setValue("saleraddr", vatObj.get("buyeraddr"));
            getModel().setValue("salerbank", vatObj.get("buyerbank"));
            getModel().setValue("nation", vatObj.get("nation"));
        }

        boolean addNew = "6".equals(this.getView().getModel().getValue("billsource"));
        // A source 6 bill not built from a red info table copies the invoice's items and marks
        // itemType as fromInvoice in the page cache.
        if (addNew && !OriginalBillPluginCopyRedInfoControl.isFromRedInfo(this)) {
            // 禁用原蓝票编号
            OriginalBillPluginCopyRedInfoControl.disableControl(this, vatObj);
            OriginalBillPluginCopyRedInfoControl.copyVatInvoiceDetail(this, new DynamicObject[]{vatObj});
            getPageCache().put("itemType", "fromInvoice");
        }
        // 修改为form的控件，动态更新值
        updateBuyerName();
        // The blue invoice code field is shown only when a code was filled in.
        getView().setVisible(StringUtils.isNotEmpty(getModel().getValue("blueinvoicecode").toString()), "blueinvoicecode");
    }

    /**
     * Pushes the model's current buyer name into the HTML control with event key enable_title and
     * no style.
     */
    private void updateBuyerName() {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("eventkey", "enable_title");
        showDataMap.put("buyername", getModel().getValue("buyername"));
        ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // BILL_EDIT is set before the suppression checks, so even muted bulk writes mark the bill
        // as edited for openInvoice.
        getPageCache().put(BILL_EDIT, "1");

        if (StringUtils.isNotBlank(getPageCache().get("fillCopyInfo"))) {
            return;
        }

        if (StringUtils.isNotBlank(getPageCache().get("DOES_NOT_CHANGE"))) {
            return;
        }

        if (StringUtils.isNotBlank(getPageCache().get("not_property_change" + this.getView().getPageId()))) {
            return;
        }

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first entry of the change set is handled; editIndex is its row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int editIndex = changeData.getRowIndex();

        switch (name) {
            case "invoicetype":  // 发票种类
                OriginalBillFormEditUtil.editINVOICETYPE(this, newValue, oldValue);
                // 设置红字信息隐藏或者是显示
                showRedInfoView(getModel().getValue("billproperties"));
                OriginalBillPluginControl.initInvoiceSpecialType(this, String.valueOf(newValue));
                // Leaving the all-electric and paper-electric types removes all extra info rows,
                // and the advanced panel follows the same test.
                boolean isAllEle = InvoiceUtils.isAllEInvoice(newValue) || "1".equals(getModel().getValue("iselepaper"));
                if (!isAllEle) {
                    getModel().deleteEntryData("extra");
                }
                getView().setVisible(isAllEle,"advconap");
                break;
            case "buyerphone":
                // 手机号码   验证手机号码的格式
                OriginalBillFormEditUtil.editBUYERPHONE(this, newValue);
                break;
            case "buyeremail":
                // 购方邮箱
                OriginalBillFormEditUtil.editBUYEREMAIL(this, newValue);
                break;

            case "buyerbank":
                OriginalBillFormEditUtil.editBUYERBANK(this, newValue);
                break;

            case "applicant":  // 红字信息申请方
                OriginalBillFormEditUtil.editAPPLICANT(this, newValue);
                break;
            case "infocode": // 红字信息表编号
                // Same test as click and closedCallBack, so the edited value is validated as
                // confirm bill numbers or info table codes accordingly.
                if (isAllEleInvoice()) {
                    OriginalBillFormEditUtil.editRedConfirmBill(this, newValue, oldValue);
                } else {
                    OriginalBillFormEditUtil.editINFOCODE(this, getModel().getValue("billno"), newValue, oldValue);
                }
                break;
            case "blueinvoicecode":  // 原蓝票代码
                OriginalBillFormEditUtil.editBLUEINVOICECODE(this, newValue);
                break;
            case "blueinvoiceno":   // 原蓝票号码
                OriginalBillFormEditUtil.editBLUEINVOICECONO(this, newValue);
                break;
            case "buyeraddr":  // 购方地址  验证地址的格式
                OriginalBillFormEditUtil.editBUYERADDR(this, newValue);
                break;
            case "originalissuetime": // 原发票开具时间
                OriginalBillFormEditUtil.editORIGINALISSUETIME(this, newValue);
                break;
            case "deduction":  // 抵扣
                boolean needChange = OriginalBillPluginZSFSControl.editDeduction(this, getView(), (BigDecimal) newValue, (BigDecimal) oldValue);
                // Totals are recomputed only when the deduction edit reports that amounts changed.
                if (needChange) {
                    this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                }

                break;
            case "num": // 数量
                // 后台做精度限制
                if (relateCalculateStop(newValue, "num", editIndex)) {
                    return;
                }
                boolean isFromZanGu = BotpHelper.isFromArZANGU(getModel().getValue("systemsource"));
                boolean botpCreateBill = BotpHelper.isBotpCreateBill(this);
                // A complete bill created by BOTP, except from ZANGU, passes through editArFiNum,
                // which may revert the value or recalculate its discount rows and stop here.
                if (botpCreateBill
                        && !BotpHelper.isNotComplete(getModel().getValue("billcomplete"))
                        && !isFromZanGu) {
                    if (editArFiNum((BigDecimal) newValue, oldValue, editIndex)) {
                        return;
                    }
                }
                // For ZANGU bills a GIFT row recalculates its discount rows from the new quantity,
                // and the usual quantity change is skipped.
                if (isFromZanGu && "GIFT".equals(getModel().getValue("discountmode", editIndex))) {
                    Object taxFlag = getModel().getValue("hsbz");
                    BigDecimal taxRate = new BigDecimal((String) getModel().getValue("taxrate", editIndex));
                    OriginalBillPluginControl.alterInfoAllDiscountRowByNum(this.getView(), (BigDecimal) newValue, taxRate, taxFlag, editIndex);
                    return;
                }
                OriginalBillPluginControl.changeNum(this, this.getView(), newValue, oldValue, editIndex);
                calculateCombineAmount(editIndex);
                break;
            case "unitprice":  // 单价
                if (relateCalculateStop(newValue, "unitprice", editIndex)) {
                    return;
                }
                OriginalBillPluginControl.changeUnitPrice(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "taxunitprice":  // 含税单价
                if (relateCalculateStop(newValue, "taxunitprice", editIndex)) {
                    return;
                }
                OriginalBillPluginControl.changeTaxUnitPrice(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "taxrate":  // 税率
                OriginalBillPluginControl.changeTaxRate(this, this.getView(), newValue, oldValue, editIndex);
                // Blank or change markers skip the tip. Example: num 2, unit price 50, rate 0.13
                // to 0.09 gives tax 13 and 9, so the tip shows both rates and both taxes; equal
                // rounded taxes give the shorter tip.
                if (StringUtils.isBlank(newValue) || "change".equals(newValue) || "change".equals(oldValue) || StringUtils.isBlank(oldValue)) {
                    break;
                }
                BigDecimal oldRate = new BigDecimal(String.valueOf(oldValue));
                BigDecimal newRate = new BigDecimal(String.valueOf(newValue));
                BigDecimal num = (BigDecimal) getModel().getValue("num");
                BigDecimal unitPrice = (BigDecimal) getModel().getValue("unitprice");
                String oldPrice = num.multiply(unitPrice).multiply(oldRate).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
                String newPrice = num.multiply(unitPrice).multiply(newRate).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
                if (oldPrice.equals(newPrice)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("税率已由“%1$s%%”变更为“%2$s%%”。", "InvoiceOriginalFormPlugin_44", "imc-sim-formplugin", new Object[0]), oldRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString(), newRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString()));
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("税率已由%1$s%% 变更为 %2$s%%\n税额已由%3$s元 变更为%4$s元", "InvoiceOriginalFormPlugin_45", "imc-sim-formplugin", new Object[0]), oldRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString(), newRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString(), oldPrice, newPrice));
                }
                break;

            case "amount": // 金额
                boolean isFromZanGu2 = BotpHelper.isFromArZANGU(getModel().getValue("systemsource"));
                // On the first edit of a row of a complete BOTP bill (not ZANGU), the old amount
                // and current tax amount are cached under amountN and taxamountN for the tax
                // amount cap below.
                if (BotpHelper.isBotpCreateBill(this) && !BotpHelper.isNotComplete(getModel().getValue("billcomplete")) && !isFromZanGu2) {
                    String amountCacheKey = "amount" + editIndex;
                    String taxAmountCacheKey = "taxamount" + editIndex;
                    IPageCache pageCache = getPageCache();
                    // 缓存-第一次使用
                    if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
                        pageCache.put(amountCacheKey, String.valueOf(oldValue));
                        pageCache.put(taxAmountCacheKey, String.valueOf(getModel().getValue("taxamount", editIndex)));
                    }
                }
                OriginalBillPluginControl.changeAmount(this, this.getView(), newValue, oldValue, editIndex);
                calculateCombineAmount(editIndex);
                    break;
                case "taxamount": // 含税金额
                    // 下推单据只能向下修改
                    boolean isFromZanGu1 = BotpHelper.isFromArZANGU(getModel().getValue("systemsource"));
                    // The first edit caches the old tax amount; later values with a larger
                    // absolute value than that cache are reverted. Example: cache 100, entering
                    // -120 reverts, entering 80 is kept.
                    if (BotpHelper.isBotpCreateBill(this) && !BotpHelper.isNotComplete(getModel().getValue("billcomplete")) && !isFromZanGu1) {
                        String amountCacheKey = "amount" + editIndex;
                        String taxAmountCacheKey = "taxamount" + editIndex;
                        IPageCache pageCache = getPageCache();
                        // 缓存-第一次使用
                        if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
                            pageCache.put(taxAmountCacheKey, String.valueOf(oldValue));
                            pageCache.put(amountCacheKey, String.valueOf(getModel().getValue("amount", editIndex)));
                        }
                        if (greater((BigDecimal) newValue, new BigDecimal(pageCache.get(taxAmountCacheKey)))) {
                            // 超过下推含税金额时还原
                            OriginalBillPluginControl.setRowValueWithCache(this, getView(), oldValue, editIndex, "do_not_change_tax_amount", "taxamount");
                            String pageId = getView().getPageId();
                            // The CacheHelper key for the page with a timeout of 2 shows the tip
                            // once for a burst of reverts.
                            if (StringUtils.isBlank(CacheHelper.get(pageId + "taxamount"))) {
                                CacheHelper.put(pageId + "taxamount", "id", 2);
                                getView().showTipNotification(ResManager.loadKDString("含税金额不能大于下推含税金额。", "InvoiceOriginalFormPlugin_15", "imc-sim-formplugin", new Object[0]));
                            }
                            return;
                        }
                    }
                    OriginalBillPluginControl.changeTaxAmount(this, this.getView(), newValue, oldValue, editIndex);
                    calculateCombineAmount(editIndex);
                    this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                    break;
                case "policylogo":  // 优惠政策标识
                    OriginalBillPluginControl.changeYHZC(this, this.getView(), newValue, oldValue, editIndex);
                    break;
                case "policycontants":  // 优惠政策内容
                    OriginalBillPluginControl.changeYHZCNR(this, this.getView(), newValue, oldValue, editIndex);
                    break;
                case "taxationstyle":   // 单据征收方式
                    // When a ZANGU-style confirmation follows, confirmCallBack restores the style
                    // saved under oldZSFS if the user cancels.
                    OriginalBillPluginZSFSControl.changeZSFS(this, this.getView(), newValue, oldValue);
                    this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                    break;
                case "billproperties":  // 单据属性
                    changeRedOrBlue(newValue, oldValue);
                    break;
                case "taxadjust": // 允许调整
                    // 只有财务单据下推可以编辑
                    Object systemSource = getModel().getValue("systemsource");
                    // Item editability follows the flag only for bills whose system source is FI.
                    if (CallbackHelperUtil.isSystemSourceFi((String) systemSource)) {
                        DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
                        InvoiceOriginalFormControl.itemEditAble(itemList, (Boolean) newValue, this);
                    }
                    break;

                case "tax": // 税额
                    OriginalBillPluginControl.changeTaxAdjust(this, this.getView(), newValue, oldValue, editIndex);
                    this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                    break;
                case "specialtype": //发票类型
                    OriginalBillPluginControl.changeSpecialType(this);
                    // 进项处理。和销方进行对换
                    setPurchaseField();
                    break;

                case "jqbh": // 机器编号 编号变更
                    // A blank seller tax number falls back to the org's sale info; the terminal
                    // list and the drawer, payee and reviewer then follow the new machine number.
                    String taxno = (String) getModel().getValue("salertaxno");
                    if (StringUtils.isEmpty(taxno)) {
                        SaleInfo saleinfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(Long.parseLong(this.getOrgId().toString())));
                        taxno = saleinfo.getSaleTaxNo();
                    }
                    EquipmentUtil.showTerminalNo(this, (String) newValue, taxno, "terminalno", false);
                    // 开票人、领票人、复核人
                    DynamicObject bill = getModel().getDataEntity();
                    DrawerInfo info = DrawerStrategyWithFilterHelper.getOriginalBillDrawerStrategy(newValue, bill);
                    getModel().setValue("drawer", info.getDrawer());
                    getModel().setValue("payee", info.getPayee());
                    getModel().setValue("reviewer", info.getReviewer());
                    break;

                case "fromamount":
                    OriginalBillPluginControl.changeFromAmount(getView(), newValue, oldValue, editIndex);
                    break;
                case "fromtaxamount":
                    OriginalBillPluginControl.changeFromTaxAmount(getView(), newValue, oldValue, editIndex);
                    break;
                case "gift":
                    if (OriginalBillPluginControl.changeFromGift(getView(), newValue, oldValue, editIndex))
                        this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                    break;
                case "modelnumrate":
                    OriginalBillPluginControl.changeModelNumRate(getView(), newValue, oldValue, editIndex);
                    break;
                case "buyertaxno":
                case "buyername":
                    // Changing buyer name or tax number drops the customer link except on AR
                    // bills, then refreshes nation and the HTML name control.
                    if (!BotpHelper.isFromAr(getModel().getValue("systemsource"))) {
                        getModel().setValue("customnameid", null);
                    }
                    OriginalBillPluginControl.updateNation(this);
                    updateBuyerName(getModel().getValue("buyername"));
                    break;
                case "iselepaper":
                    // Value 0 shows the machine number unless the type is all-electric; any other
                    // value hides machine number and terminal.
                    if ("0".equals(newValue)) {
                        Object invoiceType = getModel().getValue("invoicetype");
                        if (!InvoiceUtils.isAllEInvoice(String.valueOf(invoiceType))) {
                            getView().setVisible(Boolean.TRUE, "jqbh");
                        }
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "jqbh", "terminalno");
                    }
                    break;
                case "exrate":
                    // A rate that is not greater than zero is rejected with an error; a valid rate
                    // converts amounts only when a quotation is set.
                    if (!BigDecimalUtil.greaterZero((BigDecimal) newValue)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("汇率必须大于0。", "InvoiceOriginalFormPlugin_46", "imc-sim-formplugin", new Object[0]));
                        return;
                    }
                    Object quotation = getModel().getValue("quotation");
                    if (StringUtils.isBlank(quotation)) {
                        return;
                    }
                    InvoiceOriginalFormControl.editExchangeRte(this, (String) quotation, (BigDecimal) newValue);
                    break;
                case "quotation":
                    Object quotation1 = getModel().getValue("quotation");
                    if (StringUtils.isBlank(quotation1)) {
                        return;
                    }
                    Object exrate = getModel().getValue("exrate");
                    if (!BigDecimalUtil.greaterZero((BigDecimal) exrate)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("汇率必须大于0。", "InvoiceOriginalFormPlugin_46", "imc-sim-formplugin", new Object[0]));
                        return;
                    }
                    InvoiceOriginalFormControl.editExchangeRte(this, (String) quotation1, (BigDecimal) exrate);
                    break;
                case "exratetable":
                // Any of these four fields recomputes the exchange rate.
                case "exchangedate":
                case "fromcurr":
                case "tocurr":
                    InvoiceOriginalFormControl.updateExrate(this);
                    break;
                case "modelnum_rate":
                    InvoiceOriginalFormControl.editModelNumRate(e, this, editIndex);
                    break;
                case "salebasedata":
                    setEstateSalesValue(this, e.getChangeSet()[0].getRowIndex());
                    break;
                case "extrainfotime":
                    // A chosen date is stored as yyyy-MM-dd text in the row's value; changing the
                    // type clears that value.
                    if (null != newValue) {
                        String timeStr = DateUtils.format((Date) newValue, "yyyy-MM-dd");
                        getModel().setValue("extrainfovalue", timeStr, editIndex);
                    }
                    break;
                case "extrainfotype":
                    getModel().setValue("extrainfovalue", null, editIndex);
                    break;
                case "invoiceremark": {

                    Object org = getModel().getValue("orgid");
                    long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
                    Object invoiceType = getModel().getValue("invoicetype");
                    Object isElePaper = getModel().getValue("iselepaper");
                    // All-electric and paper-electric remarks allow 450 characters, others 230 by
                    // GBK length; longer remarks are cut only when the org allows cutting, and the
                    // shorter value re-enters propertyChanged within the limit.
                    if (InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper)) {
                        if (String.valueOf(newValue).length() > 450) {
                            if(InvoiceUtils.isCutRemark(orgId)) {
                                String billRemark = InvoiceUtils.cutRemarkChar((String) newValue, 450);
                                this.getView().showTipNotification(ResManager.loadKDString("备注超长做截取", "InvoiceOriginalFormPlugin_63", "imc-sim-formplugin", new Object[0]));
                                getModel().setValue("invoiceremark", billRemark);
                            }
                        }
                    } else {
                        if (GBKUtils.getGBKLength(String.valueOf(newValue)) > 230) {
                            if(InvoiceUtils.isCutRemark(orgId)) {
                                String remark = GBKUtils.cutGBKString((String) newValue, 230);
                                getModel().setValue("invoiceremark", remark);
                                this.getView().showTipNotification(ResManager.loadKDString("备注超长做截取", "InvoiceOriginalFormPlugin_63", "imc-sim-formplugin", new Object[0]));
                            }
                        }
                    }
                    this.getView().updateView("invoiceremark");
                        break;
                }

                case "cardtype":
                    OriginalBillPluginControl.updateNation(this);
                    break;
                case "buyerproperty":
                    setBuyerProperty();
                    break;
                case "specification":
                    changeSepcification(newValue);
                    break;
                case "travelertransporttype":
                    // Transport types 1, 2 and 7 clear the text seat class, any other type clears
                    // the seat class field.
                    if ("1".equals(newValue) || "2".equals(newValue) || "7".equals(newValue)) {
                        this.getView().getModel().setValue("travelerseatclassstr", null, editIndex);
                    } else {
                        this.getView().getModel().setValue("travelerseatclass", null, editIndex);
                    }
                    break;
                default:
                    break;

        }
    }

    /**
     * Fills estate sales rows from their selected estate base data. A rowIndex inside the entry
     * fills only that row; any other value fills every row, so rowIndex 5 with three rows updates
     * all three.
     */
    public static void setEstateSalesValue(AbstractFormPlugin plugin, int rowIndex) {
        DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity("estatesales");
        boolean haveRowValue = rowIndex >= 0 && rowIndex < entryEntity.size();
        for (int i = 0; i < entryEntity.size(); i++) {
            if (!haveRowValue || i == rowIndex) {
                DynamicObject saleInfo = entryEntity.get(i);
                saleInfo = saleInfo.getDynamicObject("salebasedata");
                if (saleInfo != null) {
                    // The base data address name is split into province, city and detail, and the
                    // detail is joined with the base data detailaddress.
                    String simpleaddress = saleInfo.getDynamicObject("simpleaddress").getString("name");
                    Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleaddress);
                    plugin.getView().getModel().setValue("saleestatecode", saleInfo.getString("estatecode"), i);
                    plugin.getView().getModel().setValue("saleprincename", adrressMap.get("province"), i);
                    plugin.getView().getModel().setValue("salecityname", adrressMap.get("city"), i);
                    plugin.getView().getModel().setValue("saledetailaddress", adrressMap.get("detail")+saleInfo.getString("detailaddress"), i);
                    plugin.getView().getModel().setValue("onlinecontracteno", saleInfo.getString("onlinecontracteno"), i);
                    plugin.getView().getModel().setValue("salelandtaxno", saleInfo.getString("landtaxno"), i);
                    plugin.getView().getModel().setValue("salecrosscitysign", saleInfo.getString("crosscitysign"), i);
                    plugin.getView().getModel().setValue("assessmenttaxamount", saleInfo.getString("approvedprice"), i);
                    plugin.getView().getModel().setValue("actualtotalamount", saleInfo.getString("actualturnover"), i);
                    plugin.getView().getModel().setValue("saleestateid", saleInfo.getString("estateid"), i);
                    plugin.getView().getModel().setValue("saleunit", saleInfo.getString("areaunit"), i);
                }
            }

        }
    }

    /**
     * Fills every estate sales row, using an index outside the entry.
     */
    public static void setEstateSalesValue(AbstractFormPlugin plugin) {
        setEstateSalesValue(plugin, -1);
    }

    /**
     * 输入值位数过长时按精度重设该值，并停止本次关联计算
     */
    private boolean relateCalculateStop(Object newValue, String key, int editIndex) {
        // Values treated as zero by compareZero never stop the calculation.
        if (BigDecimalUtil.compareZero((BigDecimal) newValue)) {
            return false;
        }
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) getModel().getValue("invoicetype")) || "1".equals(getModel().getValue("iselepaper"));
        BigDecimal inputValue = ((BigDecimal) newValue).stripTrailingZeros();
        // Length counts digits and the decimal point of the stripped value, sign excluded.
        // Example: 123.4567890123456789 has length 20, so a non-all-electric field or num is
        // rewritten (over 16) while an all-electric price is kept (not over 25).
        int length = inputValue.toPlainString().replace("-", "").length();
        // 全电票
        if (isAllEle && !"num".equals(key)) {
            if (length > 25) {
                BigDecimal standardValue = PriceHelper.getValue(inputValue, isAllEle);
                this.getModel().setValue(key, standardValue, editIndex);
                return true;
            } else {
                return false;
            }
        }
        else {
            if (length > 16) {
                BigDecimal standardValue = UnitPriceHelper.getNumValue(inputValue, null);
                this.getModel().setValue(key, standardValue, editIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * 下推单据修改数量时的校验，返回 true 表示已处理并停止后续计算
     */
    private boolean editArFiNum(BigDecimal newValue, Object oldValue, int editIndex) {
        // Validates a quantity edit on a complete pushed bill and returns true when it reverted
        // the value or already recalculated discount rows; reactions are paused with noReact and
        // restored in finally.
        try {
            OriginalBillHelper.noReact(getView());

            // 缓存最初的金额
            putAmountCache(editIndex);

            // 下推数量 = 原始数量 * 数量比例
            BigDecimal oriNum = (BigDecimal) getModel().getValue("orinum", editIndex);
            BigDecimal modelnumrate = (BigDecimal) getModel().getValue("modelnumrate", editIndex);

            BigDecimal newNumber;
            // The pushed quantity is orinum times modelnumrate, or orinum when the rate counts as
            // zero. Example: orinum 10 and rate 2 give 20; 25 or -5 is reverted, 15 is accepted.
            if (BigDecimalUtil.compareZero(modelnumrate)) {
                newNumber = oriNum;
            } else {
                newNumber = oriNum.multiply(modelnumrate);
            }

            if (BigDecimalUtil.greaterZero(newNumber) && BigDecimalUtil.lessZero(newValue)) {
                getModel().setValue("num", oldValue, editIndex);
                getView().showTipNotification(ResManager.loadKDString("修改后的数量与必须为正数", "InvoiceOriginalFormPlugin_16", "imc-sim-formplugin", new Object[0]));
                return true;
            }
            if (BigDecimalUtil.lessZero(newNumber) && BigDecimalUtil.greaterZero(newValue)) {
                getModel().setValue("num", oldValue, editIndex);
                getView().showTipNotification(ResManager.loadKDString("修改后的数量与必须为负数", "InvoiceOriginalFormPlugin_17", "imc-sim-formplugin", new Object[0]));
                return true;
            }
            if (greater(newValue, newNumber)) {
                getModel().setValue("num", oldValue, editIndex);
                getView().showTipNotification(ResManager.loadKDString("“数量”应小于等于“下推数量”。", "InvoiceOriginalFormPlugin_18", "imc-sim-formplugin", new Object[0]));
                return true;
            }
            // Only a change from non-zero to zero is rejected; a row that was already zero may
            // stay zero.
            if (BigDecimal.ZERO.compareTo((BigDecimal) oldValue) != 0 && BigDecimal.ZERO.compareTo(newValue) == 0) {
                getModel().setValue("num", oldValue, editIndex);
                getView().showTipNotification(ResManager.loadKDString("“数量”不能修改为0。", "InvoiceOriginalFormPlugin_19", "imc-sim-formplugin", new Object[0]));
                return true;
            }
            Object systemSource = getModel().getValue("systemsource");
            Object billComplete = getModel().getValue("billcomplete");
            // Only AR bills that arrived complete with a discount row directly below recalculate
            // that discount here; all others return false and the normal quantity change runs.
            if (!BotpHelper.isArBotpCompleteBill(systemSource, billComplete)) {
                return false;
            }
            DynamicObjectCollection items = getModel().getEntryEntity("sim_original_bill_item");
            int itemSize = items.size();
            if (itemSize < editIndex + 2) {
                return false;
            }
            Object nextRowType = getModel().getValue("rowtype", editIndex + 1);
            if (!"1".equals(nextRowType)) {
                return false;
            }
            Object taxFlag = getModel().getValue("hsbz");
            BigDecimal taxRate = new BigDecimal((String) getModel().getValue("taxrate", editIndex));
            OriginalBillPluginControl.alterInfoAllDiscountRowByNum(this.getView(), newValue, taxRate, taxFlag, editIndex);
            return true;
        } finally {
            OriginalBillHelper.react(getView());
        }
    }

    /**
     * 合计原始数量，合计金额
     */
    private void calculateCombineAmount(int rowIndex) {
        // Writes combined amounts for one item and its discount. Foreign currency applies when
        // fromcurr is set and its number differs from CHW. A discount row adds its tax amount to
        // the row above and writes onto that row; a normal row adds the discount below. Example:
        // 100 then -10 gives 90 on row 0.
        IDataModel model = getModel();
        DynamicObjectCollection itemList = model.getEntryEntity("sim_original_bill_item");
        int size = itemList.size();
        BigDecimal nextRowCombineAmount = BigDecimal.ZERO;
        BigDecimal fromCombineAmt = BigDecimal.ZERO;
        BigDecimal fromAmt = BigDecimal.ZERO;
        BigDecimal lastFromAmt = BigDecimal.ZERO;
        // 合计金额
        BigDecimal combineAmount = BigDecimal.ZERO;
        // 是否外币
        Object curr = getModel().getValue("fromcurr");
        boolean isFrom = false;
        if (null != curr) {
            String currNumber = ((DynamicObject) curr).getString("number");
            isFrom = !CurrencyConstant.CHW.equalsIgnoreCase(currNumber);
        }
        int combineIndex = rowIndex;
        Object rowType = model.getValue("rowtype", rowIndex);
        if ("1".equals(rowType)) {
            // 折扣行
            // 合计金额
            BigDecimal currentRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
            BigDecimal lastRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex - 1);
            combineAmount = currentRowTaxAmount.add(lastRowTaxAmount);
            if (isFrom) {
                fromAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex);
                lastFromAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex - 1);
                fromCombineAmt = fromAmt.add(lastFromAmt);
            }
            combineIndex--;
        } else {
            BigDecimal modelNumRate = (BigDecimal) getModel().getValue("modelnumrate", rowIndex);
            //判断是否有折扣行 获取下一行折扣行的含税金额
            BigDecimal currentRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
            if (rowIndex + 1 < size) {
                Object nextRowType = model.getValue("rowtype", rowIndex + 1);
                if ("1".equals(nextRowType)) {
                    nextRowCombineAmount = nextRowCombineAmount.add((BigDecimal) model.getValue("taxamount", rowIndex + 1));
                }
            }
            //外币合计
            if (isFrom) {
                // This row's fromtaxamount is used here. A following discount row adds its own, as
                // it does for the local combined amount.
                fromCombineAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex);
                if (rowIndex + 1 < size && "1".equals(model.getValue("rowtype", rowIndex + 1))) {
                    fromCombineAmt = fromCombineAmt.add((BigDecimal) model.getValue("fromtaxamount", rowIndex + 1));
                }
            }
            // The combined original quantity comes from the unit change text when present,
            // otherwise from the model number rate.
            BigDecimal num = (BigDecimal) getModel().getValue("num", rowIndex);
            // 合计原始数量
            // 转换说明
            String unitChangeInfo = (String) getModel().getValue("unitchangeinfo", rowIndex);
            BigDecimal oriNum;
            if (StringUtils.isNotBlank(unitChangeInfo)) {
                oriNum = BotpHelper.calculateBeforeNumFromUnitChangeInfo(num, unitChangeInfo);
            } else {
                oriNum = MaterialToGoodsInfoHelp.gerOriNum(modelNumRate, num);
            }

            combineAmount = currentRowTaxAmount.add(nextRowCombineAmount);
            model.setValue("combinenum", oriNum, rowIndex);
        }
        // In foreign currency combineamount takes the foreign sum and combinelocalamount the local
        // sum; otherwise both take the local sum.
        if (isFrom) {
            model.setValue("combineamount", fromCombineAmt, combineIndex);
            model.setValue("combinelocalamount", combineAmount, combineIndex);
        } else {
            model.setValue("combineamount", combineAmount, combineIndex);
            model.setValue("combinelocalamount", combineAmount, combineIndex);
        }
    }

    /**
     * Caches the row's current amount and tax amount on first use only; it shares the amountN and
     * taxamountN keys with the amount and tax amount branches, so whichever writes first keeps its
     * values.
     */
    private void putAmountCache(int editIndex) {
        String amountCacheKey = "amount" + editIndex;
        String taxAmountCacheKey = "taxamount" + editIndex;
        IPageCache pageCache = getPageCache();
        // 缓存-第一次使用
        if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
            pageCache.put(amountCacheKey, String.valueOf(getModel().getValue("amount", editIndex)));
            pageCache.put(taxAmountCacheKey, String.valueOf(getModel().getValue("taxamount", editIndex)));
        }
    }


    /**
     * Limits the unit F7 to the selected row's material base unit and its conversion units; no
     * selection adds no filter, and a row without material shows an error and cancels the F7.
     */
    private void openErBaseUnit(List<QFilter> list, BeforeF7SelectEvent evt) {
        EntryGrid entry = this.getControl("sim_original_bill_item");
        int length = entry.getSelectRows().length;
        if (length == 0) {
            return;
        }
        int selectRow = entry.getSelectRows()[0];
        IDataModel model = getModel();
        DynamicObject material = (DynamicObject) model.getValue("materielfield", selectRow);
        if (null == material) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择物料后操作", "InvoiceOriginalFormPlugin_47", "imc-sim-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        List<Object> pks = Lists.newArrayListWithCapacity(list.size());
        // 基本计量单位
        DynamicObject unitMaterial = QueryServiceHelper.queryOne(material.getDataEntityType().getName(), "baseunit",
                new QFilter("id", "=", material.getPkValue()).toArray());
        if (null != unitMaterial && null != unitMaterial.get("baseunit")) {
            pks.add(unitMaterial.get("baseunit"));
        }
        // 转换单位
        DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), null);
        for (DynamicObject unit : units) {
            pks.add(unit.getDynamicObject("measureunitid").getPkValue());
        }
        list.add(new QFilter("id", "in", pks));

    }

    /**
     * Compares absolute values, so greater(-120, 100) is true and greater(80, -100) is false.
     */
    private boolean greater(BigDecimal biggerOne, BigDecimal lessOne) {
        return biggerOne.abs().compareTo(lessOne.abs()) > 0;
    }


    /**
     * Switches the bill between red and blue: converts existing items, replaces them only when
     * there was an old value, and queues the totals recompute.
     */
    private void changeRedOrBlue(Object newValue, Object oldValue) {
        showRedInfoView(newValue);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection items = this.getModel().getEntryEntity("sim_original_bill_item");
        DynamicObjectCollection dynamicObjectCollection;
        if (items.size() > 0) {
            dynamicObjectCollection = RedInvoiceUtil.convertItemsBlueToRed(dataEntity, items, "sim_original_bill");
            if (StringUtils.isNotBlank(oldValue)) {
                this.getView().getModel().deleteEntryData("sim_original_bill_item");
            }
            OriginalBillPluginRowControl.warpRow(dynamicObjectCollection, this, this.getView());
            this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
        }
        BigDecimal deduction = dataEntity.getBigDecimal("deduction");
        // 变正数的话清空抵扣 变负数的话 清空抵扣
        if (("-1".equals(newValue) && BigDecimalUtil.greaterZero(deduction)) || ("1".equals(newValue) && BigDecimalUtil.lessZero(deduction))) {
            getModel().setValue("deduction", BigDecimal.ZERO);
        }
        if ("-1".equals(newValue)) {
            // Red bills lose their extra info rows, and the remark is cleared for both directions.
            getModel().deleteEntryData("extra");
        }
        getModel().setValue("invoiceremark", null);
    }

    /**
     * 设置红字信息的隐藏和显示
     */
    private void showRedInfoView(Object newValue) {
        // 红字信息隐藏或显示
        boolean isShow = "-1".equals(newValue);
        // Value -1 shows red info and re-lays red columns with their values cleared.
        getView().setVisible(isShow, new String[]{"redinfo"});

        if ("-1".equals(newValue)) {
            setRedOriginlBillVisibleColumn();
        }

    }

    /**
     * 删除行
     */
    private void deleteRow() {
        // Deletes exactly the selected rows without the discount pairing that goodsItemDel
        // applies.
        EntryGrid grid = (EntryGrid) getControl("sim_original_bill_item");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录再进行操作!", "InvoiceOriginalFormPlugin_20", "imc-sim-formplugin", new Object[0]), 2000);
            return;
        }
        getModel().deleteEntryRows("sim_original_bill_item", selectRows);
    }

    /**
     * 原单据明细F7选品回调
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        // The row comes from the items grid, or from the estate sales grid for salebasedata; with
        // no selected row nothing happens.
        String key = ((Control) event.getSource()).getKey();
        EntryGrid grid = (EntryGrid) this.getControl("sim_original_bill_item");
        if (key.equals("salebasedata")) {
            grid = (EntryGrid) this.getControl("estatesales");
        }

        int[] rows = grid.getSelectRows();
        if (rows.length < 1) {
            return;
        }
        int selectRow = grid.getSelectRows()[0];

        switch (key) {
            case "goodsid":
                // 当原始明细新增，增加字段的带出
                OriginalBillPluginTaxCodeControl.selectGoodsId(event, this.getView(), selectRow);
                break;
            case "taxratecodeid":
                OriginalBillPluginControl.afterF7TaxCode(selectRow, this.getView());
                break;
            case "materielfield":
                OriginalBillPluginControl.afterF7Materiel(selectRow, this.getView());
                break;
            case "expenseitem":
                OriginalBillPluginControl.afterF7ExpenseItem(selectRow, this.getView());
                break;
            case "unitfield":
                OriginalBillPluginControl.afterF7UnitSelect(selectRow, this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * F7选择前设置过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Sets custom filters per F7 key; keys without a case get an empty filter list.
        List<QFilter> list = Lists.newArrayList();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "mergerule":
                list.add(new QFilter("enable", "=", "1"));
                break;
            case "taxratecodeid":
                // Only tax classes with sumitem 0 can be chosen.
                QFilter taxClassQilter = new QFilter("sumitem", "=", "0");
                list.add(taxClassQilter);
                break;
            case "unitfield":
                // 物料的基本单位和转换单位
                openErBaseUnit(list, evt);
                break;
            case "bizcontroltype":
                list.add(new QFilter("org", "=", this.getOrgId()));
                break;
            case "salebasedata":
                // E05 bills list sale estates and E06 bills lease estates; other special types add
                // no estate filter.
                if("E05".equals(getModel().getValue("specialtype"))){
                    list.add(new QFilter("estatetype", "=", "estateSaleInfo"));
                }else if("E06".equals(getModel().getValue("specialtype"))) {
                    list.add(new QFilter("estatetype", "=", "estateLeaseInfo"));
                }
                break;
            default:
                break;
        }
        evt.setCustomQFilters(list);
    }

    /**
     * 一键开票
     */
    private void openInvoice() {
        // Runs a series of guards, each stopping with a tip or exception: unsaved edits on a
        // no-approval bill, an unsaved bill, a status that forbids issuing, asynchronous
        // processing, confirm state 2, a non-normal valid state and a closed bill.
        Object pkValue = getModel().getDataEntity().getPkValue();
        String billEdit = getPageCache().get(BILL_EDIT);
        if (StringUtils.isNotBlank(billEdit)  // 数据被修改
                && BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(getModel().getValue("billstatus"))) {
            getView().showTipNotification(ResManager.loadKDString("数据已被修改，请保存后再开票。", "InvoiceOriginalFormPlugin_26", "imc-sim-formplugin", new Object[0]), 3000);
            return;
        }
        if (Objects.isNull(pkValue)) {
            throw new KDBizException(ResManager.loadKDString("获取数据异常。", "InvoiceOriginalFormPlugin_27", "imc-sim-formplugin", new Object[0]));
        }

        DynamicObject originalBillObject = BusinessDataServiceHelper.loadSingle(pkValue, "sim_original_bill");
        if (originalBillObject == null) {
            throw new KDBizException(ResManager.loadKDString("还未保存开票申请单数据，不能一键开票。", "InvoiceOriginalFormPlugin_48", "imc-sim-formplugin", new Object[0]));
        }
        if (InvoiceOriginalBillPlugin.operationOriginalBill(
                (String) getModel().getValue("billstatus"), "issuepush")) {
            getView().showTipNotification(String.format(ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许一键开票",
                    "InvoiceOriginalFormPlugin_42",
                    "imc-sim-formplugin", new Object[0]), getModel().getValue("billno"),
                    InvoiceOriginalBillPlugin.getOriginalBillStatuNameByCode(
                            (String) getModel().getValue("billstatus"))), 2000);
            return;
        }

        // 异步期间不能开票
        Object batchStatus = this.getModel().getValue("batchstatus");
        if (BillHelper.dealBatchStatusSet.contains(batchStatus)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不能“一键开票”。", "InvoiceOriginalBillPlugin_98",
                            "imc-sim-formplugin", new Object[0]), getModel().getValue("billno"),
                    BillHelper.getBatchStatusDescription((String) batchStatus)), 2000);
            return;
        }

        // 申请状态已申请不能开票
        if ("2".equals(getModel().getValue("confirmstate"))) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。", "InvoiceOriginalFormPlugin_29", "imc-sim-formplugin", new Object[0]));
            return;
        }
        if (!"0".equals(getModel().getValue("validstate"))) {
            getView().showTipNotification(ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择", "InvoiceOriginalFormPlugin_30", "imc-sim-formplugin", new Object[0]));
            return;
        }
        //校验单据关闭状态
        if("1".equals(getModel().getValue("closestatus"))){
            getView().showTipNotification(ResManager.loadKDString("单据关闭状态为“已关闭”，不能开票。", "InvoiceOriginalFormPlugin_31", "imc-sim-formplugin", new Object[0]));
            return;
        }

        HashSet<Object> typeSet = Sets.newHashSetWithExpectedSize(1);
        // 负数专票（非纸电票）按红字单据处理
        BigDecimal totalamount = (BigDecimal) getModel().getValue("totalamount");
        String invoiceType = (String) getModel().getValue("invoicetype");
        boolean isRedInfo = totalamount.compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isSpecialInvoice(invoiceType);
        boolean elePaper = AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"));
        if (isRedInfo && !elePaper) {
            typeSet.add("-1");
        } else {
            typeSet.add("1");
        }

        // typeSet holds exactly one entry, so its first element is the chosen type; red bills must
        // pass the red info table check first.
        if (typeSet.iterator().next().equals("-1")) {
            ArrayList<Object> objects = Lists.newArrayListWithCapacity(1);
            objects.add(pkValue);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            // 校验红字信息表
            if (!isSpecialInvoice(dynamicObjects)) {
                return;
            }
        }
        DynamicObject bill = getModel().getDataEntity(true);
        EquipmentHelper.checkIssueOriginalBillJQBH(bill);
        OriginalBillPluginPreviewIssueControl.checkDescription("一键开票", bill.getString("billsourcetype"));
        CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[]{bill}, Boolean.TRUE, Boolean.FALSE);
        //如果是红字确认单，校验确认单信息及是否已被使用
        if (RedConfirmHelper.isRedConfirmBill(bill)) {
            RedConfirmHelper.checkOriginalBillRedConfirmInfo(bill);
            RedConfirmHelper.checkRedConfirmBillNoUsed(bill);
        }
        // Red reason problems open a confirm prompt listing them and stop; corrected bills from
        // the check are saved before issuing continues.
        ArrayList<String> errMsgList = result.getErrMsgList();
        if (!errMsgList.isEmpty()) {
            String errMsg = String.join("\r\n", errMsgList);

            ViewUtil.openConfirm("normal_red_invoice", ResManager.loadKDString("以下红字普票数据存在问题，请修正", "InvoiceOriginalFormPlugin_32", "imc-sim-formplugin", new Object[0]), this, ResManager.loadKDString("取消", "InvoiceOriginalFormPlugin_33", "imc-sim-formplugin", new Object[0]),
                    ResManager.loadKDString("确认", "InvoiceOriginalFormPlugin_34", "imc-sim-formplugin", new Object[0]), errMsg);
            return;
        }
        ArrayList<DynamicObject> updateList = result.getUpdateList();
        if (!updateList.isEmpty()) {
            ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        BillHelper.checkIssuePushSpecialCodeRemark(this, new DynamicObject[]{bill},typeSet);
    }
    /**
     * Only the first problem kind reported by checkRedSpecial is handled. Empty or missing info
     * tables and bad blue references show an OK dialog; tables missing in the cloud run a check
     * and open a continue prompt answered under isNotExsit. All three return false so openInvoice
     * stops.
     */
    private boolean isSpecialInvoice(DynamicObject[] dynamicObjects) {
        Map<String, List<String>> isExsit = AbstractInvoiceOriginalBillWorkbenchPlugin.checkRedSpecial(dynamicObjects);
        if (!isExsit.isEmpty()) {
            switch (isExsit.keySet().iterator().next()) {
                case "isnull":
                    List<String> isnull = isExsit.get("isnull");
                    getView().showConfirm(ResManager.loadKDString("以下单据的红字信息表为空，请补充红字信息表后再开票", "InvoiceOriginalFormPlugin_35", "imc-sim-formplugin", new Object[0]), String.join(",", isnull), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    return false;
                case "blueInvoice":
                    List<String> blueInvoice = isExsit.get("blueInvoice");
                    getView().showConfirm(ResManager.loadKDString("以下单据的销方申请的红字信息表原蓝票代码号码为空或格式错误，请补充或修正后再开票。", "InvoiceOriginalFormPlugin_36", "imc-sim-formplugin", new Object[0]), String.join(",", blueInvoice), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    return false;
                case "isNotExsit":
                    List<String> isNotExsit = isExsit.get("isNotExsit");
                    AbstractInvoiceOriginalBillWorkbenchPlugin.oneKeyNegInvoiceCheck(dynamicObjects, isNotExsit);
                    ViewUtil.openConfirm("isNotExsit", ResManager.loadKDString("以下单据对应的红字信息表在发票云不存在，无法校验可红冲金额，是否继续开票？", "InvoiceOriginalFormPlugin_37", "imc-sim-formplugin", new Object[0]), this, ResManager.loadKDString("取消", "InvoiceOriginalFormPlugin_33", "imc-sim-formplugin", new Object[0]),
                            ResManager.loadKDString("继续开票", "InvoiceOriginalFormPlugin_38", "imc-sim-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("单据编号：%s", "InvoiceOriginalFormPlugin_43", "imc-sim-formplugin", new Object[0]), String.join(",", isNotExsit)));
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The totals callback recomputes head amounts; queryTitle searches titles with the buyer
        // name that customEvent wrote.
        switch (e.getName()) {
            case UPDATE_BILL_TOTAL_AMOUNT:
                OriginalBillPluginBaseControl.updateBillTotalAmount(this);
                break;
            case "queryTitle":
                String name = (String) getModel().getValue("buyername");
                QueryTitleHelper.queryBuyerTitle(name, CUSTOM_CONTROL_KEY, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        args.getSource();
        // After a successful operation an unapplied bill in edit status is put back in edit mode,
        // the name control is rebuilt and the main toolbar items are shown.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

            Object confirmState = getModel().getValue("confirmstate");
            Object billStatus = getModel().getValue("billstatus");
            if (!"2".equals(confirmState) && BillStatusEnum.isEditStatus(billStatus)) {
                getView().setStatus(OperationStatus.EDIT);
            }
            initCustomControl();
            getView().setVisible(Boolean.TRUE, "shelve", "refresh", "submit", "audit", "nextquery", "viewflowchart", "refresh");
        }

        if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            String billComplete = String.valueOf(this.getModel().getValue("billcomplete"));
            String billSource = String.valueOf(this.getModel().getValue("billsource"));
            // A complete manual bill (source 3) gets its amount, tax and goods columns disabled
            // after saving, because false disables them in lockItemEdit.
            if (!BotpHelper.isNotComplete(billComplete) && "3".equals(billSource)) {

                lockItemEdit(false);
            }
            getView().invokeOperation("refresh");
        }
        // Unsubmit and unaudit refresh so status-dependent fields and buttons are rebuilt.
        if (("unsubmit".equals(args.getOperateKey()) || "unaudit".equals(args.getOperateKey())) && args.getOperationResult().isSuccess()) {
            getView().invokeOperation("refresh");
        }

    }

    /**
     * 获取组织id
     */
    private Object getOrgId() {
        // Returns the bill's org id as a Long, or the request context's org when the bill has
        // none.
        Object orgId = getModel().getValue("orgid");
        orgId = orgId == null ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(orgId);
        return orgId;
    }

    /*
     * 规格型号控制长度
     */
    private void changeSepcification(Object newValue){

        // All-electric and paper-electric specifications allow 150 characters, others 40 by GBK
        // length; an over-long value is cut when the org allows cutting, otherwise only an error
        // is shown and the value stays; the items grid is refreshed in both cases.
        Object org = getModel().getValue("orgid");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        Object invoiceType = getModel().getValue("invoicetype");
        Object isElePaper = getModel().getValue("iselepaper");
        if (InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper)) {
            if (String.valueOf(newValue).length() > 150) {
                if (InvoiceUtils.isCutSpecification(orgId)) {
                    String spec = InvoiceUtils.cutSpecificationChar(String.valueOf(newValue), 150);
                    getModel().setValue("specification", spec);
                    getView().showTipNotification(ResManager.loadKDString("规格型号超长做截取", "InvoiceOriginalFormPlugin_64", "imc-sim-formplugin", new Object[0]));
                } else {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("规格型号超限，字符数量应小于等于%s。",
                            "InvoiceOriginalFormPlugin_65",
                            "imc-sim-formplugin", new Object[0]), 150));
                }
            }
        } else {
            if (GBKUtils.getGBKLength(String.valueOf(newValue)) > 40) {
                if (InvoiceUtils.isCutSpecification(orgId)) {
                    String spec = GBKUtils.cutGBKString((String) newValue, 40);
                    getModel().setValue("specification", spec);
                    getView().showTipNotification(ResManager.loadKDString("规格型号超长做截取", "InvoiceOriginalFormPlugin_64", "imc-sim-formplugin", new Object[0]));
                } else {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("规格型号超限，字符数量应小于等于%s。",
                                            "InvoiceOriginalFormPlugin_65",
                                            "imc-sim-formplugin", new Object[0]),
                                    40));
                }
            }
        }
        getView().updateView("sim_original_bill_item");
    }
}
