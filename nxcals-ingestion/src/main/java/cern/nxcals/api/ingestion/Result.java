package cern.nxcals.api.ingestion;

import lombok.Value;

/**
 * What the service answered to one published record: the entity that the record belongs to.
 */
@Value
public class Result {
    long entityId;
}
