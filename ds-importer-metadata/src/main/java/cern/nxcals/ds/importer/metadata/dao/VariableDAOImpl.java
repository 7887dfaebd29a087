/*
 * Reads pending variable changes and variables awaiting registration from the metadata tables with
 * a NamedParameterJdbcTemplate, and writes results back as batches. Reads turn each row into a
 * VariableChange or LocalVariable through the two stateless row mappers. Writes run through
 * batchUpdateOf, which binds each element's bean properties to the named parameters of one SQL
 * statement. updateVariableChanges runs three batches in a fixed order: the variable rename for
 * finished changes, the status of every change, then the group id backfill.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class VariableDAOImpl implements VariableDAO {

    /**
     * Neither mapper holds state, so one shared instance of each serves every query and thread.
     */
    private static final ChangeMapper CHANGE_MAPPER = new ChangeMapper();
    private static final VariableMapper VARIABLE_MAPPER = new VariableMapper();

    /**
     * Only LOCKED and ERROR rows are returned, so a change that failed is read again and retried
     * on every later call until its status moves on; rows come back in ascending change_id order.
     */
    private static final String GET_VARIABLE_CHANGES =
            "select change_id, old_name, new_name, new_unit, new_description " +
                    "  from variable_changes " +
                    " where status in (:statuses)" +
                    " order by change_id";

    /**
     * Each named parameter is read from a VariableUpdate bean property; the dotted change.changeId
     * reads the changeId of its nested change.
     */
    private static final String UPDATE_VARIABLE_CHANGES =
            "update variable_changes " +
                    "   set status = :status " +
                    "      ,error_msg = :errorMsg" +
                    "      ,status_at_utc = :at" +
                    " where change_id = :change.changeId";

    /**
     * Matches the row by the old name, gives it the new name, unit and description, and clears the
     * locked flag; a change whose old name has no row updates nothing.
     */
    private static final String UPDATE_VARIABLE =
            "update meta_variables " +
                    "   set variable_name = :change.newName " +
                    "      ,unit = :change.unit" +
                    "      ,description = :change.description" +
                    "      ,locked = 'N'" +
                    " where variable_name = :change.oldName";

    /**
     * Binds no parameters, so every batch entry runs the same statement: each NEW change that has
     * no group id takes the transfer group of its variable's category, matched on old_name, and
     * stays null if no such variable exists.
     */
    private static final String UPDATE_VARIABLE_CHANGE_METADATA =
            "update variable_changes t1" +
                    "   set group_id = (" +
                    "         select data_transfer_group_id" +
                    "           from meta_variable_categories t2" +
                    "           join meta_variables t3 on (t3.data_category_id = t2.data_category_id)" +
                    "          where t3.variable_name = t1.old_name)" +
                    " where status = 'NEW'" +
                    "   and group_id is null";

    /**
     * The inner join drops variables with no category row, and only variables still in
     * REGISTERED_ENTITY status that need logging and are not obsolete are selected.
     */
    private static final String GET_VARIABLES_TO_REGISTER =
            "select mv.variable_id, mv.variable_name, mv.owner" +
                    ", mv.unit, mv.description, mv.rdb_source, mv.variable_status" +
                    " from meta_variables mv" +
                    " join meta_variable_categories mvc on (mv.data_category_id = mvc.data_category_id)" +
                    " where mv.logging_required = 'Y'" +
                    " and mv.variable_status = 'REGISTERED_ENTITY'" +
                    " and mv.obsolete_since_utc is null";

    /**
     * Moves a variable to REGISTERED_VARIABLE, which takes it out of the registration query above.
     */
    private static final String UPDATE_REGISTERED_VARIABLE =
            "update meta_variables" +
                    " set variable_status = 'REGISTERED_VARIABLE'" +
                    " where variable_id = :id";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    public VariableDAOImpl(NamedParameterJdbcTemplate template) {
        this.jdbcTemplate = template;
    }

    @Override
    public Collection<VariableChange> getVariableChanges() {
        return this.jdbcTemplate.query(
                GET_VARIABLE_CHANGES,
                Collections.singletonMap("statuses", Arrays.asList(
                        VariableChangeStatus.LOCKED.name(), VariableChangeStatus.ERROR.name())),
                CHANGE_MAPPER);
    }

    @Transactional
    @Override
    public void updateVariableChanges(Collection<VariableUpdate> updates) {

        // A null or empty input runs no statement at all.
        if (CollectionUtils.isEmpty(updates)) return;

        /*
        batchUpdateOf collects all updates into a single SqlParameterSource[].
        A BatchPreparedStatementSetter would need less memory for large inputs.
         */
        batchUpdateOf(() ->
                        updates.stream()
                                .filter(u -> VariableChangeStatus.DONE.name().equals(u.getStatus()))
                                .collect(Collectors.toList())
                , UPDATE_VARIABLE);
        // Every update records its status, message and time here, whether or not it is DONE; the
        // rename batch above runs first, so a finished change renames the variable before its row
        // is marked.
        batchUpdateOf(() -> updates, UPDATE_VARIABLE_CHANGES);
        // Runs last, after statuses are written, so only changes still NEW get a group id filled
        // in.
        batchUpdateOf(() -> updates, UPDATE_VARIABLE_CHANGE_METADATA);
    }

    /**
     * The supplier is read once; an empty result skips the database call. createBatch wraps each
     * element as a parameter source, so the elements must expose getters for every named parameter
     * in the query.
     */
    private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
        Collection<T> data = supplier.get();
        if (CollectionUtils.isEmpty(data)) return;

        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(data.toArray());
        this.jdbcTemplate.batchUpdate(query, params);
    }


    @Override
    public Collection<LocalVariable> getVariablesToRegister() {

        return this.jdbcTemplate.query(GET_VARIABLES_TO_REGISTER, VARIABLE_MAPPER);
    }

    /**
     * Only variables whose status was set to REGISTERED_VARIABLE are written: of 10 variables with
     * 7 registered, 7 rows change and the other 3 stay REGISTERED_ENTITY, so the next
     * getVariablesToRegister returns them again.
     */
    @Transactional
    @Override
    public void updateRegisteredVariables(Collection<LocalVariable> variables) {
        /*
        batchUpdateOf collects all updates into a single SqlParameterSource[].
        A BatchPreparedStatementSetter would need less memory for large inputs.
         */
        batchUpdateOf(() ->
                        variables.stream()
                                .filter(v -> VariableStatus.REGISTERED_VARIABLE.equals(v.getStatus()))
                                .collect(Collectors.toList())
                , UPDATE_REGISTERED_VARIABLE);
    }

    private static class ChangeMapper implements RowMapper<VariableChange> {

        @Override
        public VariableChange mapRow(ResultSet rs, int rowNum) throws SQLException {

            // getLong returns 0 for a SQL NULL change_id; the string columns stay null.
            return VariableChange.builder()
                    .changeId(rs.getLong("change_id"))
                    .oldName(rs.getString("old_name"))
                    .newName(rs.getString("new_name"))
                    .unit(rs.getString("new_unit"))
                    .description(rs.getString("new_description"))
                    .build();
        }
    }

    private static class VariableMapper implements RowMapper<LocalVariable> {

        @Override
        public LocalVariable mapRow(ResultSet rs, int rowNum) throws SQLException {

            // The query only selects REGISTERED_ENTITY rows, so valueOf always gets a name that
            // VariableStatus defines.
            return LocalVariable.builder()
                    .id(rs.getLong("variable_id"))
                    .name(rs.getString("variable_name"))
                    .owner(rs.getString("owner"))
                    .unit(rs.getString("unit"))
                    .description(rs.getString("description"))
                    .source(rs.getString("rdb_source"))
                    .status(VariableStatus.valueOf(rs.getString("variable_status")))
                    .build();
        }
    }
}
