/*
 * Contract for reading variable changes and the variables awaiting registration, and for writing
 * back the applied changes and the registration results; MetadataDAOImpl forwards its variable
 * calls here.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.util.Collection;

public interface VariableDAO {

    Collection<VariableChange> getVariableChanges();

    void updateVariableChanges(Collection<VariableUpdate> changes);

    Collection<LocalVariable> getVariablesToRegister();

    void updateRegisteredVariables(Collection<LocalVariable> variables);

}
