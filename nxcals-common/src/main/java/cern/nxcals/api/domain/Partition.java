package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@EqualsAndHashCode(of = "keyValues")
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = Partition.Builder.class)
public class Partition implements Identifiable {
    long id;//NOSONAR
    @NonNull @NonFinal @Setter SystemSpec systemSpec;
    @NonNull Map<String, Object> keyValues;

    public Map<String, Object> getKeyValues() {  //Privacy leaks are avoided by returning an unmodifiable map
        // The returned view blocks writes through it but still shows later changes to the stored
        // map.
        return Collections.unmodifiableMap(keyValues);
    }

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
