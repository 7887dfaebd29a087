/*
 * Unchecked exception with only a message, which changeVariable throws to stop a rename before
 * anything is written.
 */
package cern.nxcals.ds.importer.metadata.variable.exception;

public class RenameVariableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RenameVariableException(String message) {
        super(message);
    }
}
