/*
 * Writes local variables into NXCALS and applies requested renames there. registerVariable creates
 * or updates a variable whose single config points at the value field of the entity that shares
 * its name. changeVariable renames a variable and, when the name differs, the entity's key value
 * too, then rebuilds every config under the new name. All lookups go through ConditionBuilder by
 * name, and each method checks its preconditions before its first write.
 */
package cern.nxcals.ds.importer.metadata.variable;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.ds.importer.metadata.config.NxcalsBeansConfig;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VariableRegistrationService {

    private static final Logger log = LoggerFactory.getLogger(VariableRegistrationService.class);

    private final SystemSpec systemSpec;
    private final EntityService entityService;
    private final VariableService variableService;
    private final ConditionBuilder conditionBuilder;

    public VariableRegistrationService(SystemSpec systemSpec, EntityService entityService,
            VariableService variableService, ConditionBuilder conditionBuilder) {
        this.systemSpec = systemSpec;
        this.entityService = entityService;
        this.variableService = variableService;
        this.conditionBuilder = conditionBuilder;
    }

    /**
     * Registers the local variable as a variable of the configured system, reading the value field
     * of the entity named like it. The entity must exist; an already registered variable is updated.
     */
    public void registerVariable(LocalVariable localVariable) {
        String name = localVariable.getName();
        // A missing entity throws IllegalStateException before the variable is looked up or
        // written, so nothing changes in NXCALS.
        Entity entity = entityService.findOne(conditionBuilder.createEntityCondition(name))
                .orElseThrow(() -> new IllegalStateException("No entity found for variable " + name));

        Optional<Variable> existing = variableService.findOne(conditionBuilder.createVariableCondition(name));
        // An existing variable keeps its other fields through toBuilder, while a new one starts
        // from the configured system and the name. Either way clearConfigs drops the earlier
        // configs and leaves exactly one: for entity 7 and name A.B, the config is entity 7, field
        // VARIABLE_VALUE, variable A.B.
        Variable variable = existing.map(Variable::toBuilder)
                .orElseGet(() -> Variable.builder().systemSpec(systemSpec).variableName(name))
                .unit(localVariable.getUnit())
                .description(localVariable.getDescription())
                .clearConfigs()
                .config(configOf(entity.getId(), name))
                .build();

        // The choice between update and create follows the earlier lookup, not the built variable.
        if (existing.isPresent()) {
            variableService.update(variable);
        } else {
            variableService.create(variable);
        }
        log.info("Registered variable {} on entity {}", name, entity.getId());
    }

    /**
     * Renames the variable and its entity's key values, and sets its unit and description.
     *
     * @throws RenameVariableException when the old name is unknown or the new name is taken
     */
    public void changeVariable(VariableChange change) {
        Variable variable = variableService.findOne(conditionBuilder.createVariableCondition(change.getOldName()))
                .orElseThrow(() -> new RenameVariableException(
                        String.format("The variable to rename was not found: %s", change.getOldName())));

        // When the names are equal, only the unit, description and configs are rewritten and the
        // entity is left alone.
        boolean renamed = !change.getOldName().equals(change.getNewName());
        if (renamed) {
            // This check comes before any write, so a taken name leaves both the entity and the
            // variable untouched, as the tests expect for TAKEN.OLD.
            if (variableService.findOne(conditionBuilder.createVariableCondition(change.getNewName())).isPresent()) {
                throw new RenameVariableException(
                        String.format("The variable name is already taken: %s", change.getNewName()));
            }
            Entity entity = entityService.findOne(conditionBuilder.createEntityCondition(change.getOldName()))
                    .orElseThrow(() -> new RenameVariableException(
                            String.format("The entity to rename was not found: %s", change.getOldName())));
            // The entity's key values are replaced by a single map that holds the new name, so any
            // other key value is dropped.
            entityService.update(entity.toBuilder()
                    .entityKeyValues(Collections.singletonMap(NxcalsBeansConfig.VARIABLE_NAME, change.getNewName()))
                    .build());
        }

        Variable.Builder changed = variable.toBuilder().variableName(change.getNewName())
                .unit(change.getUnit()).description(change.getDescription()).clearConfigs();
        // Each config keeps its entity id but is rebuilt with the value field and the new name;
        // for two configs on entities 3 and 5 renamed to B, both end up as variable B on field
        // VARIABLE_VALUE.
        variable.getConfigs().forEach(config -> changed.config(configOf(config.getEntityId(), change.getNewName())));
        variableService.update(changed.build());
        log.info("Changed variable {} to {}", change.getOldName(), change.getNewName());
    }

    private static VariableConfig configOf(long entityId, String variableName) {
        return VariableConfig.builder().entityId(entityId).fieldName(NxcalsBeansConfig.VARIABLE_VALUE)
                .variableName(variableName).build();
    }
}
