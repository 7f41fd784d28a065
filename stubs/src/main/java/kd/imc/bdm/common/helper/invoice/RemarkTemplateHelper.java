package kd.imc.bdm.common.helper.invoice;

/** Replacement of the base-data module (kd.imc.bdm): remarks generated for invoices. */
public class RemarkTemplateHelper {
    /** The remark of a fully-electronic red invoice: the red confirm bill number and the blue invoice number. */
    public static String generateRedAllEleRemark(String redConfirmBillNo, String blueInvoiceNo) {
        return String.format("被红冲蓝字数电发票号码：%s 红字发票信息确认单编号：%s", blueInvoiceNo == null ? "" : blueInvoiceNo, redConfirmBillNo == null ? "" : redConfirmBillNo);
    }
}
