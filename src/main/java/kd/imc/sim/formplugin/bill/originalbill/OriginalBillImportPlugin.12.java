package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.invoice.ReductionTaxTypeEnum;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.cache.InvoiceTitleCacheHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

/**
 * Plugin that imports original bills from Excel.
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

	/**
	 * Maps Excel display text in one imported row to stored codes, in place. Unknown or blank text
	 * falls back to a default: invoice type ALL_E_SPECIAL, hsbz "1", buyer property "0", row type
	 * "2", policy logo "". Special type and reduction tax type get no fallback.
	 */
	private void convertExcelDataToDbData(Map<String, Object> map) {
		String invoiceType = (String) map.get("invoicetype");
		invoiceType = InvoiceType.getCodeByDesc(invoiceType);
		map.put("invoicetype", StringUtils.isNotBlank(invoiceType) ? invoiceType : InvoiceType.ALL_E_SPECIAL.getTypeCode());
		String hsbz = (String) map.get("hsbz");
		hsbz = (String) InvoiceConstant.HSBZ_MAP.get(hsbz);
		map.put("hsbz", StringUtils.isNotBlank(hsbz) ? hsbz : "1");
		String buyerProperty = (String) map.get("buyerproperty");
		buyerProperty = (String) InvoiceConstant.BUYER_PROPERTY_MAP.get(buyerProperty);
		map.put("buyerproperty", StringUtils.isNotBlank(buyerProperty) ? buyerProperty : "0");
		// The default applies only when the key is absent; a key present with a null value still
		// ends up as row type "2" through the fallback below.
		String rowType = (String) map.getOrDefault("rowtype", "普通商品行");
		rowType = (String) InvoiceConstant.ROWTYPE_MAP.get(rowType);
		map.put("rowtype", StringUtils.isNotBlank(rowType) ? rowType : "2");
		String taxpremark = (String) map.get("policylogo");
		taxpremark = (String) InvoiceConstant.TAXPREMARK_MAP.get(taxpremark);
		map.put("policylogo", StringUtils.isNotBlank(taxpremark) ? taxpremark : "");
		String taxRate = (String) map.get("taxrate");
		if (StringUtils.isNotBlank(taxRate)) {
			map.put("taxrate", TaxRateUtil.convertTaxRate(taxRate));
		}
		// The local keeps the cell's original text even after the map entry is cleared, so a
		// non-numeric, non-blank discount amount blocks the derived discount below.
		String discountAmount = (String) map.get("discountamount");
		if (!BigDecimalUtil.isNumber(discountAmount)) {
			map.put("discountamount", "");
		}
		String discountRate = (String) map.get("discountrate");
		if (StringUtils.isNotBlank(discountRate)) {
			if (BigDecimalUtil.isNumber(discountRate)) {
				discountRate = TaxRateUtil.convertTaxRate(discountRate);
			} else {
				discountRate = "";
			}
			map.put("discountrate", discountRate);
		}
		String amount = (String) map.get("amount");
		// A discount amount is derived only when none was entered, the rate survived the numeric
		// check, and an amount exists. A non-numeric amount makes new BigDecimal throw
		// NumberFormatException.
		if (StringUtils.isBlank(discountAmount) && StringUtils.isNotBlank(discountRate) && StringUtils.isNotBlank(amount)) {
			discountAmount = new BigDecimal(amount).multiply(new BigDecimal(discountRate)).toString();
			// If the converted rate is 0.1, amount 100 gives 10.0, stored as -10.0. Amount -100
			// gives -10.0, and a zero amount gives 0.0; neither is negated.
			if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) > 0) {
				discountAmount = new BigDecimal(discountAmount).negate().toString();//如果金额为正数，那么折扣金额为负数
			}
			map.put("discountamount", discountAmount);
		}
		String deduction = (String) map.get("deduction");
		if (StringUtils.isNotBlank(deduction)) {
			if (BigDecimalUtil.isNumber(deduction)) {
				map.put("deduction", BigDecimalUtil.transToPoint(deduction));
			} else {
				map.put("deduction", "");
			}
		}
		map.put("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByExcelDescription((String) map.get("specialtype")));
		if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
			map.put("taxationstyle", "0");// 非全电发票强制把差额字段设为0
		} else {
			String taxedType = (String) map.getOrDefault("taxationstyle", "0");
			taxedType = (String) InvoiceConstant.TAXEDTYPE_MAP.get(taxedType);
			map.put("taxationstyle", StringUtils.isNotBlank(taxedType) ? taxedType : "0");
		}
		// 设置煤炭信息
		String coalTypeCode = (String) map.get("coaltypecode");
		if (StringUtils.isNotBlank(coalTypeCode)) {
			map.put("coaltypecode", CoalTypeCodeEnum.getCodeByDesc(coalTypeCode));
		}
		String reductionTaxType = (String) map.get("reductiontaxtype");
		map.put("reductiontaxtype", ReductionTaxTypeEnum.getCodeByDesc(reductionTaxType));
		String agencytaxrefundflag = (String) map.get("agencytaxrefundflag");
		// Only the exact text "是" gives "1"; anything else, including blank, gives "0".
		map.put("agencytaxrefundflag", StringUtils.isNotBlank(agencytaxrefundflag) && "是".equals(agencytaxrefundflag) ? "1" : "0");
	}


	protected void downloadTemplate() {
		this.downloadTemplate("excel_templates", "开票申请单导入模板.xlsx", "originalBill.json");
	}

    /**
     * Resolves each row's orgcode to an org id with one query for all codes. Rows without a code
     * get the current request org. A code with no matching org number leaves orgid null.
     */
    private void fillOrgInfo(List<Map<String, Object>> list) {
        Set<String> orgCodeSet = new HashSet<>(1);

        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);

            if (StringUtils.isNotBlank(map.get("orgcode"))) {
                orgCodeSet.add(map.get("orgcode") + "");
            }
        }

        Map<Object, DynamicObject> receiverObj = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id,number", new QFilter("number", "in", orgCodeSet).toArray());
        Map<String, Long> orgMap = new HashMap<>(1);

        for (DynamicObject org : receiverObj.values()) {
            orgMap.put(org.getString("number"), org.getLong("id"));
        }


        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);

            if (StringUtils.isNotBlank(map.get("orgcode"))) {
                map.put("orgid", orgMap.get(map.get("orgcode")));
            } else {
                map.put("orgid", RequestContext.get().getOrgId());
            }
        }
    }

	/**
	 * 把附加行第一行中填写的煤炭品质信息填充到原始单中
	 *
	 * @param originalBill  原始单数据
	 * @param extraBillList 附加行数据
	 */
	private void fillInAlleCoalQuality(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
		// The list must be non-empty; get(0) throws otherwise. Only the first extra row's values
		// are used.
		originalBill.put("coalheat", extraBillList.get(0).get("coalheat"));
		originalBill.put("totalsulfurindry", extraBillList.get(0).get("totalsulfurindry"));
		originalBill.put("dryashfreevolatilematter", extraBillList.get(0).get("dryashfreevolatilematter"));
	}

	/**
	 * 校验煤炭品质信息各字段长度不超过10个字符
	 *
	 * @return 校验是否通过
	 */
	private boolean checkAllEleCoalQuality(Map<String, String> errMap, Map<String, Object> originalBill,
			DynamicObject bill, Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
		// Runs only when a coal type code is set. All three fields are checked so every
		// over-length cell is reported, not just the first. Exactly 10 characters passes.
		boolean checkFlag = true;
		if (StringUtils.isNotEmpty((String) originalBill.get("coaltypecode"))) {
			Row row = (Row) originalBill.get("extra_row");
			if (StringUtils.isNotEmpty((String) originalBill.get("coalheat"))
					&& ((String) originalBill.get("coalheat")).length() > 10) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("coalheat"),
						ResManager.loadKDString("煤炭品质信息每千克煤炭发热量(千卡)字符长度应小于等于10个字符。",
								"OriginalBillImportPlugin_318", "imc-sim-formplugin", new Object[] {}),
						errMap);
			}
			if (StringUtils.isNotEmpty((String) originalBill.get("totalsulfurindry"))
					&& ((String) originalBill.get("totalsulfurindry")).length() > 10) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("totalsulfurindry"),
						ResManager.loadKDString("煤炭品质信息干基全硫(%)字符长度应小于等于10个字符。",
								"OriginalBillImportPlugin_319", "imc-sim-formplugin", new Object[] {}),
						errMap);
			}
			if (StringUtils.isNotEmpty((String) originalBill.get("dryashfreevolatilematter"))
					&& ((String) originalBill.get("dryashfreevolatilematter")).length() > 10) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("dryashfreevolatilematter"),
						ResManager.loadKDString("煤炭品质信息干燥无灰基挥发分(%)字符长度应小于等于10个字符。",
								"OriginalBillImportPlugin_320", "imc-sim-formplugin", new Object[] {}),
						errMap);
			}
		}
		return checkFlag;
	}

    /**
     * 根据组织和购方名称，获取购方抬头信息，并且存入orgBueryAddrMap
     * 
     * @param orgBueryAddrMap 组织购方的地址缓存
     * @param orgId           组织
     * @param buyerName       购方名称
     * @return 缓存的当前组织的购方信息 。
     */
    private Map<String, DynamicObject> getBueryAddrMap(final Map<Long, Map<String, DynamicObject>> orgBueryAddrMap,
            final long orgId, final String buyerName) {
        // A fresh map is returned, and is never cached, when the title setting is missing or
        // incomplete.
        Map<String, DynamicObject> bueryAddrMap = new HashMap<String, DynamicObject>(4);

        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(orgId);
        if (null == invTitleSetting || !invTitleSetting.getBoolean("iscomplete")) {
            return bueryAddrMap;
        }
        if (orgBueryAddrMap.containsKey(orgId)) {
            bueryAddrMap = orgBueryAddrMap.get(orgId);
        }

        // containsKey, not a null check, so a buyer with no title is cached as null and is not
        // looked up again.
        if (!bueryAddrMap.containsKey(buyerName)) {
            bueryAddrMap.put(buyerName, InvoiceTitleCacheHelper.getInvoiceTitleByBuyerName(orgId, buyerName));
            // Stores the same map instance that is returned, so callers and the pool share later
            // additions.
            orgBueryAddrMap.put(orgId, bueryAddrMap);// 把当前组织的购方信息放入缓存池
        }
        return bueryAddrMap;
    }

}
