/*
 * Starts negative bill matching for one organization at a time by holding a distributed lock keyed
 * by the org id. Under a new transaction it splits the requested bills into those already linked
 * to a match bill and those still unmatched. Unmatched ids get batch-process records. Linked match
 * bills get match records and are reset with the request's rules. An asynchronous
 * BillAsyncNegativeProcessTask job is then dispatched to do the actual matching.
 */
package kd.imc.sim.formplugin.bill.matchbill.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.formplugin.bill.service.BillBatchProcessService;
import kd.imc.sim.schedule.bill.BillAsyncNegativeProcessTask;

/**
 * 负数开票单据匹配服务
 */
public class NegativeBillMatchService {

	private static final Log LOGGER = LogFactory.getLog(NegativeBillMatchService.class);

	/**
	 * 开始匹配
	 *
	 */
	public void beginMatch(MatchRequest request) {

		// The key joins the org id with the class name, so two runs for the same organization
		// contend for the lock while runs for different organizations do not.
		DLock lock = DLock.create(
				request.getOrgId() + NegativeBillMatchService.class.getName(),
				"matchInvoice");
		try {
			// The lock is tried for a short time only; if another run holds it, the caller gets an
			// error naming the organization rather than waiting.
			if (!lock.tryLock(1000)) {
				throw new KDBizException(
						String.format(ResManager.loadKDString(
										"组织%s正在匹配蓝票，请匹配完成后再进行操作。",
										"NegativeBillMatchTask_2", "imc-sim-formplugin", new Object[0]),
								request.getOrgId()));
			}

			// 执行匹配
			billMatchInvoice(request);

		} finally {
			if (lock != null) {
				// The lock is released in finally, so a failed match does not leave the
				// organization locked.
				lock.close();
			}
		}
	}

	/**
	 * 为待匹配的负数开票申请单创建批量处理记录，
	 * 已有关联蓝票的单据创建匹配处理记录并更新匹配单，
	 * 并调度异步任务，异步处理负数开票申请单与蓝票的匹配
	 */
	@SuppressWarnings("unchecked")
	private void billMatchInvoice(MatchRequest matchRequest) {
		// The new transaction is independent of any caller's transaction, so the records commit or
		// roll back together here.
		TXHandle tx = TX.requiresNew();

		try {
			// 待匹配的负数开票单据id集合
			List<Long> billIds = matchRequest.getPks();

			// 查询单据已匹配的关联关系
			DynamicObjectCollection billRelations = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation",
					String.join(",", "sbillid", "tbillid", "tbillno"),
					"sbillid",
					billIds
			);

			// 源单据id与关联关系的映射
			Map<Long, DynamicObject> relationMap = billRelations
					.stream()
					.collect(Collectors
							.toMap(k -> k.getLong("sbillid"), v -> v, (v1, v2) -> v1));

			Map<Long, String> matchBillIdMap = new HashMap<>(billIds.size());
			// Linked bills are removed from the request's own id list. For example, pks [1,2,3]
			// with bill 2 linked to match bill 50 ("B50") leaves billIds [1,3] and a map of
			// {50:"B50"}.
			for (Iterator<Long> iterator = billIds.iterator(); iterator.hasNext(); ) {
				Long billId = iterator.next();
				DynamicObject relation = relationMap.get(billId);
				// A tbillid of 0 counts as not linked, so the bill stays in the unmatched list.
				if (relation == null || relation.getLong("tbillid") == 0L) {
					continue;
				}
				// The map is keyed by match bill id, so two source bills that point to the same
				// match bill produce one entry.
				matchBillIdMap.put(relation.getLong("tbillid"), relation.getString("tbillno"));
				iterator.remove();
			}

			// 序列化的参数中不带单据id，且不自动开票
			matchRequest.setPks(null);
			matchRequest.setAutoIssue(false);
			String jsonParam = JSONObject.toJSONString(matchRequest);

			// 批量任务处理
			BillBatchProcessService processService = new BillBatchProcessService();
			// This runs even when every bill was linked and the id array is empty.
			processService.addBillBatchProcessRecord(billIds.toArray(),
					"createMatch", jsonParam);

			// 更新匹配单据的批处理状态和规则,添加处理记录
			if (!matchBillIdMap.isEmpty()) {
				List<DynamicObject> matchBillList = new ArrayList<>(matchBillIdMap.size());
				List<DynamicObject> processList = new ArrayList<>(matchBillIdMap.size());

				Set<Map.Entry<Long, String>> entries = matchBillIdMap.entrySet();
				for (Map.Entry<Long, String> entry : entries) {
					DynamicObject process = processService.createBillMatchRecord(entry.getKey(), entry.getValue(),
							jsonParam);
					processList.add(process);

					// Only id, batchstatus and the two rule ids are set, so the update below
					// touches just these fields of the existing match bill.
					DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
					matchBill.set("id", entry.getKey());
					matchBill.set("batchstatus", "0");
					matchBill.set("matchrule", matchRequest.getMatchRule());
					matchBill.set("matchconfig", matchRequest.getMatchRedConfirmRule());
					matchBillList.add(matchBill);

				}
				ImcSaveServiceHelper.batchSave(processList.toArray(new DynamicObject[0]));
				ImcSaveServiceHelper.update(matchBillList.toArray(new DynamicObject[0]));
			}
			// The async job is dispatched on every successful pass, whether or not any records
			// were added.
			processService.dispatchBatchProcessJob(BillAsyncNegativeProcessTask.class.getName());
		} catch (Exception ex) {
			// Any failure rolls back all saved records. Runtime exceptions are rethrown unchanged,
			// and checked exceptions are wrapped with their message.
			tx.markRollback();
			LOGGER.error("负数开票单据匹配失败", ex);
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new KDBizException(ex.getMessage());
		} finally {
			tx.close();
		}


	}

}
