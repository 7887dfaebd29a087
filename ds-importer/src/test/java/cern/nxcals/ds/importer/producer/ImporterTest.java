/*
 * Checks the importer end to end against a stub metadata service. The producer must publish
 * exactly the rows its window and filters admit, and a refused record must surface as an exception
 * both synchronously and asynchronously. The full application context must also start. The stub
 * and the system spec are shared by all three tests.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.ServiceClient;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.ingestion.ServicePublisher;
import cern.nxcals.ds.importer.app.ImporterApplication;
import cern.nxcals.ds.importer.app.scheduler.ScheduledTask;
import cern.nxcals.ds.importer.metadata.scheduler.ServiceManager;
import cern.nxcals.stubs.ServiceStub;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImporterTest {
    static final Instant NOW = Instant.parse("2026-01-01T12:00:00Z");
    static ServiceStub stub;
    static SystemSpec system;

    @BeforeAll
    static void startService() throws Exception {
        // The port is fixed because the URL put into the system property must name it;
        // ImporterApplication.start later finds this property in its environment, since Spring
        // includes system properties there.
        stub = ServiceStub.start(19094, Path.of("../stubs/src/main/resources/systems.json"));
        System.setProperty(ServiceClient.SERVICE_URL_PROPERTY, "http://localhost:19094");
        system = ServiceClientFactory.createSystemSpecService().findByName("DS-IMPORTER").orElseThrow();
    }

    @AfterAll
    static void stopService() {
        stub.stop();
    }

    @Test
    void collectAndProcessPublishesTheGroupsWindow() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2-connect-by:mem:producer;DB_CLOSE_DELAY=-1");
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        NamedParameterJdbcTemplate db = new NamedParameterJdbcTemplate(dataSource);
        // Category 1 maps to group 1 and category 2 to group 2, so P.B, in category 2, falls
        // outside group 1.
        db.getJdbcTemplate().execute("insert into meta_variable_categories values (1, 1), (2, 2)");
        // Apart from P.A, each variable is excluded by one filter: P.B by its group, P.LOCKED by
        // the lock and P.OBSOLETE by its obsolescence time.
        db.getJdbcTemplate().execute("insert into meta_variables (variable_id, variable_name, variable_status, data_category_id, "
                + "locked, obsolete_since_utc) values (1, 'P.A', 'REGISTERED_ENTITY', 1, 'N', null), "
                + "(2, 'P.B', 'REGISTERED_ENTITY', 2, 'N', null), (3, 'P.LOCKED', 'REGISTERED_ENTITY', 1, 'Y', null), "
                + "(4, 'P.OBSOLETE', 'REGISTERED_ENTITY', 1, 'N', current_timestamp)");
        // Each row is a variable id, seconds before NOW, and a value; P.A's value from 400 s ago
        // lies outside the 300 s window, leaving only its value from 10 s ago.
        for (Object[] row : new Object[][] { { 1, 10, 1.5 }, { 1, 400, 2.5 }, { 2, 10, 3.5 }, { 3, 10, 4.5 }, { 4, 10, 5.5 } }) {
            db.update("insert into variable_values values (:id, :stamp, :value)", Map.of("id", row[0],
                    "stamp", Timestamp.from(NOW.minusSeconds((Integer) row[1])), "value", row[2]));
        }

        // With the clock fixed at NOW, the window runs from NOW−300 s to NOW, and group 1 is the
        // one requested.
        new DataProducer(db, new ServicePublisher(system, ServiceClient.fromSystemProperty()), 300,
                Clock.fixed(NOW, ZoneOffset.UTC)).collectAndProcess(1);

        List<JsonNode> records = stub.getRecords();
        assertEquals(1, records.size());
        JsonNode record = records.get(0).get("record");
        assertEquals("P.A", record.get("variable_name").asText());
        assertEquals(1.5, record.get("value").asDouble());
        // NOW has no fractional second, so the stamp is (NOW seconds − 10) × 10^9 with nothing
        // added.
        assertEquals((NOW.getEpochSecond() - 10) * 1_000_000_000L, record.get("timestamp").asLong());
        // The record was sent for the entity whose variable_name key equals P.A, which ties the
        // record's name to its entity.
        long entityId = ServiceClientFactory.createEntityService().findOne(Entities.suchThat().keyValues()
                .eq(system, Map.of("variable_name", "P.A"))).orElseThrow().getId();
        assertEquals(entityId, records.get(0).get("entityId").asLong());
    }

    @Test
    void refusedRecordsReachTheCaller() {
        ServicePublisher publisher = new ServicePublisher(system, ServiceClient.fromSystemProperty());
        // A record without the variable_name key is refused; this is the failure that DataProducer
        // lets reach its caller.
        Map<String, Object> noKey = Map.of("value", 1.0, "timestamp", 1L);
        assertThrows(IllegalStateException.class, () -> publisher.publish(noKey));
        // join wraps the asynchronous failure in a CompletionException, whose cause carries the
        // publisher's message.
        CompletionException async = assertThrows(CompletionException.class, () -> publisher.publishAsync(noKey).join());
        assertTrue(async.getCause().getMessage().contains("no entity key field variable_name"));
    }

    @Test
    void theImporterStartsWithItsDefaultSettings() {
        // No arguments are passed, so only the default settings and the system property apply;
        // closing the context stops its executors.
        try (ConfigurableApplicationContext context = ImporterApplication.start()) {
            assertTrue(context.isRunning());
            // getBean throws when a bean is absent, so these calls assert that both schedulers
            // were created.
            context.getBean(ScheduledTask.class);
            context.getBean(ServiceManager.class);
        }
    }
}
