/*
 * Form plugin for the deductions entry of an original bill. On each row it finds input invoices in
 * the invoice-pool entities, copies their amounts and dates into the row, checks the deduction
 * amounts, and keeps the header deduction total up to date. There are two ways to fill a row.
 * Clicking a number field opens a filtered list page, and closedCallBack writes back the record
 * the user picked. Typing a number fires propertyChanged, which runs invoiceCodeNoChange or
 * evidenceNoChange, loads the invoice, and then calls setInvoiceExist or setInvoiceNotExist.
 * getRimFormId is the one mapping from evidence type and field key to pool entity, and every
 * lookup path uses it. The special industry number F7 is filtered by the header special type, and
 * the record the user picks has its estate fields copied into the header.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.EstateLeaseConstant;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;

/**
 * Acts as its own F7 listener so that beforeF7Select can narrow the special industry number
 * lookup.
 */
public class InvoiceOriginalAllEDeductionPlugin extends AbstractFormPlugin  implements BeforeF7SelectListener, AfterF7SelectListener {

    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalAllEDeductionPlugin.class);

    // 电子发票
    private static final String rim_inv_electric = "rim_inv_electric";
    // 纸质发票（增值税专用发票）
    private static final String rim_inv_special = "rim_inv_special";
    // 纸质发票（增值税普通发票）
    private static final String rim_inv_ordinary = "rim_inv_ordinary";
    // 铁路电子客票
    private static final String rim_inv_train_ele = "rim_inv_train_ele";
    // 海关进口增值税专用缴款书
    private static final String rim_inv_custom = "rim_inv_custom";
    // 航空运输电子客票行程单
    private static final String rim_inv_air_ele = "rim_inv_air_ele";

    /**
     * Field names on the pool entities. total_tax_amount holds the customs amount; total_amount is
     * used for every other evidence type.
     */
    private static final String rim_invoice_no = "invoice_no";

    private static final String rim_invoice_code = "invoice_code";

    private static final String rim_custom_total_amount = "total_tax_amount";

    private static final String rim_totalamount = "total_amount";

    //原始海关缴款书编号
    private static final String  rim_custom_invoice_no = "custom_declaration_no";


    /**
     * Text-edit clicks on the four number fields are sent to click(), which opens the pool list.
     * Only the special industry number gets F7 listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        //输入框点击事件
        InvoiceOriginalFormControl.addTextEditClickListener(this, new String[]{"etaxinvoiceno","deductioninvoicecode", "deductioninvoiceno", "evidenceno"});
        addF7SelectListener("specialindustrynumber");
    }
    /**
     * A key whose control is missing or is not a basedata edit gets no listener, because a null
     * control is skipped.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addAfterF7SelectListener(this);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }
    /**
     * Builds a pool query for the row selected in the deductions grid and opens it as a list page.
     * closedCallBack receives the pick, using the control key as the action id.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();

        // billproperties decides the sign of the amounts the list will show (see below). orgid
        // restricts the list to the current organisation.
        String billProperties = (String) this.getModel().getValue("billproperties");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid"));

        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

        EntryGrid entryGrid = this.getControl("deductions");
        // Only the first selected row is used, and closedCallBack reads the same row later. The
        // selection should therefore not change while the list is open.
        int selectRows = entryGrid.getSelectRows()[0];

        String evidenceType = (String) this.getModel().getValue("evidencetype", selectRows);

        QFilter qFilter = new QFilter("org_id", "=", orgId);

        // Each pool entity stores the buyer identifier in a different column, so the
        // organisation's tax number is matched against the column that fits the evidence type. Any
        // other type gets no buyer filter.
        if ("02".equals(evidenceType)  || "03".equals(evidenceType)) {
            qFilter.and("buyer_tax_no", "=", saleInfo.getSaleTaxNo());
        } else if( "13".equals(evidenceType)){
            //航空运输电子客票行程单
            qFilter.and("pur_unified_cre_code","=",saleInfo.getSaleTaxNo());
        }else if( "14".equals(evidenceType)){
            //铁路电子客票
            qFilter.and("purch_unifie_soc_cre_code","=",saleInfo.getSaleTaxNo());
        }
        //海关进口代征增值税专用缴款书
        if ("12".equals(evidenceType)){
            // When billproperties is "1" only records with a positive amount are listed; any other
            // value lists negative ones. Customs records are compared on the tax amount, all
            // others on total_amount.
            qFilter.and(rim_custom_total_amount, "1".equals(billProperties) ? ">" : "<", BigDecimal.ZERO);
        }else {
            //其他票据
            qFilter.and(rim_totalamount, "1".equals(billProperties) ? ">" : "<", BigDecimal.ZERO);
        }

        // A blank result means no pool entity fits this evidence type and field. The user is told
        // to type the data by hand and no list opens.
        String rimFormId = getRimFormId(evidenceType, control.getKey());

        if (StringUtils.isBlank(rimFormId)) {
            getView().showTipNotification(ResManager.loadKDString("当前凭证类型暂不支持 F7 查询，请手工录入相关信息。", "InvoiceOriginalAllEDeductionPlugin_5", "imc-sim-formplugin", new Object[0]));
            LOGGER.error("未查到对应的进项表");
            return;
        }
        //F7的时候要根据发票类型过滤
        switch (control.getKey()) {
            // For the e-tax number field, types "02" and "03" share one electronic pool entity, so
            // an invoice_type filter keeps them apart. Types "13" and "14" have pool entities of
            // their own and need no such filter.
            case "etaxinvoiceno":
                //电子票是数电票编号
                if ("02".equals(evidenceType)) {
                    qFilter.and("invoice_type", "=", Long.valueOf(1376129725579325440L));
                } else if ("03".equals(evidenceType)) {
                    qFilter.and("invoice_type", "=", Long.valueOf(1376129501813207040L));
                }
                ViewUtil.openListPage(this, qFilter, rimFormId, control.getKey(), true, false, null, null, ResManager.loadKDString("进项发票池", "RedConfirmBillAddDialogPlugin_20", "imc-sim-formplugin", new Object[0]));
                break;
            // The code, number and customs evidence fields open the same list with the filter as
            // built above.
            case "deductioninvoicecode":
            case "deductioninvoiceno":
            case "evidenceno":
                //纸质的专用或普通发票及海关缴款书
                ViewUtil.openListPage(this, qFilter, rimFormId, control.getKey(), true, false, null, null, ResManager.loadKDString("进项发票池", "RedConfirmBillAddDialogPlugin_20", "imc-sim-formplugin", new Object[0]));
                break;
        }
    }

    /**
     * Maps evidence type and clicked field to a pool entity number. For example, type "02" with
     * deductioninvoiceno gives rim_inv_special, while type "02" with etaxinvoiceno gives
     * rim_inv_electric.
     */
    private String getRimFormId(String evidenceType, String keyType) {
        // Stays empty when no branch matches the pair.
        String billKey = "";
        if (("02".equals(evidenceType) || "03".equals(evidenceType)) && "etaxinvoiceno".equals(keyType)) {
            billKey = rim_inv_electric; // 电子发票
        } else if ("02".equals(evidenceType) && ("deductioninvoicecode".equals(keyType) || "deductioninvoiceno".equals(keyType))) {
            billKey = rim_inv_special; // 纸质发票
        } else if ("03".equals(evidenceType) && ("deductioninvoicecode".equals(keyType) || "deductioninvoiceno".equals(keyType))) {
            billKey = rim_inv_ordinary;// 纸质发票
        } else if("12".equals(evidenceType)  && "evidenceno".equals(keyType)){
            //海关进口
            billKey = rim_inv_custom;
        }else if("13".equals(evidenceType) && "etaxinvoiceno".equals(keyType)){
            billKey = rim_inv_air_ele;
        }else if("14".equals(evidenceType) && "etaxinvoiceno".equals(keyType)){
             billKey = rim_inv_train_ele;
        }

        // Returns the "_layout" form number when metadata for it exists, so the list page opens
        // with that layout. Callers that query data remove the suffix to get back the entity
        // number.
        String id = MetadataDao.getIdByNumber(billKey + "_layout", MetaCategory.Form);
        if (id != null) {
            return billKey + "_layout";
        } else {
            return billKey;
        }
    }

    /**
     * Limits the special industry number F7 by estatetype, based on the header special type. A
     * custom filter list is always set, and it is empty when nothing applies.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> list = Lists.newArrayList();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "specialindustrynumber":
                // 特定行业编号
                String specialType = (String) this.getModel().getValue("specialtype");
                // E03 maps to buildInfo, E06 to estateLeaseInfo and E05 to estateSaleInfo. Any
                // other special type leaves the lookup unfiltered.
                switch (specialType) {
                    case "E03":
                        list.add(new QFilter("estatetype", "=", "buildInfo"));
                        evt.setCustomQFilters(list);
                        return;
                    case "E06":
                        list.add(new QFilter("estatetype", "=", "estateLeaseInfo"));
                        evt.setCustomQFilters(list);
                        return;
                    case "E05":
                        list.add(new QFilter("estatetype", "=", "estateSaleInfo"));
                        evt.setCustomQFilters(list);
                        return;
                    default:
                        evt.setCustomQFilters(list);
                        return;
                }
            default:
                evt.setCustomQFilters(list);
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    /**
     * Handles edits to entry and header fields. It reads the row's invoice amount, evidence amount
     * and deduction amount once, before branching on the changed property.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is handled. Its row index selects the entry row for
        // every value read below.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        // orievidenceamount is the amount copied from the pool invoice. A zero value turns off the
        // checks that compare against it.
        BigDecimal oriAmount = (BigDecimal) model.getValue("orievidenceamount", rowIndex);
        BigDecimal rowEvidenceAmount = (BigDecimal) model.getValue("evidenceamount", rowIndex);
        BigDecimal rowDeductionAmount = (BigDecimal) model.getValue("deductionamount", rowIndex);
        switch (e.getProperty().getName()) {
            //本次扣除金额
            case "deductionamount":
                // Three checks run in order, and the first one that fails restores the old value
                // and stops. Example: orievidenceamount 1000 and a new deduction of 1200 fails the
                // second check, so the old value comes back.
                BigDecimal deductionAmount = (BigDecimal) changeData.getNewValue();
                // Compares the row's stored deduction with the evidence amount. The check is
                // skipped while the evidence amount is zero.
                if (rowEvidenceAmount.compareTo(BigDecimal.ZERO) != 0 && rowDeductionAmount.compareTo(rowEvidenceAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("本次扣除金额不能大于凭证金额。", "InvoiceOriginalAllEDeductionPlugin_0", "imc-sim-formplugin", new Object[0]));
                    //退回原值
                    model.setValue("deductionamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }
                // The new value must not be more than the invoice amount taken from the pool.
                if (oriAmount.compareTo(BigDecimal.ZERO) != 0 && deductionAmount.compareTo(oriAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("本次扣除金额不能大于发票金额。", "InvoiceOriginalAllEDeductionPlugin_1", "imc-sim-formplugin", new Object[0]));
                    //退回原值
                    model.setValue("deductionamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }
                // The total across all rows is compared with the header invoiceamount, unless that
                // amount is zero. Example: rows 300 and 500 against an invoiceamount of 700 gives
                // 800 > 700, so the edit is rejected.
                BigDecimal sumDeduction = calaDeductionAmount();
                BigDecimal invoiceAmount = (BigDecimal) model.getValue("invoiceamount");
                if (invoiceAmount.compareTo(BigDecimal.ZERO) != 0 && sumDeduction.compareTo(invoiceAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("总计扣除金额不能大于发票金额。", "InvoiceOriginalAllEDeductionPlugin_2", "imc-sim-formplugin", new Object[0]));
                    //退回原值
                    model.setValue("deductionamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }
                // The header deduction total changes only after all three checks pass.
                this.getModel().setValue("deduction", sumDeduction);
                break;
            //凭证金额
            case "evidenceamount":
                // The evidence amount has to stay between the row's deduction and the pool invoice
                // amount. A zero bound is not checked.
                BigDecimal evidenceAmount = (BigDecimal) changeData.getNewValue();
                if (oriAmount.compareTo(BigDecimal.ZERO) != 0 && evidenceAmount.compareTo(oriAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("凭证金额不能大于发票金额。","InvoiceOriginalAllEDeductionPlugin_3","imc-sim-formplugin",new Object[0]));
                    //退回原值
                    model.setValue("evidenceamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }
                if (rowDeductionAmount.compareTo(BigDecimal.ZERO) != 0 && rowDeductionAmount.compareTo(evidenceAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("凭证金额不能小于本次扣除金额。","InvoiceOriginalAllEDeductionPlugin_4","imc-sim-formplugin",new Object[0]));
                    //退回原值
                    model.setValue("evidenceamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }
                break;
            // Any of the three invoice-number fields triggers a new pool lookup for the row.
            case "etaxinvoiceno":
            case "deductioninvoicecode":
            case "deductioninvoiceno":
                invoiceCodeNoChange(changeData, e.getProperty().getName());
                break;
            case "evidenceno":
                evidenceNoChange(changeData);
                break;
            // Changing the special type clears all estate fields in the header, together with
            // simpleaddress, because the selected industry number may no longer fit.
            case "specialtype":
                this.setValue(EstateLeaseConstant.ESTATE_ALL_INFO_STRING, null);
                break;
            // Copies the estate fields that match the selected record's estatetype into the
            // header. A record with another estatetype changes nothing.
            case "specialindustrynumber":
                // 特定行业编号
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("specialindustrynumber");
                if (dynamicObject != null) {
                    switch (dynamicObject.getString("estatetype")) {
                        case "buildInfo":
                            this.setValue(EstateLeaseConstant.BUILD_INFO_STRING, dynamicObject);
                            break;
                        case "estateLeaseInfo":
                            this.setValue(EstateLeaseConstant.ESTATE_LEASE_INFO_STRING, dynamicObject);
                            break;
                        case "estateSaleInfo":
                            this.setValue(EstateLeaseConstant.ESTATE_SALE_INFO_STRING, dynamicObject);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // A new evidence type makes the row's numbers and amounts meaningless, so they are all
            // cleared.
            case "evidencetype":
                clearFiled(rowIndex);
                break;
        }
    }

    /**
     * 切换发票类型时进行清值
     */
    private void clearFiled(int rowIndex){
        // Each cleared field raises propertyChanged again. The amount branches then get null new
        // values and the number branches start fresh lookups.
        this.getModel().setValue("etaxinvoiceno", null, rowIndex);
        this.getModel().setValue("deductioninvoicecode", null, rowIndex);
        this.getModel().setValue("deductioninvoiceno", null, rowIndex);
        this.getModel().setValue("evidenceno", null, rowIndex);
        this.getModel().setValue("invoicedate", null, rowIndex);
        this.getModel().setValue("evidenceamount", null, rowIndex);
        this.getModel().setValue("deductionedamount", null, rowIndex);
        this.getModel().setValue("deductionamount", null, rowIndex);
        this.getModel().setValue("deductionremark", null, rowIndex);
        this.getModel().setValue("orievidenceamount", null, rowIndex);
    }

    /**
     * Copies each named property from the record into the header field of the same name, along
     * with simpleaddress. When the record is null, the same fields are cleared instead.
     */
    public void setValue(String[] strings, DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            for (String string : strings) {
                this.getModel().setValue(string, dynamicObject.getString(string));
            }
            this.getModel().setValue("simpleaddress", dynamicObject.get("simpleaddress"));
        } else {
            for (String string : strings) {
                this.getModel().setValue(string, null);
            }
            this.getModel().setValue("simpleaddress", null);
        }
    }

    /**
     * Looks up the typed invoice in the pool and fills the row's amounts and date. If nothing is
     * found, or the typed numbers are not enough to search, the row's amounts are set to zero.
     */
    private void invoiceCodeNoChange(ChangeData changeData, String actionType) {
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        //发票类型
        String evidenceType = (String) model.getValue("evidencetype", rowIndex);
        boolean iscustom = "12".equals(evidenceType);
        //获取编号和代码

        String eTaxInvoiceNo = (String) model.getValue("etaxinvoiceno", rowIndex);
        String invoiceCode = (String) model.getValue("deductioninvoicecode", rowIndex);
        String invoiceNo = (String) model.getValue("deductioninvoiceno", rowIndex);

        // Incomplete input skips the query but still resets the row. As a result, a half-typed
        // code and number pair sets the row's amounts to zero.
        if (!needQueryInvoice(evidenceType, eTaxInvoiceNo, invoiceCode, invoiceNo)) {
            setInvoiceNotExist(model, rowIndex);
            return;
        }

        QFilter qFilter = new QFilter("org_id", "=", DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid")));
        // Any type and field pair with no pool entity gives a blank form id, so only the error is
        // logged and the row is left as it is.
        String rimFormId = getRimFormId(evidenceType, actionType);
        String formId = rimFormId.replace("_layout", "");

        if (StringUtils.isBlank(formId)) {
            LOGGER.error("未查到对应的进项表");
            return;
        }

        //按编号查询的时候加入类型过滤。
        if("etaxinvoiceno".equals(actionType)){
            //数电票编号
            if ("02".equals(evidenceType)) {
                qFilter.and("invoice_type", "=", Long.valueOf(1376129725579325440L));
            } else if ("03".equals(evidenceType)) {
                qFilter.and("invoice_type", "=", Long.valueOf(1376129501813207040L));
            }
            // An e-tax invoice is matched by number alone, because the empty code adds no code
            // condition.
            qFilter.and(getInvoiceByCodeAndNo("", eTaxInvoiceNo));
        }else {
            qFilter.and(getInvoiceByCodeAndNo(invoiceCode, invoiceNo));
        }

        // loadSingle returns one matching record or null. When the same number exists more than
        // once for the organisation, only one of the records is used.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(formId, qFilter.toArray());

        if (invoice == null) {
            setInvoiceNotExist(model, rowIndex);
            return;
        }
        setInvoiceExist(model, invoice, rowIndex, iscustom);
    }

    /**
     * Lookup path for the customs evidence number. Only type "12" adds the declaration-number
     * condition and maps to a pool entity.
     */
    private void evidenceNoChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        String evidenceType = (String) model.getValue("evidencetype",rowIndex);
        boolean iscustom = "12".equals(evidenceType);
        QFilter qFilter = new QFilter("org_id", "=", DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid")));

        // For every other type the filter contains only the organisation, and getRimFormId returns
        // a blank id, so the method logs and returns.
        if ("12".equals(evidenceType)) {
            qFilter.and(rim_custom_invoice_no, "=", changeData.getNewValue());
        }
        String rimFormId = getRimFormId(evidenceType, "evidenceno");
        String formId = rimFormId.replace("_layout", "");

        if (StringUtils.isBlank(formId)) {
            LOGGER.error("未查到对应的进项表");
            return;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(formId, qFilter.toArray());

        if (invoice == null) {
            setInvoiceNotExist(model, rowIndex);
            return;
        }
        setInvoiceExist(model, invoice, rowIndex, iscustom);
    }

    /**
     * Types "01", "13" and "14" need an e-tax number. Types "02" and "03" need either an e-tax
     * number or both code and number. Every other type, "12" included, never queries here.
     */
    private boolean needQueryInvoice(String evidenceType, String eTaxInvoiceNo, String invoiceCode, String invoiceNo) {
        boolean eTaxInvoiceNoEmpty = StringUtils.isBlank(eTaxInvoiceNo);
        boolean invoiceCodeEmpty = StringUtils.isBlank(invoiceCode);
        boolean invoiceNoEmpty = StringUtils.isBlank(invoiceNo);

        if ("01".equals(evidenceType) || "14".equals(evidenceType) || "13".equals(evidenceType)) {
            return !eTaxInvoiceNoEmpty;
        }

        if ("03".equals(evidenceType) || "02".equals(evidenceType)) {
            return !eTaxInvoiceNoEmpty || (!invoiceCodeEmpty && !invoiceNoEmpty);
        }

        return false;
    }

    /**
     * Sets the invoice amount and the evidence amount from the same pool column, so a newly loaded
     * row starts with evidence equal to the invoice. Customs rows use the tax amount instead of
     * the total amount.
     */
    private void setInvoiceExist(IDataModel model, DynamicObject invoice, int rowIndex, boolean iscustom) {
        if (iscustom) {
            model.setValue("orievidenceamount", invoice.getBigDecimal(rim_custom_total_amount), rowIndex);
            model.setValue("invoicedate", invoice.get("invoice_date"), rowIndex);
            model.setValue("evidenceamount", invoice.getBigDecimal(rim_custom_total_amount), rowIndex);
        } else {
            model.setValue("orievidenceamount", invoice.getBigDecimal(rim_totalamount), rowIndex);
            model.setValue("invoicedate", invoice.get("invoice_date"), rowIndex);
            model.setValue("evidenceamount", invoice.getBigDecimal(rim_totalamount), rowIndex);
        }
    }

    /**
     * Always matches invoice_no. The code condition is added, trimmed, only when the code is not
     * blank.
     */
    private static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter qFilter = new QFilter(rim_invoice_no, "=", invoiceNo);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(invoiceCode)) {
            qFilter.and(rim_invoice_code, "=", org.apache.commons.lang3.StringUtils.trimToEmpty(invoiceCode));
        }
        return qFilter;
    }

    /**
     * Sets the amounts, including the row's deduction, to zero and clears the date. The typed
     * numbers are left in place so the user can correct them.
     */
    private void setInvoiceNotExist(IDataModel model, int rowIndex) {
        model.setValue("orievidenceamount", BigDecimal.ZERO, rowIndex);
        model.setValue("invoicedate", null, rowIndex);
        model.setValue("evidenceamount", BigDecimal.ZERO, rowIndex);
        model.setValue("deductionamount", BigDecimal.ZERO, rowIndex);
    }

    /**
     * Gives the deduction total for the header.
     */
    private BigDecimal calaDeductionAmount() {
        // When the system source is recognised as an AR issue bill, the header's deduction value
        // is returned as it is and the rows are not summed.
        if (CallbackHelperUtil.isFromArIssueBill((String) this.getModel().getValue("systemsource"))) {
            return (BigDecimal) this.getModel().getValue("deduction");
        }
        DynamicObjectCollection deductionItems = this.getModel().getEntryEntity("deductions");
        // Otherwise adds up deductionamount over every row, starting from zero. Example: rows 100,
        // 50.25 and 0 give 150.25, and an empty entry gives 0.
        return deductionItems.stream().map(deductionItem -> deductionItem.getBigDecimal("deductionamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }


    /**
     * Deleting a deduction row does not go through propertyChanged, so the header total is
     * recalculated here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("deletedeductionentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getModel().setValue("deduction", calaDeductionAmount());
        }
    }

    /**
     * Receives the record picked in the list page opened by click(). The action id is the key of
     * the clicked field, and a null return means the page closed without a choice.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (null == returnData) {
            return;
        }
        //获取当前行的内容
        EntryGrid entryGrid = this.getControl("deductions");
        // Writes to the first selected row, which is the same row click() used to build the query.
        int selectRows = entryGrid.getSelectRows()[0];
        //获取发票类型
        String evidenceType = (String) this.getModel().getValue("evidencetype", selectRows);
        String actionId = event.getActionId();

        boolean iscustom = "12".equals(evidenceType);
        String rimFormId = getRimFormId(evidenceType, actionId);
        String formId = rimFormId.replace("_layout", "");

        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // Loads the picked record again by primary key, so the amount and number fields can be
        // read from the full entity.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(formId, new QFilter("id", "=", list.get(0).getPrimaryKeyValue()).toArray());

        IDataModel model = this.getModel();
        // This runs before beginInit, so the amount writes raise the usual propertyChanged checks.
        setInvoiceExist(model, invoice, selectRows, iscustom);

        // Number writes inside beginInit and endInit do not raise propertyChanged, so
        // invoiceCodeNoChange does not run the lookup again. The other numbering style is cleared
        // so that only the style that was picked stays.
        model.beginInit();
        switch (actionId) {
            case "etaxinvoiceno":
                model.setValue("etaxinvoiceno", invoice.getString(rim_invoice_no), selectRows);
                this.getModel().setValue("deductioninvoicecode", null, selectRows);
                this.getModel().setValue("deductioninvoiceno", null, selectRows);
                break;
            case "deductioninvoicecode":
            case "deductioninvoiceno":
                this.getModel().setValue("etaxinvoiceno", null, selectRows);
                model.setValue("deductioninvoicecode", invoice.getString(rim_invoice_code), selectRows);
                model.setValue("deductioninvoiceno", invoice.getString(rim_invoice_no), selectRows);
                break;
            case "evidenceno":
                if (iscustom){
                    model.setValue("evidenceno",invoice.getString(rim_custom_invoice_no),selectRows);
                }
                break;
        }
        model.endInit();
        // Writes made during init are not shown on their own, so each number cell of the row is
        // redrawn.
        this.getView().updateView("etaxinvoiceno", selectRows);
        this.getView().updateView("deductioninvoicecode", selectRows);
        this.getView().updateView("deductioninvoiceno", selectRows);
        this.getView().updateView("evidenceno", selectRows);
    }
}
