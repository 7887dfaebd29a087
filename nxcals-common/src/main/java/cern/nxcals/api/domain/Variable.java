package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Only id and systemSpec decide equality, so a variable read back from the service equals the one
 * a hierarchy holds even after a rename or a change of its hierarchies.
 */
@Value
@NonFinal
@EqualsAndHashCode(of = { "id", "systemSpec" })
@Builder(builderClassName = "Builder", toBuilder = true)
@JsonDeserialize(builder = Variable.Builder.class)
public class Variable implements Identifiable {
    long id;
    @NonNull SystemSpec systemSpec;
    @NonNull String variableName;
    String unit;
    String description;
    @Singular Set<VariableConfig> configs;
    /**
     * The node paths of the hierarchies holding this variable, as the service reports them.
     */
    @Singular Set<String> hierarchyNames;

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        private long id = NOT_SET;

        private Builder id(long id) {
            //private, so that users of the builder cannot set the id
            this.id = id;
            return this;
        }
    }
}
