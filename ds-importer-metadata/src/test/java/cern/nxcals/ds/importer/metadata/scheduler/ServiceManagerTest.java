/*
 * Drives whole metadata cycles through ServiceManager.process against a stub NXCALS service and a
 * fresh file database, then checks both the service's state and the local tables. The stub runs
 * once per class, while each test builds a new Spring context from the metadata beans. The manager
 * is assembled by hand, so one test can swap in a slowed hierarchy service and a larger worker
 * pool. The tests cover a full cycle, concurrent hierarchy edits, and how failures are recorded
 * and counted.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.ServiceClient;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.ds.importer.metadata.config.MetadataExecutorsConfig;
import cern.nxcals.ds.importer.metadata.config.NxcalsBeansConfig;
import cern.nxcals.ds.importer.metadata.consistency.MetadataConsistencyChecker;
import cern.nxcals.ds.importer.metadata.consistency.MetadataStatsCollector;
import cern.nxcals.ds.importer.metadata.dao.HierarchyDAOImpl;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAOImpl;
import cern.nxcals.ds.importer.metadata.dao.VariableDAOImpl;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;
import cern.nxcals.ds.importer.metadata.status.LoggingProcessStatusListener;
import cern.nxcals.ds.importer.metadata.variable.VariableRegistrationService;
import cern.nxcals.stubs.ServiceStub;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceManagerTest {
    static ServiceStub stub;
    AnnotationConfigApplicationContext context;
    NamedParameterJdbcTemplate db;
    ServiceManager manager;
    @TempDir
    Path folder;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the stub pick a free port, and the system property is set from the port it
        // reports before any context reads it.
        stub = ServiceStub.start(0, Path.of("../stubs/src/main/resources/systems.json"));
        System.setProperty(ServiceClient.SERVICE_URL_PROPERTY, "http://localhost:" + stub.getPort());
    }

    @AfterAll
    static void stopService() {
        stub.stop();
    }

    @BeforeEach
    void startContext() {
        // Each test gets a new database file in its own temporary folder, so no rows carry over
        // between tests; the schema is loaded before any bean touches it.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2-connect-by:" + folder.resolve("db"));
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        db = new NamedParameterJdbcTemplate(dataSource);
        context = new AnnotationConfigApplicationContext();
        // These are the settings the config beans read; one worker thread makes the default
        // manager run its tasks one at a time.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("nxcals.system.name",
                "DS-IMPORTER", "kerberos.principal", "importer", "kerberos.keytab", "none", "winccoa.metadata.worker.threads", "1")));
        // The test's own template becomes the bean, so the DAOs and the checker see the rows the
        // test inserts.
        context.registerBean(NamedParameterJdbcTemplate.class, () -> db);
        context.register(NxcalsBeansConfig.class, MetadataExecutorsConfig.class, VariableDAOImpl.class, HierarchyDAOImpl.class,
                MetadataDAOImpl.class, VariableRegistrationService.class, HierarchyRegistrationService.class,
                MetadataConsistencyChecker.class, MetadataStatsCollector.class, LoggingProcessStatusListener.class);
        context.refresh();
        manager = manager(context.getBean(HierarchyRegistrationService.class), context.getBean("workerExecutor", ExecutorService.class));
        // Every meta_variables insert below references this category row through data_category_id
        // 1.
        sql("insert into meta_variable_categories values (1, 1)");
    }

    /**
     * All collaborators come from the context except the hierarchy service and the worker pool,
     * which a test may replace; the clock is the system UTC clock.
     */
    ServiceManager manager(HierarchyRegistrationService hierarchyService, ExecutorService workerExecutor) {
        return new ServiceManager(context.getBean(MetadataDAOImpl.class), context.getBean(VariableRegistrationService.class),
                hierarchyService, context.getBean("metadataExecutor", ScheduledExecutorService.class), workerExecutor,
                context.getBean(LoggingProcessStatusListener.class), context.getBean(MetadataConsistencyChecker.class),
                context.getBean(MetadataStatsCollector.class), Clock.systemUTC());
    }

    @AfterEach
    void closeContext() {
        context.close();
    }

    void sql(String statement) {
        db.getJdbcTemplate().execute(statement);
    }

    /**
     * queryForObject throws unless exactly one row comes back, so every check made with it also
     * asserts a single row.
     */
    String value(String query) {
        return db.getJdbcTemplate().queryForObject(query, String.class);
    }

    /**
     * Reads the variable from the stub and throws NoSuchElementException when it is absent.
     */
    Variable variable(String name) {
        ConditionBuilder conditions = context.getBean(ConditionBuilder.class);
        return context.getBean(VariableService.class).findOne(conditions.createVariableCondition(name)).orElseThrow();
    }

    @Test
    void oneCycleRegistersVariablesHierarchiesAndRenames() {
        // The variable starts at REGISTERED_ENTITY, and the test expects the cycle to move it to
        // REGISTERED_VARIABLE.
        sql("insert into meta_variables (variable_id, variable_name, unit, variable_status, data_category_id) "
                + "values (1, 'EXAMPLE.VARIABLE', 'A', 'REGISTERED_ENTITY', 1)");
        // The root is already flagged 'Y', while /area and /area/sub are not; /area/sub carries
        // the description checked below.
        sql("insert into meta_hierarchies values (1, 'ROOT', null, '/', null, 'Y'), (2, 'area', 1, '/area', null, 'N'), "
                + "(3, 'sub', 2, '/area/sub', 'a node', 'N')");
        sql("insert into meta_hierarchy_variables values (3, 1, 'N')");
        // The rename is inserted already LOCKED and also sets the unit to V, replacing A.
        sql("insert into variable_changes (change_id, old_name, new_name, new_unit, status) "
                + "values (1, 'EXAMPLE.VARIABLE', 'RENAMED', 'V', 'LOCKED')");

        manager.process();

        // One cycle must register, attach and rename: the variable is found under its new name,
        // with the new unit and the node's path.
        Variable renamed = variable("RENAMED");
        assertEquals("V", renamed.getUnit());
        assertEquals(Set.of("/area/sub"), renamed.getHierarchyNames());
        ConditionBuilder conditions = context.getBean(ConditionBuilder.class);
        assertEquals("a node", context.getBean(HierarchyService.class).findOne(conditions.createHierarchyCondition("/area/sub"))
                .orElseThrow().getDescription());
        assertTrue(context.getBean(EntityService.class).findOne(conditions.createEntityCondition("RENAMED")).isPresent());
        // The local row follows the rename and records the variable as registered.
        assertEquals("RENAMED REGISTERED_VARIABLE", value("select variable_name || ' ' || variable_status from meta_variables"));
        // listagg joins one flag per node in id order, so YYY means all three nodes are
        // registered.
        assertEquals("YYY", value("select listagg(registered_for_logging, '') within group (order by hierarchy_id) from meta_hierarchies"));
        assertEquals("Y", value("select registered_for_logging from meta_hierarchy_variables"));
        assertEquals("DONE", value("select status from variable_changes"));
        // The result is zero because the renamed local name is now known to the service.
        assertEquals(0, context.getBean(MetadataConsistencyChecker.class).check());
        // the database file, opened again, holds no view left by the hierarchy query (#21)
        assertEquals("0", value("select count(*) from information_schema.views where table_schema = 'PUBLIC'"));
    }

    /**
     * The first cycle attaches MOVED to /a. The new links then move MOVED to /b and add ADDED to
     * /a, and the second cycle must apply both without one task's write of /a undoing the other's.
     */
    @Test
    void parallelTasksKeepEachOthersHierarchyChanges() {
        VariableService variables = context.getBean(VariableService.class);
        SystemSpec system = context.getBean(SystemSpec.class);
        // Both variables are created in the service first, matching their REGISTERED_VARIABLE rows
        // below.
        variables.create(Variable.builder().systemSpec(system).variableName("MOVED").build());
        variables.create(Variable.builder().systemSpec(system).variableName("ADDED").build());
        sql("insert into meta_variables (variable_id, variable_name, variable_status, data_category_id) "
                + "values (1, 'MOVED', 'REGISTERED_VARIABLE', 1), (2, 'ADDED', 'REGISTERED_VARIABLE', 1)");
        sql("insert into meta_hierarchies values (1, 'ROOT', null, '/', null, 'Y'), (2, 'a', 1, '/a', null, 'N'), "
                + "(3, 'b', 1, '/b', null, 'N')");
        sql("insert into meta_hierarchy_variables values (2, 1, 'N')");
        manager.process();
        sql("insert into meta_hierarchy_variables values (3, 1, 'N'), (2, 2, 'N')");
        // Slow writes make the task moving MOVED out of /a overlap the task adding ADDED to /a
        HierarchyService hierarchies = context.getBean(HierarchyService.class);
        // Reads pass straight through, but each write waits 300_000_000 ns, that is 0.3 s, before
        // delegating, which widens the time in which the two tasks overlap.
        HierarchyService slowWrites = new HierarchyService() {
            public Optional<Hierarchy> findOne(Condition<Hierarchies> condition) {
                return hierarchies.findOne(condition);
            }

            public Hierarchy registerOrUpdate(Hierarchy hierarchy) {
                LockSupport.parkNanos(300_000_000L);
                return hierarchies.registerOrUpdate(hierarchy);
            }
        };
        // Two worker threads let the slowed tasks run at the same time.
        manager(new HierarchyRegistrationService(system, slowWrites, variables, context.getBean(ConditionBuilder.class)),
                Executors.newFixedThreadPool(2)).process();

        // MOVED ends up only under /b and ADDED only under /a, so neither task's update of /a was
        // lost.
        assertEquals(Set.of("/b"), variable("MOVED").getHierarchyNames());
        assertEquals(Set.of("/a"), variable("ADDED").getHierarchyNames());
    }

    /**
     * Three failures at once: NO.ENTITY has no entity in the service, GHOST is marked registered
     * but the service lacks it, and the rename targets a name already in use.
     */
    @Test
    void errorsAreRecordedAndCounted() {
        VariableService variables = context.getBean(VariableService.class);
        SystemSpec system = context.getBean(SystemSpec.class);
        variables.create(Variable.builder().systemSpec(system).variableName("TAKEN.OLD").build());
        variables.create(Variable.builder().systemSpec(system).variableName("TAKEN.NEW").build());
        sql("insert into meta_variables (variable_id, variable_name, variable_status, data_category_id) "
                + "values (1, 'NO.ENTITY', 'REGISTERED_ENTITY', 1), (2, 'GHOST', 'REGISTERED_VARIABLE', 1)");
        sql("insert into variable_changes (change_id, old_name, new_name, status) values (1, 'TAKEN.OLD', 'TAKEN.NEW', 'LOCKED')");

        manager.process();

        // registerVariable throws for the missing entity, and the row keeps its earlier status.
        assertEquals("REGISTERED_ENTITY", value("select variable_status from meta_variables where variable_id = 1"));
        // The stored message is the one changeVariable formats for a taken name, with status
        // ERROR.
        assertEquals("ERROR The variable name is already taken: TAKEN.NEW", value("select status || ' ' || error_msg from variable_changes"));
        // The old variable is still there under its old name, because the taken-name check runs
        // before any write.
        assertEquals("TAKEN.OLD", variable("TAKEN.OLD").getVariableName());
        MeterRegistry meters = context.getBean(MeterRegistry.class);
        assertEquals(1.0, meters.get("winccoa.metadata.variable.registration.error").gauge().value());
        // GHOST is the only REGISTERED_VARIABLE row and the service does not know it, so the
        // checker's gauge reads 1.
        assertEquals(1.0, meters.get("winccoa.metadata.inconsistent").gauge().value());
    }
}
