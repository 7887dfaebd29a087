/*
 * Reads the existing Parquet paths of one criteria as a dataset. The dataset is filtered to the
 * selected entity ids and to a timestamp within the window, both ends included, and then the
 * mappings' columns are projected. The timestamp column is the first field of the system's time
 * key schema, found through ExtractionUtils.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.common.Schemas;

import java.net.URI;
import java.util.Set;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;

/**
 * Reads the Parquet files under the resources' paths that exist, keeping the records of the
 * selection's entities within its window.
 */
@RequiredArgsConstructor
public class HdfsDatasetCreator implements DatasetCreator<Set<URI>> {
    private final SparkSession sparkSession;
    private final Predicate<URI> pathExists;

    @Override
    public Dataset<Row> create(DatasetCriteria<Set<URI>> criteria) {
        // Paths failing pathExists are dropped. With none left, the result is an empty dataset
        // with the mapping columns, so Spark is never asked to read a missing path.
        String[] paths = criteria.getResources().stream().filter(pathExists).map(URI::toString).toArray(String[]::new);
        if (paths.length == 0) {
            return EmptyDatasetCreator.empty(sparkSession, criteria.getMappings());
        }
        SelectionCriteria selection = criteria.getSelection();
        TimeWindow window = selection.getTimeWindow();
        String timeField = ExtractionUtils.getTimestampField(selection.getSystemSpec()).name();
        return sparkSession.read().parquet(paths)
                .where(functions.col(Schemas.ENTITY_ID.getFieldName()).isin(selection.getEntityIds().toArray())
                        .and(functions.col(timeField).between(window.getStartTime(), window.getEndTime())))
                .select(criteria.getMappings().stream().map(ColumnMapping::toColumn).toArray(Column[]::new));
    }
}
