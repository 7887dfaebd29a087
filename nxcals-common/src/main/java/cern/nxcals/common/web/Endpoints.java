/*
 * Collects URL path strings as constants: base resource paths such as /entities, and operation
 * suffixes such as /findAll. Full paths are built by joining these with string concatenation. Each
 * value is a static final String built only from literals, so it is a compile-time constant and
 * can be used where Java requires one, such as in annotation values.
 */
package cern.nxcals.common.web;

/**
 * Defines the mapping of all the available endpoints to a single place.
 */

public final class Endpoints {
    public static final String ENTITIES = "/entities";
    public static final String ENTITY_EXTEND_FIRST_HISTORY = ENTITIES + "/extendFirstHistoryData";
    public static final String ENTITY_UPDATE = ENTITIES + "/update";
    /**
     * COMPACTION and SCHEMAS are private. Outside code can reach them only through the combined
     * constants COMPACTION_JOBS (/compaction/jobs) and SCHEMAS_FIND_ALL (/schemas/findAll).
     */
    private static final String COMPACTION = "/compaction";
    public static final String COMPACTION_JOBS = COMPACTION + "/jobs";
    public static final String RESOURCES = "/resources";
    public static final String PARTITIONS = "/partitions";
    private static final String SCHEMAS = "/schemas";
    public static final String SYSTEMS = "/systems";
    public static final String VARIABLES = "/variables";
    public static final String HIERARCHIES = "/hierarchies";
    public static final String RECORDS = "/records";
    
    public static final String HIERARCHY_REGISTER_OR_UPDATE = HIERARCHIES + "/registerOrUpdate";
    /**
     * These suffixes carry no resource prefix of their own. For example, VARIABLES + FIND_ALL
     * gives /variables/findAll.
     */
    public static final String FIND_ALL = "/findAll";
    public static final String FIND_ALL_WITH_HISTORY = "/findAllWithHistory";
    public static final String FIND_ALL_CHANGELOGS = "/findAllChangelogs";
    public static final String FIND_ALL_CONFIG_CHANGELOGS = "/findAllConfigChangelogs";

    //Variables
    public static final String VARIABLES_FIND_ALL = VARIABLES + FIND_ALL;
    /**
     * Resolves to /variables/findAllChangelogs.
     */
    public static final String VARIABLE_CHANGELOGS_FIND_ALL = VARIABLES + FIND_ALL_CHANGELOGS;
    public static final String VARIABLE_CONFIG_CHANGELOGS_FIND_ALL = VARIABLES + FIND_ALL_CONFIG_CHANGELOGS;

    //Systems
    public static final String SYSTEMS_FIND_ALL = SYSTEMS + FIND_ALL;

    //Schema
    public static final String SCHEMAS_FIND_ALL = SCHEMAS + FIND_ALL;

    //Partitions
    public static final String PARTITIONS_FIND_ALL = PARTITIONS + FIND_ALL;

    //Hierarchies
    public static final String HIERARCHIES_FIND_ALL = HIERARCHIES + FIND_ALL;

    //Entities
    public static final String ENTITIES_FIND_ALL = ENTITIES + FIND_ALL;
    /**
     * Resolves to /entities/findAllWithHistory.
     */
    public static final String ENTITIES_FIND_ALL_WITH_HISTORY = ENTITIES + FIND_ALL_WITH_HISTORY;

    /**
     * Throwing here means that even a reflective call cannot create an instance.
     */
    private Endpoints() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
