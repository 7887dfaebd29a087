package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.TimeWindow;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Value;

/**
 * Splits a query's window at one boundary: data older than {@link #HBASE_PERIOD} lives in HDFS,
 * newer data in HBase. Either part is absent when the window lies wholly on the other side.
 */
@Value
public class DataSourceTimeWindow {
    public static final Duration HBASE_PERIOD = Duration.ofDays(1);

    Optional<TimeWindow> hdfsTimeWindow;
    Optional<TimeWindow> hbaseTimeWindow;

    public static DataSourceTimeWindow getTimeWindows(TimeWindow window, Clock clock) {
        Instant boundaryInstant = clock.instant().minus(HBASE_PERIOD);
        long boundary = TimeUnit.SECONDS.toNanos(boundaryInstant.getEpochSecond()) + boundaryInstant.getNano();
        return new DataSourceTimeWindow(
                window.getStartTime() < boundary
                        ? Optional.of(TimeWindow.between(window.getStartTime(), Math.min(window.getEndTime(), boundary - 1)))
                        : Optional.empty(),
                window.getEndTime() >= boundary
                        ? Optional.of(TimeWindow.between(Math.max(window.getStartTime(), boundary), window.getEndTime()))
                        : Optional.empty());
    }
}
