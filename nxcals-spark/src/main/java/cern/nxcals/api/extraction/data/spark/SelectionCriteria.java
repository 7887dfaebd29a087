package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;

import java.util.Set;

import lombok.NonNull;
import lombok.Value;

/**
 * The records of these entities of a system within a time window.
 */
@Value
public class SelectionCriteria {
    @NonNull SystemSpec systemSpec;
    @NonNull Set<Long> entityIds;
    @NonNull TimeWindow timeWindow;
}
