/*
 * Hands out the four metadata service clients. Each call builds a new client object around
 * whatever ServiceClient.fromSystemProperty() returns, and no client is cached here.
 */
package cern.nxcals.api.extraction.metadata;

/**
 * Creates the clients of the metadata service, at the address given by the system property
 * {@link ServiceClient#SERVICE_URL_PROPERTY}.
 */
public final class ServiceClientFactory {

    public static SystemSpecService createSystemSpecService() {
        return new SystemSpecServiceClient(ServiceClient.fromSystemProperty());
    }

    public static EntityService createEntityService() {
        return new EntityServiceClient(ServiceClient.fromSystemProperty());
    }

    public static VariableService createVariableService() {
        return new VariableServiceClient(ServiceClient.fromSystemProperty());
    }

    public static HierarchyService createHierarchyService() {
        return new HierarchyServiceClient(ServiceClient.fromSystemProperty());
    }

    /**
     * Throwing also stops instantiation through reflection, not only through the private access.
     */
    private ServiceClientFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
