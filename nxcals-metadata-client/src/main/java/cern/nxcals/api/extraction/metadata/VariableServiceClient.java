/*
 * Sends variable lookups, creations and updates through one ServiceClient. Lookups search the
 * find-all endpoint, and writes send the whole variable as the request body.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.common.web.Endpoints;

import com.fasterxml.jackson.core.type.TypeReference;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * Creates with POST and updates with PUT on the variables' root path.
 */
@RequiredArgsConstructor
class VariableServiceClient implements VariableService {
    /**
     * Type tokens: LIST for a search result, ONE for the single variable in a create or update
     * response.
     */
    private static final TypeReference<List<Variable>> LIST = new TypeReference<>() { };
    private static final TypeReference<Variable> ONE = new TypeReference<>() { };
    private final ServiceClient client;

    @Override
    public Optional<Variable> findOne(Condition<Variables> condition) {
        return client.findOne(Endpoints.VARIABLES_FIND_ALL, condition, LIST);
    }

    @Override
    public Variable create(Variable variable) {
        // Keep the returned variable rather than the argument; the test reads the returned
        // object's id and finds it again by search.
        return client.call("POST", Endpoints.VARIABLES, variable, ONE);
    }

    @Override
    public Variable update(Variable variable) {
        return client.call("PUT", Endpoints.VARIABLES, variable, ONE);
    }
}
