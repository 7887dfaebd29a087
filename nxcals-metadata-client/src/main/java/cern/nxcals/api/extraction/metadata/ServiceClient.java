/*
 * Every request goes through call, which chooses the body text, sends it with one shared JDK
 * HttpClient, checks the status and reads the answer with one shared ObjectMapper. findAll and
 * findOne always POST a condition's RSQL text. Failures reach the caller as unchecked exceptions,
 * chosen by cause.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.common.utils.RSQLUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the service over HTTP: conditions go as RSQL text, other bodies and all answers as JSON of
 * the domain classes. An answer other than 2xx is thrown as an {@link IllegalStateException}.
 */
@RequiredArgsConstructor
public class ServiceClient {
    /**
     * The system property that holds the service's address, e.g. http://localhost:19094.
     */
    public static final String SERVICE_URL_PROPERTY = "service.url";
    private static final Logger log = LoggerFactory.getLogger(ServiceClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Shared by all instances; the JDK client is thread-safe and reuses connections.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String serviceUrl;

    /**
     * With no property this throws at once, while a malformed address fails only on the first
     * request, in URI.create.
     */
    public static ServiceClient fromSystemProperty() {
        String url = System.getProperty(SERVICE_URL_PROPERTY);
        if (url == null) {
            throw new IllegalStateException("The service address is not set, use -D" + SERVICE_URL_PROPERTY);
        }
        return new ServiceClient(url);
    }

    public <T> List<T> findAll(String path, Condition<?> condition, TypeReference<List<T>> type) {
        return call("POST", path, RSQLUtils.toRSQL(condition), type);
    }

    public <T> Optional<T> findOne(String path, Condition<?> condition, TypeReference<List<T>> type) {
        List<T> found = findAll(path, condition, type);
        // No match gives an empty Optional; two or more matches are an error rather than a pick of
        // the first.
        if (found.size() > 1) {
            throw new IllegalStateException("Expected one result but found " + found.size() + " at " + path);
        }
        return found.stream().findFirst();
    }

    public <T> T call(String method, String path, Object body, TypeReference<T> type) {
        try {
            // A String body is sent as it is, which is how RSQL text travels; anything else is
            // written as JSON, and a null body becomes the text null.
            String content = body instanceof String ? (String) body : MAPPER.writeValueAsString(body);
            HttpRequest request = HttpRequest.newBuilder(URI.create(serviceUrl + path))
                    .method(method, HttpRequest.BodyPublishers.ofString(content)).build();
            log.debug("{} {} {}", method, path, content);
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 404
            // gives 4 and throws.
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException(
                        "Service refused " + method + " " + path + ": " + response.statusCode() + " " + response.body());
            }
            // An empty body, as a 204 may bring, fails here as a JSON error.
            return MAPPER.readValue(response.body(), type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot convert JSON for " + path, e);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot reach the service at " + serviceUrl, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while calling " + path, e);
        }
    }
}
