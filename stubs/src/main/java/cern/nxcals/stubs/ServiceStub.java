/*
 * Everything it holds lives in memory for the life of the process, so nothing survives a restart,
 * and the ids it assigns count up from 1001.
 */
package cern.nxcals.stubs;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.common.Constants;
import cern.nxcals.common.web.Endpoints;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.NoArgRSQLVisitorAdapter;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the metadata and ingestion service, which cannot be had here. It keeps systems,
 * entities, variables, hierarchies and published records in memory and answers the paths that the
 * project's clients call, filtering by their RSQL conditions (selectors are property paths of the
 * stored JSON). Start: {@code ServiceStub <port> <systems.json>}.
 */
public final class ServiceStub {
    private static final Logger log = LoggerFactory.getLogger(ServiceStub.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Map<Long, ObjectNode>> stores = new LinkedHashMap<>();
    private final List<ObjectNode> records = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final HttpServer server;

    private ServiceStub(int port, Path systemsFile) throws IOException {
        JsonNode file = MAPPER.readTree(systemsFile.toFile());
        for (JsonNode system : file.path("systems")) {
            store(Endpoints.SYSTEMS).put(system.get("id").asLong(), (ObjectNode) system);
            Hierarchy root = Hierarchy.builder().name(Constants.HIERARCHY_ROOT_NAME.getContent())
                    .systemSpec(MAPPER.treeToValue(system, SystemSpec.class)).build();
            save(Endpoints.HIERARCHIES, withoutId(MAPPER.writeValueAsString(root)));
        }
        for (JsonNode entity : file.path("entities")) {
            ObjectNode stored = MAPPER.createObjectNode().put("id", entity.get("id").asLong());
            stored.set("systemSpec", store(Endpoints.SYSTEMS).get(entity.get("systemId").asLong()));
            stored.set("entityKeyValues", entity.get("entityKeyValues"));
            save(Endpoints.ENTITIES, stored);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        log.info("Service stand-in listening on port {}", server.getAddress().getPort());
    }

    public static ServiceStub start(int port, Path systemsFile) throws IOException {
        return new ServiceStub(port, systemsFile);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonNode> getRecords() {
        return new ArrayList<>(records);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        int status = 200;
        JsonNode answer;
        try {
            synchronized (this) {
                answer = answer(route, body);
            }
            if (answer == null) {
                status = 404;
                answer = MAPPER.getNodeFactory().textNode("No such path or object: " + route);
            }
        } catch (RuntimeException e) {
            log.warn("Refused {}", route, e);
            status = 400;
            answer = MAPPER.getNodeFactory().textNode(String.valueOf(e.getMessage()));
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonNode answer(String route, String body) throws IOException {
        switch (route) {
            case "POST " + Endpoints.SYSTEMS_FIND_ALL:
                return find(Endpoints.SYSTEMS, body);
            case "POST " + Endpoints.ENTITIES_FIND_ALL:
                return find(Endpoints.ENTITIES, body);
            case "POST " + Endpoints.HIERARCHIES_FIND_ALL:
                return find(Endpoints.HIERARCHIES, body);
            case "POST " + Endpoints.VARIABLES_FIND_ALL:
                ArrayNode variables = find(Endpoints.VARIABLES, body);
                variables.forEach(variable -> ((ObjectNode) variable).set("hierarchyNames", hierarchyPaths(variable)));
                return variables;
            case "POST " + Endpoints.VARIABLES:
                return save(Endpoints.VARIABLES, withoutId(body));
            case "PUT " + Endpoints.VARIABLES:
                return replace(Endpoints.VARIABLES, body);
            case "POST " + Endpoints.ENTITY_UPDATE:
                return replace(Endpoints.ENTITIES, body);
            case "POST " + Endpoints.HIERARCHY_REGISTER_OR_UPDATE:
                ObjectNode node = (ObjectNode) MAPPER.readTree(body);
                return store(Endpoints.HIERARCHIES).containsKey(node.path("id").asLong())
                        ? replace(Endpoints.HIERARCHIES, body) : save(Endpoints.HIERARCHIES, withoutId(body));
            case "POST " + Endpoints.RECORDS:
                return publish((ObjectNode) MAPPER.readTree(body));
            default:
                // Any path not listed here gets a 404, and any runtime failure gets a 400 carrying
                // the message as a JSON string.
                return null;
        }
    }

    /**
     * Finds or creates the entity whose key values, by the system's entity key definition, are those
     * of the record, and keeps the record with that entity's id.
     */
    private JsonNode publish(ObjectNode published) {
        ObjectNode system = store(Endpoints.SYSTEMS).get(published.path("systemId").asLong());
        if (system == null) {
            throw new IllegalArgumentException("Unknown system " + published.get("systemId"));
        }
        JsonNode record = published.path("record");
        ObjectNode keyValues = MAPPER.createObjectNode();
        for (Schema.Field field : new Schema.Parser().parse(system.get("entityKeyDefinitions").asText()).getFields()) {
            if (!record.hasNonNull(field.name())) {
                throw new IllegalArgumentException("The record has no entity key field " + field.name());
            }
            keyValues.set(field.name(), record.get(field.name()));
        }
        ObjectNode entity = store(Endpoints.ENTITIES).values().stream()
                .filter(e -> e.path("systemSpec").path("id").asLong() == system.get("id").asLong()
                        && e.get("entityKeyValues").equals(keyValues))
                .findFirst().orElseGet(() -> {
                    ObjectNode created = MAPPER.createObjectNode();
                    created.set("systemSpec", system);
                    created.set("entityKeyValues", keyValues);
                    return save(Endpoints.ENTITIES, created);
                });
        records.add(published.put("entityId", entity.get("id").asLong()));
        return MAPPER.createObjectNode().put("entityId", entity.get("id").asLong());
    }

    private Map<Long, ObjectNode> store(String kind) {
        return stores.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    private ObjectNode withoutId(String body) throws IOException {
        ObjectNode node = (ObjectNode) MAPPER.readTree(body);
        node.remove("id");
        return node;
    }

    private ObjectNode save(String kind, ObjectNode node) {
        if (!node.hasNonNull("id")) {
            node.put("id", ids.incrementAndGet());
        }
        store(kind).put(node.get("id").asLong(), node);
        return node;
    }

    private ObjectNode replace(String kind, String body) throws IOException {
        ObjectNode node = (ObjectNode) MAPPER.readTree(body);
        return store(kind).containsKey(node.path("id").asLong()) ? save(kind, node) : null;
    }

    private ArrayNode find(String kind, String rsql) {
        Predicate<JsonNode> condition = rsql.isBlank() ? node -> true
                : new RSQLParser(RSQLOperators.defaultOperators()).parse(rsql).accept(new JsonFilter());
        ArrayNode found = MAPPER.createArrayNode();
        store(kind).values().stream().filter(condition).map(ObjectNode::deepCopy).forEach(found::add);
        return found;
    }

    /**
     * The node paths of the hierarchies whose variables include one with this variable's id.
     */
    private ArrayNode hierarchyPaths(JsonNode variable) {
        ArrayNode paths = MAPPER.createArrayNode();
        store(Endpoints.HIERARCHIES).values().stream()
                .filter(h -> StreamSupport.stream(h.path("variables").spliterator(), false)
                        .anyMatch(held -> held.path("id").asLong() == variable.get("id").asLong()))
                .forEach(h -> paths.add(h.get("nodePath")));
        return paths;
    }

    /**
     * Turns an RSQL tree into a predicate over stored JSON, comparing values as text.
     */
    private static final class JsonFilter extends NoArgRSQLVisitorAdapter<Predicate<JsonNode>> {
        @Override
        public Predicate<JsonNode> visit(AndNode node) {
            return node.getChildren().stream().map(child -> child.accept(this)).reduce(Predicate::and)
                    .orElse(json -> true);
        }

        @Override
        public Predicate<JsonNode> visit(OrNode node) {
            return node.getChildren().stream().map(child -> child.accept(this)).reduce(Predicate::or)
                    .orElse(json -> false);
        }

        @Override
        public Predicate<JsonNode> visit(ComparisonNode node) {
            // Only ==, !=, =in= and =out= are handled, comparing text values at a JSON pointer.
            // RSQL's default operator set also has =lt=, =le=, =gt= and =ge=, and those throw here
            // and are answered with 400.
            String pointer = "/" + node.getSelector().replace('.', '/');
            String operator = node.getOperator().getSymbol();
            Predicate<JsonNode> in = json -> {
                JsonNode value = json.at(pointer);
                return value.isValueNode() && node.getArguments().contains(value.asText());
            };
            if ("==".equals(operator) || "=in=".equals(operator)) {
                return in;
            }
            if ("!=".equals(operator) || "=out=".equals(operator)) {
                return in.negate();
            }
            throw new IllegalArgumentException("Unsupported RSQL operator " + operator);
        }
    }
}
