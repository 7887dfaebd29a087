/*
 * Supplies the threads and the meter registry of the metadata cycle: one scheduling thread that
 * drives the cycle and a separate fixed pool for its parallel work. Both executors are stopped
 * with shutdownNow when the context closes.
 */
package cern.nxcals.ds.importer.metadata.config;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The threads of the metadata cycle and the registry of its gauges.
 */
@Configuration
public class MetadataExecutorsConfig {

    @Bean(destroyMethod = "shutdownNow")
    public ScheduledExecutorService metadataExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Bean(destroyMethod = "shutdownNow")
    public ExecutorService workerExecutor(@Value("${winccoa.metadata.worker.threads:4}") int threads) {
        // The pool size comes from winccoa.metadata.worker.threads and is four when that setting
        // is unset; the tests set it to 1.
        return Executors.newFixedThreadPool(threads);
    }

    @Bean
    public MeterRegistry meterRegistry() {
        return new SimpleMeterRegistry();
    }
}
