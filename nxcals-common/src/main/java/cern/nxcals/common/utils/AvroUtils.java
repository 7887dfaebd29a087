package cern.nxcals.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;

/**
 * Provides a set of utilities types
 */
public final class AvroUtils {

    /**
     * BOOLEAN counts as numeric here. STRING does not; isPrimitiveType adds it separately.
     */
    private static final Set<Schema.Type> PRIMITIVE_NUMERIC_TYPES = Collections
            .unmodifiableSet(
                    EnumSet.of(Schema.Type.BOOLEAN, Schema.Type.INT, Schema.Type.LONG, Schema.Type.FLOAT,
                            Schema.Type.DOUBLE));

    /**
     * Provides information whether a type is a primitive Avro numeric type. Defined by
     * {@link #PRIMITIVE_NUMERIC_TYPES} set
     *
     * @param type data type to be check
     * @return true if it is part of #PRIMITIVE_NUMERIC_TYPES
     */
    public static boolean isPrimitiveNumericType(@NonNull Schema.Type type) {
        return PRIMITIVE_NUMERIC_TYPES.contains(type);
    }

    /**
     * Provides information whether a type is a primitive Avro type. Defined by {@link Schema.Type#STRING} or
     * {@link #isPrimitiveNumericType(Schema.Type)} predicate.
     *
     * @param type data type to be check
     * @return true if it is STRING or part of #PRIMITIVE_NUMERIC_TYPES
     */
    public static boolean isPrimitiveType(@NonNull Schema.Type type) {
        return Schema.Type.STRING.equals(type) || isPrimitiveNumericType(type);
    }

    /**
     * Provides information whether a type is a UNION Avro type, defined by {@link Schema.Type#UNION}.
     *
     * @param type data type to be check
     * @return true if it is UNION
     */
    public static boolean isUnion(@NonNull Schema.Type type) {
        return Schema.Type.UNION.equals(type);
    }

    /**
     * Returns true if it detects that any elements in the input set is not one of primitive numeric types defined by
     * {@link #isPrimitiveNumericType(Schema.Type)}. It is implemented as a fast fail - upon first occurrence
     * of non primitive type true is returned.
     *
     * @param types collection of given data types
     * @return true whether non primitive type inside collection
     */
    public static boolean hasNonPrimitiveTypes(@NonNull Set<Schema.Type> types) {
        // An empty set gives false.
        return types.stream().anyMatch(type -> !isPrimitiveNumericType(type));
    }

    /**
     * Returns the schema type taking special care of UNION types where it will return type to which the union is
     * composed. If normal schema is provided its type is returned directly.
     *
     * @param schema the schema to be checked for its type
     * @return returns union type as specific data type or schema data type if not a union
     */
    public static Schema.Type getSchemaTypeFor(@NonNull Schema schema) {
        if (isUnion(schema.getType())) {
            // This resolves to the first non-NULL branch, so ["null","int","string"] gives INT.
            return getSchemaTypeFor(getSchemaUnionType(schema));
        }
        return schema.getType();
    }

    /**
     * Returns actual schema enclosed in UNION. Be aware of situation where union contains non union but few different
     * types like INT, LONG, DOUBLE or other mix possibilities, in which case only the first non NULL one is returned.
     *
     * @param schema schema of UNION type to be considered
     * @return first non NULL schema enclosed inside the UNION
     */
    public static Schema getSchemaUnionType(@NonNull Schema schema) {
        // Branch order decides the result. A union holding only NULL throws
        // IllegalArgumentException.
        return schema.getTypes().stream().filter(s -> s.getType() != Schema.Type.NULL).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Provided UNION schema is missing field type " + schema));
    }

