package cern.nxcals.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.avro.Schema;

/**
 * Fields that every stored record carries besides its system's own fields.
 */
@Getter
@AllArgsConstructor
public enum Schemas {
    ENTITY_ID("__record_entity_id__", Schema.create(Schema.Type.LONG));

    private final String fieldName;
    private final Schema schema;
}
