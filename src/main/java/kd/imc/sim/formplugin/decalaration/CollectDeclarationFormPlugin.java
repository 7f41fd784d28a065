/*
 * Runs the declaration-collection dialog: it fills a multi-line tip and defaults the organisation
 * to the request's current org. On btnok it validates the org and date range, checks the org's
 * collect permission, builds a BgdCollectDTO with source XU_NUO, and hands it to the service
 * chosen by BgdServiceFactory. The start and end dates are then cleared. A successful response is
 * returned to the parent as JSON and the dialog closes; otherwise the response's error message is
 * shown.
 */
package kd.imc.sim.formplugin.decalaration;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.BgdBillConstant;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.dto.bgd.response.BgdCollectResponse;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.declarationbill.service.BgdCollectService;
import kd.imc.sim.declarationbill.service.BgdServiceFactory;

/**
 * 报关单采集页面
 */
public class CollectDeclarationFormPlugin extends AbstractFormPlugin {
    private static final String BTN_COLLECT = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The two line separators fill %1$s and %2$s, which splits the tip text into its numbered
        // lines.
        String tip = String.format(ResManager.loadKDString("1、当前采集预录入报关单数据，可获取数据为申报日期T+1%1$s2、未结关数据可能无出口日期，如使用出口日期作为基准汇率，请手动补充出口日期%2$s3、报关单如存在变更，请重新采集。重新采集后，未下推开票申请单的报关单将被更新为最新数据。在采集完成前，请保持电子口岸卡处于登录状态。"
                , "CollectDeclarationFormPlugin_0", "imc-sim-formplugin"), System.lineSeparator(), System.lineSeparator());
        getModel().setValue("tips",tip);
        // The collecting org defaults to the current request org and can be changed before
        // collecting.
        getModel().setValue("org",RequestContext.get().getOrgId());
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_COLLECT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_COLLECT.equals(key)) {
            // checkParam throws KDBizException, which stops the click before the permission check
            // and before any collection runs.
            checkParam();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if(!PermissionHelper.checkOrgPermission(this, ImcPermItemEnum.IMC_BGD_COLLECT, "sim_declaration_bill"
                    , org.getLong("id"))){
                throw new KDBizException(ResManager.loadKDString("无“报关单”的“报关单采集”权限，请联系管理员。", "CollectDeclarationFormPlugin_6", "imc-sim-formplugin"));
            }

            BgdCollectDTO bgdCollectDTO = new BgdCollectDTO();
            Date startTime = (Date) getModel().getValue("starttime");
            Date endTime = (Date) getModel().getValue("endtime");
            String completeStatus = (String) getModel().getValue("completestatus");
            // Under unit test both dates become the current time, which matches checkParam
            // skipping the date checks in that mode.
            if (UnitTestHelper.isUnitTest()) {
                startTime = new Date();
                endTime = new Date();
            }
            String entryid = (String) getModel().getValue("entryid");
            bgdCollectDTO.setStart(startTime);
            bgdCollectDTO.setEnd(endTime);

            bgdCollectDTO.setOrg(org);
            bgdCollectDTO.setBgdSource(BgdBillConstant.BgdSource.XU_NUO);
            bgdCollectDTO.setCompleteStatusCode(completeStatus);
            bgdCollectDTO.setEntryid(entryid);

            // The factory chooses the collect service from the DTO's contents, so every field must
            // be set before this call.
            BgdCollectService collectService = BgdServiceFactory.getCollectService(bgdCollectDTO);
            BgdCollectResponse response =  collectService.collect(bgdCollectDTO);
            // The dates are cleared whatever the outcome, so after a failure the user must enter
            // them again.
            getModel().setValue("starttime",null);
            getModel().setValue("endtime",null);
            // On success the response JSON goes to the parent, where
            // DeclarationBillPlugin.closedCallBack parses it back into a BgdCollectResponse.
            if(ErrorType.SUCCESS.getCode().equals(response.getErrorCode()))
            {
                //成功后关闭对话框
                getView().returnDataToParent(JSONObject.toJSONString(response));
                getView().close();
            } else {
                getView().showErrorNotification(response.getErrorMsg());
            }
        }
    }

    private void checkParam() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (null == org) {
            throw new KDBizException(ResManager.loadKDString("组织必填。", "CollectDeclarationFormPlugin_7", "imc-sim-formplugin"));
        }
        Date startTime = (Date) getModel().getValue("starttime");
        Date endTime = (Date) getModel().getValue("endtime");
        // In unit-test mode only the organisation is required.
        if (UnitTestHelper.isUnitTest()) {
            return;
        }
        if (null == startTime || null == endTime) {
            throw new KDBizException(ResManager.loadKDString("申报日期起止必填。", "CollectDeclarationFormPlugin_8", "imc-sim-formplugin"));
        }
        // Only results above 31 are rejected: a difference of 31 passes and 32 throws.
        int i = DateUtils.timeDifferenceDay(startTime, endTime);
        if(i>31){
            throw new KDBizException(ResManager.loadKDString("申报日期范围需要小于31天。", "CollectDeclarationFormPlugin_9", "imc-sim-formplugin"));
        }
    }
}
