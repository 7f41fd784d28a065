package kd.bos.entity.datamodel.events;

/** Stand-in of the host platform (kd.bos): rows were added to an entry of the model. */
public class AfterAddRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexes;

    public AfterAddRowEventArgs(String entryKey, int[] rowIndexes) {
        this.entryKey = entryKey;
        this.rowIndexes = rowIndexes;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexes() {
        return rowIndexes;
    }
}
