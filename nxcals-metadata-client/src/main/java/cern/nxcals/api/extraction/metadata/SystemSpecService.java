/*
 * Looks up a system by name; the result is empty when none matches.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.SystemSpec;

import java.util.Optional;

public interface SystemSpecService {
    Optional<SystemSpec> findByName(String name);
}
