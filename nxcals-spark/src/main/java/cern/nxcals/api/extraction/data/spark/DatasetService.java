package cern.nxcals.api.extraction.data.spark;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Creates one Spark dataset with the data of a query's resources.
 */
public interface DatasetService {
    Dataset<Row> createDataset(ResourcesAndQuery input);
}
