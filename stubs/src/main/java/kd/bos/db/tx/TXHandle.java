// Stand-in for the host platform's transaction handle: closing it commits, unless it was marked for rollback.
package kd.bos.db.tx;

import kd.bos.runner.Store;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        Store.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Store.end(!rollback);
    }
}
