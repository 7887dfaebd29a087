package cern.nxcals.api.extraction.data.spark;

import java.util.List;

import lombok.NonNull;
import lombok.Value;

/**
 * The columns to read, the resources to read them from and the rows to select; a projection alone
 * has neither resources nor selection.
 */
@Value
public class DatasetCriteria<T> {
    @NonNull List<ColumnMapping> mappings;
    T resources;
    SelectionCriteria selection;

    public static <T> DatasetCriteria<T> ofProjection(List<ColumnMapping> mappings) {
        return new DatasetCriteria<>(mappings, null, null);
    }
}
