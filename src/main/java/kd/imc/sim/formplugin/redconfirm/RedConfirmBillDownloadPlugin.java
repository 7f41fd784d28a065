/*
 * Collects filter values for downloading red confirmation bills from the tax bureau and returns
 * them to the opening form as a request object. The form opens with the current month to date as
 * the application period and the caller's org. It then looks up that org's seller tax number to
 * preset the account, and does so again whenever org changes. Before a click is handled, it checks
 * download permission and may cancel the click for a tax bureau login. After the login dialog
 * closes with data, it builds and returns the request without a second click.
 */
package kd.imc.sim.formplugin.redconfirm;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

public class RedConfirmBillDownloadPlugin extends AbstractFormPlugin {
    private static final String THIRD_PARTY = "thirdparty";

    public void afterCreateNewData(EventObject e) {
        Date today = new Date();
        this.getModel().setValue("applytime_start", DateUtils.getFirstDateOfMonth(today));
        this.getModel().setValue("applytime_end", today);
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        this.getModel().setValue("org", org);
        // The thirdparty panel is visible only when the helper reports the org as third party.
        this.getView().setVisible(RedConfirmBillHelper.checkOrgIsThirdParty(org), new String[]{"thirdparty"});
        this.setRpaAccount();
    }

    private void setRpaAccount() {
        // Any failure, such as an org with no seller info, is swallowed so the form still opens,
        // with the account left unchanged.
        try {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
            SelectDeviceUtil.setAccount(this, saleInfo.getSaleTaxNo(), "", "");
        } catch (Exception e) {
            // 组织未配置销方信息时不设置账号
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        if ("org".equals(e.getProperty().getName())) {
            this.setRpaAccount();
        }

    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    public void beforeClick(BeforeClickEvent evt) {
        // Any failure in the permission check or the seller lookup shows its message and cancels
        // the click, so the download does not run.
        Map<String, Object> params = new HashMap(4);

        try {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
            PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", orgId, ImcPermItemEnum.ITEM_DOWNLOAD);
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            params.put("salertaxno", saleInfo.getSaleTaxNo());
            params.put("account", this.getModel().getValue("account"));
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            evt.setCancel(true);
            return;
        }

        // When a login is needed the click is cancelled; closedCallBack then builds the request
        // once a dialog with action id bdm_tax_login closes with data.
        if (AllEleServiceHelper.isNeedLogin(this, params)) {
            evt.setCancel(true);
        }

    }

    public void click(EventObject evt) {
        // Runs for any clicked control, but btnok is the only control this plugin registers.
        this.downloadRedConfirmBill();
    }

    private void downloadRedConfirmBill() {
        AllEleRedConfirmDownLoadRequestDTO request = new AllEleRedConfirmDownLoadRequestDTO();
        request.setAccount((String)this.getModel().getValue("account"));
        request.setIdentity((String)this.getModel().getValue("applicantfw"));
        // Both dates come from the fields preset in afterCreateNewData unless the user edits them.
        request.setStartDate(DateUtils.format((Date)this.getModel().getValue("applytime_start")));
        request.setEndDate(DateUtils.format((Date)this.getModel().getValue("applytime_end")));
        request.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
        request.setOtherSideName((String)this.getModel().getValue("otherSideName"));
        // updateHead comes from the caller's custom parameters, not from a field on this form, and
        // is cast to Boolean as is.
        request.setUpdateHead((Boolean)this.getView().getFormShowParameter().getCustomParam("updateHead"));
        request.setOriginalInvoiceCode((String)this.getModel().getValue("originalinvoicecode"));
        request.setOriginalInvoiceNo((String)this.getModel().getValue("originalinvoiceno"));
        request.setRedConfirmBillNo((String)this.getModel().getValue("redconfirmbillno"));
        this.getView().returnDataToParent(request);
        this.getView().close();
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object result = closedCallBackEvent.getReturnData();
        // A dialog that closes without returning data, such as a cancelled login, does nothing.
        if (result == null) {
            return;
        }

        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId())) {
            this.downloadRedConfirmBill();
        }

    }
}
