package kd.bos.mc.mode;

import java.io.Serializable;

/**
 * A task to build the databases of a data centre, as a message of the host's queue: the id of its record, its status
 * ("0" not yet run) and the data centre.
 */
public class DataBaseTask implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String status;
    private final Long dataCenterId;

    public DataBaseTask(Long id, String status, Long dataCenterId) {
        this.id = id;
        this.status = status;
        this.dataCenterId = dataCenterId;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public Long getDataCenterId() {
        return dataCenterId;
    }
}
