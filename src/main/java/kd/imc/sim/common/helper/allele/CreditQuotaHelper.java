/*
 * Formats amounts for display and reads the remaining digital-invoice credit quota of a seller tax
 * number from the enterprise base info.
 */
package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数电授信额度
 */
public class CreditQuotaHelper {

    private CreditQuotaHelper() {
    }

    /** 金额千分位、两位小数，空值为 0.00 */
    public static String getNumberFormat(BigDecimal amount) {
        // Rounds HALF_UP to two places before formatting so the displayed rounding is fixed, e.g.
        // 1234.125 becomes "1,234.13".
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount.setScale(2, RoundingMode.HALF_UP);
        return new DecimalFormat("#,##0.00").format(value);
    }

    /** 销方税号的剩余授信额度（企业信息 creditquota），格式化后返回 */
    public static String getCreditQuota(AbstractFormPlugin plugin, String salerTaxNo) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "creditquota",
                new QFilter("number", "=", salerTaxNo).toArray());
        // A missing enterprise record gives "0.00". A null quota also ends as "0.00" through the
        // null branch of getNumberFormat.
        return getNumberFormat(ep == null ? BigDecimal.ZERO : ep.getBigDecimal("creditquota"));
    }
}
