package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in of the host platform (kd.bos): queries of the in-memory store, a page at a time. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The query rows from {@code start} on, at most {@code limit} of them. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
        List<DynamicObject> page = new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        List<String> names = new ArrayList<>();
        for (String[] s : QueryServiceHelper.parseSelect(selectFields)) {
            names.add(s[1]);
        }
        return DataSet.of(names, page);
    }
}
