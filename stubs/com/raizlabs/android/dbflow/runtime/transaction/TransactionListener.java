package com.raizlabs.android.dbflow.runtime.transaction;

/**
 * Stands in for DBFlow's TransactionListener (the DBFlow runtime is served by no registry): told
 * before a queued transaction runs and when its result is ready.
 */
public interface TransactionListener<T> {

    void onResultReceived(T result);

    boolean onReady(BaseTransaction<T> transaction);

    boolean hasResult(BaseTransaction<T> transaction, T result);
}
