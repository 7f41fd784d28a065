package kd.bos.filter;

/** Stand-in of the host platform (kd.bos): one column of a list's filter panel (field and default value). */
public class FilterColumn {
    private String fieldName;
    private Object defaultValue;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return fieldName + "=" + defaultValue;
    }
}
