// Stand-in for the host platform's base of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
