package cern.nxcals.api.extraction.metadata;

/**
 * Partitions of the service's systems; no call of its own is used yet.
 */
public interface PartitionService {
}
