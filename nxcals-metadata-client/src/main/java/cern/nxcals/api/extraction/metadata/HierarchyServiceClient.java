/*
 * Implements HierarchyService over a ServiceClient. findOne posts the condition as RSQL to the
 * hierarchy search endpoint and fails if more than one node matches. registerOrUpdate posts the
 * whole node as JSON and returns the node that the service sends back.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.common.web.Endpoints;

import com.fasterxml.jackson.core.type.TypeReference;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class HierarchyServiceClient implements HierarchyService {
    private static final TypeReference<List<Hierarchy>> LIST = new TypeReference<>() { };
    private final ServiceClient client;

    @Override
    public Optional<Hierarchy> findOne(Condition<Hierarchies> condition) {
        return client.findOne(Endpoints.HIERARCHIES_FIND_ALL, condition, LIST);
    }

    @Override
    public Hierarchy registerOrUpdate(Hierarchy hierarchy) {
        return client.call("POST", Endpoints.HIERARCHY_REGISTER_OR_UPDATE, hierarchy, new TypeReference<Hierarchy>() { });
    }
}
