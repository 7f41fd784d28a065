/*
 * Refreshes a chosen set of red confirmation bills by fetching each bill's current details
 * remotely and saving them back in update-only mode. The bills are loaded by the ids in the task
 * request. Each bill's details come from one of two remote paths, chosen once by the channel of
 * the organisation's seller tax number. Fetched details are then handed to RedConfirmBillHelper in
 * batches. Fetch and save failures are tallied together into a map with "success" and "errMsg",
 * which is fed back as the task's custom data.
 */
package kd.imc.sim.schedule.redconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.common.dto.redconfirm.UpdateChooseRedConfirmRequest;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.schedule.AbstractJobTask;

/**
 * 更新红字确认单定时任务
 * 
 */
public class UpdateChooseRedConfirmTask extends AbstractJobTask {
	 /**
	  * Records a warning for each bill whose fetch fails and an error for each batch whose save
	  * fails.
	  */
	 private static final Log LOGGER = LogFactory.getLog(UpdateChooseRedConfirmTask.class);

	/**
	 * The request arrives as a loosely typed value under "request" and is converted into
	 * UpdateChooseRedConfirmRequest through a JSON round trip.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		//1.获取输入参数
		UpdateChooseRedConfirmRequest request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")), UpdateChooseRedConfirmRequest.class);
		// The organisation's seller tax number picks the channel and is the caller tax number on
		// every remote call. Each bill's own salertaxno only goes into the request body.
		SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(request.getOrgId()));
		boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
		//2.拼装下载参数
		List<Long> ids = request.getIds();
		// Only the three fields that the detail request needs are loaded.
		String prop = String.join(",", "govuuid", "number", "salertaxno");
		// Ids with no matching bill return no row, so count below is the number of bills found,
		// not the number of ids requested.
		DynamicObject[] simRedConfirmBillGovDys = BusinessDataServiceHelper.load("sim_red_confirm_bill", prop, new QFilter("id", "in", ids.toArray()).toArray());
		// One request object is reused for every bill; its three bill fields are overwritten
		// before each call.
		AllEleRedConfirmItemDownLoadRequestDTO itemDownLoadRequestDTO = new AllEleRedConfirmItemDownLoadRequestDTO();
		//调用数电查询红字确认单详情接口
		itemDownLoadRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
		List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>();
		int count = simRedConfirmBillGovDys.length;
		int fail = 0;
		//创建下载类对象调用方法
		RedConfirmBillDownloadTask redConfirmBillDownloadTask = new RedConfirmBillDownloadTask();
		this.feedbackProgress(0, ResManager.loadKDString("\u5f00\u59cb\u66f4\u65b0\u6307\u5b9a\u7ea2\u5b57\u786e\u8ba4\u5355\u3002", "UpdateChooseRedConfirmTask_0", "imc-sim-formplugin", new Object[0]), null);
		// With no bills loaded the loop never runs, so the percentage below never divides by zero.
		for (int i = 0; i < count; i++) {
			DynamicObject dy = simRedConfirmBillGovDys[i];
			itemDownLoadRequestDTO.setGovRedConfirmBillUuid(dy.getString("govuuid"));
			itemDownLoadRequestDTO.setRedConfirmBillNo(dy.getString("number"));
			itemDownLoadRequestDTO.setSalerTaxNo(dy.getString("salertaxno"));
			String desc = String.format(ResManager.loadKDString("\u6b63\u5728\u66f4\u65b0\u7b2c%1$s\u6761\uff0c\u5171%2$s\u6761\u3002", "UpdateChooseRedConfirmTask_1", "imc-sim-formplugin", new Object[0]), i + 1, count);
			// Progress is reported before each call, so it never reaches 100 here; with 4 bills it
			// reads 0, 25, 50 and 75.
			this.feedbackProgress(i * 100 / count, desc, null);
			AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> response;

			if (isLqpt) {
				response = redConfirmBillDownloadTask.downloadRedConfirmDetailFromLq(saleInfo.getSaleTaxNo(), itemDownLoadRequestDTO);
			}else{
				response = AllEleServiceHelper.doPost(saleInfo.getSaleTaxNo(), itemDownLoadRequestDTO, AllEleRedConfirmDownLoadResponseDTO.class);
			}

			// A null or unsuccessful response is logged by bill number and counted as failed, and
			// that bill is left out of the save.
			if (response == null || !response.getSuccess()) {
				LOGGER.warn(String.format("\u66f4\u65b0\u7ea2\u5b57\u786e\u8ba4\u5355\u5931\u8d25\uff0c\u7f16\u53f7[%s]", dy.getString("number")));
				fail++;
			} else {
				responseLists.add(response.getData());
			}
		}

		Map<String, Object> result = new HashMap<>();
		// Three outcomes follow: some details fetched, every fetch failed, or no bills to fetch at
		// all.
		if (!CollectionUtils.isEmpty(responseLists)) {
			AllEleRedConfirmDownLoadRequestDTO requestDTO = new AllEleRedConfirmDownLoadRequestDTO();
			requestDTO.setOrgId(request.getOrgId());
			requestDTO.setSalerTaxNo(saleInfo.getSaleTaxNo());
			// Update-only mode is passed to the helper for every batch.
			requestDTO.setOnlyUpdate(true);//只更新

			// The batch size comes from configuration key updateChooseRedConfirm/batchSize and
			// defaults to 1000 when unset.
			String batchSize = ImcConfigUtil.getValue("updateChooseRedConfirm","batchSize");
			if (StringUtils.isEmpty(batchSize)) {
				batchSize = "1000";
			}
			int size = Integer.parseInt(batchSize);
			int success = 0;
			int errorNum = 0;
			String errMsg = null;
			int total = responseLists.size();
			RedConfirmBillHelper helper = new RedConfirmBillHelper();

			// With 2500 details and a size of 1000, the batches cover ranges 0–1000, 1000–2000 and
			// 2000–2500.
			for (int i = 0; i < total; i += size) {
				List<AllEleRedConfirmDownLoadResponseDTO> batch = responseLists.subList(i, Math.min(i + size, total));
				try {
					helper.download(requestDTO, batch);
					success += batch.size();
				} catch (KDBizException e) {
					LOGGER.error(e.getMessage(), e);
					errorNum+=batch.size();
					if(errMsg == null){
						errMsg = e.getMessage();
					}
				}
			}
			// Fetch failures are added so the reported failure count covers both stages.
			errorNum += fail;
			// A single saved batch is enough to report success, even with partial failures; for
			// example, 1000 saved and 3 failed gives the counted message followed by the first
			// error text.
			if(success>0){
				result.put("success", Boolean.TRUE);
				errMsg = errMsg == null ? "" : errMsg;
				if(errorNum > 0){
					errMsg = String.format(ResManager.loadKDString("\u66f4\u65b0\u5b8c\u6210\uff1a\u6210\u529f%1$s\u6761\uff0c\u5931\u8d25%2$s\u6761\u3002", "UpdateChooseRedConfirmTask_347", "imc-sim-formplugin", new Object[0]),success,errorNum) + errMsg;
				}else{
					errMsg = String.format(ResManager.loadKDString("\u66f4\u65b0\u6210\u529f\uff1a%s\u6761\u3002", "UpdateChooseRedConfirmTask_2", "imc-sim-formplugin", new Object[0]),success)  + errMsg;
				}
				result.put("errMsg", errMsg);
			}else{
				result.put("success", Boolean.FALSE);
				errMsg = errMsg == null ? "" : errMsg;
				errMsg = String.format(ResManager.loadKDString("\u66f4\u65b0\u5931\u8d25\uff1a\u5931\u8d25%s\u6761\u3002", "UpdateChooseRedConfirmTask_512", "imc-sim-formplugin", new Object[0]),errorNum) + errMsg;
				result.put("errMsg", errMsg);
			}
		}else if (fail > 0){
			result.put("success", Boolean.FALSE);
			String fl = String.format(ResManager.loadKDString("\u66f4\u65b0\u5931\u8d25\uff1a\u5931\u8d25%s\u6761\u3002", "UpdateChooseRedConfirmTask_512", "imc-sim-formplugin", new Object[0]), fail);
			result.put("errMsg", fl);
		}else {
			result.put("success", Boolean.TRUE);
			result.put("errMsg", ResManager.loadKDString("\u65e0\u53ef\u66f4\u65b0\u7684\u7ea2\u5b57\u786e\u8ba4\u5355\u3002", "UpdateChooseRedConfirmTask_3", "imc-sim-formplugin", new Object[0]));
		}
		// The click handler reads "success" and "errMsg" from this map.
		this.feedbackCustomdata(result);
	}

}
