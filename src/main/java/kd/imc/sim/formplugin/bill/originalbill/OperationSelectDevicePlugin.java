/*
 * Backs the device-selection popup for issuing invoices from original bills. afterCreateNewData
 * fills the view through SelectDeviceUtil. The prepare and issuepush buttons first pass
 * beforeClick, where BillRiskControlService.riskControl over the "pks" ids can cancel the click.
 * click checks the open-invoice permission, then skips device checks for all-electronic or
 * electronic-paper types or else demands a device and a valid terminal number, and returns the
 * chosen values to the parent before closing. Page cache keys such as orgid, invoicetype,
 * salertaxno and operateKey carry state between handlers; closing the tax login popup and
 * confirming with Yes both re-enter this flow.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/*******************************************************
 ** [设备选择弹窗]
 ******************************************************/
public class OperationSelectDevicePlugin extends AbstractFormPlugin {

    /**
     * Records which button key reached click, including clicks replayed from confirmCallBack.
     */
    private static Log LOGGER = LogFactory.getLog(OperationSelectDevicePlugin.class);

    /**
     * Both keys serve as button keys and as message box callback ids; only ISSUEPUSH makes is2MQ
     * true.
     */
    public static final String PREPARE = "prepare";
    public static final String ISSUEPUSH = "issuepush";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners( PREPARE );
        addClickListeners( ISSUEPUSH );
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        SelectDeviceUtil.initSelectDeviceView( this );
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        // 进行操作权限校验
        String orgIdStr = getPageCache().get( "orgid" );
        // Falls back to the current request's org when the cache has no orgid; a cached value that
        // is not a whole number makes Long.parseLong throw NumberFormatException.
        long orgIdCache = StringUtils.isBlank( orgIdStr ) ? RequestContext.get().getOrgId() : Long.parseLong( orgIdStr );
        // The permission check runs first for both buttons, before any device or invoice-type
        // handling.
        PermissionHelper.checkPermission( "sim", "sim_original_bill", orgIdCache, ImcPermItemEnum.IMC_SIM_OPEN_INVOICE );

        HashMap<String, Object> params = Maps.newHashMap();

        String invoiceType = getPageCache().get( "invoicetype" );
        String salerTaxNo = getPageCache().get( "salertaxno" );
        String isElePaper = getPageCache().get( "iselepaper" );
        LOGGER.info("selectDeviceClickKey:" + key);
        params.put( "salertaxno", salerTaxNo );
        // True only for issuepush; it gates the login check below and is returned to the parent as
        // "is2MQ".
        boolean is2MQ = ISSUEPUSH.equals( key );

