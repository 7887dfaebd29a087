package cern.nxcals.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Values shared by the domain classes and the services.
 */
@Getter
@AllArgsConstructor
public enum Constants {
    /**
     * Reserved for the single node without a parent in each system's hierarchy tree.
     */
    HIERARCHY_ROOT_NAME("ROOT"),
    /**
     * Separates the node names of a hierarchy path; on its own it is the root's path.
     */
    HIERARCHY_SEPARATOR("/");

    private final String content;
}
