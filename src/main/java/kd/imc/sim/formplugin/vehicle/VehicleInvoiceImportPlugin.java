/*
 * Validates and completes vehicle invoice rows imported from a spreadsheet before handing them to
 * the batch import's normal save. When the "importtype" option is "new", or whenever a unit test
 * is running, save first runs checkData. That step logs errors for each failing row and removes it
 * from the list. fillInData then stamps each remaining row with fixed type, status and source
 * codes, the tax organization, the current org and a sequential bill number. Seller identity,
 * equipment numbers and seen code/number keys are cached per thread between calls.
 */
package kd.imc.sim.formplugin.vehicle;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.helper.VehicleImportHelper;

/**
 * 机动车电子表格式文件导入-共有逻辑
 *
 */
public class VehicleInvoiceImportPlugin extends BatchImportPlugin {

	private static Log LOGGER = LogFactory.getLog(VehicleInvoiceImportPlugin.class);
	public static final String NEW = "new";

	// 本地线程变量，需要注意对应的remove
	private ThreadLocal<VehicleInvoiceCheckDTO> checkDtoLocal = new ThreadLocal<>();


	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);

	}

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		LOGGER.info("VehicleInvoiceImportPluginStart");
		String importType;
		if (UnitTestHelper.isUnitTest()) {
			importType = NEW;
		} else {
			// Any other option value, including null, skips both checking and filling, so the rows
			// reach super.save unchanged.
			importType = (String) ctx.getOption().get("importtype");
		}
		if (NEW.equals(importType)) {
			// Checking comes first so failed rows are already removed when bill numbers are
			// assigned. Numbering therefore runs consecutively over the surviving rows only.
			checkData(rowdatas, logger);
			fillInData(rowdatas);
		}
		return super.save(rowdatas, logger);
	}

	protected boolean isForceBatch() {
		return true;
	}

	@Override
	protected int getBatchImportSize() {
		return super.getBatchImportSize();
	}

	/**
	 * 填充必录但没有的数据
	 * 
	 * @param rowdatas
	 */
	private void fillInData(List<ImportBillData> rowdatas) {
		// Bill numbers look like "200_<batch>_<seq>", with seq padded to the digit count of the
		// surviving row count. For example, 12 rows give width 2, so the third row gets
		// "200_<batch>_03".
		String batchNumber = UUID.getBatchNumber();
		String billNoHead = "200_" + batchNumber + "_";
		int size = rowdatas.size();
		int length = String.valueOf(size).length();
		int i = 1;
		long taxOrgId = 0;
		for (ImportBillData billData : rowdatas) {
			JSONObject invoice = billData.getData();
			invoice.put("invoicetype", InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
			invoice.put("issuestatus", IssueStatusEnum.ok.getCode());
			invoice.put("billsource", "3");
			invoice.put("createtime", new Date());
			invoice.put("issuesource", "2");
			invoice.put("orderno", "vehicle_" + UUID.randomUUID());
			// The tax org is looked up from the first row's seller tax number and reused for the
			// rest. checkData already rejects rows whose seller tax number differs from the org's,
			// so all rows share it. If the lookup returns 0, it is repeated on the next row.
			if (0 == taxOrgId) {
				taxOrgId = IssueInvoiceService.getTaxOrgLongValue(invoice.getString("salertaxno"));
			}
			invoice.put("taxorg", taxOrgId);
			// A blank invoice status defaults to "0"; any given value is kept.
			if (StringUtils.isBlank(invoice.getString("invoicestatus"))) {
				invoice.put("invoicestatus", "0");
			}
			invoice.put("orgid.id", RequestContext.get().getOrgId());

			String billNo = getBillNo(billNoHead, length, i);
			invoice.put("billno", billNo);
			i++;
		}
	}

	/**
	 * Left-pads i with zeros up to length digits. With length 3, i=7 gives "007" and i=10 gives
	 * "010"; if i already has length digits or more, it is appended unpadded.
	 */
	private String getBillNo(String head, int length, int i) {
		int seqLength = String.valueOf(i).length();
		String zeroPrefix = "";
		if (length > seqLength) {
			int zeroNum = length - seqLength;
			StringBuilder builder = new StringBuilder();
			for (int i1 = 0; i1 < zeroNum; i1++) {
				builder.append('0');
			}
			zeroPrefix = builder.toString();
		}
		return head + zeroPrefix + i;
	}

	/**
	 * 重载发票代码发票号码唯一性；
	 * 
	 * @param rowdatas
	 * @param logger
	 */
	private void checkData(List<ImportBillData> rowdatas, ImportLogger logger) {
		// Each row that fails any check is logged at its start index and removed through the
		// iterator, so the caller's list keeps only passing rows.
		Iterator<ImportBillData> it = rowdatas.iterator();

		// 存储当前批次所有的发票相关校验数据
		VehicleInvoiceCheckDTO totalCheckDto = new VehicleInvoiceCheckDTO();
		// The DTO is kept per import and thread, so a later batch of this import on the same
		// thread reuses the organization's tax number, name and equipment numbers, and its invoice
		// map, without reloading them. Code and number pairs are therefore checked for duplicates
		// across all batches of the import that thread has handled.
		VehicleInvoiceCheckDTO localCheckDto = checkDtoLocal.get();
		Set<String> jspEquipmentNos = new HashSet<String>();
		HashMap<String, String> invoiceMap;
		String epName;
		String epTaxNo;
		// The first call on a thread loads the org's enterprise info. It throws KDBizException,
		// failing the whole batch, if the org is not in bdm_org or has no epinfo.
		if (localCheckDto == null) {
			localCheckDto = new VehicleInvoiceCheckDTO();

			invoiceMap = new HashMap<>();
			localCheckDto.setInvoiceMap(invoiceMap);

			QFilter[] filters = new QFilter[1];
			filters[0] = new QFilter("id", "=", RequestContext.get().getOrgId());
			LOGGER.info("orgFilter:" + SerializationUtils.toJsonString(filters));
			DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", "epinfo",
					new QFilter("id", "=", Long.valueOf(RequestContext.get().getOrgId())).toArray());
			if (array.length == 0) {
				throw new KDBizException(
						ResManager.loadKDString("当前组织未引入，请前往“发票云>基础资料>企业管理>企业信息”引入组织。", "VehicleInvoiceImportPlugin_0", "imc-sim-formplugin"));
			}
			DynamicObject epInfo = array[0].getDynamicObject("epinfo");
			if (null == epInfo) {
				throw new KDBizException(ResManager.loadKDString("当前组织未添加企业信息，请请前往“发票云>基础资料>企业管理>企业信息”页面添加企业信息。",
						"VehicleInvoiceImportPlugin_1", "imc-sim-formplugin"));
			}
			epName = String.valueOf(epInfo.get("name"));
			epTaxNo = String.valueOf(epInfo.get("number"));

			VehicleImportHelper.getJspSet(epTaxNo, jspEquipmentNos);
			localCheckDto.setJspEquipmentNoSet(jspEquipmentNos);
			localCheckDto.setSalerTaxNo(epTaxNo);
			localCheckDto.setSalerName(epName);
			checkDtoLocal.set(localCheckDto);
		} else {
			VehicleInvoiceCheckDTO localData = checkDtoLocal.get();
			invoiceMap = localData.getInvoiceMap();
			epName = localData.getSalerName();
			epTaxNo = localData.getSalerTaxNo();
			jspEquipmentNos = localData.getJspEquipmentNoSet();
		}

		totalCheckDto.setJspEquipmentNoSet(jspEquipmentNos);

		while (it.hasNext()) {
			ImportBillData billData = it.next();
			// 本地校验结果
			AsyncCheckDTO checkDto = new AsyncCheckDTO(true);
			int startIndex = billData.getStartIndex();
			JSONObject invoice = billData.getData();

			String invoiceCode = invoice.getString("invoicecode");
			String invoiceNo = invoice.getString("invoiceno");
			// The key is the code followed by the number, for example "123" and "456" give
			// "123456"; a missing value contributes the text "null".
			String key = invoiceCode + invoiceNo;
			boolean keyAdded = false;
			// The first occurrence of a key wins; later rows with the same key, in this batch or
			// in earlier batches cached on the thread, fail.
			if (invoiceMap.containsKey(key)) {
				setCheckStatus(false, checkDto, totalCheckDto);
				logger.log(startIndex, ResManager.loadKDString("该“发票代码”、“发票号码”重复。", "VehicleInvoiceImportPlugin_2", "imc-sim-formplugin"));
			} else {
				invoiceMap.put(key, invoiceNo);
				keyAdded = true;
			}

			String taxNo = invoice.getString("salertaxno");
			String salerName = invoice.getString("salername");
			// equals is called on the cached org value, so a missing seller tax number or name in
			// the row fails the check rather than throwing.
			if (!epTaxNo.equals(taxNo)) {
				logger.log(startIndex, String
						.format(ResManager.loadKDString("销方税号“%1s”和当前业务单元“%2$s”不符。",
								"VehicleInvoiceImportPlugin_3", "imc-sim-formplugin"), taxNo, epTaxNo));
				setCheckStatus(false, checkDto, totalCheckDto);
			}
			if (!epName.equals(salerName)) {
				logger.log(startIndex, String
						.format(ResManager.loadKDString("销方名称“%1s”和当前业务单元“%2$s”不符。",
								"VehicleInvoiceImportPlugin_4", "imc-sim-formplugin"), salerName, epName));
				setCheckStatus(false, checkDto, totalCheckDto);
			}

			// 发票类型校验 暂不提供 二手车电子及电子
			String invoiceTypeName = invoice.getString("invoicetype");
			if (InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getDescription().equals(invoiceTypeName)
					|| InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getDescription().equals(invoiceTypeName)) {
				logger.log(startIndex, String.format(
						ResManager.loadKDString("%1$s暂不支持导入功能", "VehicleInvoiceImportPlugin_5", "imc-sim-formplugin"),
						invoiceTypeName));
				setCheckStatus(false, checkDto, totalCheckDto);
			}

			// Exceptions from the helper checks are caught per row, so one bad row is logged and
			// failed without aborting the rest of the batch.
			try {
				VehicleImportHelper.commonCheck(logger, billData, checkDto, totalCheckDto);
				VehicleImportHelper.issuedCheck(logger, billData, checkDto, totalCheckDto);
			} catch (Exception e) {
				logger.log(billData.getStartIndex(), e);
				setCheckStatus(false, checkDto, totalCheckDto);
				LOGGER.error(e.getMessage() + "单据校验失败", e);
			}
			// The key is removed only if this row added it, so a later row with the same code and
			// number can still pass. When this row was itself the duplicate, the earlier row's key
			// stays.
			if (!checkDto.isSuccess()) {
				logger.fail();
				if (keyAdded) {
					invoiceMap.remove(key);
				}
				it.remove();
			}
		}
	}

	/**
	 * Every caller passes false, so once any row fails, the batch flag stays false for the rest of
	 * the batch.
	 */
	private void setCheckStatus(boolean isSuccess, AsyncCheckDTO lineResult, VehicleInvoiceCheckDTO totalCheckDto) {
		lineResult.setSuccess(isSuccess);
		totalCheckDto.setCheckSuccess(isSuccess);
	}
}
