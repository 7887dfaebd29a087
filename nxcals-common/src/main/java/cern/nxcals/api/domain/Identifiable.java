package cern.nxcals.api.domain;

public interface Identifiable {
    /**
     * Builders start ids at this value, so new objects report hasId() false until an id is
     * assigned.
     */
    long NOT_SET = Long.MIN_VALUE;

    /**
     * @return an id of a entity
     */
    long getId();

    /**
     * @return true if id has been assigned
     */
    default boolean hasId() {
        return getId() != NOT_SET;
    }

}
