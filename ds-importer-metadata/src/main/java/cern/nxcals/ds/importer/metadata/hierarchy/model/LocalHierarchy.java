package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Data;

/**
 * A hierarchy node of the source database waiting to be registered in NXCALS.
 */
@Data
@Builder
public class LocalHierarchy {
    private long id;
    private String name;
    private String parentNodePath;
    private String childNodePath;
    private String description;
    private boolean registered;
}
