// Stand-in for the platform API (kd.bos): an open transaction; closing commits unless rollback was marked.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private boolean closed;

    TXHandle() {
        Store.begin();
    }

    public void markRollback() {
        Store.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Store.end();
        }
    }
}
