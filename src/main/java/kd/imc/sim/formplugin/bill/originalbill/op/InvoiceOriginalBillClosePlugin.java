/*
 * Closes a batch of original bills. beforeExecuteOperationTransaction rejects the batch by setting
 * cancel with a message, and beginOperationTransaction performs the close. Bills from an EAS
 * system are closed by posting their bill numbers to that system and, on success, setting
 * closestatus to "1" locally; other bills are reloaded and passed to BotpHelper.closeBills. The
 * two hooks share per-bill cache keys "closestatus" + billno. The first hook reserves them for 60
 * under a distributed lock, and the second renews them to 600 while working and removes them in
 * finally, so a second close of the same bill is refused meanwhile.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EasBusinessHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.BillHelper;

public class InvoiceOriginalBillClosePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A batch of 20 or more bills gets the cancel flag and this message, so 19 is the largest
        // accepted size.
        if (dataEntities.length >= 20) {
            e.setCancelMessage(ResManager.loadKDString("一次单据不能超过20条", "InvoiceOriginalBillPlugin_15", "imc-sim-formplugin"));
            e.setCancel(true);
        }
        //被关闭的单据号
        JSONArray array = new JSONArray();
        for (DynamicObject obj : dataEntities) {
            array.add(obj.getString("billno"));
        }
        // Primary keys are split into red-info, red-confirm and other bills so that
        // BillHelper.checkRelation can examine each kind after the loop.
        ArrayList<Object> redSpecialPks = new ArrayList<>();
        ArrayList<Object> otherPks = new ArrayList<>();
        ArrayList<Object> redConfirmPks = new ArrayList<>();

        // These sets require the whole batch to share one organisation and one source system; a
        // second distinct value in either set cancels the batch.
        HashSet<Object> orgSet = new HashSet<>();
        HashSet<String> systemSourceSet = new HashSet<>();
        List<String> easSystems = CallbackHelperUtil.getEasSystemSource();
        ArrayList<DynamicObject> bills = new ArrayList<>();

        for (DynamicObject originalBill : dataEntities) {
            bills.add(originalBill);
            String invoiceType = originalBill.getString("invoicetype");

            orgSet.add(DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")));
            // A billproperties value of "1" maps to the blue issue type code, and any other value,
            // including null, maps to the red code. Together with invoicetype, this picks the list
            // the key goes into below.
            String issueType = "1".equals(originalBill.getString("billproperties")) ? IssueType.BLUE_INVOICE.getTypeCode() : IssueType.RED_INVOICE.getTypeCode();
            if ("1".equals(originalBill.getString("billcomplete"))) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("单据:%s来源于应收单不含明细下推不支持关闭，请重新选择",
                                "InvoiceOriginalBillPlugin_16", "imc-sim-formplugin"), originalBill.getString("billno")));
                return;
            }
            if (BillHelper.dealBatchStatusSet.contains(originalBill.getString("batchstatus"))) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不支持关闭操作。", "InvoiceOriginalBillPlugin_182", "imc-sim-formplugin"),
                        originalBill.getString("billno"),
                        BillHelper.getBatchStatusDescription(originalBill.getString("batchstatus"))));
                return;
            }

            // Classification happens before the closestatus and source checks, but every failing
            // check returns at once, so the lists are used only when every bill has passed.
            if (InvoiceUtils.isRedInfoInvoice(issueType, invoiceType)) {
                redSpecialPks.add(originalBill.getPkValue());
            } else if (InvoiceUtils.isRedConfirmInvoice(issueType, invoiceType)) {
                redConfirmPks.add(originalBill.getPkValue());
            } else {
                otherPks.add(originalBill.getPkValue());
            }
            if ("1".equals(originalBill.getString("closestatus"))) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("单据“%s”已关闭，请重新选择。",
                        "InvoiceOriginalBillPlugin_17", "imc-sim-formplugin"), originalBill.getString("billno")));
                return;
            }
            String systemSource = originalBill.getString("systemsource");
            // Only bills whose source is accounts receivable, per BotpHelper.isFromAr, or one of
            // the configured EAS sources may be closed.
            if (!BotpHelper.isFromAr(systemSource) && !easSystems.contains(systemSource)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("不是应收或者EAS来源的单据不能关闭。",
                        "InvoiceOriginalBillPlugin_18", "imc-sim-formplugin"));
                return;
            }
            systemSourceSet.add(originalBill.getString("systemsource"));

            // Example: bill A in org 1 and bill B in org 2 leave orgSet with size 2 once B is
            // added, so the batch is cancelled on B.
            if (orgSet.size() > 1) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("只能选择同一个业务单元的数据进行关闭。",
                        "InvoiceOriginalBillPlugin_19", "imc-sim-formplugin"));
                return;
            }
            if (systemSourceSet.size() > 1) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("只能选择同一个业务单元的数据进行关闭。",
                        "InvoiceOriginalBillPlugin_19", "imc-sim-formplugin"));
                return;
            }
        }
        // checkRelation signals a rejection by throwing KDBizException, and its message becomes
        // the cancel message.
        try {
            BillHelper.checkRelation(redSpecialPks, otherPks, redConfirmPks);
        } catch (KDBizException kde) {
            e.setCancel(true);
            e.setCancelMessage(kde.getMessage());
            return;

        }
        //如果来源系统是EAS,则需要明确查询是否可以关闭
        if (easSystems.contains(systemSourceSet.iterator().next())) {
            DynamicObject[] invoices = RelationHelper.loadInvoiceByBills(bills.toArray(new DynamicObject[0]));
            for (DynamicObject invoice : invoices) {
                String invoiceStatus = invoice.getString("invoicestatus");
                // Invoices in status "6" are skipped. Every other linked invoice must have
                // remainredamount equal to zero: 0.00 passes, while 100.00 cancels the close.
                if ("6".equals(invoiceStatus)) {
                    continue;
                }
                BigDecimal redRemainAmount = invoice.getBigDecimal("remainredamount");
                if (BigDecimal.ZERO.compareTo(redRemainAmount) != 0) {
                    e.setCancel(true);
                    e.setCancelMessage(
                            ResManager.loadKDString("所选单据存在发票未被红冲或者作废的发票，请检查。",
                                    "InvoiceOriginalBillPlugin_23", "imc-sim-formplugin"));
                    return;
                }
            }
        }
        if(easSystems.contains(systemSourceSet.iterator().next())){
            DynamicObject[] invoices = RelationHelper.loadInvoiceByBills(dataEntities);
            for (DynamicObject invoice : invoices) {
                String invoiceStatus = invoice.getString("invoicestatus");
                if ("6".equals(invoiceStatus)) {
                    continue;
                }
                BigDecimal redRemainAmount = invoice.getBigDecimal("remainredamount");
                if (BigDecimal.ZERO.compareTo(redRemainAmount) != 0) {
                    e.setCancel(true);
                    e.setCancelMessage(
                            ResManager.loadKDString("所选单据存在发票未被红冲或者作废的发票，请检查。",
                                    "InvoiceOriginalBillPlugin_23", "imc-sim-formplugin"));
                    return;
                }
            }
            // An EAS batch also needs an access configuration for its source code; without one,
            // the user is told to configure that business system first.
            DynamicObject accessConfigObj = CallbackHelperUtil.getAccessConfig(systemSourceSet.iterator().next());
            if (null == accessConfigObj) {
                e.setCancel(true);
                e.setCancelMessage(
                        String.format(
                                ResManager.loadKDString("请先在“发票云>系统管理>业务系统”配置好业务系统编码“%s”。", "InvoiceOriginalBillCallBack_4",
                                        "imc-sim-formplugin"), systemSourceSet.iterator().next()));
                return;
            }
        }
        // The lock makes checking all reservation keys and writing them a single step, so two
        // concurrent closes cannot both find the same bill free.
        try (DLock lock = DLock.create("closestatus")) {
            if (lock.tryLock(10L)) {
                for (Object o : array) {
                    // A non-blank cached value means another close has reserved this bill. The
                    // value is the bill number, which the message shows.
                    String s = CacheHelper.get("closestatus" + o);
                    if (StringUtils.isNotBlank(s)) {
                        e.setCancel(true);
                        e.setCancelMessage(
                                String.format(ResManager.loadKDString("单据“%s”正在被关闭，请稍后再试。",
                                        "InvoiceOriginalBillPlugin_21", "imc-sim-formplugin"), s));
                        return;
                    }
                }
                // Keys are written only after every bill was found free, so a rejected batch
                // reserves nothing. The 60 lifetime releases the keys if the operation never
                // reaches the transaction.
                for (Object o : array) {
                    CacheHelper.put("closestatus" + o, (String) o, 60);
                }
            } else {
                e.setCancelMessage(ResManager.loadKDString("单据关闭中，请稍后再试。",
                        "InvoiceOriginalBillPlugin_22", "imc-sim-formplugin"));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field of sim_original_bill is loaded, because the checks and the EAS path read
        // billno, systemsource, closestatus and other fields.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_original_bill", true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The bill numbers are rebuilt from the transaction's entities so the same keys the first
        // hook wrote can be renewed and later removed.
        JSONArray array = new JSONArray();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject obj : dataEntities) {
            array.add(obj.getString("billno"));
        }
        List<Object> billNos = new ArrayList<>(array);
        try {
            for (Object o : array) {
                // Renewing the keys to 600 keeps the reservation alive while the remote call below
                // runs; the finally block removes them whatever the outcome.
                CacheHelper.put("closestatus" + o, (String) o, 600);
            }
            List<String> easSystems = CallbackHelperUtil.getEasSystemSource();
            //如果来源是EAS
            if (easSystems.contains(dataEntities[0].getString("systemsource"))) {
                // The callback config and post use the bills' own EAS system code.
                String systemSource = dataEntities[0].getString("systemsource");
                // The request carries the bill numbers as a JSON array together with the operation
                // name closeEASBills.
                String param = EasBusinessHelper.getEasRequestData(JSONObject.toJSONString(billNos), "closeEASBills");
                // The callback configuration is looked up where business_system_code equals the
                // batch's source.
                QFilter systemSourceFilter = new QFilter("business_system_code", "=", systemSource);
                DynamicObject callBackConfig = BusinessDataServiceHelper.loadSingle("invsm_callback_config", PropertieUtil.getAllPropertiesSplitByComma("invsm_callback_config"),
                        systemSourceFilter.toArray());
                String result = CallbackHelperUtil.postEas(callBackConfig, param, systemSource);
                // An empty reply, or a reply whose errCode is not the OK code, throws
                // KDBizException, which aborts the close so no bill is marked closed.
                if (StringUtils.isEmpty(result)) {
                    throw new KDBizException(ResManager.loadKDString("关闭失败，异常信息(Eas单据关闭返回结果为空）。",
                            "InvoiceOriginalBillCallBack_5", "imc-sim-formplugin"));
                }
                JSONObject jsonObject = JSON.parseObject(result);
                if (!ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errCode"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("关闭失败：%s。", "InvoiceOriginalBillCallBack_8", "imc-sim-formplugin"),
                            jsonObject.getString("description")));
                }
                // After handleEasResponse, the bills are marked closed and saved only when
                // errorCode equals the OK code, and the return still passes through finally. Any
                // other errorCode throws with the reply's message.
                EasBusinessHelper.handleEasResponse(jsonObject);
                if (ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errorCode"))) {
                    Arrays.stream(dataEntities).forEach(o -> o.set("closestatus", "1"));
                    SaveServiceHelper.update(dataEntities);
                    return;
                }
                throw new KDBizException(String.format(ResManager.loadKDString("关闭失败，异常信息（Eas单据关闭失败）%s。", "InvoiceOriginalBillCallBack_9",
                        "imc-sim-formplugin"), jsonObject.getString("message")));
            }
            //其他来源单据关闭
            List<Long> billPks = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(billPks.toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill"));
            // 非EAS来源
            BotpHelper.closeBills(dynamicObjects);
        } finally {
            for (Object o : array) {
                CacheHelper.remove("closestatus" + o);
            }
        }
    }
}
