/*
 * Reads one transfer group's values from a sliding time window and publishes them one by one as
 * records. collectAndProcess fixes the window end from the clock and runs a single query that
 * filters by group, logging flag, lock and obsolescence. It maps each row to a record map, and
 * only then publishes the whole list in timestamp order.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.api.ingestion.Publisher;
import cern.nxcals.ds.importer.metadata.config.NxcalsBeansConfig;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Publishes the values that the logged variables of a transfer group recorded in the last batch
 * window.
 */
@Component
public class DataProducer {
    private static final Logger log = LoggerFactory.getLogger(DataProducer.class);

    /**
     * Only variables that need logging, are neither obsolete nor locked by a pending rename, and
     * belong to the group; only values after the window's start up to its end.
     */
    private static final String VALUES_IN_WINDOW =
            "select mv.variable_name, vv.recorded_value, vv.utc_stamp from variable_values vv"
                    + " join meta_variables mv on (mv.variable_id = vv.variable_id)"
                    + " join meta_variable_categories mvc on (mvc.data_category_id = mv.data_category_id)"
                    + " where mvc.data_transfer_group_id = :groupId and mv.logging_required = 'Y'"
                    + " and mv.locked = 'N' and mv.obsolete_since_utc is null"
                    + " and vv.utc_stamp > :windowStart and vv.utc_stamp <= :windowEnd"
                    + " order by vv.utc_stamp";
    private static final String TIMESTAMP = "timestamp";

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final Publisher<Map<String, Object>> publisher;
    /**
     * Window length in seconds, taken from winccoa.producer.batch.window.seconds and 300 when that
     * setting is unset.
     */
    private final int batchWindowSeconds;
    private final Clock clock;

    @Autowired
    public DataProducer(NamedParameterJdbcTemplate jdbcTemplate, Publisher<Map<String, Object>> publisher,
            @Value("${winccoa.producer.batch.window.seconds:300}") int batchWindowSeconds) {
        this(jdbcTemplate, publisher, batchWindowSeconds, Clock.systemDefaultZone());
    }

    /**
     * Lets tests pin the clock; the Spring constructor uses the system clock, whose zone does not
     * affect instant().
     */
    @VisibleForTesting
    DataProducer(NamedParameterJdbcTemplate jdbcTemplate, Publisher<Map<String, Object>> publisher,
            int batchWindowSeconds, Clock clock) {
        this.jdbcTemplate = jdbcTemplate;
        this.publisher = publisher;
        this.batchWindowSeconds = batchWindowSeconds;
        this.clock = clock;
    }

    /**
     * Publishes each value as a record {variable_name, value, timestamp in epoch nanoseconds}. A
     * refused record stops the batch and reaches the caller.
     */
    public void collectAndProcess(int groupId) {
        Instant windowEnd = clock.instant();
        // The window is half-open: with 300 seconds and an end at T, values stamped after T−300 s
        // and up to T are read, and a value stamped exactly at T−300 s is excluded.
        MapSqlParameterSource params = new MapSqlParameterSource("groupId", groupId)
                .addValue("windowStart", Timestamp.from(windowEnd.minusSeconds(batchWindowSeconds)))
                .addValue("windowEnd", Timestamp.from(windowEnd));
        // All rows are read into memory before the first publish, so a long window is held whole.
        List<Map<String, Object>> records = jdbcTemplate.query(VALUES_IN_WINDOW, params, (rs, rowNum) -> {
            Instant stamp = rs.getTimestamp("utc_stamp").toInstant();
            // A HashMap can hold a null recorded_value.
            Map<String, Object> record = new HashMap<>();
            record.put(NxcalsBeansConfig.VARIABLE_NAME, rs.getString("variable_name"));
            record.put(NxcalsBeansConfig.VARIABLE_VALUE, rs.getObject("recorded_value"));
            // Epoch nanoseconds are the whole seconds plus the fraction: 12.25 s past the epoch
            // gives 12_000_000_000 + 250_000_000 = 12_250_000_000.
            record.put(TIMESTAMP, TimeUnit.SECONDS.toNanos(stamp.getEpochSecond()) + stamp.getNano());
            return record;
        });
        // Publishing is synchronous and in query order, and the first exception stops the
        // remaining records and skips the log line.
        records.forEach(publisher::publish);
        log.info("Published {} values of transfer group {}", records.size(), groupId);
    }
}
