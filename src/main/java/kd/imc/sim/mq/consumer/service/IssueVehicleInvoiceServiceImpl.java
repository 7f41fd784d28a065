/*
 * Issues the vehicle invoices named by a message's order numbers, skipping any already issued
 * successfully, one by one under a distributed lock. The org of the first order supplies a
 * stop-on-failure flag and a sort field; setOrderBy maps that field, and the invoices are then
 * loaded in that order. Each invoice is marked underway and saved, then validated, then issued
 * through issueAllVehicleInvoice, and failed invoices are gathered and saved together at the end.
 * The message is discarded when nothing is left to issue and denied when the lock is not taken.
 * Otherwise it is acked.
 */
package kd.imc.sim.mq.consumer.service;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 机动车发票开票消息处理
 */
public class IssueVehicleInvoiceServiceImpl extends AbstractIssueInvoiceService {
    private static final Log LOGGER = LogFactory.getLog(IssueVehicleInvoiceServiceImpl.class);

    @Override
    public void issueInvoice(Object orderList, String messageId, boolean isRetry, MessageAcker messageAcker) {
        // The payload is cast to an ArrayList of order numbers, and the get(0) below needs at
        // least one entry.
        ArrayList<String> orderNoList = (ArrayList) orderList;

        List<String> vehicleField = PropertieUtil.addFieldKey("sim_vatinvoice_vehicles");

        // Only the first order's invoice is read, and only for its orgid, so that org's settings
        // govern sort and stop rules for the whole batch.
        DynamicObject oneInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", "orgid",
                new QFilter("orderno", "=", orderNoList.get(0)).toArray());
        Pair<Boolean, String> summerPair = getOrderByAndErrorContinue(DynamicObjectUtil.getDynamicObjectLongValue(oneInvoice.get("orgid")));
        // The left value says whether one failure stops the rest of the batch; the right value is
        // the sort field after setOrderBy maps it.
        summerPair = setOrderBy(vehicleField, summerPair);

