/*
 * Turns a query-builder condition into an RSQL string by passing it to the custom visitor.
 */
package cern.nxcals.common.utils;

import cern.nxcals.common.qbuilders.CustomRSQLVisitor;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

/**
 * Rsql helper methods.
 */
public final class RSQLUtils {

    /**
     * Created once and reused by every toRSQL call.
     */
    private static final CustomRSQLVisitor VISITOR = new CustomRSQLVisitor();

    public static String toRSQL(Condition<?> cond) {
        return cond.query(VISITOR);
    }

    private RSQLUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
