package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

/**
 * Binds a variable to an entity and, optionally, to one field of that entity's records.
 */
@Value
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = VariableConfig.Builder.class)
public class VariableConfig {
    long entityId;
    String fieldName;
    String variableName;

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
    }
}
