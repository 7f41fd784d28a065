/*
 * Carries the parameters of a print request for a tax-control invoice, all as strings that stay
 * null until set. The underscores in print_type and printer_name carry into the getter and setter
 * names, so a bean-property mapper sees those names exactly as written.
 */
package kd.imc.sim.common.dto;

/**
 * 税控发票打印参数（发送给开票组件）
 */
public class PrintInvoiceDTO {

    private String fpdm;

    private String fphm;

    private String kpzl;

    private String print_type;

    private String ylbz;

    /**
     * Free text; nothing here checks it against the printers listed in PrinterInfoDTO.
     */
    private String printer_name;

    private String jqbh;

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKpzl() {
        return kpzl;
    }

    public void setKpzl(String kpzl) {
        this.kpzl = kpzl;
    }

    public String getPrint_type() {
        return print_type;
    }

    public void setPrint_type(String print_type) {
        this.print_type = print_type;
    }

    public String getYlbz() {
        return ylbz;
    }

    public void setYlbz(String ylbz) {
        this.ylbz = ylbz;
    }

    public String getPrinter_name() {
        return printer_name;
    }

    public void setPrinter_name(String printer_name) {
        this.printer_name = printer_name;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }
}
