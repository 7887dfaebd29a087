/*
 * Compares the local registry with NXCALS. It reads every local variable marked
 * REGISTERED_VARIABLE that is not obsolete, asks the variable service for each name, and counts
 * the names the service cannot find. The count goes to the stats collector and is also returned,
 * so the caller and the gauge see the same number.
 */
package cern.nxcals.ds.importer.metadata.consistency;

import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Counts the variables registered locally, and not obsolete, that NXCALS does not know.
 */
@Component
public class MetadataConsistencyChecker {

    private static final String REGISTERED_VARIABLES =
            "select variable_name from meta_variables"
                    + " where variable_status = :status and obsolete_since_utc is null";

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final VariableService variableService;
    private final ConditionBuilder conditionBuilder;
    private final MetadataStatsCollector statsCollector;

    public MetadataConsistencyChecker(NamedParameterJdbcTemplate jdbcTemplate, VariableService variableService,
            ConditionBuilder conditionBuilder, MetadataStatsCollector statsCollector) {
        this.jdbcTemplate = jdbcTemplate;
        this.variableService = variableService;
        this.conditionBuilder = conditionBuilder;
        this.statsCollector = statsCollector;
    }

    /**
     * @return the number of inconsistent variables, also published as a gauge
     */
    public int check() {
        // The status is bound as the enum's name, matching the text stored in variable_status; an
        // empty result gives a count of zero.
        List<String> names = jdbcTemplate.queryForList(REGISTERED_VARIABLES,
                Collections.singletonMap("status", VariableStatus.REGISTERED_VARIABLE.name()), String.class);
        // This makes one service lookup per name, in sequence, and narrows the long count to int.
        int inconsistent = (int) names.stream()
                .filter(name -> !variableService.findOne(conditionBuilder.createVariableCondition(name)).isPresent())
                .count();
        statsCollector.inconsistentMetadata(inconsistent);
        return inconsistent;
    }
}
