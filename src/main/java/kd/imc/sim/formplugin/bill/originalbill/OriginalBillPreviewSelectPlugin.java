/*
 * Backs the device-selection popup used for preview, with a single btnok button. It shares
 * SelectDeviceUtil setup, the terminal-number refresh on device change and the risk-control gate
 * with Yes replay with OperationSelectDevicePlugin. When no device is chosen it shows a tip
 * instead of throwing, and it does no permission check. It returns jqbh, terminalNo, account,
 * isMergeBill, isMergeDetail and tempSavePreview to the parent. The tax login popup result is
 * handed to OperationSelectDevicePlugin.autoAllLoginCallback.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/*******************************************************
 ** [税库平台预览弹窗设备选择]
 ******************************************************/
public class OriginalBillPreviewSelectPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        SelectDeviceUtil.initSelectDeviceView(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // btnok is both the click key and the callback id that confirmCallBack matches.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if ("btnok".equals(controlKey)) {
            Map<String, Object> returnMap = new HashMap<>(4);
            String invoiceType = getPageCache().get("invoicetype");
            String isElePaper = getPageCache().get("iselepaper");
            // 数电票不需要选开票机
            if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
                String jqbh = (String) this.getModel().getValue("jqbh");
                if (StringUtils.isBlank(jqbh)) {
                    // Showing a tip and returning keeps the popup open so the user can pick a
                    // device.
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“设备”。", "OriginalBillPreviewSelectPlugin_0", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                String terminalNo = (String) this.getModel().getValue("terminalno");
                String orgIdCache = getPageCache().get("orgid");
                // Uses the cached org when present, otherwise the request's org, as
                // propertyChanged does.
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg( StringUtils.isNotEmpty( orgIdCache ) ? Long.parseLong( orgIdCache ) : RequestContext.get().getOrgId() );
                EquipmentHelper.checkTerminalNo(jqbh,saleInfo.getSaleTaxNo(),terminalNo);
            }
            // Values are returned even in the electronic path, where jqbh and terminalNo may be
            // null.
            returnMap.put("jqbh", this.getModel().getValue("jqbh"));
            returnMap.put("terminalNo", getModel().getValue( "terminalno" ));
            returnMap.put("account", this.getModel().getValue("account"));
            returnMap.put("isMergeBill", this.getModel().getValue("ismergebill"));
            // The parent reads the detail-merge flag as "isMergeDetail", not the
            // "isMergeBillDetail" key that OperationSelectDevicePlugin returns.
            returnMap.put("isMergeDetail", this.getModel().getValue("ismergebilldetail"));
            // Passed through unchanged from the opener's custom parameters.
            returnMap.put("tempSavePreview", this.getView().getFormShowParameter().getCustomParam("tempSavePreview"));
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Refreshes terminalno only for a non-blank new device value from the first change entry.
        if ("jqbh".equals( e.getProperty().getName() )) {
            String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank( equipmentNo )) {
                return;
            }
            String orgIdCache = getPageCache().get("orgid");
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg( StringUtils.isNotEmpty( orgIdCache ) ? Long.parseLong( orgIdCache ) : RequestContext.get().getOrgId() );
            // 按所选设备刷新终端编号
            EquipmentUtil.showTerminalNo( this, equipmentNo, saleInfo.getSaleTaxNo(), "terminalno", false );
        }
    }

    /**
     *  弹窗返回
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 数电票账号登录弹窗返回
        if ("bdm_tax_login".equals( event.getActionId() )) {
            // A fresh instance is used only to reach the callback; all state comes from this
            // plugin. This class's own handlers never write operateKey.
            new OperationSelectDevicePlugin().autoAllLoginCallback( this, event );
        }
    }

    /**
     * 校验是否确认
     *
     * @param evt
     */
    public void beforeClick( BeforeClickEvent evt) {
        // 获取按钮被点击事件信息
        Object source = evt.getSource();
        if (source instanceof  Button) {
            String key = ((Button) source).getKey();
            if ("btnok".equals( key )) {
                // 获取所有选中的单据
                FormShowParameter parameter = getView().getFormShowParameter();
                // Requires the opener to pass "pks"; its ids are the bills that the risk check
                // covers.
                JSONArray idArr = parameter.getCustomParam("pks");
                boolean antiReplayControlFlag = BillRiskControlService.riskControl(idArr.toArray(), "sim_original_bill",
                        RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE, this, key );
                // A true result cancels the OK click until the user confirms.
                evt.setCancel( antiReplayControlFlag );
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("btnok".equals( callBackId )) {
            //点击【确定】后继续执行该操作
            if (event.getResult() == MessageBoxResult.Yes) {
                // Unlocks, then replays click directly, which does not pass through beforeClick
                // again.
                BillRiskControlService.unlockRiskRecord(this);
                Button button = new Button();
                button.setKey( callBackId );
                ClickEvent clickEvent = new ClickEvent( button );
                click( clickEvent );
            }
        }
    }
}
