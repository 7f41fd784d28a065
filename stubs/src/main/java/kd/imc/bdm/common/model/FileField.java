package kd.imc.bdm.common.model;

/** Replacement of the base-data module (kd.imc.bdm): one column of an Excel import template. */
public class FileField {
    private String fieldCode;
    private String fieldName;
    /** The template column label (A, B, ... AA). */
    private String fieldOrder;
    private int colIndex;
    private String defaultValue;
    private Boolean needReplaceName = Boolean.FALSE;
    private boolean gbkLength;
    private Integer length;
    private boolean required;

    public String getFieldCode() { return fieldCode; }
    public void setFieldCode(String fieldCode) { this.fieldCode = fieldCode; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getFieldOrder() { return fieldOrder; }
    public void setFieldOrder(String fieldOrder) { this.fieldOrder = fieldOrder; }
    public int getColIndex() { return colIndex; }
    public void setColIndex(int colIndex) { this.colIndex = colIndex; }
    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
    public Boolean getNeedReplaceName() { return needReplaceName; }
    public void setNeedReplaceName(Boolean needReplaceName) { this.needReplaceName = needReplaceName; }
    public boolean isGbkLength() { return gbkLength; }
    public void setGbkLength(boolean gbkLength) { this.gbkLength = gbkLength; }
    public Integer getLength() { return length; }
    public void setLength(Integer length) { this.length = length; }
    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }
}
