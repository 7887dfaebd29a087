package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.domain.EntityResource;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;
import org.apache.avro.Schema;
import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;

/**
 * Implementation of {@link DatasetService} that fetches required resource data and creates queries for each one of them
 * afterwards merging (union set) all of them into a single {@link Dataset}.
 * <p>
 * The queries are created for two data sources - HBase and HDFS, each one with its own time window.
 *
 * @see DataSourceTimeWindow
 */
@Slf4j
@RequiredArgsConstructor
public class DatasetServiceImpl implements DatasetService {

    /**
     * Creates {@link Dataset} queries for HBase resources.
     */
    private final DatasetCreator<HBaseResource> hBaseCreator;
    /**
     * Creates {@link Dataset} queries for HDFS resources.
     */
    private final DatasetCreator<Set<URI>> hdfsCreator;
    /**
     * Creates an empty {@link Dataset} when there are no resources.
     */
    private final DatasetCreator<Void> emptyDatasetCreator;
    /**
     * Maps query to column mappings (schema fields) to be later on used when creating {@link Dataset}s.
     */
    private final ColumnMapper columnMapper;
    /**
     * Provides proper {@link Schema.Field} for a given system that describes time field used by
     * entities from that system.
     */
    private final Function<String, Schema.Field> timeFieldProvider;
    /**
     * Provides the system definition fields for a given system.
     */
    private final Function<String, List<Schema.Field>> systemDefinitionFieldsProvider;
    /**
     * Function to extend the resulting spark {@link Dataset}.
     */
    private final BiFunction<ResourcesAndQuery, Dataset<Row>, Dataset<Row>> dsExtender;
    /**
     * Clock used to compute the data source time windows.
     */
    private final Clock clock;

    /**
     * Package-private convenience constructor that uses the default column mapper and the system
     * default zone clock.
     */
    DatasetServiceImpl(DatasetCreator<HBaseResource> hBaseCreator, DatasetCreator<Set<URI>> hdfsCreator,
            DatasetCreator<Void> emptyDatasetCreator, Function<String, Schema.Field> timeFieldProvider,
            Function<String, List<Schema.Field>> systemDefinitionFieldsProvider,
            BiFunction<ResourcesAndQuery, Dataset<Row>, Dataset<Row>> dsExtender) {

        this(hBaseCreator, hdfsCreator, emptyDatasetCreator, ColumnMapper.DEFAULT_MAPPER, timeFieldProvider,
                systemDefinitionFieldsProvider, dsExtender, Clock.systemDefaultZone());
    }

    @Override
    public Dataset<Row> createDataset(ResourcesAndQuery input) {
        Objects.requireNonNull(input, "Query for resources cannot be null!");

        List<ColumnMapping> columnMappings = columnMapper.apply(input);
        Collection<Dataset<Row>> sets = getDatasets(input, columnMappings);

        // All datasets are unioned positionally into one, and the extender runs once on the
        // result. The list is empty only when the time window yields neither an HBase nor an HDFS
        // window, in which case this throws.
        return sets.stream()
                .reduce(Dataset::union)
                .map(ds -> dsExtender.apply(input, ds))
                .orElseThrow(() -> new IllegalStateException("Cannot union spark datasets as they seem to be emtpy"));
    }

    private Collection<Dataset<Row>> getDatasets(ResourcesAndQuery input, List<ColumnMapping> mappings) {
        //if there are no resources at all for this specified criteria then an empty dataset
        //with the common columns is returned
        if (CollectionUtils.isEmpty(input.getResources())) {
            // Even with no resources, the result carries the entity id, time and, for entity
            // queries, system definition columns, so callers always see those columns.
            return Collections.singleton(getEmptyDataset(input));
        }

        // Either window may be absent, so zero, one or two datasets are produced. At most one
        // dataset comes from each source, which is why the initial capacity is 2.
        DataSourceTimeWindow dsTimeWindows = DataSourceTimeWindow.getTimeWindows(input.getTimeWindow(), clock);
        Collection<Dataset<Row>> sets = new ArrayList<>(2);
        //resource getters for the matching time windows are applied so that HDFS and HBase resources can be
        //appropriately given as parameters and still use a common interface
        dsTimeWindows.getHbaseTimeWindow()
                .map(tw -> getCriteria(input, mappings, this::getHBaseResourcesFrom, tw))
                .map(hBaseCreator)
                .ifPresent(sets::add);
        dsTimeWindows.getHdfsTimeWindow()
                .map(tw -> getCriteria(input, mappings, this::getHdfsResourcesFrom, tw))
                .map(hdfsCreator)
                .ifPresent(sets::add);
        return sets;
    }

