/*
 * Maps each custom comparison operator to its RSQL symbol and writes matching nodes with it.
 */
package cern.nxcals.common.qbuilders;

import com.github.rutledgepaulv.qbuilders.nodes.ComparisonNode;
import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;
import com.github.rutledgepaulv.qbuilders.visitors.RSQLVisitor;

import java.util.Map;

/**
 * RSQL visitor that also writes the {@link CustomOperators}, each as an operator of its own.
 */
public class CustomRSQLVisitor extends RSQLVisitor {
    private static final Map<ComparisonOperator, String> CUSTOM = Map.of(
            CustomOperators.SEQ, "=seq=",
            CustomOperators.SNE, "=sne=",
            CustomOperators.LIKE, "=like=",
            CustomOperators.NLIKE, "=nlike=");

    @Override
    protected String visit(ComparisonNode node) {
        String operator = CUSTOM.get(node.getOperator());
        // A null lookup means a standard operator, so the node falls back to the parent visitor's
        // own rendering.
        return operator != null ? single(node, operator) : super.visit(node);
    }
}
