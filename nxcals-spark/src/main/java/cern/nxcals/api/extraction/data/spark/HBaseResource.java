package cern.nxcals.api.extraction.data.spark;

import lombok.NonNull;
import lombok.Value;

/**
 * An HBase table in its namespace.
 */
@Value
public class HBaseResource {
    @NonNull String tableName;
    @NonNull String namespace;
}
