/*
 * Runs an extraction end to end on local data. It looks up the DS-IMPORTER system and two of its
 * entities through the metadata service, then writes one Parquet row per entity into a new
 * temporary directory with Spark SQL. It describes both entities as HDFS resources and asks the
 * data access service for a two-hour window around the rows' timestamps, printing the result.
 */
package cern.nxcals.api.extraction.data.spark.example;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.domain.Resource;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.api.extraction.data.spark.DatasetServiceFactory;
import cern.nxcals.api.extraction.data.spark.ResourcesAndQuery;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.domain.EntityResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.spark.sql.SparkSession;

/**
 * Extracts two entities' data of two days ago from a Parquet file that it writes first. Needs the
 * service (the stand-in) at the address of the system property service.url.
 */
public final class ExtractionExample {

    public static void main(String[] args) throws IOException {
        SystemSpec system = ServiceClientFactory.createSystemSpecService().findByName("DS-IMPORTER").orElseThrow();
        EntityService entityService = ServiceClientFactory.createEntityService();
        // Uses one local thread, no UI and a driver bound to loopback, so no cluster or public
        // interface is needed.
        SparkSession spark = SparkSession.builder().master("local[1]").appName("extraction-example")
                .config("spark.ui.enabled", "false").config("spark.driver.bindAddress", "127.0.0.1")
                .config("spark.driver.host", "127.0.0.1").getOrCreate();
        // Now minus two days in nanoseconds. This is older than DataSourceTimeWindow's one-day
        // HBase period, so the query window lies wholly on the HDFS side.
        long old = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()) - TimeUnit.DAYS.toNanos(2);

        // Only the parent temporary directory exists yet; Spark creates partition when writing.
        Path data = Files.createTempDirectory("extraction-example").resolve("partition");
        List<EntityResource> resources = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (String name : List.of("EXAMPLE.VARIABLE", "EXAMPLE.OTHER")) {
            Entity entity = entityService.findOne(Entities.suchThat().systemId().eq(system.getId()).and().keyValues()
                    .eq(system, Collections.singletonMap("variable_name", name))).orElseThrow();
            // Row i gets timestamp old + i and value i + 0.5. That gives old and 0.5 for the first
            // entity, and old + 1 and 1.5 for the second, both inside the query window.
            rows.add(String.format("select %dL %s, '%s' variable_name, %dL timestamp, %d.5D value", entity.getId(),
                    Schemas.ENTITY_ID.getFieldName(), name, old + rows.size(), rows.size()));
            resources.add(EntityResource.builder()
                    .entityHistory(EntityHistory.builder().entity(entity)
                            .partition(Partition.builder().systemSpec(system).keyValues(Collections.emptyMap()).build())
                            .entitySchema(EntitySchema.builder().schemaJson("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
                                    + "{\"name\":\"variable_name\",\"type\":\"string\"},{\"name\":\"timestamp\",\"type\":\"long\"},"
                                    + "{\"name\":\"value\",\"type\":\"double\"}]}").build()).build())
                    .timeWindow(TimeWindow.between(0, Long.MAX_VALUE))
                    .resource(Resource.builder().hdfsPath(data.toUri().resolve("partition/*.parquet")).build()).build());
        }
        // One union all query writes both rows into the single directory.
        spark.sql(String.join(" union all ", rows)).write().parquet(data.toString());

        // The window runs from old minus one hour to old plus one hour, and no aliases are set.
        QueryData query = QueryData.builder().system(system.getName())
                .timeWindow(TimeWindow.between(old - TimeUnit.HOURS.toNanos(1), old + TimeUnit.HOURS.toNanos(1))).build();
        // show(false) prints the rows without truncating long values.
        DatasetServiceFactory.createDataAccessService(spark).createDataset(new ResourcesAndQuery(resources, query)).show(false);
        spark.stop();
    }
}
