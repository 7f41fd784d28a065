/*
 * Fills buyer and item fields on original bills from base data. Each bill's buyer name is looked
 * up as an invoice title in the bill's org, and each item's goods name as a goods record in the
 * same org. Found values overwrite the bill's fields, or only fill blank ones when matchType is
 * "1", and a blank base-data value never overwrites. Lookups are cached per instance under the key
 * org id plus name, so repeated names within one instance hit the database only once.
 */
package kd.imc.sim.formplugin.match;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 单据匹配基础资料：按购方名称匹配开票抬头补全购方信息，按商品名称匹配商品信息补全税收分类编码等
 */
public class BillMatchHelper {

    /** 抬头字段 -> 单据字段 */
    private static final String[][] TITLE_FIELDS = {{"taxno", "buyertaxno"}, {"addr", "buyeraddr"}, {"openingbank", "buyerbank"},
            {"mobilephone", "buyerphone"}, {"email", "buyeremail"}};

    /**
     * Keys are "orgId#name". A lookup that finds nothing returns null, which computeIfAbsent does
     * not store, so a missing title or goods record is queried again every time it comes up.
     */
    private final Map<String, DynamicObject> titleCache = new HashMap<>(16);
    private final Map<String, DynamicObject> goodsCache = new HashMap<>(16);

    /**
     * 批量匹配购方抬头与商品信息
     *
     * @param bills     原始单据
     * @param matchType "1" 只补全空值；其他值用基础资料覆盖
     */
    public void matchAll(List<DynamicObject> bills, String matchType) {
        boolean onlyBlank = "1".equals(matchType);
        for (DynamicObject bill : bills) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            // This is null when the buyer name is blank or no title matches in the org, and then
            // no buyer field is touched.
            DynamicObject title = getTitle(bill.getString("buyername"), orgId);
            if (title != null) {
                for (String[] field : TITLE_FIELDS) {
                    // Header values are written first, and the address/bank rows below can then
                    // replace them (or, in blank-only mode, cannot, because the header value
                    // already filled the field). The tax number only ever comes from the header.
                    fill(bill, field[1], title.getString(field[0]), onlyBlank);
                }
                matchBuyerAddrAndBank(bill, title.getDynamicObjectCollection("items"), onlyBlank);
            }
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                DynamicObject goods = getGoods(item.getString("goodsname"), orgId);
                if (goods == null) {
                    continue;
                }
                DynamicObject taxCode = goods.getDynamicObject("taxcode");
                if (taxCode != null) {
                    // The goods code is taken from the tax code's mergecode, and only when the
                    // goods record has a tax code.
                    fill(item, "goodscode", taxCode.getString("mergecode"), onlyBlank);
                }
                fill(item, "unit", goods.getString("unit"), onlyBlank);
                fill(item, "specification", goods.getString("specifications"), onlyBlank);
                fill(item, "taxrate", goods.getString("taxrate"), onlyBlank);
            }
        }
    }

    /**
     * 按开票抬头的地址/银行明细设置购方地址、开户行、手机、邮箱（默认行优先，其次第一条有值的行）
     */
    public void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection items) {
        // The public overload always overwrites, as if matchType were not "1".
        matchBuyerAddrAndBank(bill, items, false);
    }

    private void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection items, boolean onlyBlank) {
        // Without detail rows, the header values stay in place.
        if (items == null || items.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(items);
        // The sort puts default rows first; List.sort is stable, so non-default rows keep their
        // original order after them.
        rows.sort((a, b) -> Boolean.compare(b.getBoolean("isdefault"), a.getBoolean("isdefault")));
        for (String[] field : TITLE_FIELDS) {
            // The tax number is skipped because the detail rows loaded in getTitle carry no tax
            // number field.
            if ("taxno".equals(field[0])) {
                continue;
            }
            for (DynamicObject row : rows) {
                String value = row.getString(field[0]);
                if ("openingbank".equals(field[0]) && StringUtils.isNotBlank(row.getString("bankaccount"))) {
                    // The bank account is appended after a space; for example, bank "Bank A" with
                    // account "123" gives "Bank A 123", and a blank bank gives just "123".
                    value = StringUtils.isBlank(value) ? row.getString("bankaccount") : value + " " + row.getString("bankaccount");
                }
                // The first row with a non-blank value wins for each field, and the break stops
                // the search for that field only, so different fields may come from different
                // rows.
                if (StringUtils.isNotBlank(value)) {
                    fill(bill, field[1], value, onlyBlank);
                    if ("email".equals(field[0])) {
                        // The email is also copied to the red-letter email field under the same
                        // blank-only rule.
                        fill(bill, "buyerredemail", value, onlyBlank);
                    }
                    break;
                }
            }
        }
    }

    private static void fill(DynamicObject obj, String field, String value, boolean onlyBlank) {
        // A blank value is never written, and in blank-only mode a non-blank existing value is
        // kept.
        if (StringUtils.isBlank(value) || (onlyBlank && StringUtils.isNotBlank(obj.getString(field)))) {
            return;
        }
        obj.set(field, value);
    }

    private DynamicObject getTitle(String buyerName, long orgId) {
        if (StringUtils.isBlank(buyerName)) {
            return null;
        }
        // The filter combines the org's title filter with an exact name match; loadSingle gives
        // one title for the name.
        return titleCache.computeIfAbsent(orgId + "#" + buyerName, k -> BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                "id,taxno,addr,openingbank,mobilephone,email,items.addr,items.openingbank,items.bankaccount,items.mobilephone,items.email,items.isdefault",
                new QFilter[]{ImcBaseDataHelper.getInvTitleFilter(orgId).and(new QFilter("name", "=", buyerName))}));
    }

    private DynamicObject getGoods(String goodsName, long orgId) {
        if (StringUtils.isBlank(goodsName)) {
            return null;
        }
        // Goods work the same way: cached by org and name, matched by exact name within the org's
        // goods filter.
        return goodsCache.computeIfAbsent(orgId + "#" + goodsName, k -> BusinessDataServiceHelper.loadSingle("bdm_goods_info",
                "id,taxcode,specifications,unit,taxrate", ImcBaseDataHelper.getGoodsInfoFilter(orgId).and("name", "=", goodsName).toArray()));
    }
}
