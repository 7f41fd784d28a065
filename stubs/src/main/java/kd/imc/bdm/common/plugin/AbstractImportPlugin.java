package kd.imc.bdm.common.plugin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;

/**
 * Replacement of the base-data module (kd.imc.bdm): base of the Excel import pages. The page uploads a file (image
 * control btn_file_upload; path kept in fields filepath/filename, panels filepanel/uploadpanel), then btn_upload reads
 * it as a workbook and hands it to {@link #uploadFile}; btn_download_template calls {@link #downloadTemplate()};
 * btn_reset_file and btn_cancel drop the file.
 */
public abstract class AbstractImportPlugin extends AbstractFormPlugin implements UploadListener {
    /** Imports the rows of the uploaded workbook. */
    protected abstract void uploadFile(String filepath, InputStream inputStream, Workbook workbook);

    protected abstract void downloadTemplate();

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btn_download_template", "btn_reset_file", "btn_upload", "btn_cancel"});
        Image upload = this.getControl("btn_file_upload");
        upload.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent e) {
        Object[] urls = e.getUrls();
        if (urls == null || urls.length == 0) return;
        String url = (String) urls[0];
        this.getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        this.getModel().setValue("filepath", url);
        this.getView().setVisible(Boolean.TRUE, "filepanel");
        this.getView().setVisible(Boolean.FALSE, "uploadpanel");
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case "btn_download_template":
                downloadTemplate();
                break;
            case "btn_upload":
                excelUpload();
                break;
            case "btn_reset_file":
            case "btn_cancel":
                resetFile();
                break;
            default:
                break;
        }
    }

    /** Opens the uploaded file as a workbook and imports it. */
    protected void excelUpload() {
        String filepath = (String) this.getModel().getValue("filepath");
        if (StringUtils.isBlank(filepath)) throw new KDBizException("请上传数据文件后操作。");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filepath);
             Workbook workbook = WorkbookFactory.create(in)) {
            uploadFile(filepath, in, workbook);
        } catch (java.io.IOException ex) {
            throw new KDBizException("读取文件失败：" + ex.getMessage());
        }
    }

    /** Deletes the uploaded file and shows the upload area again. */
    protected void resetFile() {
        String filepath = (String) this.getModel().getValue("filepath");
        if (StringUtils.isNotBlank(filepath)) FileServiceFactory.getAttachmentFileService().delete(filepath);
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setVisible(Boolean.TRUE, "uploadpanel");
    }

    protected boolean checkMapValueNull(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v == null || StringUtils.isBlank(v.toString());
    }

    /** Puts the value only where the map has none yet. */
    protected void fillInMapValue(Map<String, Object> map, String key, Object value) {
        if (checkMapValueNull(map, key)) map.put(key, value);
    }

    /** Marks the field's cell when the row has no value for it. */
    protected void checkNull(Map<String, String> errMap, Map<String, Object> bill, FileField field) {
        if (field != null && checkMapValueNull(bill, field.getFieldCode())) {
            ExcelHelper.setErrorMessage((Row) bill.get("row"), field, String.format("“%s”不能为空。", field.getFieldName()), errMap);
        }
    }

    /** Marks a tax number that is not 15 to 20 characters; a company's (isCompany) must have no blanks or lower-case letters. */
    protected void checkTaxNo(Map<String, String> errMap, Map<String, Object> bill, FileField field, boolean isCompany) {
        Object v = field == null ? null : bill.get(field.getFieldCode());
        if (v == null || StringUtils.isBlank(v.toString())) return;
        String taxNo = v.toString();
        if (taxNo.length() < 15 || taxNo.length() > 20 || isCompany && !taxNo.equals(taxNo.replaceAll("\\s", "").toUpperCase())) {
            ExcelHelper.setErrorMessage((Row) bill.get("row"), field, String.format("“%s”应为15至20位大写字母或数字。", field.getFieldName()), errMap);
        }
    }

    /** Throws MsgException with the message when the amount is not a number. */
    protected void checkAmountRule(String amount, String errorMsg) {
        if (amount == null || !amount.trim().matches("-?\\d+(\\.\\d+)?")) throw new MsgException(errorMsg);
    }

    /** Throws MsgException with the message when the amount has more integer digits than maxIntegerDigits. */
    protected void checkAmountLength(BigDecimal amount, String errorMsg, int maxIntegerDigits) {
        if (amount.abs().setScale(0, RoundingMode.DOWN).toPlainString().length() > maxIntegerDigits) throw new MsgException(errorMsg);
    }
}
