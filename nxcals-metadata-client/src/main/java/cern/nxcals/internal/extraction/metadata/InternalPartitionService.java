/*
 * Adds no members, so it offers exactly the operations of PartitionService under an internal type.
 */
package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.api.extraction.metadata.PartitionService;

public interface InternalPartitionService extends PartitionService {
}
