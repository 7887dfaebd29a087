/*
 * Runs the metadata clients against a local service stub loaded from systems.json. Setup starts
 * the stub, points the service address property at it and looks up the DS-IMPORTER system once.
 * Every test reuses that system through the shared static fields. The hierarchy test adds the node
 * /area and the variable V1 to the stub's data, so later reads in the same run see them.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.stubs.ServiceStub;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceClientsTest {
    static ServiceStub stub;
    static SystemSpec system;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 leaves the choice of port to the stub, and getPort() then gives the one in use.
        stub = ServiceStub.start(0, Path.of("../stubs/src/main/resources/systems.json"));
        // Set before the lookup below, which is the first client call.
        System.setProperty(ServiceClient.SERVICE_URL_PROPERTY, "http://localhost:" + stub.getPort());
        system = ServiceClientFactory.createSystemSpecService().findByName("DS-IMPORTER").orElseThrow();
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    /**
     * Finds a node of the test system by its full path and fails the test when none exists.
     */
    static Hierarchy node(String path) {
        return ServiceClientFactory.createHierarchyService().findOne(
                Hierarchies.suchThat().systemId().eq(system.getId()).and().path().eq(path)).orElseThrow();
    }

    @Test
    void systemsAreFoundByName() {
        assertEquals(1, system.getId());
        assertFalse(ServiceClientFactory.createSystemSpecService().findByName("UNKNOWN").isPresent());
    }

    @Test
    void hierarchiesAndVariables() {
        HierarchyService hierarchies = ServiceClientFactory.createHierarchyService();
        VariableService variables = ServiceClientFactory.createVariableService();
        // Registers a child named area under the root, whose path then reads /area.
        hierarchies.registerOrUpdate(Hierarchy.builder().name("area").parent(node("/")).systemSpec(system).build());
        Hierarchy area = node("/area");
        assertTrue(area.hasId());

        Variable created = variables.create(Variable.builder().systemSpec(system).variableName("V1").unit("A").build());
        area.addVariable(created);
        // Saving the node again with the variable added links them, as the hierarchy names checked
        // below show.
        hierarchies.registerOrUpdate(area);
        Variable read = variables.findOne(Variables.suchThat().systemId().eq(system.getId()).and().variableName().eq("V1"))
                .orElseThrow();
        assertEquals(created.getId(), read.getId());
        assertEquals("A", read.getUnit());
        assertTrue(read.getHierarchyNames().contains("/area"));

        // Reads a fresh copy of the node, now holding V1, before removing the variable.
        Hierarchy again = node("/area");
        again.removeVariable(read);
        hierarchies.registerOrUpdate(again);
        assertTrue(node("/area").getVariables().isEmpty());
        // Unlinking on the node side also empties the variable's hierarchy names; this search has
        // no system filter.
        assertTrue(variables.findOne(Variables.suchThat().variableName().eq("V1")).orElseThrow().getHierarchyNames().isEmpty());
    }

    @Test
    void entitiesAreFoundByKeyValues() {
        Entity entity = ServiceClientFactory.createEntityService().findOne(Entities.suchThat().systemId().eq(system.getId())
                .and().keyValues().eq(system, Map.of("variable_name", "EXAMPLE.VARIABLE"))).orElseThrow();
        assertEquals(1, entity.getId());
        // x is not a key field of the system, so eq throws before any request is sent.
        assertThrows(IllegalArgumentException.class, () -> Entities.suchThat().keyValues().eq(system, Map.of("x", 1)));
    }
}
