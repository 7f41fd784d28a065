package kd.imc.bdm.common.constant.table;

/** Replacement of the base-data module (kd.imc.bdm): options of the invoice push mail setting (bdm_mail). */
public class MailSettingConstant {
    /** sendinvoiceoption: which mailbox sends. */
    public enum SendInvoiceOption {
        CUSTOM_MAIL("2");
        private final String value;
        SendInvoiceOption(String value) { this.value = value; }
        public String getValue() { return value; }
    }

    /** mailtempoption: mail body style. */
    public enum MailTempOption {
        CUSTOM_STYLE("2");
        private final String value;
        MailTempOption(String value) { this.value = value; }
        public String getValue() { return value; }
    }

    /** oauthtype: how the mailbox authenticates. */
    public enum OauthType {
        CHINA_OUTLOOK("1");
        private final String value;
        OauthType(String value) { this.value = value; }
        public String getValue() { return value; }
    }
}
