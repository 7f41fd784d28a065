/*
 * Helps match imported detail rows, which are maps keyed by field name, to invoicing items in
 * bdm_goods_info. intiQuerySet gathers trimmed, non-blank codes, names and material types from all
 * details so a caller can run bulk queries. matchGoodsInfoJournal marks a detail that found no
 * match. setGoodsInfoByInstitute fills a missing goodscode from an item with the same name and
 * records it in a name cache owned by the caller. The two parameter readers expose
 * per-organisation switches, and gerOriNum reverses a quantity ratio.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;

/**
 * 物料到开票项：导入明细按物料编码/名称匹配开票项、补全发票要素、按名称赋税收分类编码
 */
public class MaterialToGoodsInfoHelp {

    private static final Log LOGGER = LogFactory.getLog(MaterialToGoodsInfoHelp.class);

    private MaterialToGoodsInfoHelp() {
    }

    /** 组织是否开启“物料发票要素自动补全”（参数 materialcompletion） */
    public static boolean getCompletion(long orgId) {
        return SystemParameterHelper.getBdmParameterBoolean(orgId, "materialcompletion");
    }

    /** 补全时是否同时补全优惠政策（参数 completionpolicylogo） */
    public static boolean getCompletionPolicylogo(long orgId) {
        return SystemParameterHelper.getBdmParameterBoolean(orgId, "completionpolicylogo");
    }

    /** 收集明细的物料编码（spbm）、商品名称、物料类型，用于批量查询 */
    public static void intiQuerySet(Set<String> codeSet, Set<String> nameSet, Set<String> materialTypeSet, List<Map<String, Object>> details) {
        // Duplicates collapse because the targets are sets; null or blank values are skipped by
        // add.
        for (Map<String, Object> detail : details) {
            add(codeSet, detail.get("spbm"));
            add(nameSet, detail.get("goodsname"));
            add(materialTypeSet, detail.get("materialtype"));
        }
    }

    private static void add(Set<String> set, Object value) {
        // Blank strings are dropped and stored values are trimmed, so " A " and "A" share one
        // entry.
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            set.add(value.toString().trim());
        }
    }

    /** 未匹配到开票项的明细：记日志并在明细上标记 */
    public static void matchGoodsInfoJournal(Map<String, Object> detail, String spbm, String goodsName) {
        LOGGER.info(String.format("明细未匹配到开票项 code:%s name:%s", spbm, goodsName));
        // The log line uses the raw code and name, which may be null; the detail is marked with
        // "0" in goodsinfomatched.
        detail.put("goodsinfomatched", "0");
    }

    /**
     * 商品税收分类编码为空时，按商品名称取已有开票项的税收分类编码，并记到按名称的缓存中
     */
    public static void setGoodsInfoByInstitute(Map<String, Object> detail, Map<String, String> checkGoodsCodeMap) {
        Object goodsName = detail.get("goodsname");
        Object code = detail.get("goodscode");
        // Returns early when the name is blank or a code is already present, so an existing
        // goodscode is never overwritten.
        if (goodsName == null || StringUtils.isBlank(goodsName.toString()) || code != null && StringUtils.isNotBlank(code.toString())) {
            return;
        }
        // Looks up by equality on the trimmed name and requires a non-empty taxcode. When several
        // items match, queryOne decides which one is returned.
        DynamicObject goods = QueryServiceHelper.queryOne("bdm_goods_info", "taxcode",
                new QFilter("name", "=", goodsName.toString().trim()).and("taxcode", "!=", "").toArray());
        if (goods != null && StringUtils.isNotBlank(goods.getString("taxcode"))) {
            detail.put("goodscode", goods.getString("taxcode"));
            // The cache key is the untrimmed name, while the query above used the trimmed name.
            checkGoodsCodeMap.put(goodsName.toString(), goods.getString("taxcode"));
        }
    }

    /** 下推数量 = 原始数量 × 数量比例，反算原始数量；比例为空或 0 时即为当前数量 */
    public static BigDecimal gerOriNum(BigDecimal modelNumRate, BigDecimal num) {
        if (num == null) {
            return BigDecimal.ZERO;
        }
        if (modelNumRate == null || modelNumRate.signum() == 0) {
            return num;
        }
        // Example: num 10 and rate 4 give 2.5. Num 1 and rate 3 give 0.3333333333, because the
        // scale is 10 with HALF_UP, and stripTrailingZeros then drops any trailing zeros.
        return num.divide(modelNumRate, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
