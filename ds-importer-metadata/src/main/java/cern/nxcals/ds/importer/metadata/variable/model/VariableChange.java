package cern.nxcals.ds.importer.metadata.variable.model;

import lombok.Builder;
import lombok.Value;

/**
 * A requested rename, with the unit and description the variable gets.
 */
@Value
@Builder
public class VariableChange {
    long changeId;
    String oldName;
    String newName;
    String unit;
    String description;
}
