package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * Replacement of the base-data module (kd.imc.bdm): Excel imports with POI: templates (classpath dir/name.json, a JSON
 * list of FileField), header matching, row parsing into maps (field code -> text, plus "row" and "rowIndex"), error
 * cells marked red with a comment and collected per row number, and the error workbook offered for download.
 */
public class ExcelHelper {
    private static final String ISV_PREFIX = "isv";
    private static final List<BigDecimal> TAX_RATES = Arrays.asList(new BigDecimal("0"), new BigDecimal("0.01"), new BigDecimal("0.015"),
            new BigDecimal("0.03"), new BigDecimal("0.05"), new BigDecimal("0.06"), new BigDecimal("0.09"), new BigDecimal("0.1"),
            new BigDecimal("0.11"), new BigDecimal("0.13"), new BigDecimal("0.16"), new BigDecimal("0.17"));

    public static List<FileField> readTemplate(String dir, String jsonName) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + '/' + jsonName)) {
            if (in == null) throw new KDBizException(String.format("导入模板%s/%s不存在。", dir, jsonName));
            return JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8), FileField.class);
        } catch (IOException e) {
            throw new KDBizException("读取导入模板失败：" + e.getMessage());
        }
    }

    /** Renames fields flagged needReplaceName to the captions configured (config type "fieldname_<entity>", key = field code). */
    public static void replaceFieldName(List<FileField> fields, String entity) {
        Map<String, String> names = ImcConfigUtil.getValue("fieldname_" + entity);
        for (FileField f : fields) {
            if (Boolean.TRUE.equals(f.getNeedReplaceName()) && StringUtils.isNotBlank(names.get(f.getFieldCode()))) f.setFieldName(names.get(f.getFieldCode()));
        }
    }

    /** The template fields found in the header row, each with its column index; a leading "*" marks a required column. */
    public static List<FileField> getFileFields(Row title, List<FileField> template) {
        Map<String, FileField> byName = new HashMap<>();
        for (FileField f : template) byName.put(clean(f.getFieldName()), f);
        List<FileField> result = new ArrayList<>();
        if (title == null) return result;
        for (Cell c : title) {
            FileField f = byName.get(clean(getStringValueFromCell(c)));
            if (f == null) continue;
            f.setColIndex(c.getColumnIndex());
            result.add(f);
        }
        return result;
    }

    private static String clean(String s) { return s == null ? "" : s.replace("*", "").replace("＊", "").trim(); }

    public static List<FileField> getIsvFieldList(Map<String, FileField> fields) {
        List<FileField> list = new ArrayList<>();
        for (FileField f : fields.values()) if (f.getFieldCode() != null && f.getFieldCode().startsWith(ISV_PREFIX)) list.add(f);
        return list;
    }

    /** Copies the row's values of extension (isv) fields that the entity has onto the record. */
    public static void setIsvField(DynamicObject obj, Map<String, Object> row, MainEntityType type, List<FileField> isvFields, Map<String, Object> isvValues) {
        for (FileField f : isvFields) {
            String code = f.getFieldCode();
            if (type.getProperties().containsKey(code) && row.get(code) != null) {
                obj.set(code, row.get(code));
                isvValues.put(code, row.get(code));
            }
        }
    }

    public static List<Map<String, Object>> doParse(Workbook workbook, List<FileField> fields, int startRow, boolean check, Map<String, String> errMap) {
        return doParse(workbook.getSheetAt(0), fields, startRow, check, errMap);
    }

    /** One map per non-empty row from startRow ("flag": whether the row passed); with check, required and length rules of the fields are applied. */
    public static List<Map<String, Object>> doParse(Sheet sheet, List<FileField> fields, int startRow, boolean check, Map<String, String> errMap) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (!isRowNotEmpty(row)) continue;
            Map<String, Object> map = new LinkedHashMap<>();
            boolean flag = true;
            for (FileField f : fields) {
                String v = getStringValueFromCell(row.getCell(f.getColIndex()));
                if (StringUtils.isBlank(v)) v = f.getDefaultValue();
                map.put(f.getFieldCode(), v);
                if (!check) continue;
                if (f.isRequired() && StringUtils.isBlank(v)) {
                    setErrorMessage(row, f, String.format("“%s”不能为空。", clean(f.getFieldName())), errMap);
                    flag = false;
                }
                Integer max = f.getLength();
                if (max != null && v != null && (f.isGbkLength() ? GBKUtils.getGBKLength(v) : v.length()) > max) {
                    setErrorMessage(row, f, String.format("“%s”长度不能超过%d。", clean(f.getFieldName()), max), errMap);
                    flag = false;
                }
            }
            map.put("flag", flag);
            map.put("row", row);
            map.put("rowIndex", i);
            list.add(map);
        }
        return list;
    }

    public static boolean isRowNotEmpty(Row row) {
        if (row == null) return false;
        for (Cell c : row) if (StringUtils.isNotBlank(getStringValueFromCell(c))) return true;
        return false;
    }

    /** The text of a cell: numbers without exponent or trailing zeros, dates as yyyy-MM-dd, formulas by their value. */
    public static String getStringValueFromCell(Cell cell) {
        if (cell == null) return null;
        CellType t = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (t) {
            case STRING: return cell.getStringCellValue().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) return DateUtils.format(cell.getDateCellValue());
                return new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
            case BOOLEAN: return String.valueOf(cell.getBooleanCellValue());
            case BLANK: return "";
            default: return new DataFormatter().formatCellValue(cell);
        }
    }

    /** Marks the field's cell red with the message as comment, and adds the message to the row's errors (key: 1-based row number). */
    public static void setErrorMessage(Row row, FileField field, String msg, Map<String, String> errMap) {
        String key = String.valueOf(row.getRowNum() + 1);
        errMap.merge(key, msg, (a, b) -> a.contains(b) ? a : a + b);
        if (field == null) return;
        Cell cell = row.getCell(field.getColIndex());
        if (cell == null) cell = row.createCell(field.getColIndex());
        Workbook wb = row.getSheet().getWorkbook();
        CellStyle style = wb.createCellStyle();
        style.cloneStyleFrom(cell.getCellStyle());
        style.setFillForegroundColor(IndexedColors.RED.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cell.setCellStyle(style);
        String text = cell.getCellComment() == null ? msg : cell.getCellComment().getString().getString() + msg;
        if (cell.getCellComment() != null) cell.removeCellComment();
        Drawing<?> drawing = row.getSheet().createDrawingPatriarch();
        ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + 3);
        anchor.setRow1(row.getRowNum());
        anchor.setRow2(row.getRowNum() + 3);
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(wb.getCreationHelper().createRichTextString(text));
        cell.setCellComment(comment);
    }

    /** The errors ordered by row number. */
    public static LinkedHashMap<String, String> mapOrderByKey(Map<String, String> errMap) {
        TreeMap<String, String> sorted = new TreeMap<>((a, b) -> StringUtils.isNumeric(a) && StringUtils.isNumeric(b) ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b));
        sorted.putAll(errMap);
        return new LinkedHashMap<>(sorted);
    }

    /** Saves the marked workbook as a temporary file and opens the result page with the counts, errors and its url. */
    public static void showErrorResult(Workbook workbook, int total, int success, Map<String, String> errMap, String errFileName,
                                       AbstractFormPlugin plugin, String actionId, String formId) {
        ViewUtil.openDialog(plugin, errorResult(workbook, total, success, errMap, errFileName), formId, actionId);
    }

    /** As above for a caller holding only the view: the result page opens as a modal dialog without close callback. */
    public static void showErrorResult(Workbook workbook, int total, int success, Map<String, String> errMap, String errFileName,
                                       IFormView view, String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParams(errorResult(workbook, total, success, errMap, errFileName));
        view.showForm(p);
    }

    private static Map<String, Object> errorResult(Workbook workbook, int total, int success, Map<String, String> errMap, String errFileName) {
        String url;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(errFileName, new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new KDBizException("生成错误文件失败：" + e.getMessage());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("totalline", total);
        params.put("successline", success);
        params.put("failline", total - success);
        params.put("errMap", new HashMap<>(errMap));
        params.put("url", url);
        return params;
    }

    /** "a/b/data.xlsx" with suffix ".xlsx" gives "data-错误信息.xlsx". */
    public static String getErrorExcelFileName(String filepath, String suffix) {
        String name = filepath.substring(filepath.lastIndexOf('/') + 1);
        if (name.endsWith(suffix)) name = name.substring(0, name.length() - suffix.length());
        return name + "-错误信息" + suffix;
    }

    public static boolean isExcelFile(String suffix) { return ".xlsx".equalsIgnoreCase(suffix) || ".xls".equalsIgnoreCase(suffix); }

    /** Spreadsheet column letters of a 1-based index: 1 -> A, 27 -> AA. */
    public static String excelColIndexToStr(int index) {
        StringBuilder sb = new StringBuilder();
        for (int n = index; n > 0; n = (n - 1) / 26) sb.insert(0, (char) ('A' + (n - 1) % 26));
        return sb.toString();
    }

    /** Url of a customer's own template for the json template (config type "custom_template", key dir/json); "" when none. */
    public static String getCustomTemplate(String dir, String jsonName) {
        return StringUtils.defaultString(ImcConfigUtil.getValue("custom_template", dir + '/' + jsonName));
    }

    public static void downloadTemplate(AbstractFormPlugin plugin, String url) { plugin.getView().openUrl(url); }

    /** Offers the bundled template dir/name for download. */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String name) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + '/' + name)) {
            if (in == null) throw new KDBizException(String.format("下载失败：%s", name));
            plugin.getView().openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 5000));
        } catch (IOException e) {
            throw new KDBizException("下载失败：" + e.getMessage());
        }
    }

    private static BigDecimal rate(String s) {
        if (StringUtils.isBlank(s)) return null;
        String t = s.trim();
        try {
            return t.endsWith("%") ? new BigDecimal(t.substring(0, t.length() - 1)).movePointLeft(2) : new BigDecimal(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A tax rate (decimal or percent text) among the VAT rates. */
    public static boolean isNormalTaxRate(String s) {
        BigDecimal r = rate(s);
        return r != null && TAX_RATES.stream().anyMatch(x -> x.compareTo(r) == 0);
    }

    /** The stored form of a tax rate: a plain decimal ("13%" -> "0.13"). */
    public static String getDBTaxRate(String s) {
        BigDecimal r = rate(s);
        return r == null ? s : r.stripTrailingZeros().toPlainString();
    }

    public static boolean isNormalExcelDiscountAmount(String s) {
        try {
            return StringUtils.isNotBlank(s) && new BigDecimal(s.trim()).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A discount rate ("10%" or "0.1") as a decimal in (0, 1]; "" when not one. */
    public static String parseExcelDiscountRate(String s) {
        BigDecimal r = rate(s);
        if (r != null && r.compareTo(BigDecimal.ONE) > 0 && r.compareTo(new BigDecimal(100)) <= 0 && !s.trim().endsWith("%")) r = r.movePointLeft(2);
        return r == null || r.signum() <= 0 || r.compareTo(BigDecimal.ONE) > 0 ? "" : r.stripTrailingZeros().toPlainString();
    }
}
