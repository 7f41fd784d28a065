/*
 * Stores and reads the e-invoice workbench's page-cache entries: ID lists kept as JSON string
 * arrays, and single bills kept as JSON maps under a prefix plus the primary key. Writers put
 * values straight into the plugin's page cache. Readers go through
 * AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal. Cached bills are rebuilt into fresh entity
 * objects by BillProcessTabUtil.convertJsonToInvoiceOrRedInfo. A key written by putList or
 * putCacheBill must be read back with the same key or the same prefix and ID.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 数电工作台的页面缓存：所选单据（billPks）、合并后的正数单（mergebillPks、mergebill_id）、
 * 负数匹配单（matchbillPks、matchbill_id）、生成的蓝票/红票（invoiceIdPks、redInvoiceIdPks）
 */
public class AllEBillWorkbenchCacheHelper {

    /**
     * Keys shared by putList and getList, so every writer and reader of these lists must use the
     * same constant.
     */
    public static final String BILL_PKS = "billPks";
    public static final String MERGE_BILL_PKS = "mergebillPks";
    public static final String MATCH_BILL_PKS = "matchbillPks";

    public static List<String> getCacheBillIdList(AbstractFormPlugin plugin) {
        return getList(plugin, BILL_PKS);
    }

    public static List<String> getCacheMergeBillIdList(AbstractFormPlugin plugin) {
        return getList(plugin, MERGE_BILL_PKS);
    }

    public static List<String> getCacheMatchBillIdList(AbstractFormPlugin plugin) {
        return getList(plugin, MATCH_BILL_PKS);
    }

    /**
     * The key is passed in because blue and red invoice IDs use separate keys; each cached string
     * is parsed with Long.valueOf, so a non-numeric entry throws NumberFormatException.
     */
    public static List<Long> getCacheInvoiceIdList(AbstractFormPlugin plugin, String key) {
        return getList(plugin, key).stream().map(Long::valueOf).collect(Collectors.toList());
    }

    /** 缓存中的匹配单（含明细与匹配到的蓝票/确认单） */
    public static DynamicObject getCacheMatchBillById(AbstractFormPlugin plugin, long id) {
        return getCacheBill(plugin, "matchbill_", id, "sim_match_bill");
    }

    public static DynamicObject getCacheMergeBillById(AbstractFormPlugin plugin, long id) {
        return getCacheBill(plugin, "mergebill_", id, "sim_original_bill");
    }

    /**
     * The key is prefix plus ID: putCacheBill(plugin, "mergebill_", bill with PK 1001) is read
     * back by getCacheMergeBillById(plugin, 1001) from "mergebill_1001"; a blank entry yields null
     * rather than an empty object.
     */
    private static DynamicObject getCacheBill(AbstractFormPlugin plugin, String prefix, long id, String entity) {
        String json = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(plugin, prefix + id);
        if (StringUtils.isBlank(json)) {
            return null;
        }
        // A new object of the given entity is filled from the JSON, so fields missing from the
        // cache keep the entity's defaults.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        BillProcessTabUtil.convertJsonToInvoiceOrRedInfo(JSONObject.parseObject(json), bill);
        return bill;
    }

    /** 合并单拆分出的发票（拆分时缓存在 "split_" + 合并单 id），未拆分时为 null */
    public static JSONArray getCacheSplitInvoices(AbstractFormPlugin plugin, String mergeBillId) {
        String json = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(plugin, "split_" + mergeBillId);
        // Only a null entry gives null; any other stored text is parsed as a JSON array.
        return json == null ? null : JSONArray.parseArray(json);
    }

    public static void putCacheBill(AbstractFormPlugin plugin, String prefix, DynamicObject bill) {
        // The key is prefix plus primary key, matching what getCacheBill looks up; the map form
        // lets getCacheBill restore entry rows and base-data IDs.
        plugin.getPageCache().put(prefix + bill.getPkValue(), JSON.toJSONString(DynamicObjectUtil.dynamicObjectToMap(bill)));
    }

    /** 缓存的 id 数组（json）；未缓存或缓存的是 null 时为空 */
    public static List<String> getList(AbstractFormPlugin plugin, String key) {
        String json = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(plugin, key);
        // The literal text "null" is also treated as empty, so a list stored from a null value
        // reads back as an empty, modifiable list instead of failing to parse.
        if (StringUtils.isBlank(json) || "null".equals(json)) {
            return new ArrayList<>(1);
        }
        // Every element is turned into a string, so IDs stored as numbers and as strings read back
        // the same.
        return JSON.parseArray(json).stream().map(String::valueOf).collect(Collectors.toList());
    }

    public static void putList(AbstractFormPlugin plugin, String key, Collection<?> ids) {
        // Elements are stringified before serialising, so getList always sees a JSON array of
        // strings.
        plugin.getPageCache().put(key, JSON.toJSONString(ids.stream().map(String::valueOf).collect(Collectors.toList())));
    }
}
