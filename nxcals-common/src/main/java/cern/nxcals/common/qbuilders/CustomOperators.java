package cern.nxcals.common.qbuilders;

import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;

/**
 * Defines custom operators to be able to produce custom semantics for the visitors
 */
public final class CustomOperators {

    private CustomOperators() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * These carry only a name. Any meaning comes from the visitors that check for these operators.
     */
    public static final ComparisonOperator SEQ = new ComparisonOperator("SEQ");
    public static final ComparisonOperator SNE = new ComparisonOperator("SNE");
    public static final ComparisonOperator LIKE = new ComparisonOperator("LIKE");
    public static final ComparisonOperator NLIKE = new ComparisonOperator("NLIKE");

}
