package cern.nxcals.api.domain;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * The partition and schema that an entity's records had during a period.
 */
@Value
@Builder
public class EntityHistory {
    @NonNull Entity entity;
    @NonNull Partition partition;
    @NonNull EntitySchema entitySchema;
}
