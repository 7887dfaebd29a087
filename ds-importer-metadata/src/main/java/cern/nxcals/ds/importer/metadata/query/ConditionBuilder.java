package cern.nxcals.ds.importer.metadata.query;

import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.api.extraction.metadata.queries.Variables;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

/**
 * Builds the service conditions that find an entity, a variable or a hierarchy node by name or path.
 */
public interface ConditionBuilder {

    Condition<Entities> createEntityCondition(String entityName);

    Condition<Variables> createVariableCondition(String name);

    Condition<Hierarchies> createHierarchyCondition(String path);
}
