package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.MemStore;

/**
 * Stand-in of the host platform (kd.bos): every permission is granted unless the driver denied it with
 * {@link #deny} (a null part of a rule matches anything). The orgs are the stored {@code bdm_org} records.
 */
public final class PermissionServiceHelper {
    private static final List<Object[]> DENIED = new CopyOnWriteArrayList<>();

    private PermissionServiceHelper() {
    }

    /** Denies permission item {@code permItemId} of {@code entityNum} to the user on the org. */
    public static void deny(Long userId, Long orgId, String entityNum, String permItemId) {
        DENIED.add(new Object[] {userId, orgId, entityNum, permItemId});
    }

    public static void clearDenied() {
        DENIED.clear();
    }

    private static boolean matches(Object[] rule, Object... asked) {
        for (int i = 0; i < rule.length; i++) {
            if (rule[i] != null && asked[i] != null && !Objects.equals(String.valueOf(rule[i]), String.valueOf(asked[i]))) {
                return false;
            }
        }
        return true;
    }

    /** 1 when granted, 0 when denied. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        // appId is ignored here; a rule matches on user, org, entity and permission item only.
        for (Object[] rule : DENIED) {
            if (matches(rule, userId, orgId, entityNum, permItemId)) {
                return 0;
            }
        }
        return 1;
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return orgs(userId, null, null);
    }

    /**
     * appId is ignored here as well.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return orgs(userId, entityNum, permItemId);
    }

    private static HasPermOrgResult orgs(long userId, String entityNum, String permItemId) {
        List<Object[]> rules = new ArrayList<>();
        for (Object[] rule : DENIED) {
            if (matches(new Object[] {rule[0], rule[2], rule[3]}, userId, entityNum, permItemId)) {
                rules.add(rule);
            }
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : MemStore.records("bdm_org")) {
            long id = MemStore.toLong(org.getPkValue());
            if (rules.stream().noneMatch(r -> r[1] == null || Objects.equals(String.valueOf(r[1]), String.valueOf(id)))) {
                orgs.add(id);
            }
        }
        return new HasPermOrgResult(rules.isEmpty(), orgs);
    }
}
