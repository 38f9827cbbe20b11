/*
 * Stand-in for the platform's TXHandle: closing it commits its work, or undoes it when marked.
 */
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final Object token;
    private boolean rollback;

    TXHandle(Object token) {
        this.token = token;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Store.endTx(token, rollback);
    }
}