    /**
     * Serializes data to the Binary encoded in Avro in "raw" format, i.e. a sequence of raw values, so it requires to
     * have Avro schema to properly serialize and deserialise data.
     *
     * @param record              data to be serialised
     * @param avroBinaryEncoder   optional binary encoded (use null to create new instance)
     * @param genericDatumWriter  properly set writer for given data type present in record
     * @param <T>                 type of data to be serialized
     * @return serialized data to binary
     */
    public static <T> byte[] serializeToAvro(T record, BinaryEncoder avroBinaryEncoder,
            GenericDatumWriter<T> genericDatumWriter) {

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // A passed encoder is reused. The direct encoder writes unbuffered into bos, so the
            // bytes are complete without a flush.
            avroBinaryEncoder = EncoderFactory.get().directBinaryEncoder(bos, avroBinaryEncoder);
            genericDatumWriter.write(record, avroBinaryEncoder);
            // The output has no schema header, so the reader needs the schema the writer used.
            return bos.toByteArray();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Should be used to deserialise raw formatted avro binary data to {@link GenericRecord}.
     *
     * @param value               data in form of binary, where if it matched avro schema should be deserialised
     * @param schemaReader        reader that should implement the schema to be used for deserialization
     * @param avroBinaryDecoder   binary decoder maybe null to create new one
     * @param inputRecord         record to be reused if null new one will be created
     *
     * @return GenericRecord containing deserialized data
     */
    public static GenericRecord deserializeFromAvro(byte[] value, DatumReader<GenericRecord> schemaReader,
            BinaryDecoder avroBinaryDecoder, GenericRecord inputRecord) {

        try (ByteArrayInputStream in = new ByteArrayInputStream(value)) {
            // A passed decoder is reused. The direct decoder does not read ahead of the current
            // datum.
            avroBinaryDecoder = DecoderFactory.get().directBinaryDecoder(in, avroBinaryDecoder);
            //avro will fill all non existing fields with null, or default value if exist for field
            // The result may be inputRecord itself, overwritten, so callers must use the returned
            // value and not keep earlier contents.
            return schemaReader.read(inputRecord, avroBinaryDecoder);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Checks whether particular child or nested record is fully covered within actual record. That is it is best used
     * against nested records to support partial building of target record structure.
     *
     * @param record          target record
     * @param childSchema     nested record schema to be verified
     * @return true if child if fully covered with non null values
     */
    public static boolean isChildSchemaCoveredWithNonEmptyValues(GenericRecord record, Schema childSchema) {
        // Fields are matched by name only and types are not compared. A child schema with no
        // fields gives true.
        for (Schema.Field f : childSchema.getFields()) {
            if (record.get(f.name()) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merges two record type of schemas by taking specific types into consideration. It is more convenient than merging
     * simple two record schemas as it takes care of other special cases and does not fail when null has been provided
     * for some or given fields.
     *
     * @param schema1 schema to be merged
     * @param schema2 schema to be merged
     * @return new schemas being union of two input schemas
     */
    public static Schema mergeSchemas(Schema schema1, Schema schema2) {

        // if one field is null return second the one with a value only
        if (schema1 == null) {
            // If both schemas are null, the result is null.
            return schema2;
        }
        if (schema2 == null) {
            return schema1;
        }

        // process those that are defined for old and new Schema
        if (Schema.Type.RECORD.equals(schema1.getType()) && Schema.Type.RECORD.equals(schema2.getType())) {

            // Any same-named field that differs throws before any merging takes place.
            verifyCompatibility(schema1, schema2);

            // now merge the rest of the fields
            List<Schema.Field> fields = new ArrayList<>(schema1.getFields());
            // schema1's fields come first, so the merged order is schema1's fields followed by
            // schema2's additions.
            fields.addAll(schema2.getFields());
            // filter duplicated fields with same type
            fields = copyFieldsFrom(fields.stream());

            // The name, doc, namespace and error flag all come from schema2.
            Schema schema = Schema.createRecord(schema2.getName(), schema2.getDoc(), schema2.getNamespace(),
                    schema2.isError());

            schema.setFields(fields);
            return schema;
        }

        // for any non record schema we just return the new schema as the selected one
        return schema2;

    }

    private static void verifyCompatibility(Schema schema1, Schema schema2) {
        for (Schema.Field f : schema1.getFields()) {
            Schema.Field newField = schema2.getField(f.name());
            // A field that exists only in schema1 is allowed. A same-named field must be fully
            // equal.
            if (newField != null && !f.equals(newField)) {
                throw new IllegalStateException(
                        "Conflict between schemas detected with field " + f + " and field " + newField);
            }
        }
    }

    private static List<Schema.Field> copyFieldsFrom(Stream<Schema.Field> fields) {
        // verifyCompatibility has ensured that same-named fields are equal, so distinct leaves one
        // field per name. Avro refuses to attach a Field that already belongs to a schema, so each
        // field is rebuilt. Only name, schema, doc and default are carried over.
        return fields.distinct().map(
                field -> new Schema.Field(field.name(), field.schema(), field.doc(), field.defaultVal()))
                .collect(Collectors.toList());
    }

    private AvroUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
