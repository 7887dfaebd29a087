/*
 * Single facade the registration logic uses for both variables and hierarchies. The getters return
 * pending work, and the update methods record what was applied or registered. Each update is
 * declared @Transactional, so its writes commit or roll back together.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.util.Collection;

import org.springframework.transaction.annotation.Transactional;

public interface MetadataDAO {

    Collection<VariableChange> getVariableChanges();

    @Transactional
    void updateVariableChanges(Collection<VariableUpdate> changes);

    Collection<LocalVariable> getVariablesToRegister();

    @Transactional
    void updateRegisteredVariables(Collection<LocalVariable> variables);

    Collection<LocalHierarchy> getHierarchiesToRegister();

    Collection<HierarchyVariable> getHierarchyVariablesToRegister();

    @Transactional
    void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierarchyVariables);

    @Transactional
    void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies);

}
