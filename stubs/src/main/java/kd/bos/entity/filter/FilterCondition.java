package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host platform (kd.bos): a saved filter (as JSON): rows of field, compare operator and value, all to hold. */
public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** One row: {@code fieldName compareType value}, the operator as QFilter takes it ("=", "in", "like"...). */
    public static class FilterRow {
        private String fieldName;
        private String compareType = "=";
        private Object value;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
