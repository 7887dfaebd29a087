/*
 * Unchecked exception that carries only a message; callers need not declare it.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.exception;

public class HierarchyRegistrationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public HierarchyRegistrationException(String message) {
        super(message);
    }
}
