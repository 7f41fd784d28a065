/*
 * Shared helpers for import plugins of original bills: filling goods fields of an imported detail
 * row from goods records, checking that the goods fields are present, reading the organization's
 * import switch, and downloading the import Excel template. fillInGoodsInfo relies on
 * filterGoodsInfoByTaxRate to pick one goods record from the candidates found by code or by name.
 * downloadTemplate either serves a custom template or rewrites the header row of the bundled
 * template from its JSON field list.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvItemSettingConstant;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.plugin.AbstractImportPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public abstract class AbstractOriginalBillImportPlugin extends AbstractImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(AbstractOriginalBillImportPlugin.class);

    protected void fillInGoodsInfo(Map<String, Object> map, Map<String, List<DynamicObject>> goodsNameMap,
                                   Map<String, List<DynamicObject>> goodsCodeMap, boolean completion, boolean isCompletionPolicylogo) {
        String goodsCode = (String) map.get("spbm");
        String goodsName = (String) map.get("goodsname");

        // Lookup by goods code wins; only when the code map has no entry for "spbm" is the name
        // map tried.
        List<DynamicObject> objs = goodsCodeMap.get(goodsCode) == null ? goodsNameMap.get(goodsName) : goodsCodeMap.get(goodsCode);
        DynamicObject obj = filterGoodsInfoByTaxRate(objs, map);
        if (obj == null) {
            return;
        }
		// The tax rate is taken from the chosen record in both modes, before the completion flag
		// is checked.
		fillInMapValue(map, "taxrate", obj.getString("taxrate"));

        String rowType = (String) map.get("rowtype");
        // Only rows whose rowtype is "2" or "3" get specification and unit from the goods record.
        boolean isNormal = "2".equals(rowType) || "3".equals(rowType);

		if (completion) {
			fillInMapValue(map, "goodsname", obj.getString("name"));
			if (isCompletionPolicylogo) {
				fillInMapValue(map, "policylogo", obj.getString("privilegeflag"));
				String policylogo = (String) map.get("policylogo");
				// The policy content is filled only when the policy logo in the map is "1" after
				// the fill above.
				if ("1".equals(policylogo)) {
					fillInMapValue(map, "policycontants", obj.getString("privilegetype"));
				}
			}
			fillInMapValue(map, "goodscode", obj.getString("taxcode.mergecode"));
			fillInMapValue(map, "goodsid", obj.get("id"));
			fillInMapValue(map, "spbm", obj.getString("number"));
			if (isNormal) {
				fillInMapValue(map, "specification", obj.getString("specifications"));
				fillInMapValue(map, "unit", obj.getString("unit"));
			}
			fillInMapValue(map, "coaltypecode", obj.getString("coaltypecode"));
		} else {
			// In this mode the goods fields are written with put, replacing whatever the row held.
			map.put("goodsname", obj.getString("name"));
			map.put("spbm", obj.getString("number"));
			map.put("goodscode", obj.getString("taxcode.mergecode"));
			map.put("goodsid", obj.get("id"));
			map.put("policylogo", obj.getString("privilegeflag"));
			map.put("policycontants", obj.getString("privilegetype"));
			if (isNormal) {
				map.put("specification", obj.getString("specifications"));
				map.put("unit", obj.getString("unit"));
			}
			map.put("coaltypecode", obj.getString("coaltypecode"));
		}

	}

	/**
	 * Picks one goods record. An empty or null list gives null, and a single record is returned
	 * without any tax-rate check. Otherwise the lowest "priority" wins, first among records with
	 * the row's tax rate and then among all records. Example: A(13%,p2), B(13%,p1), C(6%,p0) with
	 * taxrate "13%" gives B; with "9%" it gives C.
	 */
	protected DynamicObject filterGoodsInfoByTaxRate(List<DynamicObject> objs, Map<String, Object> map) {
		if (objs == null || objs.isEmpty()) {
			return null;
		}
		if (objs.size() == 1) {
			return objs.get(0);
		}
		Object taxRateObj = map.get("taxrate");
		if (StringUtils.isBlank(taxRateObj)) {
			return (DynamicObject) objs.stream().min(Comparator.comparingInt(obj -> obj.getInt("priority"))).get();
		}
		// The rates are compared as exact strings, so differently formatted equal rates do not
		// match.
		String targetTaxRate = (String) taxRateObj;
		List<DynamicObject> sameTaxRateObjs = objs.stream()
				.filter(obj -> targetTaxRate.equals(obj.getString("taxrate")))
				.collect(Collectors.toList());
		if (sameTaxRateObjs.size() > 0) {
			return (DynamicObject) sameTaxRateObjs.stream()
					.min(Comparator.comparingInt(obj -> obj.getInt("priority")))
					.get();
		}
		return (DynamicObject) objs.stream()
				.min(Comparator.comparingInt(obj -> obj.getInt("priority")))
				.get();
	}

	protected boolean checkGoodsInfo(Map<String, Object> detail) {
		// True only when none of spbm, goodsname, goodscode and taxrate is reported null by
		// checkMapValueNull.
		return !this.checkMapValueNull(detail, "spbm")
				&& !this.checkMapValueNull(detail, "goodsname")
				&& !this.checkMapValueNull(detail, "goodscode")
				&& !this.checkMapValueNull(detail, "taxrate");
	}

	/**
	 * 校验机构货物编码设置中原始单据导入的开关是否打开
	 */
	protected boolean getGoodsInfoSwitch(long orgId) {
		// A missing config or a missing key gives false, because String.valueOf(null) is "null"
		// and only "true" in any letter case parses as true.
		Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(orgId);
		return null != invItemConfig && Boolean
				.parseBoolean(String.valueOf(invItemConfig.get(InvItemSettingConstant.BusTypeEnum.ORIGINAL_BILL_IMPORT.getValue())));
	}

	/**
	 * 下载模板
	 *  @param templateDir 文件夹名称
	 * @param templateName excel模板文件名称
	 * @param templateJsonName json模板文件名称
	 */
	protected void downloadTemplate(String templateDir, String templateName, String templateJsonName) {
		// 存在自定义模板时直接下载，否则按json模板替换excel模板的表头后导出
		String path = ExcelHelper.getCustomTemplate(templateDir, templateJsonName);
		if (StringUtils.isNotBlank(path)) {
			ExcelHelper.downloadTemplate(this, path);
		} else {
			// A missing template resource throws here, but the catch below rewraps it with the
			// same "download failed" message.
			try (InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(templateDir + '/' + templateName)){
				if (inStream == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("下载失败：%s",
							"AbstractOriginalBillImportPlugin_4", "imc-sim-formplugin",new Object[0]), ""));
				}
				try (Workbook workbook =  WorkbookFactory.create(inStream)) {
					// The header text lives in the second row of the first sheet.
					Row titleRow = workbook.getSheetAt(0).getRow(1);

					// 读json，获取字段的顺序和对应的字段名和flag和needreplace
					List<FileField> fileFieldList = ExcelHelper.readTemplate(templateDir, templateJsonName);
					ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");

					// 按列顺序索引字段
					Map<String, FileField> fieldMap = fileFieldList.stream().collect(Collectors.toMap(FileField::getFieldOrder, v -> v));
					for (int i = 0; i <= titleRow.getLastCellNum(); i++) {
						// The 1-based column index is converted by excelColIndexToStr and matched
						// against each field's order value.
						String colIndex = ExcelHelper.excelColIndexToStr(i + 1);
						FileField fileField = fieldMap.get(colIndex);
						// Only fields flagged as needing a new name have their header cell
						// overwritten.
						if (fileField != null && fileField.getNeedReplaceName()) {
							Cell cell = titleRow.getCell(i);
							cell.setCellValue(fileField.getFieldName());
						}
					}
					ByteArrayInputStream bais = null;
					try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()){
						workbook.write(byteArrayOutputStream);
						bais = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
						// The rewritten workbook is held in memory, stored in the temp file cache
						// under the template name, and the returned URL is opened in the view.
						String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(templateName, bais, 5000);
						this.getView().openUrl(urls);
					} finally {
						if (bais != null) {
							try {
								// A failure to close the stream is only logged, so it does not
								// cancel a download that has already been opened.
								bais.close();
							} catch (IOException e) {
								LOGGER.error("关闭文件流失败");
							}
						}
					}
				}
			} catch (Exception ex) {
				// Every failure, including I/O and POI errors, is logged with its stack trace and
				// reported as a business exception with the original message.
				LOGGER.error("downloadTemplateFail:" + ex.getMessage(), ex);
				throw new KDBizException(String.format(ResManager.loadKDString("下载失败：%s",
						"AbstractOriginalBillImportPlugin_4", "imc-sim-formplugin",new Object[0]), ex.getMessage()));
			}
		}
	}

}
