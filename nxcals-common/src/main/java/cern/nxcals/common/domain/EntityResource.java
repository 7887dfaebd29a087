package cern.nxcals.common.domain;

import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.Resource;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.domain.VariableConfig;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Where the data of one entity history lives within a time window; the variable config is set for
 * variable searches only.
 */
@Value
@Builder
public class EntityResource {
    @NonNull EntityHistory entityHistory;
    @NonNull TimeWindow timeWindow;
    VariableConfig variableConfig;
    @NonNull Resource resource;
}
