/*
 * Stand-in for the platform's DB: runs SQL on the stand-in's store, the same data the services use.
 */
package kd.bos.db;

import java.util.List;

import standin.Store;

public class DB {

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Store.executeBatch(sql, params);
        return new int[params.size()];
    }
}
