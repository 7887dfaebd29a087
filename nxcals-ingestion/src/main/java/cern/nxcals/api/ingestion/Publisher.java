package cern.nxcals.api.ingestion;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Interface for publishing to NXCALS.
 */
public interface Publisher<V> extends Closeable {

    /**
     * Publish a single record.
     */
    Result publish(V data);

    /**
     * Publishes single record asynchronously.
     */
    CompletableFuture<Result> publishAsync(V data);

    /**
     * Publishes single record asynchronously using provided Executor
     */
    CompletableFuture<Result> publishAsync(V data, Executor executor);

}
