package cern.nxcals.ds.importer.common.model;

/**
 * Registration state of a local variable: its entity exists in NXCALS, then the variable too.
 */
public enum VariableStatus {
    REGISTERED_ENTITY,
    REGISTERED_VARIABLE
}
