package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemStore;

/**
 * Stand-in of the host platform (kd.bos): which orgs may use base data. A record belongs to its
 * {@code createorg}/{@code org}, is shared with every org when {@code ctrlstrategy} is "5", and is
 * assigned to the orgs of its multi-select {@code useorg} field.
 */
public final class BaseDataServiceHelper {
    private static final String NO_ASSIGN = "传入的数据中，组织无可用的分配型数据。";

    private BaseDataServiceHelper() {
    }

    /** The filter on {@code entityName} records that the org may use. */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        // Here only these four fixed conditions are tested, whatever the entity; the platform's
        // filter follows the entity's control strategy settings.
        return new QFilter("createorg", "=", orgId).or("org", "=", orgId).or("ctrlstrategy", "=", "5")
                .or("useorg.fbasedataid_id", "=", orgId);
    }

    /** Per record id, the org ids it is assigned to; an error message when none has any. */
    public static AssignQueryResponse assignQueryByData(List<Long> dataIds, String entityName, long orgId, String appId) {
        // orgId and appId are ignored here; each listed record's orgs are returned regardless of
        // the asking org.
        Map<Object, Object> data = new LinkedHashMap<>();
        for (Long id : dataIds) {
            DynamicObject r = MemStore.load(entityName, id);
            if (r == null) {
                continue;
            }
            Set<Long> orgs = new LinkedHashSet<>();
            if ("5".equals(r.getString("ctrlstrategy"))) {
                MemStore.records("bdm_org").forEach(o -> orgs.add(MemStore.toLong(o.getPkValue())));
            }
            for (String f : new String[] {"createorg", "org"}) {
                if (r.getLong(f) != 0L) {
                    orgs.add(r.getLong(f));
                }
            }
            MemStore.values(r, "useorg.fbasedataid_id", null).stream().filter(v -> MemStore.toLong(v) != 0L)
                    .forEach(v -> orgs.add(MemStore.toLong(v)));
            if (!orgs.isEmpty()) {
                data.put(id, new ArrayList<>(orgs));
            }
        }
        return data.isEmpty() ? new AssignQueryResponse(null, NO_ASSIGN) : new AssignQueryResponse(data, null);
    }
}
