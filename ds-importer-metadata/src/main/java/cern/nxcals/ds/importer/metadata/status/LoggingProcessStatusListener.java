/*
 * Writes the start, finish and shutdown of each metadata cycle to the log, timing each cycle with
 * the wall clock.
 */
package cern.nxcals.ds.importer.metadata.status;

import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs each metadata cycle with its duration, and the shutdown.
 */
@Component
public class LoggingProcessStatusListener implements ProcessStatusListener {

    private static final Logger log = LoggerFactory.getLogger(LoggingProcessStatusListener.class);

    /**
     * Set by onProcessingStart and read by onProcessingFinish, so a finish reports a real duration
     * only after a start; before any start the value is zero and the logged figure is milliseconds
     * since the epoch.
     */
    private long startedAt;

    @Override
    public void onProcessingStart() {
        startedAt = System.currentTimeMillis();
        log.info("Metadata cycle started");
    }

    @Override
    public void onProcessingFinish() {
        log.info("Metadata cycle finished in {} ms", System.currentTimeMillis() - startedAt);
    }

    @Override
    public void onShutdown() {
        log.info("Metadata processing shut down");
    }
}
