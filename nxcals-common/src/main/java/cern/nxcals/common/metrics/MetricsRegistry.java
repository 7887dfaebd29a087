package cern.nxcals.common.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;

/**
 * Keeps one gauge per metric name in the given registry. The values are held here, since
 * micrometer only keeps a weak reference to a gauge's object.
 */
@RequiredArgsConstructor
public class MetricsRegistry {
    private final MeterRegistry registry;
    private final Map<String, AtomicLong> gauges = new ConcurrentHashMap<>();

    public void updateGaugeTo(String metricName, long value) {
        gauges.computeIfAbsent(metricName, name -> registry.gauge(name, new AtomicLong())).set(value);
    }
}
