package cern.nxcals.api.ingestion;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.ServiceClient;
import cern.nxcals.common.web.Endpoints;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import lombok.RequiredArgsConstructor;

/**
 * Sends each record, a map of field names to values, to the service as a record of the given
 * system. The service finds or creates the entity named by the record's entity key fields. A
 * refusal of the service is thrown to the caller, or completes the future exceptionally.
 */
@RequiredArgsConstructor
public class ServicePublisher implements Publisher<Map<String, Object>> {
    private static final TypeReference<Map<String, Long>> ANSWER = new TypeReference<>() { };

    private final SystemSpec systemSpec;
    private final ServiceClient client;

    @Override
    public Result publish(Map<String, Object> data) {
        Map<String, Object> body = Map.of("systemId", systemSpec.getId(), "record", data);
        return new Result(client.call("POST", Endpoints.RECORDS, body, ANSWER).get("entityId"));
    }

    @Override
    public CompletableFuture<Result> publishAsync(Map<String, Object> data) {
        return CompletableFuture.supplyAsync(() -> publish(data));
    }

    @Override
    public CompletableFuture<Result> publishAsync(Map<String, Object> data, Executor executor) {
        return CompletableFuture.supplyAsync(() -> publish(data), executor);
    }

    @Override
    public void close() {
        //nothing to release, each call is a request of its own
    }
}
