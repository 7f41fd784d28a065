package kd.imc.bdm.common.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Replacement of the base-data module (kd.imc.bdm): state of one invoice push (zip batches, missing and failed files). */
public class PushProcessDTO {
    private String currentBatchNo;
    private String tempBatchNo;
    private String lastUsedBatchNo;
    private final Set<String> usedBatchNo = new LinkedHashSet<>();
    private int currentTotalSize;
    private int zipFileLimit;
    private boolean sendAttachement;
    private final Map<String, Set<Object>> orderNoInovicePkListMap = new HashMap<>();
    private final List<Object> noPdfPathPks = new ArrayList<>();
    private final List<Object> noOfdPathPks = new ArrayList<>();
    private final List<Object> noXmlPathPks = new ArrayList<>();
    private final List<Object> pdfDownloadErrorPks = new ArrayList<>();
    private final List<Object> ofdDownloadErrorPks = new ArrayList<>();
    private final List<Object> xmlDownloadErrorPks = new ArrayList<>();

    public String getCurrentBatchNo() { return currentBatchNo; }
    public void setCurrentBatchNo(String currentBatchNo) { this.currentBatchNo = currentBatchNo; }
    public String getTempBatchNo() { return tempBatchNo; }
    public void setTempBatchNo(String tempBatchNo) { this.tempBatchNo = tempBatchNo; }
    public String getLastUsedBatchNo() { return lastUsedBatchNo; }
    public void setLastUsedBatchNo(String lastUsedBatchNo) { this.lastUsedBatchNo = lastUsedBatchNo; }
    public Set<String> getUsedBatchNo() { return usedBatchNo; }
    public int getCurrentTotalSize() { return currentTotalSize; }
    public void setCurrentTotalSize(int currentTotalSize) { this.currentTotalSize = currentTotalSize; }
    public int getZipFileLimit() { return zipFileLimit; }
    public void setZipFileLimit(int zipFileLimit) { this.zipFileLimit = zipFileLimit; }
    public boolean isSendAttachement() { return sendAttachement; }
    public void setSendAttachement(boolean sendAttachement) { this.sendAttachement = sendAttachement; }
    public Map<String, Set<Object>> getOrderNoInovicePkListMap() { return orderNoInovicePkListMap; }
    public List<Object> getNoPdfPathPks() { return noPdfPathPks; }
    public List<Object> getNoOfdPathPks() { return noOfdPathPks; }
    public List<Object> getNoXmlPathPks() { return noXmlPathPks; }
    public List<Object> getPdfDownloadErrorPks() { return pdfDownloadErrorPks; }
    public List<Object> getOfdDownloadErrorPks() { return ofdDownloadErrorPks; }
    public List<Object> getXmlDownloadErrorPks() { return xmlDownloadErrorPks; }

    /** Records an invoice whose file of this type (pdf/ofd/xml) has no url. */
    public void addNoUrlInvoiceNo(String fileType, String invoiceNo) {
        pick(fileType, noPdfPathPks, noOfdPathPks, noXmlPathPks).add(invoiceNo);
    }

    /** Records an invoice whose file of this type (pdf/ofd/xml) failed to download. */
    public void addDownloadErrorInvoiceNo(String fileType, String invoiceNo) {
        pick(fileType, pdfDownloadErrorPks, ofdDownloadErrorPks, xmlDownloadErrorPks).add(invoiceNo);
    }

    /** Number of missing and failed files recorded. */
    public int getErrorCount() {
        return noPdfPathPks.size() + noOfdPathPks.size() + noXmlPathPks.size()
                + pdfDownloadErrorPks.size() + ofdDownloadErrorPks.size() + xmlDownloadErrorPks.size();
    }

    private static List<Object> pick(String fileType, List<Object> pdf, List<Object> ofd, List<Object> xml) {
        String t = fileType == null ? "" : fileType.toLowerCase();
        return t.contains("ofd") ? ofd : t.contains("xml") ? xml : pdf;
    }
}
