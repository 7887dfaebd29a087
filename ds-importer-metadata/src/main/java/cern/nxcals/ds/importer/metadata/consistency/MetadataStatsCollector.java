/*
 * Publishes four integer gauges to the Micrometer registry: one for inconsistent metadata, and one
 * each for variable, hierarchy and hierarchy-variable registration errors. Each gauge samples an
 * AtomicInteger that this component owns. The setter methods overwrite that value, so a gauge
 * reports the last count passed in, not a running total.
 */
package cern.nxcals.ds.importer.metadata.consistency;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;

import org.springframework.stereotype.Component;

@Component
public class MetadataStatsCollector {
    /**
     * Keeps strong references to the gauge state objects; Micrometer holds them only weakly, so
     * without this a collected object would leave its gauge reporting NaN.
     */
    private final MetadataMetrics commonMetrics;

    private static final String INCONSISTENT_METADATA = "winccoa.metadata.inconsistent";
    private static final String VARIABLE_REGISTRATION_ERRORS = "winccoa.metadata.variable.registration.error";
    private static final String HIERARCHY_REGISTRATION_ERRORS = "winccoa.metadata.hierarchy.registration.error";
    private static final String HIERARCHY_VARIABLE_REGISTRATION_ERRORS =
            "winccoa.metadata.hierarchy.variable.registration.error";

    public MetadataStatsCollector(MeterRegistry registry) {
        // registry.gauge returns the object it was given, so this local is the live value the
        // gauge reads through AtomicInteger::get.
        AtomicInteger inconsistentMetadata =
                registry.gauge(INCONSISTENT_METADATA, new AtomicInteger(), AtomicInteger::get);
        AtomicInteger variableRegistrationErrors =
                registry.gauge(VARIABLE_REGISTRATION_ERRORS, new AtomicInteger(), AtomicInteger::get);
        AtomicInteger hierarchyRegistrationErrors =
                registry.gauge(HIERARCHY_REGISTRATION_ERRORS, new AtomicInteger(), AtomicInteger::get);
        AtomicInteger hierarchyVariableRegistrationErrors =
                registry.gauge(HIERARCHY_VARIABLE_REGISTRATION_ERRORS, new AtomicInteger(), AtomicInteger::get);

        commonMetrics = new MetadataMetrics(inconsistentMetadata, variableRegistrationErrors,
                hierarchyRegistrationErrors, hierarchyVariableRegistrationErrors);
    }

    /**
     * Replaces rather than adds: a call with 3 followed by a call with 5 leaves the gauge at 5.
     */
    public void inconsistentMetadata(int num) {
        commonMetrics.getInconsistentMetadata().set(num);
    }

    public void variableRegistrationErrors(int num) {
        commonMetrics.getVariableRegistrationErrors().set(num);
    }

    public void hierarchyRegistrationErrors(int num) {
        commonMetrics.getHierarchyRegistrationErrors().set(num);
    }

    public void hierarchyVariableRegistrationErrors(int num) {
        commonMetrics.getHierarchyVariableRegistrationErrors().set(num);
    }

    /**
     * Lombok generates the getters used by the setters above and, since all fields are final, the
     * four-argument constructor.
     */
    @Data
    private static final class MetadataMetrics {
        private final AtomicInteger inconsistentMetadata;
        private final AtomicInteger variableRegistrationErrors;
        private final AtomicInteger hierarchyRegistrationErrors;
        private final AtomicInteger hierarchyVariableRegistrationErrors;
    }

}
