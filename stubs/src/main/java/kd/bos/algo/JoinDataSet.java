package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in of the host platform (kd.bos): a join of two {@link DataSet}s being given its keys and columns. */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> on = new ArrayList<>();
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    /** Joins where the left column equals the right column. */
    public JoinDataSet on(String leftField, String rightField) {
        on.add("L." + DataSet.q(leftField) + " = R." + DataSet.q(rightField));
        return this;
    }

    /** The columns of the result, each {@code expr [as alias]}, a name taken from the left set first. */
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<String> cols = new ArrayList<>();
        String[] sel = fields;
        if (sel == null) {
            List<String> all = new ArrayList<>(left.names);
            right.names.stream().filter(n -> !left.names.contains(n)).forEach(all::add);
            sel = all.toArray(new String[0]);
        }
        for (String f : sel) {
            String[] ea = DataSet.exprAlias(f);
            cols.add(DataSet.quote(ea[0], left.names, right.names, new String[] {"L", "R"}) + " AS " + DataSet.q(ea[1]));
        }
        Map<String, DataSet> tables = new LinkedHashMap<>();
        tables.put("L", left);
        tables.put("R", right);
        String kind = type == JoinType.LEFT ? "LEFT" : type == JoinType.RIGHT ? "RIGHT" : "INNER";
        String sql = "SELECT " + String.join(", ", cols) + " FROM L " + kind + " JOIN R ON "
                + (on.isEmpty() ? "1=1" : String.join(" AND ", on));
        return DataSet.runSql(tables, sql, null, null);
    }
}
