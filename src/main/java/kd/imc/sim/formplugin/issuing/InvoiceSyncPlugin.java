/*
 * Drives a dialog that pulls issued invoices into the system, either through an invoicing device
 * and terminal or through an issuing account. On create, and whenever the organisation or sync
 * type changes, initLoadPage resets the fields, the month-to-date range and the invoice-type list.
 * initEquipment then fills either the device and terminal dropdowns or the account dropdown.
 * Clicking confirm_sync checks permission and calls downloadDevInvoices, with a blank equipment
 * type for device sync or "199" for the account path. That method runs either a single-invoice
 * sync or a batch task, and closedCallBack, taskCallBack and clientCallBack report the results
 * from return data and page-cache keys.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;
import kd.imc.sim.schedule.syncinvoice.SyncDevInvoiceTask;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 开票服务-发票同步
 *
 */
public class InvoiceSyncPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(InvoiceSyncPlugin.class);

    /**
     * 乐企平台同步方式
     */
    private static final String SYNC_WAY_LEQI = "2";

    /**
     * 新建时默认加载当前组织，并根据同步类型初始化开票设备或开票账号
     *
     * @param event
     */
    @Override
    public void afterCreateNewData(EventObject event) {

        // Any failure here is only logged, so the dialog still opens with whatever defaults were
        // already set.
        try {

            // Sets synctype to "1" first, so the synctype read back below is "1" and initEquipment
            // takes the account branch through syncMathData.
            initLoadPage("1");

            // When the request's organisation cannot be resolved, no organisation is set and no
            // dropdown is filled.
            DynamicObject org = TaxUtils.getOrgDynamicObject(RequestContext.get().getOrgId());
            if (org != null) {
                this.getView().getModel().setValue("orgid", org);
                String synctype = (String) getModel().getValue("synctype");
                // Reloads the organisation by primary key so that initEquipment can read its full
                // record, including "id".
                DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(org.getPkValue(),
                        org.getDynamicObjectType());
                this.initEquipment(orgObject, synctype);
            }

        } catch (Exception e) {
            LOGGER.error("同步发票初始化错误", e);
        }
    }

    /**
     * 初始化发票种类
     */
    private void initInvoiceTypeMode(boolean mathInvoice) {

        // The capacity is only a starting size: the list ends with 6 entries, or 8 when
        // mathInvoice adds the two ALL_E types.
        List<ComboItem> items = new ArrayList<>(5);
        // "-1" is the "no restriction" choice; batch sync passes it on in the DTO, but singleSync
        // rejects it.
        ComboItem all = new ComboItem(new LocaleString("不限"), "-1");
        items.add(all);
        if (mathInvoice) {
            // These two entries take their value from getTypeCode, while every other entry uses
            // getTypeCodeHx, so the invoicetype value sent in the DTO depends on which entry was
            // picked.
            ComboItem all_e = new ComboItem(new LocaleString(InvoiceType.ALL_E_NORMAL.getDescription()),
                    InvoiceType.ALL_E_NORMAL.getTypeCode());
            items.add(all_e);
            ComboItem all_e2 = new ComboItem(new LocaleString(InvoiceType.ALL_E_SPECIAL.getDescription()),
                    InvoiceType.ALL_E_SPECIAL.getTypeCode());
            items.add(all_e2);
        }
        ComboItem special = new ComboItem(new LocaleString(InvoiceType.PAPER_SPECIAL_INVOICE.getDescription()),
                InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCodeHx());
        items.add(special);

        ComboItem dppSp = new ComboItem(new LocaleString(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getDescription()),
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCodeHx());
        items.add(dppSp);

        ComboItem normal = new ComboItem(new LocaleString(InvoiceType.PAPER_NOMAL_INVOICE.getDescription()),
                InvoiceType.PAPER_NOMAL_INVOICE.getTypeCodeHx());
        items.add(normal);

        ComboItem dpp = new ComboItem(new LocaleString(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getDescription()),
                InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCodeHx());
        items.add(dpp);

        ComboItem jds = new ComboItem(new LocaleString(InvoiceType.PAPER_VOLUME_INVOICE.getDescription()),
                InvoiceType.PAPER_VOLUME_INVOICE.getTypeCodeHx());
        items.add(jds);

        // The items are replaced and the value is reset to "-1", so a type chosen under the other
        // list cannot stay selected.
        ComboEdit comboEdit = (ComboEdit) getControl("invoicetype");
        comboEdit.setComboItems(items);
        this.getModel().setValue("invoicetype", "-1");
    }

    /**
     * 初始化加载界面
     */
    private void initLoadPage(String syncType){
        // Clears the device, terminal and account values so nothing picked in one sync mode is
        // sent in the DTO after switching modes.
        this.getModel().setValue("equipmentno", "");
        this.getModel().setValue("issueaccount", "");
        this.getModel().setValue("terminalno", "");
        this.getModel().setValue("synctype", syncType);

        // The default range runs from the first day of the current month to now, which stays
        // within propertyChanged's month-end cap.
        Date startDate = DateUtils.getFirstDateOfMonth(new Date());
        Date rpaEndDate = new Date();

        this.getModel().setValue("issuedate_startdate", startDate);
        this.getModel().setValue("issuedate_enddate", rpaEndDate);
        // SYNC_WAY_LEQI ("2") shows the device field and hides the account field; terminalno
        // visibility is left alone here.
        if (StringUtils.equals(syncType, SYNC_WAY_LEQI)) {
            //按开票设备同步
            this.getView().setVisible(Boolean.TRUE, "equipmentno");
            this.getView().setVisible(Boolean.FALSE, "issueaccount");
            initInvoiceTypeMode(false);
        } else {
            //电子发票电子税务局
            initInvoiceTypeMode(true);
            this.getView().setVisible(Boolean.TRUE, "issueaccount");
            this.getView().setVisible(Boolean.FALSE, "equipmentno", "terminalno");
            ComboEdit equipEdits = (ComboEdit) this.getView().getControl("equipmentno");
            // The hidden device field is made optional so it does not block form checks in account
            // mode.
            equipEdits.setMustInput(false);
        }
    }

    /**
     * 根据组织带出对应开票机
     *
     * @param orgDynamicObject
     */
    private void initEquipment(DynamicObject orgDynamicObject, String syncType) {

        // Only KDBizException is caught and logged, for example the unbound-organisation error
        // from syncDevData; other exceptions go back to the caller.
        try {
            // SaleInfo supplies the seller tax number, the device list and the default device that
            // both branches use.
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(orgDynamicObject.getLong("id")));
            if (StringUtils.equals(syncType, SYNC_WAY_LEQI)) {
                //按开票设备同步
                syncDevData(saleInfo, orgDynamicObject);
            } else {
                //电子发票电子税务局
                syncMathData(saleInfo);
            }
        } catch (KDBizException e) {
            LOGGER.error("初始化页面数据异常信息：{}", syncType);
            LOGGER.error("初始化页面数据异常", e);
        }
    }

    /**
     * 电子发票电子税务局
     *
     * @param saleInfo
     */
    private void syncMathData(SaleInfo saleInfo){

        // The channel result is only logged here; the account list below is built the same way
        // either way.
        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());

        if(isLqpt){
            LOGGER.info("切换为乐企平台授权...");
        }

        // The account may be null; getBusinessAccountList then returns an empty map and a blank
        // default.
        DynamicObject account = AllEleAuthHelper.getAccountByTaxNo(saleInfo.getSaleTaxNo());
        // ignoreVal is true, so each map value is the account itself rather than the drawer.
        Pair<String, Map<String, String>> accountList = getBusinessAccountList(account,true);
        ViewUtil.setDropDownViewData(this, "issueaccount", accountList.getValue());

        // A blank default leaves issueaccount empty, because initLoadPage has already cleared it.
        if(StringUtils.isNotBlank(accountList.getKey())) {
            this.getView().getModel().setValue("issueaccount", accountList.getKey());
        }
        // Repeats the hiding done in initLoadPage, so account mode stays consistent whichever
        // caller reaches this method.
        this.getView().setVisible(Boolean.FALSE, "equipmentno", "terminalno");
        ComboEdit equipEdits = (ComboEdit) this.getView().getControl("equipmentno");
        equipEdits.setMustInput(false);

    }


    /**
     * Builds the dropdown map and picks a default. Example: an enabled entry with type "1", user
     * authority, isdefault "1" and defaultbusiness "3" becomes the default. Its key is "acc1 | d1"
     * and its value "acc1" when ignoreVal is true. An entry of type "2" is skipped.
     */
    private static Pair<String, Map<String, String>> getBusinessAccountList(DynamicObject account, boolean ignoreVal) {
        Map<String, String> accountMap = new HashMap<>(16);
        if (account == null) {
            return Pair.of("", accountMap);
        }
        DynamicObjectCollection items = account.getDynamicObjectCollection("entryentity");
        DynamicObject epInfo = account.getDynamicObject("epinfo");
        // Without epinfo the result is empty, even when the account has enabled entries.
        if (null == epInfo) {
            return Pair.of("", accountMap);
        }
        String defaultAccount = "";
        for (DynamicObject item : items) {
            //启用的状态
            if (!"1".equals(item.getString("isenable"))) {
                continue;
            }
            String accountType = item.getString("accounttype");
            if (StringUtils.isBlank(accountType)) {
                continue;
            }
            //排除账号类型为2、4的账号
            if (!"2".equals(accountType) && !"4".equals(accountType)) {
                // 权限过滤
                boolean authed = AllEleAuthHelper.checkUserAuthority(item, Long.parseLong(RequestContext.get().getUserId()));
                if (!authed) {
                    continue;
                }
                //默认业务
                String defaultBusiness = item.getString("defaultbusiness");
                // When several entries qualify as default, the last one in entry order wins.
                if ("1".equals(item.getString("isdefault")) && ("1".equals(defaultBusiness) || "3".equals(defaultBusiness))) {
                    defaultAccount = item.getString("account");
                }
                // Two entries with the same account and drawer produce the same key, and the later
                // one overwrites the earlier.
                accountMap.put(item.getString("account") + " | " + item.getString("drawer"), ignoreVal?item.getString("account"):item.getString("drawer"));
            }
        }
        return Pair.of(defaultAccount, accountMap);
    }


    /**
     * 按开票设备同步时初始化设备和终端
     *
     * @param saleInfo
     * @param orgDynamicObject
     */
    private void syncDevData(SaleInfo saleInfo, DynamicObject orgDynamicObject){
        // 未获取到设备信息时提示组织未绑定企业
        if (saleInfo.getDevNoList() == null) {
            throw new KDBizException(ShowTipsConstant.getORG_UNBIND_ENTERPRISE());
        }
        EquipmentUtil.initEquipmentAndTerminal(this, orgDynamicObject.getLong("id"), saleInfo.getSaleTaxNo(), "equipmentno",
                "terminalno", true);
        // Preselects the default device after the dropdowns are filled, and the field is made
        // mandatory for device mode.
        getModel().setValue("equipmentno", saleInfo.getDefaultDev());
        ComboEdit equipEdits = (ComboEdit) this.getView().getControl("equipmentno");
        equipEdits.setMustInput(true);
    }

    /**
     * 设备编号变化时，需要重新初始化终端编号
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataEntityProperty prop = e.getProperty();
        String name = prop.getName();

        // Caps the end date at the last day of the start date's month. Example: start on the 10th
        // of a 30-day month and end picked on the 5th of the next month give an end of the 30th.
        // Changing only the start date does not re-run this check.
        if ("issuedate_enddate".equals(name)) {
            Date startDate = (Date) this.getModel().getValue("issuedate_startdate");
            Date endDate = (Date) this.getModel().getValue("issuedate_enddate");

            // A cleared end date is allowed and is caught later by the batch-sync date check.
            if (null == endDate) {
                return;
            }

            Date lastDate = DateUtils.getLastDateOfMonth(startDate);
            // Only a later end date is replaced; if the set value fires this handler again, it
            // equals the cap and is left as is.
            if (lastDate.compareTo(endDate) < 0) {
                this.getModel().setValue("issuedate_enddate", lastDate);
            }
        } else if ("equipmentno".equals(name)) {
            // Only the first change row is read; a blank device leaves the terminal list as it is.
            String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(equipmentNo)) {
                return;
            }
            // 组织ID
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this));
            // Reloads the terminals for the newly chosen device under the organisation's tax
            // number.
            EquipmentUtil.showTerminalNo(this, equipmentNo, saleInfo.getSaleTaxNo(), "terminalno", false);

        } else if ("orgid".equals(name)) {
            // A new organisation resets the page, dates included, and refills the dropdowns for
            // the current sync type.
            DynamicObject orgDynamicObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String synctype = (String) this.getModel().getValue("synctype");
            if (orgDynamicObject == null) {
                return;
            }
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgDynamicObject.getPkValue(),
                    orgDynamicObject.getDynamicObjectType());
            this.initLoadPage(synctype);
            this.initEquipment(orgObject, synctype);
        }
        else if ("synctype".equals(name)) {
            // A sync-type change always resets the page, even when no organisation is set; the
            // dropdowns are refilled only when one is.
            String newyncType = (String) e.getChangeSet()[0].getNewValue();

            this.initLoadPage(newyncType);
            DynamicObject orgDynamicObject =  (DynamicObject)getModel().getValue("orgid");
            if (orgDynamicObject == null) {
                return;
            }
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgDynamicObject.getPkValue(),
                    orgDynamicObject.getDynamicObjectType());
            this.initEquipment(orgObject, newyncType);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these two buttons are registered; click treats every key other than confirm_sync,
        // including cancel, as a close.
        this.addClickListeners("confirm_sync");
        this.addClickListeners("cancel");
    }

    /**
     * 容器点击事件监听
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased so the switch matches however the control key is cased.
        String key = c.getKey().toLowerCase();

        switch (key) {
        case "confirm_sync":

            DynamicObject orgObject = (DynamicObject) this.getView()
                                                          .getModel()
                                                          .getValue("orgid");
            // Without an organisation no permission check or sync runs; the tip shows for 2000 ms.
            if (orgObject == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择“组织”信息。",
                                "InvoiceSyncPlugin_5", "imc-sim-formplugin"),2000);
                return;
            }
            // The permission for invoice sync is checked against the current organisation before
            // any sync work starts.
            PermissionHelper.checkPermission("sim", "sim_vatinvoice",
                    CreateInvoiceBaseControl.getOrgIdByView(this), ImcPermItemEnum.INVOICE_SYNC);

            String syncType = (String) this.getModel().getValue("synctype");
            String syncWay = (String) this.getModel().getValue("syncway");
            // Any sync type other than "1", null included, takes the device path with a blank
            // equipment type, so downloadDevInvoices derives the type from the device number.
            if (!StringUtils.equals(syncType, "1")) {
                //按开票设备获取发票
                try {
                    this.downloadDevInvoices("");
                } catch (MsgException e) {
                    this.getView().showTipNotification(e.getErrorMsg(), 5000);
                }
            } else {
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this));
                String saleTaxNo = saleInfo.getSaleTaxNo();
                //是否使用乐企平台
                boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
                // syncway, when set, overrides the channel default. Example: with the channel on
                // and syncway blank the sync is refused as unsupported; with syncway "1" it
                // continues; with the channel off and syncway "2" the missing-configuration tip is
                // shown.
                boolean isUseLqpt = isLqpt;
                if (StringUtils.isNotBlank(syncWay)) {
                    isUseLqpt = SYNC_WAY_LEQI.equals(syncWay);
                }

                if (!isLqpt && isUseLqpt) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("未检测到乐企配置信息，如当前税号已开通“乐企”，请前往“基础资料>企业信息”中配置乐企相关信息。",
                                            "InvoiceSyncPlugin_28", "imc-sim-formplugin"));
                    return;
                }
                if (isLqpt && isUseLqpt) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("暂时不支持从乐企平台同步发票信息。",
                                    "InvoiceSyncPlugin_6", "imc-sim-formplugin"),2000);
                    return;
                }
                //电子发票电子税务局拓展
                LOGGER.info("RPA发票信息获取...");
                QFilter qFilter = new QFilter("taxno", "=", saleInfo.getSaleTaxNo());

                // At least one account record for the seller tax number must exist before the
                // account path goes on.
                DynamicObject[] accounts = BusinessDataServiceHelper.load("bdm_einvoice_account", "alleinvoiceaccount",
                        qFilter.toArray());
                if (accounts == null || accounts.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未配置RPA账号信息。",
                            "InvoiceSyncPlugin_8", "imc-sim-formplugin"),2000);
                    return;
                }
                HashMap<String, Object> param = Maps.newHashMap();
                param.put("salertaxno", saleTaxNo);
                param.put("checkAuth", Boolean.FALSE);
                param.put("account", this.getModel().getValue("issueaccount"));
                // When a login is needed, the method returns without syncing.
                boolean isNeed = AllEleServiceHelper.isNeedLogin(this, param, isLqpt);
                if (isNeed) {
                    return;
                }
                try {
                    // "199" marks the account path, so downloadDevInvoices skips terminal checks
                    // and uses rpaBatchCodeSync for a single invoice.
                    this.downloadDevInvoices("199");
                } catch (MsgException e) {
                    this.getView().showTipNotification(e.getErrorMsg(), 5000);
                }
            }
            break;
        default:
            getView().close();
            break;
        }
    }

    @SuppressWarnings("unchecked")
    private void downloadDevInvoices(String equipmentType){

        // The organisation is rechecked here because this method throws rather than showing a tip.
        if (this.getModel().getValue("orgid") == null) {
            throw new KDBizException(ResManager.loadKDString("组织不存在", "InvoiceSyncPlugin_9",
                    "imc-sim-formplugin"));
        }
        String equipmentNo = (String) this.getModel().getValue("equipmentno");
        String terminalNo = (String) this.getModel().getValue("terminalno");
        Date startDate = (Date) this.getModel().getValue("issuedate_startdate");
        Date endDate = (Date) this.getModel().getValue("issuedate_enddate");
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        String invoiceCode = (String) this.getModel().getValue("invoicecode");
        String invoiceNo = (String) this.getModel().getValue("invoiceno");
        String account = (String) this.getModel().getValue("issueaccount");

        // 组织ID
        Long orgId = CreateInvoiceBaseControl.getOrgIdByView(this);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

        SyncQueryInvoiceDTO dto = new SyncQueryInvoiceDTO();
        dto.setEquipmentNo(equipmentNo);
        dto.setTerminalNo(terminalNo);
        // Dates go to the DTO as yyyy-MM-dd strings; a null date stays null.
        dto.setStartDate(startDate == null ? null : DateUtils.format(startDate, "yyyy-MM-dd"));
        dto.setEndDate(endDate == null ? null : DateUtils.format(endDate, "yyyy-MM-dd"));
        dto.setInvoiceType(invoiceType);
        dto.setInvoiceCode(invoiceCode);
        dto.setInvoiceNo(invoiceNo);
        dto.setTaxNo(saleInfo.getSaleTaxNo());
        dto.setOrgId(orgId);
        dto.setAccount(account);

        // Both code and number select single sync; if either is blank the batch path runs.
        // Example: a code with no number runs a batch over the date range.
        if (!Strings.isNullOrEmpty(invoiceCode) && !Strings.isNullOrEmpty(invoiceNo)) {
            if (StringUtils.equals(equipmentType, "199")) {
                // The success message is shown right after the call returns; failures reach the
                // user only as exceptions.
                SyncDevInvoiceTask.rpaBatchCodeSync(dto, saleInfo.getSaleTaxNo(), false);
                getView().showSuccessNotification(ResManager.loadKDString("发票同步成功。",
                        "InvoiceSyncPlugin_10", "imc-sim-formplugin"));
            } else {
                // 单张同步
                this.singleSync(equipmentNo, terminalNo, invoiceType, invoiceCode, invoiceNo);
            }
        } else {
            // Batch sync needs both dates; without them the tip explains the two options and
            // nothing is sent.
            if (startDate == null || endDate == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写发票代码和发票号码进行“单张发票同步”，或填写日期进行“批量发票同步”。",
                                "InvoiceSyncPlugin_11", "imc-sim-formplugin"), 2000);
                return;
            }
            // 非RPA方式同步时校验终端编号
            if (!StringUtils.equals(equipmentType, "199")) {
                // The account path ("199") has no terminal, so the check runs only for devices.
                EquipmentHelper.checkTerminalNo(equipmentNo, saleInfo.getSaleTaxNo(), terminalNo);
            }

            // A blank type is looked up from the device number, and "199" is kept as is.
            equipmentType = StringUtils.isEmpty(equipmentType) ? EquipmentHelper.getEquipmentTypeByNo(equipmentNo)
                    : equipmentType;
            // Type "8" accepts only a range whose start and end compare equal under
            // DateUtils.compare.
            if("8".equals(equipmentType) && DateUtils.compare(startDate, endDate) != 0) {
                // 百望仅支持同步一天内的数据
                throw new KDBizException(ResManager.loadKDString("百望服务器仅支持同步一天内的发票数据，请重新选择开票日期跨度。",
                        "InvoiceSyncPlugin_12", "imc-sim-formplugin"));
            }
            // Types "3" to "7" are refused with a tip naming the type through EQUIPMENT_MAP; the
            // dispatch below receives every other type.
            ImmutableSet<String> keySet = ImmutableSet.of("3", "4", "5", "6", "7");
            // 批量发票同步
            if (keySet.contains(equipmentType)) {
                getView().showTipNotification(String.format(
                                ResManager.loadKDString("设备类型“%1s”，设备编号“%2$s”暂不支持发票同步。", "InvoiceSyncPlugin_26",
                                        "imc-sim-formplugin"),
                                EquipmentType.EQUIPMENT_MAP.get(equipmentType), equipmentNo),
                        2000);
                return;
            }
            dto.setEquipmentType(equipmentType);
            SyncDevInvoiceTask.dispatchDevTask(this,dto);
        }
    }


    /**
     * 单张发票同步
     *
     * @param terminalNo   终端编号
     * @param invoiceNo    发票号码
     * @param invoiceType  发票种类
     * @param equipmentNo  设备编号
     * @param invoiceCode  发票代码
     */
    private void singleSync(String equipmentNo, String terminalNo, String invoiceType, String invoiceCode,
            String invoiceNo) {

        // 组织ID
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this));
        // The terminal is checked before the invoice type and number formats.
        EquipmentHelper.checkTerminalNo(equipmentNo, saleInfo.getSaleTaxNo(), terminalNo);

        // A single invoice needs a concrete type; blank or "-1" stops with a tip.
        if (Strings.isNullOrEmpty(invoiceType) || "-1".equals(invoiceType)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("根据“发票代码”和“发票号码”同步时，请先选择“发票种类”。",
                            "InvoiceSyncPlugin_14", "imc-sim-formplugin"));
            return;
        }

        // 校验发票代码和发票号码
        if (!invoiceCode.matches("[0-9]+")) {
            // A non-digit code is cleared from the field, while a wrong length below keeps it for
            // editing.
            this.getView().showTipNotification(
                    ResManager.loadKDString("“发票代码”应由[0-9]数字组成。", "InvoiceSyncPlugin_15",
                            "imc-sim-formplugin"),2000);
            this.getModel().setValue("invoicecode", "");
            return;
        }
        // Example: "12345" passes the digit check but fails here, since only 10 or 12 digits pass.
        if (invoiceCode.length() != 10 && invoiceCode.length() != 12) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“发票代码”长度应为10位或12位。", "InvoiceSyncPlugin_16",
                            "imc-sim-formplugin"),2000);
            return;
        }
        if (!invoiceNo.matches("[0-9]+")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“发票号码”应由[0-9]数字组成。", "InvoiceSyncPlugin_17",
                            "imc-sim-formplugin"),2000);
            this.getModel().setValue("invoiceno", "");
            return;
        }
        // The number must be exactly 8 digits; a wrong length keeps the field, unlike the digit
        // failure above, which clears it.
        if (invoiceNo.length() != 8) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“发票号码”长度应为8位。", "InvoiceSyncPlugin_18",
                            "imc-sim-formplugin"),2000);
            return;
        }

        // 执行同步
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("同步发票：%s - %s", invoiceCode, invoiceNo));
        }

        // codeSync returns a message string, and success is judged only by an exact match with the
        // success text below.
        String result = InvoiceSyncControl.codeSync(equipmentNo, terminalNo, invoiceCode, invoiceNo, invoiceType,
                CreateInvoiceBaseControl.getOrgIdByView(this));

        if ("发票同步成功".equals(result)) {
            this.getView().showSuccessNotification(result);
        } else {
            this.getView().showTipNotification(result);
        }
    }

    /**
     * 回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        if ("sim_sync_invoice_progress_call".equals(key)) {
            // No return data means the progress dialog was closed: a cache flag keyed by the
            // page-cached syncDev value is set to "1" and the user is told the sync goes on in the
            // background.
            if (closedCallBackEvent.getReturnData() == null) {
                LOGGER.info("发票同步 关闭进度条 " + getPageCache().get("syncDev"));
                CacheHelper.put("syncEnd" + getPageCache().get("syncDev"), "1");
                //进度条被关闭时，提示发票在后台同步中
                this.getView().showTipNotification(
                        ResManager.loadKDString("“发票”已进入后台同步中，请稍后查询同步结果。", "InvoiceSyncPlugin_21",
                                "imc-sim-formplugin"));
            } else {
                // 处理接口报错的情况
                HashMap<String, Object> stringObjectHashMap = (HashMap<String, Object>) closedCallBackEvent
                        .getReturnData();
                // sign "-1" shows a tip and "100" shows an OK confirm; any other sign shows
                // nothing.
                if ("-1".equals(stringObjectHashMap.get("sign"))) {
                    this.getView().showTipNotification((String) stringObjectHashMap.get("msg"));
                } else if ("100".equals(stringObjectHashMap.get("sign"))) {
                    this.getView().showConfirm((String) stringObjectHashMap.get("msg"), MessageBoxOptions.OK);
                }
            }
        } else if (StringUtils.equalsIgnoreCase("dispatchDevTaskCall",key)){
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 任务完成，提示成功条数
     */
    private void taskCallBack(Object returnData){
        // Each guard returns without a message, so a missing or malformed result shows nothing.
        if(returnData == null){
            return;
        }
        if(!(returnData instanceof Map)){
            return;
        }
        Map<String,Object> result = (Map<String, Object>) returnData;
        if(!result.containsKey("taskinfo")){
            return;
        }
        String taskInfoStr = (String) result.get("taskinfo");
        if(StringUtils.isEmpty(taskInfoStr)){
            return;
        }
        TaskInfo taskInfo = (TaskInfo)SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // Only a finished task with non-empty data is reported.
        if (!taskInfo.isTaskEnd() || StringUtils.isEmpty(taskInfo.getData())) {
            return;
        }

        JSONObject dataJson = JSONObject.parseObject(taskInfo.getData());
        // On success the synced count is shown and the dialog closes; on failure errMsg is shown
        // and the dialog stays open.
        if (dataJson.getBoolean("success")) {
            this.getView().showMessage(String.format(ResManager.loadKDString("%s条发票同步成功。", "InvoiceSyncPlugin_22",
                    "imc-sim-formplugin"), dataJson.getString("invoiceCount")));
            this.getView().close();
        } else {
            this.getView().showMessage(dataJson.getString("errMsg"));
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        LOGGER.info("发票同步 回调clientCallBack" + e.getName());
        // The counts come from the page-cache keys addSize and updateSize; other callback names
        // are only logged.
        if ("showSuccess".equals(e.getName())) {
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("发票同步成功，新增发票数量%1$s，更新发票数量%2$s。",
                            "InvoiceSyncPlugin_27", "imc-sim-formplugin"), getPageCache().get("addSize"),
                            getPageCache().get("updateSize")));
        } else if ("startDownload".equals(e.getName())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("正在进行“发票”同步，请耐心等待。", "InvoiceSyncPlugin_25",
                            "imc-sim-formplugin"));
        }

    }
}
