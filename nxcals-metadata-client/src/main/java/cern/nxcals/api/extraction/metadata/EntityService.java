package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.extraction.metadata.queries.Entities;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Optional;

public interface EntityService {
    Optional<Entity> findOne(Condition<Entities> condition);

    /**
     * Replaces the key values of an existing entity, keeping its id.
     */
    Entity update(Entity entity);
}
