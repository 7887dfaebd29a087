/*
 * Builds conditions on entities by system id and by key values. Key values are checked against the
 * system's entity key schema, which is parsed from its Avro JSON. They then become one equality
 * per key on the path entityKeyValues.<key>, joined with and() after any condition already on the
 * builder.
 */
package cern.nxcals.api.extraction.metadata.queries;

import cern.nxcals.api.domain.SystemSpec;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.avro.Schema;

/**
 * Conditions on entities; the selectors are property paths of an entity's JSON.
 */
public class Entities extends QBuilder<Entities> {

    public static Entities suchThat() {
        return new Entities();
    }

    public LongProperty<Entities> systemId() {
        return longNum("systemSpec.id");
    }

    public KeyValues keyValues() {
        return new KeyValues();
    }

    public final class KeyValues {
        /**
         * Matches the entity whose key values are exactly the given ones. They must name every
         * entity key field of the system and nothing else.
         */
        public Condition<Entities> eq(SystemSpec systemSpec, Map<String, Object> keyValues) {
            // The key definitions are parsed on each call, and invalid schema JSON makes Avro's
            // parser throw.
            Set<String> keyFields = new Schema.Parser().parse(systemSpec.getEntityKeyDefinitions()).getFields()
                    .stream().map(Schema.Field::name).collect(Collectors.toSet());
            if (!keyFields.equals(keyValues.keySet())) {
                throw new IllegalArgumentException("Key values " + keyValues.keySet() + " do not match the entity keys "
                        + keyFields + " of system " + systemSpec.getName());
            }
            Condition<Entities> result = null;
            // A TreeMap walks the keys in sorted order, so one map always yields one condition
            // even though Map.of has no fixed order. For example, {b=2, a=1} becomes
            // entityKeyValues.a EQ 1 and entityKeyValues.b EQ 2.
            for (Map.Entry<String, Object> keyValue : new TreeMap<>(keyValues).entrySet()) {
                // The first key extends the outer builder, which may already hold
                // systemId().eq(...).and(). Each later key goes after result.and().
                Entities builder = result == null ? Entities.this : result.and();
                result = builder.condition(new FieldPath("entityKeyValues." + keyValue.getKey()), ComparisonOperator.EQ,
                        Collections.singletonList(keyValue.getValue()));
            }
            return result;
        }
    }
}
