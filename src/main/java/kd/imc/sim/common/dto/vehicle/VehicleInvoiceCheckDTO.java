/*
 * Carries the state of one batch check across its steps: where the check came from, a success
 * flag, the seller's tax number and name, and several lookup collections. The constructor starts
 * checkSuccess at true, so a step only has to clear it on failure. Every collection stays null
 * until a setter supplies one, and the getters return the stored objects themselves. Changes made
 * through a getter are therefore seen by everyone holding this object.
 */
package kd.imc.sim.common.dto.vehicle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 机动车发票导入的批次校验数据
 */
public class VehicleInvoiceCheckDTO {

    private From from;

    private boolean checkSuccess;

    private String salerTaxNo;

    private String salerName;

    private Set<String> jspEquipmentNoSet;

    private HashMap<String, String> invoiceMap;

    /**
     * Maps a bill number string to a list of Integer values; the map is null until set.
     */
    private HashMap<String, List<Integer>> billNoMap;

    /**
     * Declared with Object elements, so the set accepts keys of any type.
     */
    private HashSet<Object> billNos;

    private List<Integer> checkedList;

    /**
     * 校验来源：开票导入或已开发票导入
     */
    public enum From {
        /**
         * Only two sources exist, and from has no default, so it is null until setFrom is called.
         */
        ISSUE, IMPORT
    }

    public VehicleInvoiceCheckDTO() {
        this.checkSuccess = true;
    }

    public From getFrom() {
        return from;
    }

    public void setFrom(From from) {
        this.from = from;
    }

    public boolean isCheckSuccess() {
        return checkSuccess;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        this.checkSuccess = checkSuccess;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public Set<String> getJspEquipmentNoSet() {
        return jspEquipmentNoSet;
    }

    public void setJspEquipmentNoSet(Set<String> jspEquipmentNoSet) {
        this.jspEquipmentNoSet = jspEquipmentNoSet;
    }

    public HashMap<String, String> getInvoiceMap() {
        return invoiceMap;
    }

    public void setInvoiceMap(HashMap<String, String> invoiceMap) {
        this.invoiceMap = invoiceMap;
    }

    public HashMap<String, List<Integer>> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(HashMap<String, List<Integer>> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public HashSet<Object> getBillNos() {
        return billNos;
    }

    public void setBillNos(HashSet<Object> billNos) {
        this.billNos = billNos;
    }

    public List<Integer> getCheckedList() {
        return checkedList;
    }

    public void setCheckedList(List<Integer> checkedList) {
        this.checkedList = checkedList;
    }
}
