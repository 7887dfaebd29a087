package cern.nxcals.api.extraction.data.spark;

import java.util.List;
import java.util.function.Function;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Creates the dataset of a list of criteria: the union of the datasets of each one.
 *
 * @param <T> the resources that a criteria reads
 */
public interface DatasetCreator<T> extends Function<List<DatasetCriteria<T>>, Dataset<Row>> {

    Dataset<Row> create(DatasetCriteria<T> criteria);

    /**
     * @return the union, or null without criteria, so that a source with nothing to read adds no
     * dataset
     */
    @Override
    default Dataset<Row> apply(List<DatasetCriteria<T>> criteria) {
        return criteria.stream().map(this::create).reduce(Dataset::union).orElse(null);
    }
}
