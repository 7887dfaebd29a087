/*
 * Wires the NXCALS client services, a Kerberos relogin bean and a query condition builder into the
 * Spring context. The four metadata service clients come from the client factory. The system
 * specification is looked up by its configured name through the system spec service. The condition
 * builder captures that specification, so every entity, variable and hierarchy query it builds is
 * limited to the same system id. Context startup fails if the named system does not exist.
 */
package cern.nxcals.ds.importer.metadata.config;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.SystemSpecService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.common.security.KerberosRelogin;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring config for all NXCALS beans
 */
@Configuration
public class NxcalsBeansConfig {

    /**
     * Key under which an entity's name is stored in the system's entity key values, so entities
     * can be matched by name.
     */
    public static final String VARIABLE_NAME = "variable_name";
    public static final String VARIABLE_VALUE = "value";
    @Value("${nxcals.system.name}")
    public String systemName;

    /**
     * Spring calls start on the relogin object once the bean is built; relogin is enabled when the
     * property is absent.
     */
    @Bean(name = "kerberos", initMethod = "start")
    public KerberosRelogin kerberosRelogin(@Value("${kerberos.principal}") String principal,
            @Value("${kerberos.keytab}") String keytab,
            @Value("${kerberos.relogin:true}") boolean enableRelogin) {

        return new KerberosRelogin(principal, keytab, enableRelogin);
    }

    @Bean
    public SystemSpecService systemService() {
        return ServiceClientFactory.createSystemSpecService();
    }

    @Bean
    public EntityService entityService() {
        return ServiceClientFactory.createEntityService();
    }

    @Bean
    public VariableService variableService() {
        return ServiceClientFactory.createVariableService();
    }

    @Bean
    public HierarchyService hierarchyService() {
        return ServiceClientFactory.createHierarchyService();
    }

    @Bean
    public SystemSpec systemSpec() {
        // Because this class is a full @Configuration, the call to systemService() goes through
        // the proxy and reuses the singleton client. An unknown name throws here, which aborts
        // context startup.
        return systemService().findByName(systemName)
                .orElseThrow(() -> new IllegalStateException("NXCALS system " + systemName + " not found"));
    }

    @Bean
    public ConditionBuilder conditionBuilder(SystemSpec systemSpec) {
        return new ConditionBuilder() {
            @Override
            public Condition<Entities> createEntityCondition(String entityName) {
                // Matches entities of this system whose key values equal a one-entry map, e.g.
                // {variable_name=X} for entityName X.
                return Entities.suchThat()
                        .systemId()
                        .eq(systemSpec.getId())
                        .and()
                        .keyValues()
                        .eq(systemSpec, Collections.singletonMap(VARIABLE_NAME, entityName));
            }

            @Override
            public Condition<Variables> createVariableCondition(String name) {
                // The match is by exact name and is scoped by system id, so a variable with the
                // same name in another system is not returned; hierarchy paths below are matched
                // the same way.
                return Variables.suchThat()
                        .systemId()
                        .eq(systemSpec.getId())
                        .and()
                        .variableName()
                        .eq(name);
            }

            @Override
            public Condition<Hierarchies> createHierarchyCondition(String path) {
                return Hierarchies.suchThat()
                        .systemId()
                        .eq(systemSpec.getId())
                        .and()
                        .path()
                        .eq(path);
            }
        };
    }

}
