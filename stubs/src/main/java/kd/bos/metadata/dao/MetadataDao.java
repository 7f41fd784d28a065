package kd.bos.metadata.dao;

import kd.bos.stub.Registry;

/** Stand-in of the host platform (kd.bos): the metadata the stand-in knows: the forms in the registry. */
public final class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the form with this number (the number itself), or null when no such form is registered. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Registry.get("form", number).isEmpty() ? null : number;
    }
}
