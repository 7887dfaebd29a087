/*
 * Samples a long-valued supplier on a fixed schedule and writes each reading into a named gauge of
 * the shared registry, logging it at debug level. register hands publishMetric to the injected
 * executor, which runs it repeatedly.
 */
package cern.nxcals.common.metrics;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will run a metric at a fixed rate.
 */
@AllArgsConstructor
public class MetricsPulse {
    private static final Logger log = LoggerFactory.getLogger(MetricsPulse.class);
    private final ScheduledExecutorService executor;
    private final MetricsRegistry metricsRegistry;

    public void register(String metricName, Supplier<Long> metricSupplier, int unitCount, TimeUnit unit) {
        // The first run comes one unit after registration, then every unitCount units.
        // scheduleAtFixedRate rejects a unitCount of zero or less, and stops later runs if one run
        // throws.
        executor.scheduleAtFixedRate(() -> publishMetric(metricName, metricSupplier), 1, unitCount, unit);
    }

    private void publishMetric(String metricName, Supplier<Long> metricSupplier) {
        long value = metricSupplier.get();
        log.debug("Metric {}={}", metricName, value);
        metricsRegistry.updateGaugeTo(metricName, value);
    }

}
