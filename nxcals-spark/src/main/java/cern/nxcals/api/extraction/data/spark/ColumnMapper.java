package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.common.utils.AvroUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.avro.Schema;

/**
 * Maps a query to the columns of its dataset.
 */
public interface ColumnMapper extends Function<ResourcesAndQuery, List<ColumnMapping>> {

    /**
     * Every field of the resources' entity schemas, merged, each under its alias where the query
     * gives one; nothing without resources.
     */
    ColumnMapper DEFAULT_MAPPER = input -> {
        Schema merged = input.getResources().stream()
                .map(resource -> resource.getEntityHistory().getEntitySchema().getSchema())
                .reduce(null, AvroUtils::mergeSchemas);
        if (merged == null) {
            return new ArrayList<>();
        }
        return merged.getFields().stream()
                .map(field -> ColumnMapping.fromField(field).toBuilder()
                        .alias(input.getQuery().getAliases().getOrDefault(field.name(), field.name())).build())
                .collect(Collectors.toList());
    };
}
