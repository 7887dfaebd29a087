/*
 * Unchecked exception with only a message, so it passes through methods without a throws clause.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.exception;

public class HierarchyVariableRegistrationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public HierarchyVariableRegistrationException(String message) {
        super(message);
    }
}
