package com.raizlabs.android.dbflow.runtime.transaction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for DBFlow's BaseTransaction (the DBFlow runtime is served by no registry): database work
 * run one after another on a background thread, reporting to its listener.
 */
public abstract class BaseTransaction<T> implements Runnable {

    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DBFlow transaction queue");
        thread.setDaemon(true);
        return thread;
    });

    private final TransactionListener<T> listener;

    protected BaseTransaction(TransactionListener<T> listener) {
        this.listener = listener;
    }

    protected abstract T onExecute();

    @Override
    public void run() {
        if (listener != null && !listener.onReady(this))
            return;
        T result = onExecute();
        if (listener != null && listener.hasResult(this, result))
            listener.onResultReceived(result);
    }

    public void queue() {
        QUEUE.execute(this);
    }
}
