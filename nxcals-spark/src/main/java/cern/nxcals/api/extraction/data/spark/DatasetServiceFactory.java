/*
 * Builds a DatasetService for a Spark session by wiring HBase, HDFS and empty-dataset creators
 * together with a timestamp-field lookup, per-system key fields and a post-processing step. Every
 * HDFS path check shares one lazily created FileSystem. For variable searches, the post-processing
 * step adds a string column computed from each row's entity id and timestamp against the
 * resources' time windows.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.spark.MoreFunctions;
import cern.nxcals.common.utils.Lazy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.avro.Schema;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatasetServiceFactory {
    private static final Logger log = LoggerFactory.getLogger(DatasetServiceFactory.class);

    /**
     * Key fields are concatenated in the order entity, partition, record version, and a new list
     * is built on every call.
     */
    private static final Function<String, List<Schema.Field>> SYSTEM_KEY_DEFINITIONS_PROVIDER = systemName -> {
        List<Schema.Field> systemDefinitionFields = new ArrayList<>();
        systemDefinitionFields.addAll(ExtractionUtils.getEntityKeyFields(systemName));
        systemDefinitionFields.addAll(ExtractionUtils.getPartitionKeyFields(systemName));
        systemDefinitionFields.addAll(ExtractionUtils.getRecordVersionKeyFields(systemName));
        return systemDefinitionFields;
    };

    /**
     * The FileSystem is created on first use from a default Hadoop Configuration and then reused
     * by every exists check.
     */
    private static Lazy<FileSystem> fileSystem = new Lazy<>(DatasetServiceFactory::getFileSystem);

    public static DatasetService createDataAccessService(SparkSession sparkSession) {
        HBaseDatasetCreator hbase = new HBaseDatasetCreator(sparkSession);
        HdfsDatasetCreator hdfs = new HdfsDatasetCreator(sparkSession, DatasetServiceFactory::exists);
        EmptyDatasetCreator emptyDatasetCreator = new EmptyDatasetCreator(sparkSession);

        return new DatasetServiceImpl(hbase, hdfs, emptyDatasetCreator, ExtractionUtils::getTimestampField,
                SYSTEM_KEY_DEFINITIONS_PROVIDER, DatasetServiceFactory::extendDatasetIfNeeded);
    }

    private static FileSystem getFileSystem() {
        try {
            return FileSystem.get(new Configuration());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot access hdfs filesystem", e);
        }
    }

    /**
     * isNotEmpty treats both a null and an empty globStatus result as false, so a glob matching
     * nothing reports false.
     */
    private static boolean exists(URI glob) {
        try {
            return ArrayUtils.isNotEmpty(fileSystem.get().globStatus(new Path(glob)));
        } catch (IOException e) {
            // An I/O failure is rethrown as IllegalStateException rather than being reported as a
            // missing path.
            throw new IllegalStateException("Cannot access hdfs file system to check for path " + glob, e);
        }
    }

    private static Dataset<Row> extendDatasetIfNeeded(ResourcesAndQuery input, Dataset<Row> current) {
        // For searches that are not variable searches, the dataset is returned unchanged.
        if (input.isVariableSearch()) {
            Map<Object, Map<TimeWindow, String>> mappings = getMappings(input.getResources());
            // The UDF closes over the mappings and is applied per row to the entity id and
            // timestamp columns.
            return current.withColumn(SystemFields.NXC_EXTR_VARIABLE_NAME.getValue(),
                    functions.udf(MoreFunctions.lookupWithinTime(mappings), DataTypes.StringType)
                    .apply(current.col(SystemFields.NXC_EXTR_ENTITY_ID.getValue()), current
                            .col(SystemFields.NXC_EXTR_TIMESTAMP.getValue())));
        } else {
            return current;
        }
    }

    /**
     * Groups resources by entity id. For example, two resources for entity 7 with windows W1 and
     * W2 give {7: {W1: a, W2: b}}. A repeated window for the same entity keeps the last variable
     * name seen.
     */
    private static Map<Object, Map<TimeWindow, String>> getMappings(Collection<EntityResource> resources) {
        Map<Object, Map<TimeWindow, String>> mappings = new HashMap<>();
        resources.forEach(e -> {
            mappings.computeIfAbsent(e.getEntityHistory().getEntity().getId(),
                    (key) -> new HashMap<>())
                    .put(e.getTimeWindow(), e.getVariableConfig().getVariableName());
        });
        return mappings;
    }

    private DatasetServiceFactory() {
        // Calling the constructor, even through reflection, always throws.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
