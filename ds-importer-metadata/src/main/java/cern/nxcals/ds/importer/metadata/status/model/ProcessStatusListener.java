package cern.nxcals.ds.importer.metadata.status.model;

/**
 * Told when a metadata cycle starts and finishes, and when the program shuts down.
 */
public interface ProcessStatusListener {

    void onProcessingStart();

    void onProcessingFinish();

    void onShutdown();
}
