/*
 * Creates hierarchy nodes and moves variables into them through the remote HierarchyService and
 * VariableService, finding nodes and variables through conditions built by ConditionBuilder. Each
 * method marks the local model registered only when it finishes. When a node, parent or variable
 * it needs cannot be found, it throws instead, leaving the flag false for the caller to count as a
 * failure.
 */
package cern.nxcals.ds.importer.metadata.hierarchy;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.HierarchyRegistrationException;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.HierarchyVariableRegistrationException;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HierarchyRegistrationService {

    private static final Logger log = LoggerFactory.getLogger(HierarchyRegistrationService.class);

    /**
     * Attached to every node this service creates.
     */
    private final SystemSpec systemSpec;
    private final HierarchyService hierarchyService;
    private final VariableService variableService;
    private final ConditionBuilder conditionBuilder;

    public HierarchyRegistrationService(SystemSpec systemSpec, HierarchyService hierarchyService,
            VariableService variableService, ConditionBuilder conditionBuilder) {
        this.systemSpec = systemSpec;
        this.hierarchyService = hierarchyService;
        this.variableService = variableService;
        this.conditionBuilder = conditionBuilder;
    }

    public void registerHierarchy(LocalHierarchy hierarchy) {

        // The parent must already exist remotely; a node whose parent has not been created yet
        // fails here and is not created.
        Hierarchy parent = hierarchyService.findOne(conditionBuilder.createHierarchyCondition(hierarchy.getParentNodePath()))
                .orElse(null);

        if (parent == null) {
            throw new HierarchyRegistrationException(
                    String.format("The hierarchy parent node was not found: %s", hierarchy.getParentNodePath()));
        }

        // The new node is built first so its own path can be used to check whether it already
        // exists.
        Hierarchy node = Hierarchy.builder().name(hierarchy.getName())
                .parent(parent)
                .description(hierarchy.getDescription()).systemSpec(systemSpec).build();

        Optional<Hierarchy> existing = hierarchyService
                .findOne(conditionBuilder.createHierarchyCondition(node.getNodePath()));

        // An existing node is only marked registered and is not written again, so a changed
        // description for an existing node is not sent.
        if (existing.isPresent()) {
            hierarchy.setRegistered(true);
            log.info("The hierarchy node is already registered, skipping : {}", node.getNodePath());
            return;
        }

        // Written only when no node exists at that path, so this call creates the node instead of
        // updating one.
        hierarchyService.registerOrUpdate(node);
        hierarchy.setRegistered(true);
        log.info("Registered hierarchy node: {}", node.getNodePath());
    }

    /**
     * Moves the variable: it is first removed from every hierarchy it is listed in, then added to
     * the target node. Each registerOrUpdate is a separate call. If a later call throws, the
     * earlier removals stay in place and hierVar stays unregistered. Calls run one at a time: each
     * reads nodes and writes them back, and a parallel call could overwrite its change.
     */
    public synchronized void registerHierarchyVariable(HierarchyVariable hierVar) {

        // Both the target node and the variable must exist before anything is changed; either
        // lookup failing throws before any removal is written.
        Hierarchy hierarchyNode = hierarchyService
                .findOne(conditionBuilder.createHierarchyCondition(hierVar.getNodePath())).orElse(null);
        if (hierarchyNode == null) {
            throw new HierarchyVariableRegistrationException(
                    String.format("The hierarchy node was not found: %s", hierVar.getNodePath()));
        }

        Variable variableData = variableService
                .findOne(conditionBuilder.createVariableCondition(hierVar.getVariableName())).orElse(null);

        if (variableData == null) {
            throw new HierarchyVariableRegistrationException(
                    String.format("The hierarchy variable was not found: %s->%s", hierVar.getNodePath(), hierVar.getVariableName()));
        }

        // The names the variable reports as its current hierarchies drive the removals below.
        Set<String> hierarchyNames = variableData.getHierarchyNames();

        // Detach the variable from the hierarchies it currently belongs to
        for (String hierarchyName : hierarchyNames) {
            // A listed hierarchy that no longer resolves is skipped instead of failing the move.
            Hierarchy oldHierarchyNode = hierarchyService.findOne(conditionBuilder.createHierarchyCondition(hierarchyName)).orElse(null);

            if (oldHierarchyNode == null) {
                continue;
            }

            log.info("Unregistering variable {} from hierarchy {}", hierVar.getVariableName(), hierarchyName);
            oldHierarchyNode.removeVariable(variableData);
            hierarchyService.registerOrUpdate(oldHierarchyNode);

        }

        log.info("Registering variable {} in hierarchy {}", hierVar.getVariableName(), hierVar.getNodePath());
        // The target node was fetched before the removals, and the variable is added to that copy
        // and then written.
        hierarchyNode.addVariable(variableData);
        hierarchyService.registerOrUpdate(hierarchyNode);
        // Set only after the final write succeeds, so any exception above leaves the variable
        // unregistered.
        hierVar.setRegistered(true);
    }
}
