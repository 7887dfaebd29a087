package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * An entity of a system, known by the values of the system's entity key fields.
 */
@Value
@NonFinal
@Builder(builderClassName = "Builder", toBuilder = true)
@JsonDeserialize(builder = Entity.Builder.class)
public class Entity implements Identifiable {
    long id;
    @NonNull SystemSpec systemSpec;
    @NonNull Map<String, Object> entityKeyValues;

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
