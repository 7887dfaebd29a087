package cern.nxcals.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.avro.Schema;

/**
 * Equality and toString use only schemaJson, so two schemas with different ids but the same JSON
 * are equal.
 */
@Value
@NonFinal
@EqualsAndHashCode(of = "schemaJson")
@ToString(of = "schemaJson")
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = EntitySchema.Builder.class)
public class EntitySchema implements Identifiable {
    long id;
    
    @NonNull
    String schemaJson;
    
    //not serialized to JSON, it is derived from schemaJson when needed
    @JsonIgnore
    Schema schema;

    /**
     * @return the avro schema, parsed from schemaJson if it has not been set.
     */
    public Schema getSchema() {
        if(schema != null) {
            return schema;
        }
        // Nothing is cached, so every call re-parses the JSON, and invalid JSON makes the parser
        // throw.
        return new Schema.Parser().parse(schemaJson);
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        /**
         * The default equals Identifiable.NOT_SET, so a freshly built schema reports hasId()
         * false.
         */
        private long id = NOT_SET;

        private Builder id(long id) {
            this.id = id;
            return this;
        }

        private Builder schema(Schema schema) {
            //no-op, the schema is always derived from schemaJson
            return this;
        }
    }
}
