/*
 * Implements system lookup as a search on the systems' find-all endpoint with an exact-name
 * condition, which ServiceClient.findOne turns into an optional result.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.common.web.Endpoints;

import com.fasterxml.jackson.core.type.TypeReference;
import com.github.rutledgepaulv.qbuilders.builders.QBuilder;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class SystemSpecServiceClient implements SystemSpecService {
    /**
     * The anonymous subclass keeps the generic List<SystemSpec> type, so Jackson can deserialize
     * the search result.
     */
    private static final TypeReference<List<SystemSpec>> LIST = new TypeReference<>() { };
    private final ServiceClient client;

    @Override
    public Optional<SystemSpec> findByName(String name) {
        return client.findOne(Endpoints.SYSTEMS_FIND_ALL, new Systems().string("name").eq(name), LIST);
    }

    /**
     * Private and empty, it only serves as a builder type for the name condition.
     */
    private static final class Systems extends QBuilder<Systems> {
    }
}
