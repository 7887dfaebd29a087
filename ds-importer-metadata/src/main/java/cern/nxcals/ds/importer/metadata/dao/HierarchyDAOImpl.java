/*
 * Implements the hierarchy side of registration over JDBC with named parameters. One query finds
 * unregistered hierarchy nodes on the ancestor path of any node that has an unregistered variable
 * link. The other finds unregistered links whose variable needs logging, is registered and is not
 * obsolete. Row mappers turn the rows into LocalHierarchy and HierarchyVariable objects. After the
 * caller registers them and sets their registered flag, the update methods set 'Y' in a single
 * batch, but only for the flagged objects.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HierarchyDAOImpl implements HierarchyDAO {

    /**
     * Starts from every hierarchy with a link still marked 'N' and walks upward through parent_id
     * with CONNECT BY. Each node is joined to its parent to get the parent path, so a node with no
     * parent row drops out. Nodes already registered are filtered out. Ordering by child path puts
     * a parent ahead of its children, because its path is a prefix of theirs (e.g. /a before
     * /a/b).
     */
    private static final String UNREGISTERED_HIERARCHIES_QUERY =
            "with unregistered_hiers as (" + "  select distinct hierarchy_id " + "  from meta_hierarchy_variables mhv "
                    + "  where mhv.registered_for_logging = 'N' ), tree as ( "
                    + "  select child_h.hierarchy_name, parent_h.node_path parent_node_path, child_h.description, "
                    + "   child_h.node_path child_node_path, child_h.hierarchy_id, "
                    + "   child_h.registered_for_logging registered_node, child_h.hierarchy_id child_hierarchy_id "
                    + "  from meta_hierarchies child_h "
                    + "  join meta_hierarchies parent_h on (child_h.parent_id = parent_h.hierarchy_id) "
                    + "  start with child_h.hierarchy_id in (select hierarchy_id from unregistered_hiers) "
                    + "  connect by child_h.hierarchy_id = prior child_h.parent_id " + ") select distinct "
                    + "hierarchy_name, parent_node_path, description, child_node_path, child_hierarchy_id "
                    + "from tree where registered_node = 'N' order by child_node_path";

    /**
     * A link qualifies only while its own flag is 'N' and its variable needs logging, has
     * REGISTERED_VARIABLE status and has no obsolete timestamp.
     */
    private static final String HIERARCHY_VARIABLE_QUERY =
            "select mv.variable_id, mv.variable_name, mh.hierarchy_id, mh.node_path from meta_hierarchy_variables mhv "
                    + "join meta_variables mv on (mv.variable_id = mhv.variable_id) "
                    + "join meta_hierarchies mh on (mh.hierarchy_id = mhv.hierarchy_id) "
                    + "where mv.logging_required = 'Y' and mhv.registered_for_logging = 'N' "
                    + "and mv.variable_status = 'REGISTERED_VARIABLE' and mv.obsolete_since_utc is null";

    /**
     * createBatch fills the named parameters from the bean properties of each HierarchyVariable,
     * so the class must expose hierarchyId and variableId.
     */
    private static final String HIERARCHY_VARIABLE_UPDATE =
            "update meta_hierarchy_variables set registered_for_logging = 'Y' "
                    + "where hierarchy_id = :hierarchyId and variable_id = :variableId";

    /**
     * :id binds to the id property of each LocalHierarchy, which is the node's own id.
     */
    private static final String HIERARCHY_UPDATE =
            "update meta_hierarchies set registered_for_logging = 'Y' " + "where hierarchy_id = :id ";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    private static final HierarchyRowMapper HIERARCHY_ROW_MAPPER = new HierarchyRowMapper();
    private static final HierarchyVariableRowMapper HIERARCHY_VARIABLE_ROW_MAPPER = new HierarchyVariableRowMapper();

    @Override
    public Collection<LocalHierarchy> getHierarchiesToRegister() {
        return jdbcTemplate.query(UNREGISTERED_HIERARCHIES_QUERY, HIERARCHY_ROW_MAPPER);
    }

    @Override
    public Collection<HierarchyVariable> getHierarchyVariablesToRegister() {
        return jdbcTemplate.query(HIERARCHY_VARIABLE_QUERY, HIERARCHY_VARIABLE_ROW_MAPPER);
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars) {
        // Items whose registration failed keep registered false and stay 'N', so the read query
        // returns them again on the next run. An empty input gives an empty batch.
        List<HierarchyVariable> registered =
                hierVars.stream().filter(HierarchyVariable::isRegistered).collect(Collectors.toList());
        SqlParameterSource[] batchArgs = SqlParameterSourceUtils.createBatch(registered);
        jdbcTemplate.batchUpdate(HIERARCHY_VARIABLE_UPDATE, batchArgs);
    }

    @Override
    public void updateRegisteredHierarchies(Collection<LocalHierarchy> hierarchies) {
        // There is no transaction annotation here; atomicity of this batch comes from the
        // @Transactional wrapper in MetadataDAOImpl.
        List<LocalHierarchy> registered =
                hierarchies.stream().filter(LocalHierarchy::isRegistered).collect(Collectors.toList());
        SqlParameterSource[] batchArgs = SqlParameterSourceUtils.createBatch(registered);
        jdbcTemplate.batchUpdate(HIERARCHY_UPDATE, batchArgs);
    }

    private static class HierarchyRowMapper implements RowMapper<LocalHierarchy> {
        @Override
        public LocalHierarchy mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The id is the node's own id (child_hierarchy_id), not its parent's; registered
            // starts false until the caller records success.
            return LocalHierarchy.builder().id(rs.getLong("child_hierarchy_id"))
                    .name(rs.getString("hierarchy_name"))
                    .parentNodePath(rs.getString("parent_node_path"))
                    .childNodePath(rs.getString("child_node_path"))
                    .description(rs.getString("description"))
                    .registered(false).build();
        }
    }

    private static class HierarchyVariableRowMapper implements RowMapper<HierarchyVariable> {
        @Override
        public HierarchyVariable mapRow(ResultSet rs, int rowNum) throws SQLException {
            return HierarchyVariable.builder().variableId(rs.getLong("variable_id"))
                    .variableName(rs.getString("variable_name"))
                    .hierarchyId(rs.getLong("hierarchy_id"))
                    .nodePath(rs.getString("node_path")).build();
        }

    }

}
