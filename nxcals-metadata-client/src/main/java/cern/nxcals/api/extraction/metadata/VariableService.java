/*
 * Finds one variable by a Variables condition, and creates or updates a variable, returning the
 * variable the service answers with.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.queries.Variables;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Optional;

public interface VariableService {
    Optional<Variable> findOne(Condition<Variables> condition);

    Variable create(Variable variable);

    Variable update(Variable variable);
}
