/*
 * Tests the domain classes: hierarchy building rules and node paths, JSON round trips that keep
 * ids, and the binary record key. The shared system spec is built from a map through Jackson,
 * which sets the id that the builder keeps private.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DomainTest {
    static final ObjectMapper MAPPER = new ObjectMapper();
    static final String RECORD = "{\"type\":\"record\",\"name\":\"k\",\"fields\":[{\"name\":\"variable_name\",\"type\":\"string\"}]}";
    static final SystemSpec SYSTEM = MAPPER.convertValue(Map.of("id", 7, "name", "SYS", "entityKeyDefinitions", RECORD,
            "partitionKeyDefinitions", RECORD, "timeKeyDefinitions", RECORD), SystemSpec.class);

    /**
     * Has no parent and the reserved name, and is built anew on each call.
     */
    static Hierarchy root() {
        return Hierarchy.builder().name("ROOT").systemSpec(SYSTEM).build();
    }

    @Test
    void hierarchyRulesAndPaths() {
        // Only a parentless node may be named ROOT, and any other node needs a parent; both must
        // fail at build time with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Hierarchy.builder().name("ROOT").parent(root()).systemSpec(SYSTEM).build());
        assertThrows(IllegalStateException.class, () -> Hierarchy.builder().name("a").systemSpec(SYSTEM).build());
        // A name starting with a space must be refused.
        assertThrows(IllegalArgumentException.class, () -> Hierarchy.builder().name(" a").parent(root()).systemSpec(SYSTEM).build());
        Hierarchy a = Hierarchy.builder().name("a b").parent(root()).systemSpec(SYSTEM).build();
        Hierarchy c = Hierarchy.builder().name("c").parent(a).systemSpec(SYSTEM).build();
        // The root's path is the bare separator; below it names are joined with / and inner spaces
        // are kept, as in /a b/c.
        assertEquals("/", root().getNodePath());
        assertEquals("/a b/c", c.getNodePath());

        Variable v = Variable.builder().variableName("v").systemSpec(SYSTEM).build();
        c.addVariable(v);
        // Variable equality uses only id and systemSpec, so this renamed copy with a hierarchy
        // name still removes the original.
        c.removeVariable(v.toBuilder().hierarchyName("/a b/c").variableName("renamed").build());
        assertTrue(c.getVariables().isEmpty());
    }

    @Test
    void jsonRoundTripsKeepIdsAndDerivePaths() throws Exception {
        ObjectNode json = MAPPER.valueToTree(Hierarchy.builder().name("a").parent(root()).systemSpec(SYSTEM).build());
        // The id is replaced and a wrong nodePath is planted; reading back must keep id 5 but give
        // /a, built from name and parent rather than from the JSON field.
        json.put("id", 5).put("nodePath", "/elsewhere");
        Hierarchy read = MAPPER.treeToValue(json, Hierarchy.class);
        assertEquals(5, read.getId());
        assertEquals("/a", read.getNodePath());
        assertEquals(7, read.getSystemSpec().getId());

        // The schema is given as JSON text, and after a round trip the parsed Avro schema must
        // still show its field.
        EntitySchema schema = MAPPER.convertValue(Map.of("id", 3, "schemaJson", RECORD), EntitySchema.class);
        EntitySchema schemaBack = MAPPER.readValue(MAPPER.writeValueAsString(schema), EntitySchema.class);
        assertEquals(3, schemaBack.getId());
        assertEquals("variable_name", schemaBack.getSchema().getFields().get(0).name());

        // The round trip must give an equal partition, nested system spec and key values included.
        Partition partition = MAPPER.convertValue(Map.of("id", 4, "systemSpec", SYSTEM, "keyValues", Map.of("p", 1)),
                Partition.class);
        Partition partitionBack = MAPPER.readValue(MAPPER.writeValueAsString(partition), Partition.class);
        assertEquals(4, partitionBack.getId());
        assertEquals(partition, partitionBack);

        // After reading back, the namespace must be default and the one-element collections must
        // match.
        Resource resource = Resource.builder().hdfsPath(URI.create("file:/data")).hbaseTableName("t").build();
        Resource resourceBack = MAPPER.readValue(MAPPER.writeValueAsString(resource), Resource.class);
        assertEquals("default", resourceBack.getHbaseNamespace());
        assertEquals(resource.getHdfsPaths(), resourceBack.getHdfsPaths());
        assertEquals(resource.getHbaseTableNames(), resourceBack.getHbaseTableNames());
    }

    @Test
    void recordKeyRoundTripAndRefusals() {
        RecordKey key = RecordKey.builder().systemId(1).partitionId(2).schemaId(3).entityId(4).timestamp(5).build();
        // A key must come back equal after serializing; altering byte 1 must be refused, as must
        // ten zero bytes.
        assertEquals(key, RecordKey.deserialize(key.serialize()));
        byte[] wrongMagic = key.serialize();
        wrongMagic[1] = 0;
        assertThrows(IllegalArgumentException.class, () -> RecordKey.deserialize(wrongMagic));
        assertThrows(IllegalArgumentException.class, () -> RecordKey.deserialize(new byte[10]));
        // The static serialize must give the same bytes as the instance method.
        assertArrayEquals(key.serialize(), RecordKey.serialize(1, 2, 3, 4, 5));
    }
}
