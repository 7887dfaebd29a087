package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Optional;

public interface HierarchyService {
    Optional<Hierarchy> findOne(Condition<Hierarchies> condition);

    /**
     * Registers a node without an id, or updates the node with that id, variables included.
     */
    Hierarchy registerOrUpdate(Hierarchy hierarchy);
}
