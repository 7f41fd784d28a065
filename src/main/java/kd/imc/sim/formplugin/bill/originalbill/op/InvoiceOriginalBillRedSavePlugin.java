/*
 * Validates red-invoice original bills before save; any failed check throws KDBizException, which
 * stops the whole batch. The batch size is capped by a configured limit, and bills that BotpHelper
 * reports as not complete skip every check. Each remaining bill runs AR push field handling, the
 * inherited amount and red checks, red info and red confirm checks, and then a rule check on its
 * BillVo copy.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

public class InvoiceOriginalBillRedSavePlugin extends AbstractOriginalBillSavePlugin {
    private static final Log LOG = LogFactory.getLog(InvoiceOriginalBillRedSavePlugin.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] arr = e.getDataEntities();
        if (arr == null || arr.length <= 0) {
            return;
        }

        // The limit is a configured string parsed as an int; with a limit of "50", 50 bills are
        // accepted and 51 are rejected.
        String sizeLimit = ImcConfigUtil.getValue(CacheKeyEnum.SIM_ORIGINAL_BILL_SAVE_LIMIT);
        if (arr.length > Integer.parseInt(sizeLimit)) {
            e.setCancel(true);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("批量保存申请单数量不能超过%s个", "InvoiceOriginalBillSavePlugin_82",
                            "imc-sim-formplugin", sizeLimit), sizeLimit));
        }
        for (DynamicObject originBillDynamicObject : arr) {
            if (BotpHelper.isBillNotComplete(originBillDynamicObject.getString("billcomplete"))) {
                continue;
            }
            // Field handling runs first so that the checks that follow see any values it sets on
            // the bill.
            BotpHelper.dealPushArFields(new DynamicObject[] {originBillDynamicObject});
            checkNormalRedBlueInvoiceSurplusAmount(originBillDynamicObject);
            billSavePluginCheckRed(originBillDynamicObject);
            // A bill counts as electronic when its invoice type is fully electronic or its
            // iselepaper flag marks it as electronic paper.
            boolean isEle =
                    InvoiceUtils.isAllEInvoice(originBillDynamicObject.getString("invoicetype"))
                            || AllEleAuthHelper.isElePaper(originBillDynamicObject.getString("iselepaper"));
            // The red info check applies only to non-electronic bills that have an applicant.
            if (StringUtils.isNotBlank(originBillDynamicObject.get("applicant")) && !isEle) {
                OriginalBillFormEditUtil.checkBillRedInfoDO(originBillDynamicObject);
            }
            OriginalBillFormEditUtil.checkBillRedConfirmBillDO(originBillDynamicObject);
            // 红票信息表校验
            RedInfoHelper.checkRedInfo(originBillDynamicObject.getString("infocode"), originBillDynamicObject);
            // 逻辑校验
            BillVo bill = (BillVo) DynamicObjectUtil.dynamicObject2Bean(BillVo.class, originBillDynamicObject);
            // If the bean conversion yields null, the rule check is skipped. A null result also
            // passes; only a non-OK error code rejects the bill.
            if (null != bill) {
                ApiResult normalInfoResult = BillValidaterHelper.checkRedNormalInfo(bill);
                if (normalInfoResult != null
                        && !normalInfoResult
                        .getErrorCode()
                        .equals(ApiErrCodeEnum.OK.getCode())) {
                    LOG.info("InvoiceOriginalBillRedSavePlugin setCancel");
                    throw new KDBizException(normalInfoResult.getMessage());
                }
            }
        }
    }
}