    private Dataset<Row> getEmptyDataset(ResourcesAndQuery input) {
        List<ColumnMapping> columnMappings = enhanceWithCommonMappings(Collections.emptyList(), input.getSystemName(),
                input.isVariableSearch());
        return emptyDatasetCreator.apply(Collections.singletonList(DatasetCriteria.ofProjection(columnMappings)));
    }

    /**
     * The set removes paths shared by several resources in the same group.
     */
    private Set<URI> getHdfsResourcesFrom(List<EntityResource> resources) {
        return resources.stream()
                .flatMap(r -> r.getResource().getHdfsPaths().stream())
                .collect(Collectors.toSet());
    }

    private <T> List<DatasetCriteria<T>> getCriteria(ResourcesAndQuery input, List<ColumnMapping> mappings,
            Function<List<EntityResource>, T> resourceMaker, TimeWindow tw) {
        Map<ResourcePartition, List<EntityResource>> partitions = getResourcePartitions(input.getResources(), tw);
        return createCriteria(partitions, input.getQuery(), resourceMaker, mappings);
    }

    private HBaseResource getHBaseResourcesFrom(List<EntityResource> involvedResources) {
        // exactly one HBase table is expected for the same system, partition and schema
        Set<HBaseResource> hBase = involvedResources.stream()
                .map(r -> r.getResource().getHbaseTableNames().stream()
                        .map(table -> new HBaseResource(table, r.getResource().getHbaseNamespace()))
                        .collect(Collectors.toSet()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // Zero or several tables for one group both fail with IllegalArgumentException.
        Preconditions.checkArgument(hBase.size() == 1,
                "Internal error, found " + hBase.size()
                        + " HBase tables for the same system, partition and schema");

        return Iterables.getOnlyElement(hBase);
    }

    /**
     * Groups resources according to their partition and entity schema and trims intersecting time window
     * for the new, desired time window (e.g. when returning data for HDFS or HBase).
     * @param resources selection of entity resources
     * @param tw desired TimeWindow for selection criteria
     * @return collection of resources grouped by partition and entity schema combined with applied new time window
     */
    private Map<ResourcePartition, List<EntityResource>> getResourcePartitions(Collection<EntityResource> resources,
            TimeWindow tw) {
        // Resources whose window does not meet tw are dropped. Because @Value makes equality cover
        // partition, schema and the intersected window, resources of the same partition and schema
        // whose trimmed windows differ end up in separate groups.
        return resources.stream()
                .filter(r -> r.getTimeWindow().intersects(tw))
                .collect(Collectors.groupingBy(r -> new ResourcePartition(r, r.getTimeWindow().intersect(tw))));
    }

    private <T> List<DatasetCriteria<T>> createCriteria(Map<ResourcePartition, List<EntityResource>> partitions,
            QueryData queryData, Function<List<EntityResource>, T> resourceMaker, List<ColumnMapping> mappings) {
        List<DatasetCriteria<T>> ret = new ArrayList<>();
        for (Map.Entry<ResourcePartition, List<EntityResource>> partitionEntry : partitions.entrySet()) {
            List<EntityResource> resources = partitionEntry.getValue();
            ResourcePartition partition = partitionEntry.getKey();
            SelectionCriteria selection = createSelection(resources, partition);
            T partitionResources = resourceMaker.apply(resources);
            ResourceProjection projection
                    = createProjection(partition.getEntitySchema().getSchema(), resources, queryData, mappings);

            // for field-bound variable searches each field is read individually, the extraction being
            // the union of different sets of records, each one containing a different field
            if (projection.isSingleFieldBoundVariableSearch()) {
                for (ColumnMapping singleFieldMapping : projection.getMappings()) {
                    ret.add(criteriaOf(
                            Collections.singletonList(singleFieldMapping), selection, partitionResources, queryData));
                }
            } else {
                ret.add(criteriaOf(
                        projection.getMappings(), selection, partitionResources, queryData));
            }
        }
        return ret;
    }

    private <T> DatasetCriteria<T> criteriaOf(List<ColumnMapping> mappings,
            SelectionCriteria selection, T resources, QueryData queryData) {

        return new DatasetCriteria<>(
                enhanceWithCommonMappings(mappings, queryData.getSystem(), queryData.isVariableSearch()),
                resources, selection);
    }

    private ResourceProjection createProjection(Schema schema, List<EntityResource> resources,
            QueryData queryData, List<ColumnMapping> globalMappings) {
        if (queryData.isVariableSearch()) {
            // A single field-bound resource makes the whole group field-bound.
            boolean isFieldBound =
                    resources.stream().anyMatch(r -> r.getVariableConfig().getFieldName() != null);
            if (isFieldBound) {
                return variablesProjection(resources, globalMappings);
            }
        }
        return entitiesProjection(schema, globalMappings, queryData);
    }

    private ResourceProjection variablesProjection(
            List<EntityResource> resources, List<ColumnMapping> globalMappings) {
        // A single requested mapping is used as it is, without filtering by the variables' field
        // names.
        if (globalMappings.size() == 1) { // asking for the only variable field - not more
            return new ResourceProjection(globalMappings, true);
        }
        // asking for all fields, if some variables are field-bound then the extraction should read *only
        // variables' defined fields*
        Set<String> variableFields = resources.stream()
                .map(r -> r.getVariableConfig().getFieldName())
                .collect(Collectors.toSet());
        List<ColumnMapping> unionMappings = globalMappings.stream()
                .filter(m -> variableFields.contains(m.getFieldName()))
                .collect(Collectors.toList());
        return new ResourceProjection(unionMappings, true);
    }

    private ResourceProjection entitiesProjection(
            Schema schema, List<ColumnMapping> globalMappings, QueryData queryData) {
        List<ColumnMapping> partitionMappings = new ArrayList<>(globalMappings.size());
        Set<String> schemaFieldNames = schema.getFields().stream()
                .map(Schema.Field::name)
                .collect(Collectors.toSet());

        //Global column mappings contain both data columns and stuff related to data filtering later on
        //i.e. aliases and conditions, for the latter part the partitionMappings keep the desired columns
        for (ColumnMapping mapping : globalMappings) {
            // A field missing from this schema is kept with a null field name rather than dropped,
            // so each partition still contributes the same set of columns to the union.
            if (schemaFieldNames.contains(mapping.getFieldName())) {
                partitionMappings.add(mapping);
            } else {
                //fields missing from this schema (other than aliased ones) need their fieldnames cleared
                if (!queryData.getAliases().containsKey(mapping.getFieldName())) {
                    partitionMappings.add(mapping.toBuilder().fieldName(null).build());
                }
            }
        }
        // This must run before the sort so that re-added alias columns also take their sorted
        // position.
        addMissingAliasesIfNeeded(globalMappings, partitionMappings, queryData);
        // Spark's union matches columns by position, not by name, so sorting by qualified name
        // gives every partition the same column order before the datasets are unioned.
        partitionMappings.sort(Comparator.comparing(ColumnMapping::getQualifiedName));
        return new ResourceProjection(partitionMappings, false);
    }

    private void addMissingAliasesIfNeeded(List<ColumnMapping> globalMappings,
            List<ColumnMapping> partitionMappings, QueryData queryData) {
        if (ExtractionUtils.isMapEmpty(queryData.getAliases())) {
            return;
        }
        // Equal sizes mean no mapping was dropped in the loop above, so every alias is already
        // present.
        if (globalMappings.size() == partitionMappings.size()) {
            return;
        }
        for (Map.Entry<String, String> fieldAndAlias : queryData.getAliases().entrySet()) {
            // An alias is added only if no mapping already carries it. It must be backed by a
            // global mapping with the same field and alias; otherwise this throws.
            if (partitionMappings.stream().noneMatch(m -> m.getAlias().equals(fieldAndAlias.getValue()))) {
                ColumnMapping exampleAlias =
                        globalMappings.stream()
                                .filter(m -> m.getFieldName().equals(fieldAndAlias.getKey())
                                        && m.getAlias().equals(fieldAndAlias.getValue()))
                                .findFirst()
                                .orElseThrow(() -> new IllegalStateException(
                                        "No alias definition found for " + fieldAndAlias));
                partitionMappings.add(exampleAlias.toBuilder().fieldName(null).build());
            }
        }
    }

    /**
     * Adds to the given mappings the entity id mapping, the system definition fields (for non-variable queries)
     * and the time field mapping, so that all necessary columns are appropriately decoded.
     *
     * @param mappings column mappings to be enhanced with other important columns
     * @param systemName for which this query is executed
     * @param isVariableQuery determines if query is a variable based query (based on variables definitions)
     * @return a new list with the given mappings enhanced with the missing columns
     */
    private List<ColumnMapping> enhanceWithCommonMappings(List<ColumnMapping> mappings, String systemName,
            boolean isVariableQuery) {
        // The input is copied and never modified, so callers may pass an immutable list such as
        // Collections.emptyList().
        List<ColumnMapping> ret = new ArrayList<>(mappings);
        // The entity id mapping is added on every call without checking whether one is already
        // present.
        ret.add(ColumnMapping.builder()
                .fieldName(Schemas.ENTITY_ID.getFieldName())
                .alias(SystemFields.NXC_EXTR_ENTITY_ID.getValue())
                .fieldSchema(Schemas.ENTITY_ID.getSchema())
                .dataType(DataTypes.LongType)
                .build());
        // System definition fields are added only for entity queries; variable queries skip them.
        if (!isVariableQuery) {
            addSystemDefinitionFieldsMappingIfNeeded(ret, systemName);
        }
        // The timestamp alias is applied only for variable queries, because withAlias receives
        // isVariableQuery.
        addTimeFieldMappingWithAliasIfNeeded(ret, systemName, isVariableQuery);
        return ret;
    }

    /**
     * Add mapping for time field (if missing) with proper alias obtained from {@link SystemFields}.
     *
     * @param mappings list of mappings to potentially extend with new mapping (containing alias if necessary)
     * @param systemName name of the system whose time field is used
     * @param withAlias determines whether the time field mapping also gets the timestamp alias
     */
    private void addTimeFieldMappingWithAliasIfNeeded(List<ColumnMapping> mappings, String systemName, boolean withAlias) {
        Schema.Field timeField = timeFieldProvider.apply(systemName);
        // The time field is appended only when no mapping already reads it, so a user-requested
        // time column is not duplicated.
        if (mappings.stream().noneMatch(m -> timeField.name().equals(m.getFieldName()))) {
            mappings.add(ColumnMapping.fromField(timeField));
        }

        if (withAlias) {
            // Only the first mapping that reads the time field is renamed to the timestamp alias.
            for (int i = 0; i < mappings.size(); i++) {
                ColumnMapping mapping = mappings.get(i);
                if (timeField.name().equals(mapping.getFieldName())) {
                    mappings.set(i, mapping.toBuilder().alias(SystemFields.NXC_EXTR_TIMESTAMP.getValue()).build());
                    break;
                }
            }
        }
    }

    /**
     * Add mapping for system definition fields (if missing) based on system required definition.
     *
     * @param mappings list of mappings to potentially extend with new mapping
     * @param system name of the system for which system definition fields are needed
     */
    private void addSystemDefinitionFieldsMappingIfNeeded(List<ColumnMapping> mappings, String system) {
        for (Schema.Field field : systemDefinitionFieldsProvider.apply(system)) {
            if (mappings.stream().noneMatch(m -> field.name().equals(m.getFieldName()))) {
                mappings.add(ColumnMapping.fromField(field));
            }
        }
    }

    private SelectionCriteria createSelection(List<EntityResource> resources, ResourcePartition partition) {
        // Groups from groupingBy are never empty, so element 0 exists. The system spec is taken
        // from that first resource only.
        SystemSpec systemSpec = resources.get(0).getEntityHistory().getEntity().getSystemSpec();
        return new SelectionCriteria(systemSpec,
                resources.stream()
                        .map(er -> er.getEntityHistory().getEntity().getId())
                        .collect(Collectors.toSet()), partition.getWindow());
    }

    @Value
    private static class ResourcePartition {
        Partition partition;
        EntitySchema entitySchema;
        TimeWindow window;

        /**
         * The window stored here is the trimmed intersection, not the resource's own window. It
         * becomes the selection window for the group.
         */
        ResourcePartition(EntityResource resource, TimeWindow window) {
            partition = resource.getEntityHistory().getPartition();
            entitySchema = resource.getEntityHistory().getEntitySchema();
            this.window = window;
        }
    }

    @Value
    private static class ResourceProjection {
        List<ColumnMapping> mappings;
        boolean isSingleFieldBoundVariableSearch;
    }
}
