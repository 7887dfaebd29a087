/*
 * Reads one HBase table per criteria into a dataset. It builds a Spark schema from the distinct
 * field names of the mappings and scans the whole data family. It keeps the rows whose decoded key
 * has a selected entity id and a timestamp in the window, and turns each kept row into a Spark
 * row. Finally it projects the mappings' columns. All instances share one HBase connection, held
 * in a Lazy and built from HBase's configuration plus the hbase.* system properties.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.RecordKey;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.utils.Lazy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Reads recent records from HBase: one row per record, keyed by its {@link RecordKey}, with one
 * cell per field in the family {@link #FAMILY} (qualifier = field name) holding the value
 * Avro-encoded by the field's schema. The entity id comes from the row key. The connection is
 * configured by HBase's own configuration files and by the system properties starting with
 * "hbase." (e.g. hbase.zookeeper.quorum).
 */
@RequiredArgsConstructor
public class HBaseDatasetCreator implements DatasetCreator<HBaseResource> {
    public static final byte[] FAMILY = Bytes.toBytes("data");
    private static final Lazy<Connection> CONNECTION = new Lazy<>(HBaseDatasetCreator::connect);

    private final SparkSession sparkSession;

    @Override
    public Dataset<Row> create(DatasetCriteria<HBaseResource> criteria) {
        SelectionCriteria selection = criteria.getSelection();
        // Keyed by field name with first-wins putIfAbsent, so two mappings of one field, such as
        // two aliases, share one struct column. Insertion order keeps the schema's column order
        // equal to the order of the values built for each row.
        Map<String, ColumnMapping> fields = new LinkedHashMap<>();
        // Mappings without a field name get no struct column here.
        criteria.getMappings().stream().filter(mapping -> mapping.getFieldName() != null)
                .forEach(mapping -> fields.putIfAbsent(mapping.getFieldName(), mapping));
        StructType schema = new StructType(fields.values().stream()
                .map(mapping -> DataTypes.createStructField(mapping.getFieldName(), mapping.getDataType(), true))
                .toArray(StructField[]::new));

        List<Row> rows = new ArrayList<>();
        HBaseResource resource = criteria.getResources();
        // Closes the table and the scanner, not the shared connection.
        try (Table table = CONNECTION.get().getTable(TableName.valueOf(resource.getNamespace(), resource.getTableName()));
                ResultScanner scanner = table.getScanner(new Scan().addFamily(FAMILY))) {
            for (Result result : scanner) {
                RecordKey key = RecordKey.deserialize(result.getRow());
                // Entity and time come from the deserialized row key, not from cells.
                if (selection.getEntityIds().contains(key.getEntityId())
                        && selection.getTimeWindow().contains(key.getTimestamp())) {
                    rows.add(RowFactory.create(fields.values().stream()
                            .map(mapping -> Schemas.ENTITY_ID.getFieldName().equals(mapping.getFieldName())
                                    ? (Object) key.getEntityId()
                                    : decode(result.getValue(FAMILY, Bytes.toBytes(mapping.getFieldName())),
                                            mapping.getFieldSchema()))
                            .toArray()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read HBase table " + resource, e);
        }
        // createDataFrame uses plain field names. The select then applies each mapping's column,
        // so output naming and order follow the mappings, and a shared field can appear more than
        // once.
        return sparkSession.createDataFrame(rows, schema)
                .select(criteria.getMappings().stream().map(ColumnMapping::toColumn).toArray(Column[]::new));
    }

    /**
     * Gives null for a missing cell. Otherwise it reads one Avro value with the field's schema.
     * Avro strings (CharSequence, such as Utf8) become String and ByteBuffer becomes byte[], the
     * Java types Spark rows take, while other values pass through as read.
     */
    private static Object decode(byte[] value, Schema schema) {
        if (value == null) {
            return null;
        }
        Object decoded;
        try {
            decoded = new GenericDatumReader<>(schema).read(null, DecoderFactory.get().binaryDecoder(value, null));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot decode a value of schema " + schema, e);
        }
        if (decoded instanceof CharSequence) {
            return decoded.toString();
        }
        return decoded instanceof ByteBuffer ? Bytes.getBytes((ByteBuffer) decoded) : decoded;
    }

    private static Connection connect() {
        Configuration configuration = HBaseConfiguration.create();
        // Each system property starting with hbase. overrides the loaded configuration, for
        // example -Dhbase.zookeeper.quorum=host1.
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("hbase."))
                .forEach(name -> configuration.set(name, System.getProperty(name)));
        try {
            return ConnectionFactory.createConnection(configuration);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot connect to HBase", e);
        }
    }
}
