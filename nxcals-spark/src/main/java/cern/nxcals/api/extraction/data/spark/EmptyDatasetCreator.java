/*
 * Gives a dataset with the mappings' columns and no rows, so a source with nothing to read still
 * has the expected columns.
 */
package cern.nxcals.api.extraction.data.spark;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Creates a dataset with the projection's columns and no rows.
 */
@RequiredArgsConstructor
public class EmptyDatasetCreator implements DatasetCreator<Void> {
    private final SparkSession sparkSession;

    @Override
    public Dataset<Row> create(DatasetCriteria<Void> criteria) {
        return empty(sparkSession, criteria.getMappings());
    }

    /**
     * Package-visible and static so HdfsDatasetCreator can reuse it. Every column is named by its
     * qualified name and is nullable.
     */
    static Dataset<Row> empty(SparkSession sparkSession, List<ColumnMapping> mappings) {
        StructType schema = new StructType(mappings.stream()
                .map(mapping -> DataTypes.createStructField(mapping.getQualifiedName(), mapping.getDataType(), true))
                .toArray(StructField[]::new));
        return sparkSession.createDataFrame(Collections.emptyList(), schema);
    }
}
