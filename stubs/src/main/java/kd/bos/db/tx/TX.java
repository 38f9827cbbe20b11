/*
 * Stand-in for the platform's TX. requiresNew opens a transaction on the stand-in's store; inside
 * one already open it opens a savepoint, so a marked inner handle undoes only its own work.
 */
package kd.bos.db.tx;

import standin.Store;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle(Store.beginTx());
    }
}