        // Invoices already in the ok status are left out, so a redelivered message retries only
        // the remainder, sorted ascending by the chosen field.
        DynamicObject[] vehicleInvoices = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", String.join(",", vehicleField),
                new QFilter("orderno", "in", orderNoList.toArray())
                        .and("issuestatus", "!=", IssueStatusEnum.ok.getCode()).toArray(),
                MessageFormat.format("{0} asc", summerPair.getRight()));

        if (vehicleInvoices.length == 0) {
            messageAcker.discard(messageId);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.error("IssueVehicleInvoiceServiceImpl 未查询到非开票成功的数据：orderno--：" + orderList);
            }
            return;
        }
        // The lock key comes from the first invoice only, so every invoice in one message is
        // locked under that seller tax number and jqbh.
        String lockKey = IssueInvoiceMqHelper.getIssueInvoiceLockKey(vehicleInvoices[0].getString("salertaxno"), vehicleInvoices[0].getString("jqbh"));
        // Set before deny so that the finally block does not also ack a denied message.
        boolean isDenied = false;
        // Holds invoices that returned success or submitted in this run, so the outer catch does
        // not overwrite their status.
        List<DynamicObject> issuedInvoiceList = new ArrayList<>(vehicleInvoices.length);
        try (DLock dLock = DLock.create(lockKey)) {
            // Waits up to 1000 ms for the lock before giving up.
            boolean isGetLock = dLock.tryLock(1000L);
            if (!isGetLock) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("没有获取到锁，拒绝消息" + orderList);
                }
                isDenied = true;
                messageAcker.deny(messageId);
                // The return still runs the finally block, where isDenied suppresses the ack.
                return;
            }

            List<DynamicObject> issueErrorInvoiceList = Lists.newArrayListWithCapacity(vehicleInvoices.length);
            DynamicObject vehicleInvoice = null;
            for (int i = 0; i < vehicleInvoices.length; i++) {
                vehicleInvoice = vehicleInvoices[i];

                // Example: with the flag true and sorted invoices A, B and C, if A fails then B
                // and C are marked failed with the batch-stopped message and are never sent. With
                // the flag false, each invoice is tried on its own.
                if (summerPair.getLeft() && issueErrorInvoiceList.size() > 0) {
                    updateInvoiceError(issueErrorInvoiceList, vehicleInvoice, ResManager.loadKDString("批量处理已终止，前置发票开票失败导致当前开票失败。", "IssueVehicleInvoiceServiceImpl_2", "imc-sim-formplugin", new Object[0]));
                    continue;
                }

                // The underway status is saved before validation and the service call, so the row
                // shows in-progress while issuing runs.
                vehicleInvoice.set("issuestatus", IssueStatusEnum.underway.getCode());
                ImcSaveServiceHelper.update(vehicleInvoice);

                try {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("SimConsumer-开始进行开票orderno" + vehicleInvoice.getString("orderno"));
                    }
                    try {
                        VehicleInvoiceValidator.checkVehicleInvoice(vehicleInvoice, false);
                    } catch (MsgException msgEx) {
                        LOGGER.info("SimConsumer校验失败 " + msgEx.getErrorMsg());
                        updateInvoiceError(issueErrorInvoiceList, vehicleInvoice, msgEx.getErrorMsg());
                        // Skips issuing for this invoice; its failed status is saved in the batch
                        // update after the loop.
                        continue;
                    }

                    VehicleInvoiceIssueResponseDTO response = issueAllVehicleInvoice(vehicleInvoice);
                    // The response handler is applied whatever the outcome. Codes other than
                    // success or submitted put the invoice in the error list without
                    // updateInvoiceError, so its status and result are whatever the handler set.
                    IssueInvoiceService.handleVehicleInvoiceIssueResponse(response, vehicleInvoice);
                    if (!(ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) || ErrorType.SUBMITED.getCode().equals(response.getErrorCode()))) {
                        issueErrorInvoiceList.add(vehicleInvoice);
                    } else {
                        issuedInvoiceList.add(vehicleInvoice);
                    }
                } catch (Exception ex) {
                    LOGGER.error("SimConsumer Exception：" + ex.getMessage(), ex);
                    // An exception while issuing fails only this invoice, and the loop goes on to
                    // the next.
                    updateInvoiceError(issueErrorInvoiceList, vehicleInvoice, ex.getMessage());
                }
            }

            // Only failed invoices are saved here, in a single update.
            if (issueErrorInvoiceList.size() > 0) {
                ImcSaveServiceHelper.update(issueErrorInvoiceList);
            }
        } catch (Exception issueError) {
            // Any exception that escapes the loop marks every loaded invoice failed, except
            // ones already issued in this run. The message is cut to 200, while per-invoice errors
            // are cut to 160.
            LOGGER.error("SimConsumer 开票异常", issueError);
            for (DynamicObject data : vehicleInvoices) {
                if (issuedInvoiceList.contains(data)) {
                    continue;
                }
                data.set("issuestatus", IssueStatusEnum.getCode(ResManager.loadKDString("开票失败", "IssueVehicleInvoiceServiceImpl_7", "imc-sim-formplugin", new Object[0])));
                data.set("result", GBKUtils.cutGBKString(issueError.getMessage(), 200));
            }
            ImcSaveServiceHelper.update(vehicleInvoices);
        } finally {
            // The message is acked on every path except after deny, including after failures.
            if (!isDenied) {
                messageAcker.ack(messageId);
            }
        }
    }

    /**
     * Example: "batchbelong" becomes "batchno" and "splitorder" becomes "billno". Any other field
     * not among the loaded vehicle fields also becomes "billno", and a loaded field is kept as is.
     * The stop flag passes through unchanged.
     */
    private Pair<Boolean, String> setOrderBy(List<String> vehicleField, Pair<Boolean, String> summerPair) {
        String orderBy = summerPair.getValue();
        switch (summerPair.getRight()) {
            case "batchbelong":
                orderBy = "batchno";
                break;
            case "splitorder":
                orderBy = "billno";
                break;
            default:
                if (!vehicleField.contains(summerPair.getRight())) {
                    orderBy = "billno";
                }
                break;
        }
        return Pair.of(summerPair.getLeft(), orderBy);
    }

    /**
     * Marks the invoice failed and cuts the message to 160 with GBKUtils. It only adds the invoice
     * to the list, so the caller's batch update persists it.
     */
    private void updateInvoiceError(List<DynamicObject> issueErrorInvoiceList, DynamicObject vehicleInvoice, String errMsg) {
        vehicleInvoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        vehicleInvoice.set("result", GBKUtils.cutGBKString(errMsg, 160));
        issueErrorInvoiceList.add(vehicleInvoice);
    }

    /**
     * 机动车开票统一方法
     */
    public static VehicleInvoiceIssueResponseDTO issueAllVehicleInvoice(DynamicObject vehicleInvoice) {
        VehicleInvoiceIssueResponseDTO responseDTO;
        String invoiceType = vehicleInvoice.getString("invoicetype");
        // Fully electronic vehicle invoices and used-car invoices take the electronic path, and
        // the message response is wrapped into the DTO shape.
        if (InvoiceUtils.isAllEVehicleInv(invoiceType)
                || InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            MsgResponse msgResponse = IssueInvoiceService.doIssueEleVehicleInvoice(vehicleInvoice);
            responseDTO = IssueInvoiceService.wrapMsgResponse(msgResponse);
        } else {
            // Every other type is overwritten with the paper vehicle invoice code on the object
            // itself, so a later save stores that code.
            vehicleInvoice.set("invoicetype", InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
            ComponentResponse<VehicleInvoiceIssueResponseDTO> invoiceResponse = IssueInvoiceService.doIssueVehicleInvoice(vehicleInvoice);
            responseDTO = invoiceResponse.getResponse();
            // The component's error code and description are copied onto its DTO, so the caller
            // checks one errorCode field for both paths.
            responseDTO.setErrorCode(invoiceResponse.getErrcode());
            responseDTO.setDescription(invoiceResponse.getDescription());
        }
        return responseDTO;
    }
}
