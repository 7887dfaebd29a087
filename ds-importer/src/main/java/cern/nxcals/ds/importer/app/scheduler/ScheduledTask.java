/*
 * Periodically triggers data collection and processing for each configured transfer group. After
 * Spring builds the bean, run schedules one fixed-rate task per group id on the injected executor;
 * each task calls the producer with its id once per batch window, with start times staggered so
 * the groups do not all fire at once.
 */
package cern.nxcals.ds.importer.app.scheduler;

import cern.nxcals.ds.importer.producer.DataProducer;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTask {
    private static final Logger log = LoggerFactory.getLogger(ScheduledTask.class);

    private final ScheduledExecutorService executor;
    private final DataProducer dataProducer;
    private final Set<Integer> transferGroupIds;

    /**
     * Serves as both the repeat period and the span over which start times are staggered.
     */
    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int schedulerDelay;


    @Autowired
    public ScheduledTask(@Qualifier("dataCheckExecutor") ScheduledExecutorService executor, DataProducer collector, @Value("${winccoa.producer.transfer.group.ids}") Set<Integer> transferGroupIds) {
        this.executor = Objects.requireNonNull(executor);
        this.dataProducer = Objects.requireNonNull(collector);
        this.transferGroupIds = transferGroupIds;
    }

    /**
     * Runs after field injection, so schedulerDelay is already set when the gap is computed.
     */
    @PostConstruct
    public void run() {
        // Spread the start of each group's task evenly over the batch window
        int delayGap = schedulerDelay/transferGroupIds.size();
        // Gives each id a start offset of index times gap, e.g. window 300 with three ids gives
        // starts at 0, 100 and 200 seconds.
        AtomicInteger counter = new AtomicInteger(0);

        transferGroupIds.forEach(id -> executor.scheduleAtFixedRate(() -> {
            // Catching here keeps the periodic task alive, since an exception escaping a
            // scheduleAtFixedRate task stops its later runs.
            try {
                dataProducer.collectAndProcess(id);
            } catch (Exception e) {
                log.error("Error while collecting and processing data", e);
            }
        }, counter.getAndIncrement() * delayGap, schedulerDelay, TimeUnit.SECONDS));
    }
}