        // Either condition alone selects the electronic branch, so a paper invoice type flagged as
        // electronic paper also skips the device checks.
        if (InvoiceUtils.isAllEInvoice( invoiceType ) || AllEleAuthHelper.isElePaper( isElePaper )) {
            // 数电票不校验开票设备
            getView().setVisible( Boolean.FALSE, "jqbh", "terminalno" );
            params.put( "account", getModel().getValue( "account" ) );
            // Writes ISSUEPUSH even when prepare was clicked; a non-blank operateKey later makes
            // autoAllLoginCallback return the parameters instead of rechecking the quota.
            getPageCache().put( "operateKey", ISSUEPUSH );
            // Only issuepush asks whether a login is needed; when isNeedLogin returns true, click
            // ends here and nothing is returned to the parent yet.
            if (is2MQ && AllEleServiceHelper.isNeedLogin( this, params )) {
                // 是否需要即时登录，需要则自动弹窗登录后再打开工作台
                return;
            }
        } else {
            //非数电票需要输入机器编码
            Object deviceNo = getModel().getValue( "jqbh" );
            Object terminalNo = getModel().getValue( "terminalno" );
            // Only the device is required; a null terminal number is passed to checkTerminalNo as
            // it is.
            if (Objects.isNull( deviceNo )) {
                throw new KDBizException( ResManager.loadKDString( "请选择“开票设备”。", "OperationSelectDevicePlugin_0", "imc-sim-formplugin", new Object[0] ) );
            }
            // The tax number checked against the device comes from the org's SaleInfo, not from
            // the cached salertaxno.
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg( orgIdCache );
            EquipmentHelper.checkTerminalNo( (String) deviceNo, saleInfo.getSaleTaxNo(), (String) terminalNo );
        }
        // These custom parameters are copied through unchanged and may be null if the opener did
        // not set them.
        params.put( "async", this.getView().getFormShowParameter().getCustomParam( "async" ) );
        params.put( "limitBillCount", this.getView().getFormShowParameter().getCustomParam( "limitBillCount" ) );
        params.put( "limitItemCount", this.getView().getFormShowParameter().getCustomParam( "limitItemCount" ) );
        params.put( "containsRedConfirm", getPageCache().get( "containsRedConfirm" ) );
        // Overwrites "account" with the same model value already put in the electronic branch.
        setReturnParams( params, is2MQ, getModel() );
        getView().returnDataToParent( params );
        getView().close();
    }

    /**
     * 参数赋值返回
     * @param params
     * @param is2MQ
     * @param model
     */
    public static void setReturnParams(HashMap<String, Object> params, boolean is2MQ, IDataModel model) {
        // Static so autoAllLoginCallback can fill the map from another plugin's model; the device
        // number goes under both "jqbh" and "deviceNo", so a parent may read either key.
        params.put( "jqbh", model.getValue( "jqbh" ) );
        params.put( "deviceNo", model.getValue( "jqbh" ) );
        params.put( "terminalNo", model.getValue( "terminalno" ) );
        params.put( "account", model.getValue( "account" ) );
        params.put( "isMergeBill", model.getValue( "ismergebill" ) );
        params.put( "isMergeBillDetail", model.getValue( "ismergebilldetail" ) );
        params.put( "is2MQ", is2MQ );
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts only to jqbh and reads only the first entry of the change set.
        if (Objects.equals( "jqbh", e.getProperty().getName() )) {
            String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
            // Clearing the device returns early and leaves terminalno as it was.
            if (StringUtils.isBlank( equipmentNo )) {
                return;
            }
            String orgIdCache = getPageCache().get( "orgid" );
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg( StringUtils.isNotEmpty( orgIdCache ) ? Long.parseLong( orgIdCache ) : RequestContext.get().getOrgId() );
            // 按所选设备刷新终端编号
            EquipmentUtil.showTerminalNo( this, equipmentNo, saleInfo.getSaleTaxNo(), "terminalno", false );
        }
    }

    /**
     * 弹窗返回
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 数电票账号登录弹窗返回
        if ("bdm_tax_login".equals( event.getActionId() )) {
            this.autoAllLoginCallback( this, event );
        }
    }

    /**
     * 数电票账号登录后返回开票参数或重新判断额度
     *
     * @param that
     * @param event
     */
    public void autoAllLoginCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // A null return, such as the login popup closing without data, throws instead of returning
        // anything to the parent.
        AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) event.getReturnData();
        if (null == response) {
            throw new KDBizException( ResManager.loadKDString( "数电票账号登录失败。", "OperationSelectDevicePlugin_1", "imc-sim-formplugin", new Object[0] ) );
        }

        HashMap<String, Object> params = Maps.newHashMap();
        // With operateKey set, the map matches the one click builds, with is2MQ forced true;
        // otherwise the quota check reruns, which needs confirmAmount cached as a decimal string.
        if (StringUtils.isNotBlank( that.getPageCache().get( "operateKey" ) )) {
            params.put( "async", that.getView().getFormShowParameter().getCustomParam( "async" ) );
            params.put( "limitBillCount", that.getView().getFormShowParameter().getCustomParam( "limitBillCount" ) );
            params.put( "limitItemCount", that.getView().getFormShowParameter().getCustomParam( "limitItemCount" ) );
            params.put( "containsRedConfirm", that.getPageCache().get( "containsRedConfirm" ) );
            // Uses the model of the plugin passed in, so a caller such as
            // OriginalBillPreviewSelectPlugin returns its own selections under these keys.
            setReturnParams( params, true, that.getView().getModel() );
            that.getView().returnDataToParent( params );
            that.getView().close();
        } else {
            //发票种类上的超额判断逻辑
            SelectDeviceUtil.setCreditQuota( that, that.getPageCache().get( "salertaxno" ), new BigDecimal( that.getPageCache().get( "confirmAmount" ) ), true );
        }
    }

    /**
     * 校验是否确认
     *
     * @param evt
     */
    public void beforeClick(BeforeClickEvent evt) {
        // 获取按钮被点击事件信息
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if (PREPARE.equals( key ) || ISSUEPUSH.equals( key )) {
                // 获取所有选中的单据
                FormShowParameter parameter = getView().getFormShowParameter();
                // Assumes the opener passed "pks"; a missing parameter leaves idArr null and
                // toArray fails.
                JSONArray idArr = parameter.getCustomParam( "pks" );
                boolean antiReplayControlFlag = BillRiskControlService.riskControl( idArr.toArray(), "sim_original_bill",
                        RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE, this, key );
                // A true result cancels the click; confirmCallBack expects the button key as its
                // callback id in order to resume it.
                evt.setCancel( antiReplayControlFlag );
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (PREPARE.equals( callBackId ) || ISSUEPUSH.equals( callBackId )) {
            //点击【确定】后继续执行该操作
            if (event.getResult() == MessageBoxResult.Yes) {
                // The lock is released and click is called directly with a synthetic button, so
                // beforeClick and its risk check are not run a second time.
                BillRiskControlService.unlockRiskRecord( this );
                Button button = new Button();
                LOGGER.info("selectDeviceClickconfirmCallBack:" + callBackId);
                button.setKey( callBackId );
                ClickEvent clickEvent = new ClickEvent( button );
                click( clickEvent );
            }
        }
    }
}
