/*
 * Refreshes red confirm bills from the e-invoice service for each organisation a scheduled task
 * covers, querying the window from the task's start time up to now. handleTask narrows the task's
 * organisations, then submits one thread-pool job per organisation and blocks on a latch until
 * every job has finished. Each job builds one query per counterparty tax number, or one unfiltered
 * query when none are configured. downloadRedConfirmBill pages through the results 50 at a time
 * and hands them to RedConfirmBillHelper in batches. A config switch can turn on chunked logging
 * of every page.
 */
package kd.imc.sim.schedule.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

public class RedConfirmBillUpdateImpl  extends AbstractRedConfirmBillHandle {
	
	private static Log LOGGER = LogFactory.getLog(RedConfirmBillUpdateImpl.class);
	

	@Override
	public boolean supportTask(DynamicObject autoTaskObj) {
		// Only tasks whose type field is "1" are handled by this implementation.
		return "1".equals(autoTaskObj.getString("type"));
	}

	@Override
	public void handleTask(DynamicObject autoTaskObj) {

		String taskNumber = autoTaskObj.getString("number");
		String timePeriod = autoTaskObj.getString("timeperiod");
		Date timeStart = getStartTime(timePeriod);
		String taskNos = autoTaskObj.getString("taxnos");
		// Splitting and dropping blank entries turns "a,,b," into ["a","b"]; an empty result means
		// no counterparty filter is applied later.
		String[] taxNoArray = taskNos.split(",");
		taxNoArray = Arrays.stream(taxNoArray).filter(StringUtils::isNotBlank).collect(Collectors.toList())
				.toArray(new String[0]);

		List<Long> orgPks = getUsedOrgs(autoTaskObj);
		LOGGER.info(String.format("taskNumber:%s,UpdateRedConfirmControlStrategyOrgs:%s",taskNumber,JSONObject.toJSONString(orgPks)));
        // The organisation list is logged before and after the parent's filtering, so the log
        // shows which organisations were dropped.
        HashSet<Long> orgSet = getLongs(orgPks);
		orgPks = filterAllEleOrgs(orgSet, autoTaskObj);

		LOGGER.info(String.format("taskNumber:%s,UpdateRedConfirmOrgs:%s",taskNumber,JSONObject.toJSONString(orgPks)));
		// The end time is captured once, so every organisation's query shares the same end date.
		Date now = new Date();
		Map<Long, SaleInfo> saleInfoMap = TaxUtils.getOrgPkSaleInfoMap(orgPks);
		// The anonymous Runnable can only capture effectively final variables, and taxNoArray was
		// reassigned above, so a final copy is taken.
		String[] finalTaxNoArray = taxNoArray;
		// One count per organisation; with an empty list the await below returns at once.
		CountDownLatch countdownlatch = new CountDownLatch(orgPks.size());
		// The caller's context is captured here and copied into each pool thread, because pool
		// threads would not otherwise carry it.
		RequestContext requestContext = RequestContext.get();
		for (Long orgPk : orgPks) {
			ThreadPoolsHelper.redConfirmUpdateThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						LOGGER.info(String.format("taskNumber:%s,enterRedConfirmBillUpdate,orgPk:%s",taskNumber,orgPk));
						RequestContext.copyAndSet(requestContext);
						updateOneOrgRedConfirm(autoTaskObj, timeStart, finalTaxNoArray, now, saleInfoMap, orgPk);
					} catch (Exception e) {
						LOGGER.error(String.format("taskNumber:%s,RedConfirmBillUpdateImpl:%s",taskNumber,e.getMessage()), e);
					}finally {
						// Counting down in finally means a failing organisation still releases the
						// latch, so await cannot hang on an exception.
						countdownlatch.countDown();
					}
				}
			});
		}
		try {
			// Blocks until every submitted organisation has finished; an interruption is only
			// logged and the method returns.
			countdownlatch.await();
		}catch (Exception e) {
			LOGGER.error(String.format("taskNumber:%s,RedConfirmBillAutoDownloadImplError:%s",taskNumber,e.getMessage()), e);
		}
	}

	/**
	 * 根据组织信息，更新一个组织的红冲信息
	 */
	private void updateOneOrgRedConfirm(DynamicObject autoTaskObj, Date timeStart, String[] taxNoArray, Date now,
			Map<Long, SaleInfo> saleInfoMap, Long orgPk) {
		SaleInfo saleInfo = saleInfoMap.get(orgPk);
		// Organisations with no SaleInfo are skipped without logging.
		if(null == saleInfo) {
			return;
		}
		try {
			// With counterparty numbers, each one gets its own paged download; two numbers mean
			// two full passes for the organisation.
			if (taxNoArray.length != 0) {
				for (String otherSideTaxNo : taxNoArray) {
					AllEleRedConfirmDownLoadRequestDTO request = getAllEleRedConfirmDownLoadRequestDTO(autoTaskObj, timeStart, now, orgPk, saleInfo, otherSideTaxNo);
					downloadRedConfirmBill(request, saleInfo);
				}
			} else {
				AllEleRedConfirmDownLoadRequestDTO request = getAllEleRedConfirmDownLoadRequestDTO(autoTaskObj, timeStart, now, orgPk, saleInfo, null);
				downloadRedConfirmBill(request, saleInfo);
			}
		} catch (Exception e) {
			LOGGER.error("RedConfirmBillUpdateImplError:" + e.getMessage(), e);
		}
	}


	private AllEleRedConfirmDownLoadRequestDTO getAllEleRedConfirmDownLoadRequestDTO(DynamicObject autoTaskObj, Date timeStart, Date now, Long orgPk, SaleInfo saleInfo, String otherSideTaxNo) {
		AllEleRedConfirmDownLoadRequestDTO request = new AllEleRedConfirmDownLoadRequestDTO();
		// Accounts on the Lqpt channel get no account on the request; all others get the e-invoice
		// account for the seller tax number.
		boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
		if(!isLqpt) {
			String account = AllEleAuthHelper.getEleAccount(saleInfo.getSaleTaxNo(), true);
			request.setAccount(account);
		}
		request.setIdentity(autoTaskObj.getString("appliertype"));
		request.setStartDate(DateUtils.format(timeStart));
		request.setEndDate(DateUtils.format(now));
		request.setOrgId(orgPk);
		request.setUpdateHead(true);
		request.setOtherSideTaxNo(otherSideTaxNo);
		request.setOtherSideName(null);
		return request;
	}


	/**
	 * 分页查询红字确认单并同步入库
	 */
	private void downloadRedConfirmBill(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
		request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
		// This page size must match the literal 50 in the total-page calculation below.
		request.setPageSize(50);
		boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
		AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();
		itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
		int pageNo = 1;
		List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>();
		// One helper instance is reused for every batch stored during this download.
		RedConfirmBillHelper updateRedConfirmService = new RedConfirmBillHelper();
		int logRedConfirmNoSeq = 0;
		try {
			do {
				request.setPage(pageNo);
				AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response;
				if (isLqpt) {
					// Lqpt-channel sellers use the helper's own head query; all others use the
					// generic list post against the seller tax number.
					response = RedConfirmBillHelper.downloadRedConfirmHeadFromLqWithErrorCode(request, saleInfo);
				}else {
					response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), request, AllEleRedConfirmDownLoadResponseDTO.class);
				}
				// A failed first page ends the download with nothing buffered.
				if (!response.getSuccess() && pageNo==1) {
					break;
				}
                // 总页数计算：让总数量 + 每页数量 - 1，相当于“向上取整”
				int totalPage = (response.getTotalElement() + 50 - 1) / 50;
				List<AllEleRedConfirmDownLoadResponseDTO> responseList = response.getData();
				addTempLog(responseList);
				// An empty page also stops paging, even if totalPage says more pages remain.
				if (CollectionUtils.isEmpty(responseList)){
					break;
				}
				responseLists.addAll(response.getData());
                // Buffering until 500 rows (ten full pages) stores in batches and clears the
                // buffer, so memory stays bounded on long result sets.
                if(responseLists.size()>= 500) {
					//同步入库
					updateRedConfirmService.download(request,responseLists);
					logRedConfirmDetail(responseLists,logRedConfirmNoSeq);
					responseLists.clear();
                }
               // For example, a totalElement of 120 gives totalPage 3, so pages 1 to 3 are fetched
               // and the loop stops once pageNo reaches 4.
               if (++pageNo > totalPage) {
					break;
				}
			} while (true);
		} catch (Exception e) {
			// An error while paging is only logged; rows already buffered are still stored below.
			LOGGER.error("loopUpdateError:" + e.getMessage(), e);
		}
        // Stores whatever is left after the last full batch, including rows fetched before an
        // exception.
        if(!responseLists.isEmpty()) {
        	//同步入库
			updateRedConfirmService.download(request,responseLists);
			logRedConfirmDetail(responseLists, logRedConfirmNoSeq);
        }
	}

	private void addTempLog(List<AllEleRedConfirmDownLoadResponseDTO> responseList) {
		// Logging runs only when the config key addTempLog under RedConfirmBillUpdateImpl equals
		// "1".
		if(!"1".equals(ImcConfigUtil.getValue("RedConfirmBillUpdateImpl","addTempLog"))){
			return;
		}
		ArrayList<AllEleRedConfirmDownLoadResponseDTO> logList = new ArrayList<>();
		for (AllEleRedConfirmDownLoadResponseDTO data : responseList){
			logList.add(data);
			// The chunk is written once it exceeds 10, so chunks hold 11 rows; a 50-row page logs
			// four chunks of 11 and a final chunk of 6.
			if (logList.size() > 10) {
				addTempLoggs(logList);
				logList.clear();
			}
		}
		if(logList.size() > 0) {
			addTempLoggs(logList);
		}
	}

	private void addTempLoggs(ArrayList<AllEleRedConfirmDownLoadResponseDTO> logList) {
		LOGGER.info(String.format("Temp10Logs:%s",JSONObject.toJSONString(logList)));
	}

}
