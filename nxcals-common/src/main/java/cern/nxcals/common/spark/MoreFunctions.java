package cern.nxcals.common.spark;

import cern.nxcals.api.domain.TimeWindow;

import java.io.Serializable;
import java.util.Map;

import org.apache.spark.sql.api.java.UDF2;

public final class MoreFunctions {

    /**
     * A custom spark function that does an id->{time window->value} lookup.
     *
     * @param lookupSource lookup structure where id is resolved to time within a range resolved to new id
     * @return id resolved to the mapped value, or "Unknown" if there is none
     */
    public static UDF2<Object, Long, String> lookupWithinTime(Map<Object, Map<TimeWindow, String>> lookupSource) {
        // The intersection cast makes the lambda serializable so Spark can send it to executors.
        // The captured lookupSource must be serializable as well.
        return (UDF2<Object, Long, String> & Serializable) (id, time) -> {
            Map<TimeWindow, String> mappings = lookupSource.get(id);
            if (mappings != null) {
                // The first window in map iteration order that contains the time wins, so
                // overlapping windows give an order-dependent result.
                for (Map.Entry<TimeWindow, String> entry : mappings.entrySet()) {
                    if (entry.getKey().contains(time)) {
                        return entry.getValue();
                    }
                }
            }
            // This is reached for an unknown id or when no window contains the time.
            return "Unknown";
        };
    }

    private MoreFunctions() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
