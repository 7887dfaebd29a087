/*
 * Compares closed intervals: point membership, overlap and the common window of two.
 */
package cern.nxcals.api.domain;

import java.io.Serializable;

import lombok.Value;

/**
 * A period between two instants in epoch nanoseconds, both ends included.
 */
@Value(staticConstructor = "between")
public class TimeWindow implements Serializable {
    private static final long serialVersionUID = 1L;
    long startTime;
    long endTime;

    public boolean contains(long time) {
        return startTime <= time && time <= endTime;
    }

    public boolean intersects(TimeWindow other) {
        return startTime <= other.endTime && other.startTime <= endTime;
    }

    /**
     * For disjoint windows such as [10,20] and [30,40] the result is [30,20], whose start exceeds
     * its end, so check intersects first.
     */
    public TimeWindow intersect(TimeWindow other) {
        return between(Math.max(startTime, other.startTime), Math.min(endTime, other.endTime));
    }
}
