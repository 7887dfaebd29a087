package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Data;

/**
 * A variable to attach to the hierarchy node at nodePath.
 */
@Data
@Builder
public class HierarchyVariable {
    private Long variableId;
    private String variableName;
    private Long hierarchyId;
    private String nodePath;
    private boolean registered;
}
