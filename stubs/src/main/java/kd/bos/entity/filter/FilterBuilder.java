package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform (kd.bos): turns a saved {@link FilterCondition} into a QFilter over an entity. */
public class FilterBuilder {
    private final IDataEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(IDataEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** Builds the conjunction of the condition's rows; with no row, a filter every stored record passes. */
    public void buildFilter() {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition == null ? new java.util.ArrayList<FilterCondition.FilterRow>()
                : condition.getFilterRow()) {
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
        if (qFilter == null) {
            qFilter = new QFilter("id", "is not null");
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public IDataEntityType getType() {
        return type;
    }
}
