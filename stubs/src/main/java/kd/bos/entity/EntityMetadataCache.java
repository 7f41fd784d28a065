package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in of the host platform (kd.bos): the type of each entity, as the stand-in knows it. */
public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) DynamicObjectType.of(entityName);
    }
}
