/*
 * Tests the common utilities: RSQL text with a custom operator, Avro unions, serialization and
 * schema merging, reflective field setting, wildcard escaping, and the metrics pulse feeding a
 * micrometer registry.
 */
package cern.nxcals.common.utils;

import cern.nxcals.common.metrics.MetricsPulse;
import cern.nxcals.common.metrics.MetricsRegistry;
import cern.nxcals.common.qbuilders.CustomOperators;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UtilsTest {

    /**
     * A query builder with one extra method that builds a condition with the custom LIKE operator.
     */
    static class Query extends QBuilder<Query> {
        com.github.rutledgepaulv.qbuilders.conditions.Condition<Query> like(String field, String value) {
            return condition(new FieldPath(field), CustomOperators.LIKE, List.of(value));
        }
    }

    @Test
    void toRsqlWritesCustomAndStandardOperators() {
        String rsql = RSQLUtils.toRSQL(new Query().longNum("id").eq(3L).and().like("name", "a%"));
        // Equality must be written as == with a quoted value, the custom operator with its own
        // symbol, and the AND as ;.
        assertEquals("id==\"3\";name=like=\"a%\"", rsql);
    }

    @Test
    void avroUnionsRoundTripAndMerge() {
        Schema union = SchemaBuilder.unionOf().nullType().and().intType().and().stringType().endUnion();
        // For a union of null, int and string the expected type is INT, the first branch after
        // null; a union of only null must be refused.
        assertEquals(Schema.Type.INT, AvroUtils.getSchemaTypeFor(union));
        assertThrows(IllegalArgumentException.class,
                () -> AvroUtils.getSchemaUnionType(SchemaBuilder.unionOf().nullType().endUnion()));

        Schema schema = SchemaBuilder.record("r").fields().requiredLong("a").optionalString("b").endRecord();
        GenericRecord record = new GenericData.Record(schema);
        record.put("a", 1L);
        // Field b is never set, so after the round trip it must read as null.
        byte[] bytes = AvroUtils.serializeToAvro(record, null, new GenericDatumWriter<>(schema));
        GenericRecord back = AvroUtils.deserializeFromAvro(bytes, new GenericDatumReader<>(schema), null, null);
        assertEquals(1L, back.get("a"));
        assertNull(back.get("b"));

        Schema other = SchemaBuilder.record("s").fields().requiredLong("a").requiredInt("c").endRecord();
        // The merge is expected to keep fields in first-seen order (a and b from the first schema,
        // then c) and to take the second schema's name. An a typed int against long must fail with
        // IllegalStateException.
        Schema merged = AvroUtils.mergeSchemas(schema, other);
        assertEquals(List.of("a", "b", "c"), merged.getFields().stream().map(Schema.Field::name).toList());
        assertEquals("s", merged.getName());
        Schema conflict = SchemaBuilder.record("t").fields().requiredInt("a").endRecord();
        assertThrows(IllegalStateException.class, () -> AvroUtils.mergeSchemas(schema, conflict));
    }

    /**
     * Private fields are set by reflection: id and recVersion must be filled, and a String must be
     * refused.
     */
    static class Versioned {
        private long id;
        private Long recVersion;
    }

    @Test
    void reflectionAndEscaping() {
        Versioned versioned = ReflectionUtils.enhanceWithRecVersion(ReflectionUtils.enhanceWithId(new Versioned(), 4L), 9L);
        assertEquals(4L, versioned.id);
        assertEquals(9L, ReflectionUtils.extractRecVersion(versioned));
        assertThrows(IllegalArgumentException.class, () -> ReflectionUtils.enhanceWithId("text", 1L));
        // The expected escape puts a backslash before each _ and %, the SQL LIKE wildcards.
        assertEquals("a\\_b\\%", StringUtils.escapeWildcards("a_b%"));
    }

    @Test
    void metricsPulsePublishesIntoRegistry() throws Exception {
        SimpleMeterRegistry meters = new SimpleMeterRegistry();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // A one-millisecond pulse publishes the supplier's 42 under the name m.
        new MetricsPulse(executor, new MetricsRegistry(meters)).register("m", () -> 42L, 1, TimeUnit.MILLISECONDS);
        long deadline = System.currentTimeMillis() + 5000;
        // MetricsRegistry registers the gauge at 0 before setting it, so after the gauge appears
        // the test waits 20 ms more for a set to run; it polls at most five seconds.
        while (meters.find("m").gauge() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Thread.sleep(20);
        executor.shutdownNow();
        assertEquals(42.0, meters.get("m").gauge().value());
    }
}
