/*
 * Uploads red confirmation bills to a tax service, choosing a channel for each bill from the tax
 * number of the party that applies. beforeExecuteOperationTransaction creates one distributed lock
 * per bill and keeps them in a thread-local map. beginOperationTransaction tries each lock and
 * skips bills already uploaded with a quick-red status. It then sends each remaining bill through
 * the Lqpt service, the Leqi combined asynchronous route or a direct POST, records the outcome on
 * the bill and saves every bill it handled. afterExecuteOperationTransaction writes back match
 * bills, releases the locks, updates renew records, mails uploaded bills and queues their
 * assignment; if the transaction phase throws, its catch releases the locks instead.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.async.LqCombineRedConfirmQueryImpl;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBatchEnum;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBatchValidator;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmMatchOperateValidator;

/**
 * @desc 红字确认单上传操作
 */
public class RedConfirmBillUploadOp extends AbstractOperationServicePlugIn {

    /**
     * Used only to log per-bill failures of the renew-record update and mail step after the
     * transaction.
     */
    private static final Log LOG = LogFactory.getLog(RedConfirmBillUploadOp.class);

    /**
     * Carries the locks from beforeExecuteOperationTransaction to the later phases on the same
     * thread; releaseLocks removes the entry.
     */
    private static ThreadLocal<Map<Object, DLock>> lockListLocal = new ThreadLocal<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the red confirm bill field keys so the fields read and set in the later phases
        // are loaded on the entities.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new RedConfirmBatchValidator());
        e.getValidators().add(new RedConfirmMatchOperateValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] redConfirmArr = e.getDataEntities();
        // Sized to the bill count; keys are bill primary keys, so the transaction phase can find
        // each bill's lock by pk.
        Map<Object, DLock> lockMap = new HashMap<>(redConfirmArr.length);
        for (DynamicObject redConfirm : redConfirmArr) {
            // The key is the pk followed by a fixed suffix, e.g. pk 1001 gives
            // "1001redConfirmUpload", so two uploads of the same bill contend on one key. Locks
            // are only created here; they are acquired with tryLock in the transaction phase.
            DLock lock = DLock.create(redConfirm.getPkValue() + "redConfirmUpload");
            lockMap.put(redConfirm.getPkValue(), lock);
        }
        lockListLocal.set(lockMap);
    }

    /**
     * Operation操作事务中回调
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // successObj gets only bills whose upload or result query succeeded. handledObj gets every
        // bill that passed the lock and status check, whatever the result.
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        List<DynamicObject> handledObj = new ArrayList<>(dataEntities.length);
        // Records red info numbers already converted in this run, so a number returned for two
        // bills is converted and its bill deleted only once.
        Set<String> redConfirmBillNoSet = new HashSet<>(1);
        // The account from the operation option, or empty when absent; it replaces the request's
        // account only when not blank.
        String account = getOption().containsVariable("account") ?
                getOption().getVariableValue("account") :  "";
        Map<Object, DLock> lockMap = lockListLocal.get();
        // On normal completion the acquired locks stay held until afterExecuteOperationTransaction
        // releases them; the catch below covers the failure path.
        try {
        for (DynamicObject redConfirmBill : dataEntities) {

            DLock dLock = lockMap.get(redConfirmBill.getPkValue());
            // With no lock in the map the bill is processed unlocked. If tryLock fails, another
            // upload of the same bill is running and this bill is skipped silently: no error info,
            // not in successObj, and not saved below.
            if (dLock == null || dLock.tryLock()) {

                // Reads the stored statuses from the database rather than the loaded entity, so a
                // status saved by another completed upload is seen.
                DynamicObject redConfirmBillDb = QueryServiceHelper.queryOne("sim_red_confirm_bill",
                        String.join(",", "uploadstatus", "confirmstatus"),
                        new QFilter("id", "=", redConfirmBill.getPkValue()).toArray());
                // A bill with upload status "1" and a quick-red confirm status is skipped before
                // handledObj. It is neither saved nor reported.
                if ("1".equals(redConfirmBillDb.getString("uploadstatus"))
                        && RedConfirmStatusEnum.isQuickRedByNumber(redConfirmBillDb.getString("confirmstatus"))) {
                    continue;
                }
                handledObj.add(redConfirmBill);

                // Tax number of the party acting for the upload. Applicant "2" uses the seller's,
                // or the buyer's for purchase special types. Applicant "3" uses the third party's.
                // Any other value uses the buyer's.
                String taxNo;
                // 申请方,1=购方,2=销方,3=第三方
                if ("2".equals(redConfirmBill.getString("applicant"))) {
                    taxNo = redConfirmBill.getString("salertaxno");
                    //收购特殊处理，收购时的销方任然是个人信息，所以此时标识为业务操作方
                    if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))){
                        taxNo = redConfirmBill.getString("buyertaxno");
                    }
                } else if ("3".equals(redConfirmBill.getString("applicant"))) {
                    taxNo = redConfirmBill.getString("partytaxno");
                } else {
                    taxNo = redConfirmBill.getString("buyertaxno");
                }

                // An Lqpt-channel tax number goes to the Lqpt request model; every other bill is
                // built as an all-electronic issue request.
                if (EnterpriseHelper.isLqptChannel(taxNo)) {
                    redConfirmUploadLq(redConfirmBill, taxNo, successObj);
                } else {
                    AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirmBill);
                    if(StringUtils.isNotBlank(account)){
                        allEleIssueRequestDTO.setAccount(account);
                    }
                    // The request path is set after building, so it is always the
                    // red-confirm-apply path whatever the builder sets.
                    allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
                    // The Leqi combined channel posts once and then queries the asynchronous
                    // result; other channels post and read the response directly.
                    boolean isLeqiCombine = EnterpriseHelper.isLeqiCombineChannel(taxNo);
                    if (!isLeqiCombine) {
                        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                                AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
                        handleResponse(redConfirmBill, response, redConfirmBillNoSet, allEleIssueRequestDTO, successObj);
                    } else {
                        leqiLianYongUpload(redConfirmBill, taxNo, allEleIssueRequestDTO, successObj);
                    }
                }

            }

        }
        // With config value "1" the operation's entities are narrowed to successful bills, so the
        // after phase sees only those. Otherwise it also gets skipped and failed bills.
        if ("1".equals(ImcConfigUtil.getValue("sim_red_confirm_bill", "upload_success"))) {
            e.setDataEntities(successObj.toArray(new DynamicObject[0]));
        }
        // This saves every bill that was processed here, including failed ones, so their
        // uploadstatus "2" and fail reason persist whatever the config above.
        ImcSaveServiceHelper.save(handledObj.toArray(new DynamicObject[0]));
        } catch (Throwable ex) {
            // Catches Throwable so errors as well as exceptions release every lock before being
            // rethrown.
            releaseLocks();
            throw ex;
        }
    }

    /**
     * Unlocks each lock in the thread-local map, then removes the map so a later operation on this
     * thread does not see these locks.
     */
    private void releaseLocks() {
        Map<Object, DLock> lockMap = lockListLocal.get();
        for (DLock dLock : lockMap.values()) {
            dLock.unlock();
        }
        lockListLocal.remove();
    }

    /**
     * Sets the upload fields on the bill from a direct-channel response, adds an error entry or
     * the bill to successObj, and converts red info numbers once each using the shared set.
     */
    public void handleResponse(DynamicObject redConfirmBill, AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response, Set<String> redConfirmBillNoSet, AllEleIssueRequestDTO allEleIssueRequestDTO, List<DynamicObject> successObj) {
        if (response.getSuccess()) {
            AllEleRedConfirmBillUploadResponseDTO uploadResponse = response.getData();
            // A response with no gov uuid and a 16-character number is a red info table number,
            // not a confirm bill. For example, a 16-character number enters this branch, while one
            // of any other length, or any response with a uuid, goes to the normal path below.
            if (StringUtils.isBlank(uploadResponse.getGovRedConfirmBillUuid())
                    && StringUtils.isNotBlank(uploadResponse.getRedConfirmBillNo())
                    && uploadResponse.getRedConfirmBillNo().length() == 16
            ) {
                // Sources other than "1" and "4" are marked failed. Those two sources are
                // converted to red info and the confirm bill is deleted.
                if (!"1".equals(redConfirmBill.getString("source")) && !"4".equals(redConfirmBill.getString("source"))) {
                    redConfirmBill.set("uploadstatus", "2");
                    redConfirmBill.set("failreason", "该蓝票存在红字信息表");
                } else {
                    if (!redConfirmBillNoSet.contains(uploadResponse.getRedConfirmBillNo())) {
                        redConfirmBillNoSet.add(uploadResponse.getRedConfirmBillNo());
                        RedInfoHelper.convertRedConfirmBillToRedInfo(redConfirmBill, uploadResponse);
                        DeleteServiceHelper.delete(redConfirmBill.getDataEntityType(), new Object[]{redConfirmBill.getPkValue()});
                    }
                }

                // Both branches report this message and return without adding the bill to
                // successObj.
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s上传返回红字信息表编号:%2$s，请进入红字信息表页面查看。", "RedConfirmBillUploadOp_2", "imc-sim-formplugin"), redConfirmBill.getString("orderno"), uploadResponse.getRedConfirmBillNo())));
                return;
            }

            redConfirmBill.set("uploadstatus", "1");
            // The upload date comes from the service's enter-date text in the given pattern, not
            // from the local clock.
            redConfirmBill.set("uploaddate", DateUtils.stringToDate(uploadResponse.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
            redConfirmBill.set("govuuid", uploadResponse.getGovRedConfirmBillUuid());
            redConfirmBill.set("number", uploadResponse.getRedConfirmBillNo());
            redConfirmBill.set("confirmstatus", uploadResponse.getRedConfirmBillStatus());
            redConfirmBill.set("failreason", "");
            // Batch status is cleared only when it holds the uploading marker; other batch
            // statuses are kept.
            if (RedConfirmBatchEnum.UPLOADING.getStatusDescription().equals(redConfirmBill.getString("batchstatus"))) {
                redConfirmBill.set("batchstatus", null);
            }

            // 经办人为本人(0)且确认单处于待确认状态时, 补充经办账号及开票人
            if ("0".equals(redConfirmBill.getString("enteridentity"))
                    && (RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(redConfirmBill.getString("confirmstatus"))
                    || RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(redConfirmBill.getString("confirmstatus")))) {
                // The account is written even when blank. The drawer is looked up only for a
                // non-blank account, keyed by the request's seller tax number.
                redConfirmBill.set("account", allEleIssueRequestDTO.getAccount());
                if (StringUtils.isNotBlank(allEleIssueRequestDTO.getAccount())) {
                    redConfirmBill.set("drawer", AllEleAuthHelper.getDrawerByAccount(allEleIssueRequestDTO.getSalerTaxNo(), allEleIssueRequestDTO.getAccount()));
                }
            }

            successObj.add(redConfirmBill);
        } else {
            // Failure keeps the bill out of successObj; it is still saved through handledObj with
            // status "2" and the service description as fail reason.
            redConfirmBill.set("uploadstatus", "2");
            RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
            operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1", "imc-sim-formplugin"), redConfirmBill.getString("orderno"), response.getDescription())));
        }
    }

    /**
     * The async log is matched by order number equal to the bill id as text, e.g. id 123 gives
     * orderno "123". When a log exists the POST is skipped and only the result is queried.
     */
    public void leqiLianYongUpload(DynamicObject redConfirmBill, String taxNo, AllEleIssueRequestDTO allEleIssueRequestDTO, List<DynamicObject> successObj) {
        QFilter orderNoFilter = new QFilter("orderno", "=", String.valueOf(redConfirmBill.getLong("id")));
        DynamicObject[] asyncLog = BusinessDataServiceHelper.load("sim_async_issue_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice", true),
                orderNoFilter.toArray());
        DynamicObject asyncInvoice = null;
        // When several logs match, only the first loaded one is used.
        if (asyncLog.length > 0) {
            asyncInvoice = asyncLog[0];
        }
        if (asyncInvoice == null) {
            // Buyer person data for the combined channel is put on the request only before the
            // first POST.
            RedConfirmBillHelper.setBuyerPersonLianYong(allEleIssueRequestDTO, redConfirmBill);

            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                    AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
            if (response.getSuccess()) {
                // A saved async record makes the query below run in the same call, right after the
                // POST.
                asyncInvoice = RedConfirmBillHelper.saveAsyncObj(redConfirmBill, response);
            } else {
                redConfirmBill.set("uploadstatus", "2");
                RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1", "imc-sim-formplugin"), redConfirmBill.getString("orderno"), response.getDescription())));
            }
        }

        // 异步单据存在时，查询上传结果
        if (asyncInvoice != null) {
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryResponse =
                    new LqCombineRedConfirmQueryImpl().queryRedConfirmUploadResult(asyncInvoice, redConfirmBill);
            // Only a successful query adds the bill to successObj; a failed query marks it "2"
            // like a failed POST.
            if (queryResponse.getSuccess()) {
                successObj.add(redConfirmBill);
            } else {
                redConfirmBill.set("uploadstatus", "2");
                RedConfirmBillHelper.setFailReason(redConfirmBill, queryResponse.getDescription());
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                        String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1",
                                        "imc-sim-formplugin"), redConfirmBill.getString("orderno"), queryResponse.getDescription())));
            }
        }
    }

    /**
     * Maps the bill's fields onto the Lqpt apply request, sets the chosen tax number as nsrsbh,
     * then lets the helper fill the rest before sending.
     */
    private void redConfirmUploadLq(DynamicObject redConfirmBill, String taxNo, List<DynamicObject> successObj) {
        RedConfirmBillApplyRequest request = (RedConfirmBillApplyRequest) DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillApplyRequest.class, redConfirmBill);
        request.setNsrsbh(taxNo);
        RedConfirmBillHelper.buildRedConfirmApply(request, redConfirmBill);

        LqptResponse response = new LqptService().send(request);
        if (response.success()) {
            redConfirmBill.set("uploadstatus", "1");
            RedConfirmBillApplyResponse data = (RedConfirmBillApplyResponse) response.getData();
            // This channel stamps the upload date with the current local time.
            redConfirmBill.set("uploaddate", new Date());
            redConfirmBill.set("govuuid", data.getUuid());
            redConfirmBill.set("number", data.getHzfpxxqrdbh());
            redConfirmBill.set("confirmstatus", data.getHzqrxxztDm());
            redConfirmBill.set("failreason", "");
            if (RedConfirmBatchEnum.UPLOADING.getStatusDescription().equals(redConfirmBill.getString("batchstatus"))) {
                redConfirmBill.set("batchstatus", null);
            }
            successObj.add(redConfirmBill);
        } else {
            redConfirmBill.set("uploadstatus", "2");
            RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
            operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1", "imc-sim-formplugin"), redConfirmBill.getString("orderno"), response.getDescription())));
        }
    }

    /**
     * 服务端操作执行后调用。调用处于操作事务后。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Writes back match bills for all entities passed to this phase, which depend on the
        // upload_success config above.
        new MinusBillMatchHelper().writebackMatchBillAndSetBillComprehensive(Arrays.stream(e.getDataEntities()).collect(Collectors.toList()));
        // Only bills with upload status "1" go on to mail, renew-record update and assignment.
        DynamicObject[] redConfirmList = Arrays.stream(e.getDataEntities())
                .filter(redConfirm -> "1".equals(redConfirm.getString("uploadstatus")))
                .toArray(DynamicObject[]::new);
        // Locks are released before the mail and assignment work, so those steps run without
        // holding them.
        releaseLocks();

        // 红字确认单上传成功后, 发送邮件
        for (DynamicObject redConfirm : redConfirmList) {
            // Each bill has its own try block, so one failing update or mail is logged and the
            // rest still run.
            try {
                // 回写换开记录的红字确认单编号
                DynamicObject record = BusinessDataServiceHelper.loadSingle("sim_scan_renew_record", "redcofirmnumber",
                        new QFilter("oldinvoiceno", "=", redConfirm.getString("originalinvoiceno")).toArray());

                // Only a renew record matching the bill's original invoice number gets the new
                // confirm bill number.
                if (record != null) {
                    record.set("redcofirmnumber", redConfirm.getString("number"));
                    ImcSaveServiceHelper.update(record);
                }

                RedConfirmBillMailHelper.sendEmailImm(redConfirm);
            } catch (Exception ex) {
                LOG.error("发送红字确认单邮件失败" + redConfirm.getString("number"), ex);
            }
        }

        // 异步分配上传成功的红字确认单
        RequestContext context = RequestContext.get();
        // The request context is captured on the calling thread and copied into the worker, so the
        // assignment runs under the same user context.
        ThreadPools.executeOnceIncludeRequestContext("assignRedConfirm", () -> {
            RequestContext.copyAndSet(context);
            RedConfirmBillHelper redConfirmBillHelper = new RedConfirmBillHelper();
            for (DynamicObject recConfirm : redConfirmList) {
                // Each bill is assigned on its own as a one-element list, with its org id and
                // applicant code.
                List<DynamicObject> redConfirms = new ArrayList<>(4);
                redConfirms.add(recConfirm);
                redConfirmBillHelper.assignRedConfirm(DynamicObjectUtil.getDynamicObjectLongValue(recConfirm.get("org")), recConfirm.getString("applicant"), redConfirms);
            }
        });
    }
}
