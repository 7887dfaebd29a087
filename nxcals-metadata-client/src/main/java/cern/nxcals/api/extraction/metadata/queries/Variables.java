/*
 * Builds conditions on variables by system id and by variable name for VariableService.findOne;
 * two of them are joined with and().
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.properties.concrete.StringProperty;

/**
 * Conditions on variables; the selectors are property paths of a variable's JSON.
 */
public class Variables extends QBuilder<Variables> {

    public static Variables suchThat() {
        return new Variables();
    }

    /**
     * Compares against the id nested in the variable's systemSpec.
     */
    public LongProperty<Variables> systemId() {
        return longNum("systemSpec.id");
    }

    public StringProperty<Variables> variableName() {
        return string("variableName");
    }
}
