/*
 * Contract for fetching the list of compaction jobs that belong to one system, selected by its
 * integer id.
 */
package cern.nxcals.internal.extraction.metadata;

import cern.nxcals.common.domain.CompactionJob;

import java.util.List;

public interface InternalCompactionService {
    List<CompactionJob> getCompactionJobs(int systemId);
}
