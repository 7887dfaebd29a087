/*
 * Forwards every call to either the variable DAO or the hierarchy DAO, unchanged, so callers need
 * only one dependency. The write methods start a transaction here. An inner @Transactional with
 * default propagation, such as the one on the hierarchy-variable update, joins that transaction
 * rather than starting a new one.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetadataDAOImpl implements MetadataDAO {

    private final VariableDAO variableDAO;
    private final HierarchyDAO hierarchyDAO;

    /**
     * Constructor injection keeps both delegates final and set before any method can be called.
     */
    @Autowired
    public MetadataDAOImpl(VariableDAO variableDAO, HierarchyDAO hierarchyDAO) {
        this.variableDAO = variableDAO;
        this.hierarchyDAO = hierarchyDAO;
    }

    @Override
    public Collection<VariableChange> getVariableChanges() {
        return variableDAO.getVariableChanges();
    }

    @Override
    @Transactional
    public void updateVariableChanges(Collection<VariableUpdate> changes) {
        variableDAO.updateVariableChanges(changes);
    }

    @Override
    public Collection<LocalVariable> getVariablesToRegister() {
        return variableDAO.getVariablesToRegister();
    }

    @Override
    @Transactional
    public void updateRegisteredVariables(Collection<LocalVariable> variables) {
        variableDAO.updateRegisteredVariables(variables);
    }

    @Override
    public Collection<LocalHierarchy> getHierarchiesToRegister() {
        return hierarchyDAO.getHierarchiesToRegister();
    }

    @Override
    public Collection<HierarchyVariable> getHierarchyVariablesToRegister() {
        return hierarchyDAO.getHierarchyVariablesToRegister();
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVar) {
        hierarchyDAO.updateRegisteredHierarchyVariables(hierVar);
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies) {
        // The delegate has no transaction annotation on this method, so this one is what makes its
        // batch update atomic.
        hierarchyDAO.updateRegisteredHierarchies(hierarchies);
    }

}
