package cern.nxcals.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Names of the columns that the extraction adds to every dataset.
 */
@Getter
@AllArgsConstructor
public enum SystemFields {
    NXC_EXTR_ENTITY_ID("nxcals_entity_id"),
    NXC_EXTR_TIMESTAMP("nxcals_timestamp"),
    NXC_EXTR_VARIABLE_NAME("nxcals_variable_name");

    private final String value;
}
