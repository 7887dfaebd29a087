/*
 * Reads the hierarchies and hierarchy-variable links that still await registration, and marks them
 * registered once the caller has handled them.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;

import java.util.Collection;

public interface HierarchyDAO {

    Collection<LocalHierarchy> getHierarchiesToRegister();

    Collection<HierarchyVariable> getHierarchyVariablesToRegister();

    void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars);

    void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies);

}
