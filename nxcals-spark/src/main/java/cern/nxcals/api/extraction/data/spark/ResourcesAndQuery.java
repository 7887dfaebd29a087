/*
 * Pairs a query with the resources holding its data, and forwards the query's time window, system
 * name and search kind so callers need not reach into QueryData.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.common.domain.EntityResource;

import java.util.Collection;

import lombok.NonNull;
import lombok.Value;

/**
 * A query with the resources where its data lives.
 */
@Value
public class ResourcesAndQuery {
    @NonNull Collection<EntityResource> resources;
    @NonNull QueryData query;

    public TimeWindow getTimeWindow() {
        return query.getTimeWindow();
    }

    public String getSystemName() {
        return query.getSystem();
    }

    public boolean isVariableSearch() {
        return query.isVariableSearch();
    }
}
