/*
 * Holds the printers reported by the invoicing component, each as a string map, and the default
 * printer's name. The list is kept by reference and stays null until set.
 */
package kd.imc.sim.common.dto;

import java.util.List;
import java.util.Map;

/**
 * 开票组件返回的打印机信息
 */
public class PrinterInfoDTO {

    private List<Map<String, String>> printers;

    private String default_printer;

    public List<Map<String, String>> getPrinters() {
        return printers;
    }

    public void setPrinters(List<Map<String, String>> printers) {
        this.printers = printers;
    }

    public String getDefault_printer() {
        return default_printer;
    }

    public void setDefault_printer(String default_printer) {
        this.default_printer = default_printer;
    }
}
