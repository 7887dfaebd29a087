package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;

import java.sql.Timestamp;

import lombok.Builder;
import lombok.Value;

/**
 * The outcome of applying a change; the SQL reads its bean properties.
 */
@Value
@Builder
public class VariableUpdate {
    VariableChange change;
    String errorMsg;
    Timestamp at;

    /**
     * DONE without an error message, else ERROR.
     */
    public String getStatus() {
        return (errorMsg == null ? VariableChangeStatus.DONE : VariableChangeStatus.ERROR).name();
    }
}
