package cern.nxcals.common.domain;

/**
 * A compaction job of the service; no member of it is used yet.
 */
public class CompactionJob {
}
