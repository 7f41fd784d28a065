/*
 * Sends a summary confirmation request (business type "0") to the platform through LqptService for
 * each monthly summary record, then stores the outcome on that record. Before the transaction, two
 * validators run: one rejects records already confirmed, and SimLqptSummaryValidator rejects
 * months outside the allowed window. Each request is first filled from the record's own fields,
 * then completed by setBaseInfo. A success sets status "1" and clears the result text. A failure
 * sets status "-1" and keeps the platform's description, cut to 200 characters. All records are
 * saved in one call after the loop.
 */
package kd.imc.sim.formplugin.lqpt.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.base.summary.SummaryConfirmOrCancelRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;

public class SimLqptSummaryConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject summary = dataEntity.getDataEntity();
                    String summaryStatus = summary.getString("summarystatus");
                    // Only status "1" blocks the operation, so a record that failed earlier ("-1")
                    // can be confirmed again.
                    if ("1".equals(summaryStatus)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("已确认的数据无需再次汇总确认。", "SimLqptSummaryConfirmOp_0", "imc-sim-formplugin"));
                    }
                }
            }
        });
        e.getValidators().add(new SimLqptSummaryValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] summaryObjs = e.getDataEntities();
        LqptService lqptService = new LqptService();
        for (DynamicObject summaryObj : summaryObjs) {
            DynamicObject epInfo = summaryObj.getDynamicObject("epinfo");
            if (epInfo == null) continue;
            // The bean is filled from the record's fields first, so that setBaseInfo can then
            // overwrite the taxpayer, platform and month fields.
            SummaryConfirmOrCancelRequest request = (SummaryConfirmOrCancelRequest) DynamicObjectUtil.dynamicObject2Bean(SummaryConfirmOrCancelRequest.class, summaryObj);
            setBaseInfo(lqptService, summaryObj, request);

            // 确认
            request.setYwlx("0");

            // Each record makes its own remote call inside the operation transaction, and a
            // failure on one record does not stop the rest of the loop.
            LqptResponse send = lqptService.send(request);
            if (send.success()) {
                summaryObj.set("summarystatus","1");
                summaryObj.set("summaryresult","");
            } else {
                summaryObj.set("summarystatus","-1");
                // The description is cut to at most 200 characters; for example, a 350-character
                // description keeps only its first 200 characters.
                summaryObj.set("summaryresult", send.getDescription().length() > 200 ? send.getDescription().substring(0, 200) : send.getDescription());
            }
        }
        ImcSaveServiceHelper.save(summaryObjs);
    }

    /**
     * Precondition: summaryObj must have a non-null epinfo, because its primary key is read
     * without a check. The callers shown here skip records that lack one. The method is public and
     * static, so other operations can build the same request header.
     */
    public static void setBaseInfo(LqptService lqptService, DynamicObject summaryObj, SummaryConfirmOrCancelRequest request) {
        DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(summaryObj.getDynamicObject("epinfo").getPkValue(), "bdm_enterprise_baseinfo");
        // The enterprise number serves as both the taxpayer number and the seller's taxpayer
        // number.
        String taxNo = epInfo.getString("number");
        request.setNsrsbh(taxNo);
        request.setXsfnsrsbh(taxNo);
        // The platform number comes from the enterprise's platform configuration, looked up by tax
        // number.
        LqEpConfig lqEpConfig = lqptService.getLqEpConfig(taxNo);
        request.setPtbh(lqEpConfig.getJrdwptbh());

        DynamicObject ep = BusinessDataServiceHelper.loadSingle("bdm_enterprise_info", "zgswskfjdm", new QFilter("epinfo", "=", epInfo.getPkValue()).toArray());
        // If no enterprise info row exists, the method returns early, so the tax authority code
        // and the month are never set here.
        if (ep == null) return;
        request.setXsfsjswjgdm(ep.getString("zgswskfjdm"));
        // The month is sent as a "yyyy-MM" string derived from summarymonth.
        request.setYf(DateUtils.format(summaryObj.getDate("summarymonth"), "yyyy-MM"));
    }
}
