package kd.bos.dataentity.entity;

/** Stand-in of the host platform (kd.bos): whether an entity came from (was saved to) the store. */
public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
