package cern.nxcals.api.extraction.data.builders.fluent;

import cern.nxcals.api.domain.TimeWindow;

import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

/**
 * What a query asks for: the system, the time window, whether it searches variables or entities,
 * and the aliases of fields (field name to alias).
 */
@Value
@Builder
public class QueryData {
    @NonNull String system;
    @NonNull TimeWindow timeWindow;
    boolean variableSearch;
    @Singular Map<String, String> aliases;
}
