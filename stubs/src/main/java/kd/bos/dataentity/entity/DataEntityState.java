// Stand-in for the host platform's state of a data entity: whether it was read from (or written to) the database.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** As setFromDatabase; the stand-in keeps no changed-field flags to clear. */
    public void setFromDatabase(boolean fromDatabase, boolean clearDirty) {
        this.fromDatabase = fromDatabase;
    }
}
