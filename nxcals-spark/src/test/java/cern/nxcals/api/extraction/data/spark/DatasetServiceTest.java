/*
 * Runs the Spark dataset service end to end against local servers. The one-time setup starts the
 * metadata service stub, a mini HBase cluster with its ZooKeeper and a one-thread local Spark
 * session. It then writes two-day-old parquet rows for entities 1 and 2 and one hour-old HBase row
 * for entity 1. resource() builds the entity resource the service reads, and query() runs
 * resources through the service over the last three days, ordered by the second requested column.
 * The tests check the HDFS plus HBase union, variable naming, null fill for absent fields, empty
 * input and a refused table list.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.domain.RecordKey;
import cern.nxcals.api.domain.Resource;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.api.extraction.metadata.ServiceClient;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.utils.AvroUtils;
import cern.nxcals.stubs.ServiceStub;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DatasetServiceTest {
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Timestamps are nanoseconds from the wall clock: OLD is NOW minus 172,800,000,000,000 ns and
     * RECENT is NOW minus 3,600,000,000,000 ns. Both fall inside the three-day window that query()
     * uses.
     */
    static final long NOW = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    static final long OLD = NOW - TimeUnit.DAYS.toNanos(2);
    static final long RECENT = NOW - TimeUnit.HOURS.toNanos(1);
    /**
     * An Avro record schema left open after the timestamp field, so that schema() can append the
     * value field or just close the brackets.
     */
    static final String FIELDS = "{\"type\":\"record\",\"name\":\"r\",\"fields\":[{\"name\":\"variable_name\",\"type\":\"string\"},"
            + "{\"name\":\"timestamp\",\"type\":\"long\"}";
    /**
     * Shared by all tests and helpers; each is set once in start(), so the helpers work only after
     * it has run.
     */
    static ServiceStub stub;
    static HBaseTestingUtility hbase;
    static SparkSession spark;
    static SystemSpec system;
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the stub take a free port, which is read back through getPort() on the next
        // line. The systems file path is relative to the working directory.
        stub = ServiceStub.start(0, Path.of("../stubs/src/main/resources/systems.json"));
        // Points service clients at the stub; it is set before the system lookup below creates the
        // first client.
        System.setProperty(ServiceClient.SERVICE_URL_PROPERTY, "http://localhost:" + stub.getPort());
        system = ServiceClientFactory.createSystemSpecService().findByName("DS-IMPORTER").orElseThrow();
        hbase = new HBaseTestingUtility();
        // The -1 ports switch off the HBase master and region server web UIs, so they cannot clash
        // with other ports on the test machine.
        hbase.getConfiguration().setInt("hbase.regionserver.msginterval", 500);
        hbase.getConfiguration().setInt("hbase.master.info.port", -1);
        hbase.getConfiguration().setInt("hbase.regionserver.info.port", -1);
        hbase.startMiniZKCluster();
        hbase.startMiniHBaseCluster(StartMiniClusterOption.builder().build());
        // Exposes the mini cluster's ZooKeeper address as system properties, for HBase connections
        // that are not built from this utility's configuration.
        for (String setting : new String[] { "hbase.zookeeper.quorum", "hbase.zookeeper.property.clientPort" }) {
            System.setProperty(setting, hbase.getConfiguration().get(setting));
        }
        // One local thread with the UI off, bound to loopback, keeps the session self-contained.
        spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
                .config("spark.driver.bindAddress", "127.0.0.1").config("spark.driver.host", "127.0.0.1").getOrCreate();
        data = Files.createTempDirectory("hdfs");
        // Partition p1 holds entity 1, variable A, timestamp OLD, value 1.5. Partition p2 (entity
        // 2) has no value column, which the missing-field test relies on.
        spark.sql("select 1L " + Schemas.ENTITY_ID.getFieldName() + ", 'A' variable_name, " + OLD + "L timestamp, 1.5D value")
                .write().parquet(data.resolve("p1").toString());
        spark.sql("select 2L " + Schemas.ENTITY_ID.getFieldName() + ", 'B' variable_name, " + OLD + "L timestamp")
                .write().parquet(data.resolve("p2").toString());
        Schema schema = schema(true);
        // Table t1 gets one row for entity 1 at RECENT with value 2.5. Each field is its own
        // column in the family, serialized with that field's own Avro schema.
        try (Table table = hbase.createTable(TableName.valueOf("t1"), HBaseDatasetCreator.FAMILY)) {
            Map<String, Object> values = Map.of("variable_name", "A", "timestamp", RECENT, "value", 2.5);
            Put put = new Put(RecordKey.serialize(system.getId(), 1, 1, 1, RECENT));
            values.forEach((field, value) -> put.addColumn(HBaseDatasetCreator.FAMILY, Bytes.toBytes(field),
                    AvroUtils.serializeToAvro(value, null, new GenericDatumWriter<>(schema.getField(field).schema()))));
            table.put(put);
        }
        // t2 is created empty and closed at once; resources that name it add no HBase rows.
        hbase.createTable(TableName.valueOf("t2"), HBaseDatasetCreator.FAMILY).close();
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts down in the reverse order of start().
        spark.stop();
        hbase.shutdownMiniCluster();
        stub.stop();
    }

    /**
     * With withValue false the result is FIELDS plus "]}", a record of variable_name and timestamp
     * only; with true a double value field is added first.
     */
    static Schema schema(boolean withValue) {
        return new Schema.Parser().parse(FIELDS + (withValue ? ",{\"name\":\"value\",\"type\":\"double\"}]}" : "]}"));
    }

    /**
     * Entity 1 gets variable_name A and any other id gets B; the partition id equals the entity
     * id. The HDFS path is p<id>, globbed to *.parquet when that folder exists and left bare
     * otherwise (entity 3 has no folder). The variable VAR.<id> maps to the value field, and the
     * given table names pass through as listed.
     */
    static EntityResource resource(long entityId, boolean withValue, String... tables) {
        Entity entity = MAPPER.convertValue(Map.of("id", entityId, "systemSpec", system,
                "entityKeyValues", Map.of("variable_name", entityId == 1 ? "A" : "B")), Entity.class);
        Partition partition = MAPPER.convertValue(Map.of("id", entityId, "systemSpec", system, "keyValues", Map.of()), Partition.class);
        Path partitionPath = data.resolve("p" + entityId);
        EntitySchema entitySchema = MAPPER.convertValue(Map.of("id", 1, "schemaJson", schema(withValue).toString()), EntitySchema.class);
        return EntityResource.builder().entityHistory(EntityHistory.builder().entity(entity).partition(partition)
                        .entitySchema(entitySchema).build()).timeWindow(TimeWindow.between(0, Long.MAX_VALUE))
                .variableConfig(VariableConfig.builder().entityId(entityId).fieldName("value").variableName("VAR." + entityId).build())
                .resource(Resource.builder().hdfsPath(Files.exists(partitionPath) ? partitionPath.toUri().resolve("*.parquet") : partitionPath.toUri())
                        .hbaseTableNames(List.of(tables)).build()).build();
    }

    /**
     * The window runs from three days before NOW to NOW, so it covers OLD and RECENT. Rows are
     * ordered by columns[1], so columns needs at least two entries, and the OLD row sorts before
     * the RECENT one.
     */
    static List<Row> query(boolean variableSearch, String[] columns, EntityResource... resources) {
        QueryData query = QueryData.builder().system("DS-IMPORTER").variableSearch(variableSearch)
                .timeWindow(TimeWindow.between(NOW - TimeUnit.DAYS.toNanos(3), NOW)).build();
        Dataset<Row> dataset = DatasetServiceFactory.createDataAccessService(spark)
                .createDataset(new ResourcesAndQuery(List.of(resources), query));
        return dataset.selectExpr(columns).orderBy(columns[1]).collectAsList();
    }

    @Test
    void entityQueryUnionsHdfsAndHbase() {
        List<Row> rows = query(false, new String[] { "nxcals_entity_id", "timestamp", "variable_name", "value" }, resource(1, true, "t1"));
        // One row comes from parquet (OLD, 1.5) and one from HBase table t1 (RECENT, 2.5), both
        // for entity 1.
        assertEquals(List.of(RowFactory.create(1L, OLD, "A", 1.5), RowFactory.create(1L, RECENT, "A", 2.5)), rows);
    }

    @Test
    void variableQueryAddsTheVariableName() {
        // With variableSearch on, rows carry the configured variable name VAR.1 and the
        // nxcals_timestamp column.
        List<Row> rows = query(true, new String[] { "nxcals_variable_name", "nxcals_timestamp", "value" }, resource(1, true, "t1"));
        assertEquals(List.of(RowFactory.create("VAR.1", OLD, 1.5), RowFactory.create("VAR.1", RECENT, 2.5)), rows);
    }

    @Test
    void missingFieldsAreNullAndNoResourcesGiveNoRows() {
        // Entity 1 gives two rows and entity 2 one parquet row with no value column, so three rows
        // in all. Table t2 is empty.
        List<Row> rows = query(false, new String[] { "nxcals_entity_id", "timestamp", "value" }, resource(1, true, "t1"), resource(2, false, "t2"));
        assertEquals(3, rows.size());
        // Entity 2's schema has no value field, so its value comes back null.
        assertNull(rows.stream().filter(row -> row.getLong(0) == 2).findFirst().orElseThrow().get(2));
        // No resources at all yields an empty dataset rather than an error.
        assertEquals(0, query(false, new String[] { "nxcals_entity_id", "timestamp", "variable_name" }).size());
        // Entity 3 has neither a parquet folder nor rows in t2, so the query still returns no
        // rows.
        assertEquals(0, query(false, new String[] { "nxcals_entity_id", "timestamp", "variable_name" }, resource(3, false, "t2")).size());
    }

    @Test
    void twoHbaseTablesForOnePartitionAreRefused() {
        // Two HBase tables for one resource must raise IllegalArgumentException; t3 is never
        // created.
        assertThrows(IllegalArgumentException.class, () -> query(false, new String[] { "value", "value" }, resource(1, true, "t1", "t3")));
    }
}
