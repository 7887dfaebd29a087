package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * A system with its key definitions, each an Avro record schema in JSON. The record version keys
 * may be absent.
 */
@Value
@NonFinal
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = SystemSpec.Builder.class)
public class SystemSpec implements Identifiable {
    long id;
    @NonNull String name;
    @NonNull String entityKeyDefinitions;
    @NonNull String partitionKeyDefinitions;
    @NonNull String timeKeyDefinitions;
    String recordVersionKeyDefinitions;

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
