/*
 * Runs the metadata import in cycles on a scheduled executor, every schedulerDelay seconds (120 by
 * default). Each cycle runs five steps in order: register variables, hierarchies and hierarchy
 * variables, apply variable changes, then count inconsistencies. The registration steps share one
 * pattern: read pending items from MetadataDAO, submit one task per item or group to the worker
 * executor, and wait for all tasks. They then write back through the DAO, which uses the
 * registered flag or status set by the tasks, and report the error count to the stats collector.
 * The process status listener is told when each cycle starts and ends and when the bean shuts
 * down.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.consistency.MetadataConsistencyChecker;
import cern.nxcals.ds.importer.metadata.consistency.MetadataStatsCollector;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;
import cern.nxcals.ds.importer.metadata.variable.VariableRegistrationService;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ServiceManager {

    private static final Logger log = LoggerFactory.getLogger(ServiceManager.class);
    private final MetadataDAO metadataDAO;
    private final VariableRegistrationService variableService;
    private final HierarchyRegistrationService hierarchyService;
    private final ScheduledExecutorService executor;
    private final ExecutorService workerExecutor;
    private final ProcessStatusListener processStatusListener;
    private final MetadataConsistencyChecker consistencyChecker;
    private final MetadataStatsCollector statsCollector;
    private final Clock clock;

    /**
     * Property value in seconds, also used as the scheduling period; it is injected after
     * construction and read by run.
     */
    @SuppressWarnings("all")
    @Value("${winccoa.metadata.service.check.seconds:120}")
    private int schedulerDelay;

    /**
     * Outcome of one worker task, counted by waitUntilCompleted.
     */
    private enum Result {
        OK,
        ERROR
    }

    @Autowired
    public ServiceManager(MetadataDAO metadataDAO, VariableRegistrationService variableService,
            HierarchyRegistrationService hierarchyService, @Qualifier("metadataExecutor")
            ScheduledExecutorService executor, ExecutorService workerExecutor, ProcessStatusListener processStatusListener,
            MetadataConsistencyChecker consistencyChecker, MetadataStatsCollector statsCollector) {
        // The public constructor uses the system clock; the package constructor lets a test pass a
        // fixed clock.
        this(metadataDAO, variableService, hierarchyService, executor, workerExecutor, processStatusListener,
                consistencyChecker, statsCollector, Clock.systemDefaultZone());
    }

    @VisibleForTesting
    ServiceManager(MetadataDAO metadataDAO, VariableRegistrationService variableService,
            HierarchyRegistrationService hierarchyService, ScheduledExecutorService executor,
            ExecutorService workerExecutor, ProcessStatusListener processStatusListener,
            MetadataConsistencyChecker consistencyChecker, MetadataStatsCollector statsCollector, Clock clock) {

        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.variableService = Objects.requireNonNull(variableService);
        this.hierarchyService = Objects.requireNonNull(hierarchyService);
        this.executor = Objects.requireNonNull(executor);
        this.workerExecutor = Objects.requireNonNull(workerExecutor);
        this.processStatusListener = Objects.requireNonNull(processStatusListener);
        this.consistencyChecker = Objects.requireNonNull(consistencyChecker);
        this.statsCollector = Objects.requireNonNull(statsCollector);
        this.clock = Objects.requireNonNull(clock);
    }

    @PostConstruct
    public void run() {
        // First run starts at once; fixed-rate runs never overlap, so a slow cycle delays the next
        // one instead of running beside it.
        executor.scheduleAtFixedRate(() -> {
            try {
                // A task that throws would stop all later runs of a scheduled executor, so every
                // exception is caught and logged here.
                process();
            } catch (Exception e) {
                log.error("Error while processing metadata", e);
            }
        }, 0L, schedulerDelay, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void shutdown() {
        if (processStatusListener != null) {
            processStatusListener.onShutdown();
        }
    }

    @VisibleForTesting
    void process() {

        try {

            processStatusListener.onProcessingStart();

            // Variables and hierarchies are registered before hierarchy variables, so a variable
            // or node created earlier in the same cycle can be found when linking them. An
            // exception escaping one step skips the remaining steps until the next cycle.
            registerVariables();
            registerHierarchies();
            registerHierarchyVariables();
            processVariableChanges();
            processMetadataInconsistencies();

        } catch (Exception e) {

            log.error("Exception processing metadata", e);

        } finally {

            // Runs whether or not a step failed, so each start is paired with a finish.
            processStatusListener.onProcessingFinish();
        }
    }

    private void registerVariables() {

        final Collection<LocalVariable> variables = metadataDAO.getVariablesToRegister();

        if (CollectionUtils.isEmpty(variables)) {
            log.debug("No variables to register detected");
            return;
        }

        List<Future<Result>> futures = new ArrayList<>();
        for (LocalVariable variable : variables) {
            // Each task catches its own exceptions and returns ERROR, so one failing variable does
            // not affect the others.
            futures.add(workerExecutor.submit(() -> {
                log.info("Registering variable: {}", variable);
                try {
                    variableService.registerVariable(variable);
                    // Set only after a successful registration; the DAO writes back only variables
                    // with this status.
                    variable.setStatus(VariableStatus.REGISTERED_VARIABLE);
                    return Result.OK;
                } catch (Exception e) {
                    log.error("Exception registering variable {}", variable.getName(), e);
                    return Result.ERROR;
                }
            }));
        }

        // Blocks until every task is done, so the statuses set by worker threads are visible
        // before the write below.
        int registrationErrors = waitUntilCompleted(futures);
        // The whole collection is passed; variables whose registration failed are filtered out
        // there and stay pending.
        metadataDAO.updateRegisteredVariables(variables);

        statsCollector.variableRegistrationErrors(registrationErrors);
    }

    /**
     * Counts one error per future that returned ERROR or could not be waited on: with 5 futures of
     * which 2 return ERROR and 1 throws while waiting, the result is 3.
     */
    private int waitUntilCompleted(List<Future<Result>> futures) {
        int errors = 0;
        for (Future<Result> future : futures) {
            try {
                // get blocks, so this returns only after every future has finished or failed.
                Result result = future.get();
                if (result.equals(Result.ERROR)) {
                    errors++;
                }
            } catch (InterruptedException | ExecutionException e) {
                errors++;
                log.error("Exception waiting for futures to complete: ", e);
            }
        }
        return errors;
    }

    private void registerHierarchies() {

        final Collection<LocalHierarchy> hierarchies = metadataDAO.getHierarchiesToRegister();

        if (CollectionUtils.isEmpty(hierarchies)) {
            log.debug("No hierarchies to register detected");
            return;
        }

        List<Future<Result>> futures = new ArrayList<>();
        for (LocalHierarchy hierarchy : hierarchies) {
            futures.add(workerExecutor.submit(() -> {
                log.info("Registering hierarchy {}", hierarchy);
                try {
                    hierarchyService.registerHierarchy(hierarchy);
                    return Result.OK;
                } catch (Exception e) {
                    log.error("Exception registering hierarchy {}", hierarchy.getName(), e);
                    return Result.ERROR;
                }
            }));
        }

        // Each registered flag is set by HierarchyRegistrationService only when its call
        // completes.
        int registrationErrors = waitUntilCompleted(futures);
        metadataDAO.updateRegisteredHierarchies(hierarchies);

        statsCollector.hierarchyRegistrationErrors(registrationErrors);
    }

    private void registerHierarchyVariables() {
        final Collection<HierarchyVariable> hierVars = metadataDAO.getHierarchyVariablesToRegister();

        if (CollectionUtils.isEmpty(hierVars)) {
            log.debug("No hierarchy variables to register detected");
            return;
        }

        // Grouping by hierarchy id gives one task per target node, so two variables for the same
        // node are never moved at the same time by different tasks.
        Map<Long, List<HierarchyVariable>> byHierarchyId = hierVars.stream()
                .collect(Collectors.groupingBy(HierarchyVariable::getHierarchyId));

        List<Future<Result>> futures = new ArrayList<>();

        // One task per hierarchy, so variables of the same hierarchy are registered sequentially
        for (final List<HierarchyVariable> vars : byHierarchyId.values()) {
            // Each call reads the nodes, moves the variable and writes them back. A move out of a
            // node touches another task's node, so the service makes these calls one at a time.
            futures.add(workerExecutor.submit(() -> {
                // A group reports one result: a group of 4 variables where 3 fail adds 1 to the
                // error count, not 3. The loop goes on after a failure, so the rest of the group
                // is still tried.
                Result result = Result.OK;
                for (HierarchyVariable var : vars) {
                    try {
                        log.info("Registering hierarchy variable {}", var);
                        hierarchyService.registerHierarchyVariable(var);
                    } catch (Exception e) {
                        log.error("Exception registering hierarchy variable (varId: {}, hierId: {})", var.getVariableId(),
                                var.getHierarchyId(), e);
                        result = Result.ERROR;
                    }
                }
                return result;
            }));
        }

        // The error count is per hierarchy group, as above.
        int registrationErrors = waitUntilCompleted(futures);
        metadataDAO.updateRegisteredHierarchyVariables(hierVars);

        statsCollector.hierarchyVariableRegistrationErrors(registrationErrors);
    }

    private void processVariableChanges() {
        final Collection<VariableChange> changes = metadataDAO.getVariableChanges();

        if (CollectionUtils.isEmpty(changes)) {
            log.debug("No variable changes detected");
            return;
        }

        log.info("Detected {} variable changes to be made", changes.size());

        // Read once, so every update in one cycle records the same time.
        Instant at = clock.instant();
        // Changes run one after another on this thread in the change_id order of the query, so a
        // change that depends on an earlier rename in the same batch sees it applied.
        List<VariableUpdate> updates = changes.stream()
                .map(u -> updateVariable(u, at))
                .collect(Collectors.toCollection(LinkedList::new));

        // Every change gets an update, including failed ones that carry an error message.
        metadataDAO.updateVariableChanges(updates);
    }

    private VariableUpdate updateVariable(VariableChange change, Instant at) {

        // On success no error message is set; only the change and the time are recorded.
        VariableUpdate.VariableUpdateBuilder builder = VariableUpdate.builder()
                .change(change)
                .at(Timestamp.from(at));

        try {
            variableService.changeVariable(change);
        } catch (RenameVariableException e) {
            log.error("Error while changing variable definition {}", e);
            // The message of a rename failure is stored in full.
            builder.errorMsg(e.getMessage());
        } catch (Exception e) {
            log.error("Error while changing variable definition {}", e);
            // Other messages are cut to at most 4000 characters, with an ellipsis when longer; a
            // null message stays null.
            builder.errorMsg(StringUtils.abbreviate(e.getMessage(), 4000));
        }
        return builder.build();
    }

    private void processMetadataInconsistencies() {
        log.info("Checking metadata inconsistencies between CALS and NXCALS");
        // The count is only logged; a positive value adds a warning and nothing else is changed.
        int inconsistencies = consistencyChecker.check();
        if (inconsistencies > 0) {
            log.warn("Metadata inconsistencies between CALS and NXCALS: {}", inconsistencies);
        }
    }
}
