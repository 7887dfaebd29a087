/*
 * Implements EntityService over a ServiceClient. A lookup posts the condition as RSQL to the
 * entity search endpoint and fails if more than one entity matches. An update posts the entity as
 * JSON and returns the entity that the service sends back.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.common.web.Endpoints;

import com.fasterxml.jackson.core.type.TypeReference;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class EntityServiceClient implements EntityService {
    private static final TypeReference<List<Entity>> LIST = new TypeReference<>() { };
    private final ServiceClient client;

    @Override
    public Optional<Entity> findOne(Condition<Entities> condition) {
        return client.findOne(Endpoints.ENTITIES_FIND_ALL, condition, LIST);
    }

    @Override
    public Entity update(Entity entity) {
        return client.call("POST", Endpoints.ENTITY_UPDATE, entity, new TypeReference<Entity>() { });
    }
}
