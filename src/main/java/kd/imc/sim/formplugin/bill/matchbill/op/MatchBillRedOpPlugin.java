/*
 * Carries out red-flushing of match bills and can optionally queue the resulting red invoices for
 * issuing. Inside the transaction the bills are reloaded and passed to MatchBillRedHelper, which
 * fills a list of red invoices and reports problems through the inherited operationResult. When
 * the autoIssue option is "1", the invoice ids are stored as the option variable invoiceIds. The
 * after-transaction step reads that variable, loads the invoices and hands them to
 * IssueInvoiceMqHelper. Without that variable nothing is sent.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBusinessDataServiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.match.MatchBillRedHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 匹配单-红冲
 */
public class MatchBillRedOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(MatchBillRedOpPlugin.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The bills are reloaded with the fields in MatchBillRedHelper.SELECT_FIELD instead of
        // using the entities passed in.
        DynamicObject[] matchBills = ImcBusinessDataServiceHelper.batchLoad("sim_match_bill", MatchBillRedHelper.SELECT_FIELD, "id",
                Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList()));
        List<DynamicObject> redInvoiceLit = new ArrayList<>(matchBills.length);
        MatchBillRedHelper matchBillRedHelper = new MatchBillRedHelper();
        matchBillRedHelper.batchMatchBillRed(matchBills, redInvoiceLit, "", operationResult, false);

        // An empty red invoice list leaves invoiceIds unset, so nothing is sent later.
        if (CollectionUtils.isNotEmpty(redInvoiceLit)) {
            OperateOption option = this.getOption();
            // autoIssue comes from NegativeBillMatchControl. When it is "1", ids 1001 and 1002 are
            // stored as "1001,1002".
            if (option.containsVariable("autoIssue") && "1".equals(option.getVariableValue("autoIssue"))) {
                // 交给后续的操作去发送微服务消息
                option.setVariableValue("invoiceIds", redInvoiceLit.stream().map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.joining(",")));
            }
        }

    }

    /**
     * 执行完毕后根据上一步的红票选择自动发送开票消息
     *
     * @param e 事件参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        OperateOption option = this.getOption();
        // The variable is missing when autoIssue was off or no red invoice was produced.
        if (!option.containsVariable("invoiceIds")) {
            return;
        }

        String invoiceIdsStr = option.getVariableValue("invoiceIds");
        if (StringUtils.isNotBlank(invoiceIdsStr)) {
            // The string is split back into Long ids; any part that is not a number makes
            // parseLong throw.
            Object[] invoiceIds = Arrays.stream(invoiceIdsStr.split(",")).map(Long::parseLong).toArray();
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                    String.join(",", "salertaxno", "jqbh", "orderno", "issuestatus", "result", "issuesource"),
                    new QFilter("id", "in", invoiceIds).toArray());
            // The invoices are submitted only after the operation's transaction, from the state
            // loaded just above.
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
        }
    }
}
