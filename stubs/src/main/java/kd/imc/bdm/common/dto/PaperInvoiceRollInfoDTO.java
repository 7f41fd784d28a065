package kd.imc.bdm.common.dto;

import java.util.ArrayList;
import java.util.List;

/** Replacement of the base-data module (kd.imc.bdm): paper invoice rolls of a tax device (current roll and all rolls). */
public class PaperInvoiceRollInfoDTO {
    private RollInfo info;
    private final List<RollInfo> volumn = new ArrayList<>();

    public RollInfo getInfo() { return info; }
    public void setInfo(RollInfo info) { this.info = info; }
    public List<RollInfo> getVolumn() { return volumn; }

    /** One roll: invoice code, first number and the count left. */
    public static class RollInfo {
        private String invoice_code;
        private String invoice_num;
        private String amount;

        public String getInvoice_code() { return invoice_code; }
        public void setInvoice_code(String invoice_code) { this.invoice_code = invoice_code; }
        public String getInvoice_num() { return invoice_num; }
        public void setInvoice_num(String invoice_num) { this.invoice_num = invoice_num; }
        public String getAmount() { return amount; }
        public void setAmount(String amount) { this.amount = amount; }
    }
}
