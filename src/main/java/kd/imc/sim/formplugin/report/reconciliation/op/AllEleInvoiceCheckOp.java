/*
 * Backs a manual reconciliation action on reconciliation bills. onPreparePropertys declares the
 * fields the operation later resets, so the entities it receives carry them.
 * beforeExecuteOperationTransaction resets each selected bill to a running state, commits that
 * reset in its own new transaction, reloads the bills with all their properties, and hands them to
 * the reconciliation service on a background thread. The order matters: the reset must be saved
 * before the reload so the reload sees it, and the reload comes before the asynchronous run.
 */
package kd.imc.sim.formplugin.report.reconciliation.op;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.report.service.AllEleInvoiceCheckService;

public class AllEleInvoiceCheckOp extends AbstractOperationServicePlugIn {

    /**
     * onPreparePropertys方法用于列表选中勾选时，可获取到指定的字段,如果不用此方法，如果默认的是获取不到为空数据，即获取的数据集合为空
     * 终事务前，获取操作必须的数据包
     * 实体的相关属性
     *
     * @param e 操作事件
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加实体属性
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("executetime");
        e.getFieldKeys().add("dbinvoicenum");
        e.getFieldKeys().add("taxinvoicenum");
        e.getFieldKeys().add("issuccess");
        e.getFieldKeys().add("issuccess");
        e.getFieldKeys().add("items");
        e.getFieldKeys().add("checkresult");
        e.getFieldKeys().add("executefailreason");

    }

    /**
     * 事务外执行：启动一个新事务单独提交重置后的对账状态，再异步执行对账
     *
     * @param e 操作事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] checkInvoices = e.getDataEntities();
        // 点击手动对账时，设置状态为 正在执行中
        for (DynamicObject checkInvoice : checkInvoices) {
            // Status "1" marks the bill as running; the service later moves it to "3" when
            // reconciliation finishes or "4" when it cannot be done.
            checkInvoice.set("status", "1");
            // 执行时间
            checkInvoice.set("executetime", null);
            // The invoice counts are reset to zero rather than null.
            checkInvoice.set("dbinvoicenum", 0);
            checkInvoice.set("taxinvoicenum", 0);
            checkInvoice.set("issuccess", null);
            checkInvoice.set("checkresult", null);
            checkInvoice.set("checkresult", null);
            checkInvoice.set("executefailreason", null);
            // 清除对账详情的数据
            DynamicObjectCollection items = checkInvoice.getDynamicObjectCollection("items");
            // The old detail rows are dropped so that a rerun does not stack new rows on top of
            // earlier results; the save below persists the removal.
            items.clear();
        }
        // requiresNew commits independently of the operation's own transaction, so the running
        // state is stored before the background work starts. A failed save is rolled back and
        // rethrown, which stops the operation before anything runs asynchronously.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                ImcSaveServiceHelper.save(checkInvoices);
            } catch (Throwable error) {
                tx.markRollback();
                throw error;
            }
        }


        List<Long> pks = Arrays.stream(checkInvoices).map(o -> o.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", pks);
        // 重新加载一遍数据，确保上面保存的最新数据能够拿到
        DynamicObject[] checkBills = BusinessDataServiceHelper.load("sim_ele_check_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_ele_check_bill", true),
                filter.toArray());

        // The operation returns straight away while the comparison runs on another thread. The
        // bills stay in status "1" until the service saves its result. The reloaded bills are
        // passed because they carry every property the service reads, such as the tax number and
        // period.
        ThreadPools.executeOnce("reCheckInvoice", new Runnable() {
            @Override
            public void run() {
                AllEleInvoiceCheckService.compareTaxDBInvoice(checkBills);
            }
        });
    }


}
