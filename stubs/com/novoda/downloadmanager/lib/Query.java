/*
 * Stand-in for the novoda download manager's Query (not served by any Maven registry): filters
 * DownloadManager.query by download id and/or batch id; no filter gives every row.
 */
package com.novoda.downloadmanager.lib;

public class Query {

    private String selection;
    private String[] args = {};

    public Query setFilterById(long id) {
        return and("_id=?", id);
    }

    public Query setFilterByBatchId(long batchId) {
        return and("batch_id=?", batchId);
    }

    private Query and(String condition, long value) {
        selection = selection == null ? condition : selection + " AND " + condition;
        String[] more = java.util.Arrays.copyOf(args, args.length + 1);
        more[args.length] = String.valueOf(value);
        args = more;
        return this;
    }

    String selection() {
        return selection;
    }

    String[] selectionArgs() {
        return args;
    }
}
