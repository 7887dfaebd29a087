package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.ds.importer.common.model.VariableStatus;

import lombok.Builder;
import lombok.Data;

/**
 * A variable of the source database waiting to be registered in NXCALS.
 */
@Data
@Builder
public class LocalVariable {
    private long id;
    private String name;
    private String owner;
    private String unit;
    private String description;
    private String source;
    private VariableStatus status;
}
