package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.properties.concrete.StringProperty;

/**
 * Conditions on hierarchy nodes; the selectors are property paths of a node's JSON.
 */
public class Hierarchies extends QBuilder<Hierarchies> {

    public static Hierarchies suchThat() {
        return new Hierarchies();
    }

    public LongProperty<Hierarchies> systemId() {
        return longNum("systemSpec.id");
    }

    public StringProperty<Hierarchies> path() {
        return string("nodePath");
    }
}
