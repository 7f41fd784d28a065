/*
 * Holds tolerance amounts and immutable maps that turn the Chinese texts of an import template
 * into stored codes. Lookups need the exact text. An unknown text gives null from Map.get, and the
 * maps cannot be changed at run time. HSBZ_MAP accepts both 含税/不含税 and 是/否 for the same two codes.
 * The twelve deduction entries are built with a builder, and a duplicate key in any of these maps
 * would fail when the class is initialized.
 */
package kd.imc.sim.common.constant;

import java.math.BigDecimal;
import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * 发票常量：误差限额与导入模板文字到编码的映射
 */
public class InvoiceConstant {

    /**
     * 金额误差 0.01
     */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");

    /**
     * 单行税额误差 0.06
     */
    public static final BigDecimal DIFF_06 = new BigDecimal("0.06");

    /**
     * 合计税额误差 1.27
     */
    public static final BigDecimal DIFF_127 = new BigDecimal("1.27");

    /**
     * 含税标志：1 含税，0 不含税
     */
    public static final Map<String, String> HSBZ_MAP = ImmutableMap.of("含税", "1", "不含税", "0", "是", "1", "否", "0");

    /**
     * 购方性质：0 企业，1 个人，2 其他
     */
    public static final Map<String, String> BUYER_PROPERTY_MAP = ImmutableMap.of("企业", "0", "个人", "1", "其他", "2");

    /**
     * 行性质：0 整单折扣行，1 折扣行，2 普通商品行，3 被折扣行
     */
    public static final Map<String, String> ROWTYPE_MAP = ImmutableMap.of("整单折扣行", "0", "折扣行", "1", "普通商品行", "2", "被折扣行", "3");

    /**
     * 优惠政策标识：1 享受，0 不享受
     */
    public static final Map<String, String> TAXPREMARK_MAP = ImmutableMap.of("享受", "1", "不享受", "0");

    /**
     * 数电征税方式
     */
    public static final Map<String, String> TAXEDTYPE_MAP = ImmutableMap.of(
            "普通征税", "0",
            "减按征税", "3",
            "差额征税-全额开票", "4",
            "差额征税-差额开票", "5");

    /**
     * 数电差额扣除凭证类型
     */
    public static final Map<String, String> NEW_ALL_E_DEDUCTION_MAP = ImmutableMap.<String, String>builder()
            .put("数电发票", "01")
            .put("增值税专用发票", "02")
            .put("增值税普通发票", "03")
            .put("营业税发票", "04")
            .put("财政票据", "05")
            .put("法院裁决书", "06")
            .put("契税完税凭证", "07")
            .put("其他发票类", "08")
            .put("其他扣除凭证", "09")
            .put("海关进口增值税专用缴款书", "12")
            .put("航空运输电子客票行程单", "13")
            .put("铁路电子客票", "14")
            .build();

    /**
     * Private, so the class is used only through its static members and is never instantiated.
     */
    private InvoiceConstant() {
    }
}
