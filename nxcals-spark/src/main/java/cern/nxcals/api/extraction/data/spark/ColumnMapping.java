package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.extraction.data.ExtractionUtils;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

import org.apache.avro.Schema;
import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;

@Builder(builderClassName = "Builder", toBuilder = true)
@Value
public class ColumnMapping {
    /**
     * May be null; equality ignores dataType and fieldSchema.
     */
    String fieldName;
    @NonNull
    @EqualsAndHashCode.Exclude
    DataType dataType;
    @NonNull
    @EqualsAndHashCode.Exclude
    Schema fieldSchema;
    @NonNull
    String alias;

    public String getQualifiedName() {
        return ExtractionUtils.desanitizeIfNeeded(this.alias);
    }

    Column toColumn() {
        // A null or empty field name becomes a null value; the cast column is named by the
        // desanitized alias.
        Column column = StringUtils.isEmpty(fieldName) ? functions.lit(null) : new Column(fieldName);
        return column.cast(dataType).alias(getQualifiedName());
    }

    public static ColumnMapping fromField(Schema.Field field) {
        return builder().fieldName(field.name()).fieldSchema(field.schema())
                .dataType(ExtractionUtils.getDataTypeFor(field.schema())).build();
    }

    public static class Builder {
        // The alias falls back to the field name when not set explicitly
        public ColumnMapping build() {
            // With no alias and no fieldName, the alias stays null and construction fails.
            if (alias == null) {
                alias = fieldName;
            }
            return new ColumnMapping(fieldName, dataType, fieldSchema, alias);
        }
    }
}
