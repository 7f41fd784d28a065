package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in of the host platform (kd.bos): a grouping of a {@link DataSet} being given its aggregates. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private String col(String field) {
        String quoted = DataSet.quote(field, source.names, null, null);
        int i = source.names.indexOf(field);
        boolean text = i >= 0 && source.rows.stream().allMatch(r -> r[i] == null || r[i] instanceof String);
        return text ? "CAST(" + quoted + " AS NUMERIC(38,10))" : quoted;
    }

    /** Sum of {@code field}, named as the field. */
    public GroupbyDataSet sum(String field) {
        aggregates.add("SUM(" + col(field) + ") AS " + DataSet.q(field));
        return this;
    }

    /** The number of rows, named {@code count}. */
    public GroupbyDataSet count() {
        aggregates.add("COUNT(*) AS " + DataSet.q("count"));
        return this;
    }

    /** One row per group: the keys, then the aggregates in the order asked. */
    public DataSet finish() {
        List<String> cols = new ArrayList<>();
        List<String> group = new ArrayList<>();
        for (String k : keys) {
            String c = DataSet.quote(k, source.names, null, null);
            cols.add(c + " AS " + DataSet.q(k));
            group.add(c);
        }
        cols.addAll(aggregates);
        String sql = "SELECT " + String.join(", ", cols) + " FROM T"
                + (group.isEmpty() ? "" : " GROUP BY " + String.join(", ", group));
        return DataSet.runSql(Collections.singletonMap("T", source), sql, null, null);
    }
}
