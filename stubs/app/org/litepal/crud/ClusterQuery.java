// Stand-in for LitePal 1.x's org.litepal.crud.ClusterQuery: the chained query that DataSupport.where()
// starts (where clause with ? arguments, order, limit, offset), run by the DataSupport stand-in.
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    private final String[] mConditions;
    private String mOrder;
    private int mLimit = -1;
    private int mOffset;

    ClusterQuery(String[] conditions) {
        mConditions = conditions;
    }

    public ClusterQuery order(String column) {
        mOrder = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        mLimit = value;
        return this;
    }

    public ClusterQuery offset(int value) {
        mOffset = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        // SQLite's "LIMIT offset,count"; an offset alone still needs a count, so it takes them all.
        String limit = mLimit < 0 ? (mOffset > 0 ? mOffset + "," + Long.MAX_VALUE : null) : mOffset + "," + mLimit;
        return DataSupport.find(modelClass, mConditions, mOrder, limit);
    }

    public int count(Class<?> modelClass) {
        return DataSupport.count(modelClass, mConditions);
    }
}
