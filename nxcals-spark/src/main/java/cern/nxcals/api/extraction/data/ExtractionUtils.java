/*
 * Answers questions about a system's keys by system name. It fetches the system once from the
 * metadata service, caches it, and parses the requested key definitions, which are Avro record
 * schemas in JSON, into their fields. It also converts Avro schemas to Spark types and restores
 * names whose characters were escaped for Avro.
 */
package cern.nxcals.api.extraction.data;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.SystemSpecService;
import cern.nxcals.common.utils.Lazy;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.spark.sql.avro.SchemaConverters;
import org.apache.spark.sql.types.DataType;

/**
 * Looks up the key fields of a system by its name through the metadata service, and converts
 * between Avro and Spark.
 */
public final class ExtractionUtils {
    /**
     * A character that Avro does not allow in a name is kept in a sanitized name as __0x followed by
     * its hexadecimal code and __, e.g. "a.b" as "a__0x2e__b".
     */
    private static final Pattern SANITIZED_CHARACTER = Pattern.compile("__0x([0-9a-fA-F]+)__");
    private static final Lazy<SystemSpecService> SYSTEM_SERVICE = new Lazy<>(ServiceClientFactory::createSystemSpecService);
    /**
     * Caches each found system by name for the life of the JVM. An unknown name throws inside
     * computeIfAbsent, so no entry is stored and a later call asks the service again.
     */
    private static final Map<String, SystemSpec> SYSTEMS = new ConcurrentHashMap<>();

    public static List<Schema.Field> getEntityKeyFields(String systemName) {
        return fieldsOf(getSystem(systemName).getEntityKeyDefinitions());
    }

    public static List<Schema.Field> getPartitionKeyFields(String systemName) {
        return fieldsOf(getSystem(systemName).getPartitionKeyDefinitions());
    }

    public static List<Schema.Field> getRecordVersionKeyFields(String systemName) {
        return fieldsOf(getSystem(systemName).getRecordVersionKeyDefinitions());
    }

    public static Schema.Field getTimestampField(String systemName) {
        return getTimestampField(getSystem(systemName));
    }

    public static Schema.Field getTimestampField(SystemSpec systemSpec) {
        // The timestamp is the first field of the time key schema. With no time key definitions
        // the list is empty and get(0) throws IndexOutOfBoundsException.
        return fieldsOf(systemSpec.getTimeKeyDefinitions()).get(0);
    }

    public static DataType getDataTypeFor(Schema schema) {
        return SchemaConverters.toSqlType(schema).dataType();
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        // A null map counts as empty.
        return map == null || map.isEmpty();
    }

    /**
     * Replaces each escape with the character of its hex code and copies the rest unchanged. For
     * example, x__0x2d__y becomes x-y, because 2d is 45, a hyphen. A name without escapes comes
     * back as it was.
     */
    public static String desanitizeIfNeeded(String name) {
        Matcher matcher = SANITIZED_CHARACTER.matcher(name);
        StringBuilder desanitized = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps a decoded $ or backslash from being read as a group
            // reference.
            matcher.appendReplacement(desanitized,
                    Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        }
        return matcher.appendTail(desanitized).toString();
    }

    private static SystemSpec getSystem(String systemName) {
        return SYSTEMS.computeIfAbsent(systemName, name -> SYSTEM_SERVICE.get().findByName(name)
                .orElseThrow(() -> new IllegalArgumentException("Unknown system " + name)));
    }

    private static List<Schema.Field> fieldsOf(String recordSchemaJson) {
        // Null definitions, as for a system without that kind of key, give no fields instead of a
        // parse error.
        return recordSchemaJson == null ? Collections.emptyList()
                : new Schema.Parser().parse(recordSchemaJson).getFields();
    }

    private ExtractionUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
