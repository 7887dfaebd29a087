package cern.nxcals.ds.importer.common.model;

/**
 * State of a requested variable change, as stored in variable_changes.status.
 */
public enum VariableChangeStatus {
    NEW,
    LOCKED,
    DONE,
    ERROR
}
