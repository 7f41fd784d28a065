/*
 * Decides how issuing starts from the red confirmation bill list. A tax number not on the lqpt
 * channel opens an account dialog for manual login; otherwise executeBatchRed runs, opening an
 * issue page in a new tab for a single bill or submitting all selected ids to the message queue
 * and showing a success note.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 申请单列表，开票业务控制
 */
public class RedConfirmBillIssueControl {

    /**
     * 申请单开票
     */
    public void handlerRedConfirmIssue(AbstractFormPlugin that, JSONObject json) {
        if (!EnterpriseHelper.isLqptChannel(json.getString("taxNo"))) {
            // 非流强渠道，打开账号页面手动登录
            ViewUtil.openDialog(that, json, "sim_red_coinfirm_account", "sim_red_coinfirm_account");
            return;
        }
        // 流强渠道继续执行
        executeBatchRed(that, json);
    }

    /**
     * 申请单批量开票
     */
    public void executeBatchRed(AbstractFormPlugin that, JSONObject json) {
        JSONArray pkIds = json.getJSONArray("pkIds");
        // Exactly one id opens the interactive page; any other size, zero included, goes to the
        // queue with an empty third argument.
        if (pkIds.size() == 1) {
            // 单张，打开开票页面
            openIssuePage(that, pkIds.get(0), json.getLong("org"), json.getString("account"));
        } else {
            // 多张，mq异步执行
            RedConfirmBillHandleRequest request = new RedConfirmBillHandleRequest("issue", pkIds.toArray(), "", json.getString("account"));
            IssueInvoiceMqHelper.submitRedConfirm2MQ(request);
            that.getView().showSuccessNotification(ResManager.loadKDString("提交开票成功", "RedConfirmBillListPlugin_56", "imc-sim-formplugin"));
        }
    }

    private void openIssuePage(AbstractFormPlugin that, Object pkValue, Long orgId, String account) {
        Map<String, Object> param = new HashMap<>(4);
        // These keys match the custom parameters RedConfirmBillIssuePlugin reads: id, sellerOrgPk
        // and account.
        param.put("id", pkValue);
        param.put("sellerOrgPk", orgId);
        param.put("account", account);
        ViewUtil.openMainNewTabPage(that, null, param,
                "sim_red_confirmbill_issue", "sim_red_confirmbill_issue");
    }
}
