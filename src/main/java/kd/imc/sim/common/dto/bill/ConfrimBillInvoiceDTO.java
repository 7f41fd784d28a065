/*
 * Defines the string codes "0", "1" and "2" that tag a linked row as an invoice, a red information
 * form or a red confirmation bill. The private constructor keeps the class from being
 * instantiated, and the codes must be compared with equals.
 */
package kd.imc.sim.common.dto.bill;

/**
 * 单据关联的发票、红字信息表、红字确认单（关联行的类型）
 */
public class ConfrimBillInvoiceDTO {

    /**
     * 发票
     */
    public static final String TYPE_INVOICE = "0";

    /**
     * 红字信息表
     */
    public static final String TYPE_REDINFO = "1";

    /**
     * 红字确认单
     */
    public static final String TYPE_REDCONFIRMBILL = "2";

    private ConfrimBillInvoiceDTO() {
    }
}
