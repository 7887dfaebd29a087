/*
 * Runs lookupWithinTime as a Spark SQL function on a local one-thread session. Id 1 at time 15
 * lies in window [10,20] and maps to var, while id 0, absent from the map, yields Unknown.
 */
package cern.nxcals.common.spark;

import cern.nxcals.api.domain.TimeWindow;

import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MoreFunctionsTest {
    @Test
    void lookupWithinTimeInSpark() {
        // The UI is off and the driver binds to loopback, so no UI port or host name is needed.
        SparkSession spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
                .config("spark.driver.bindAddress", "127.0.0.1").config("spark.driver.host", "127.0.0.1").getOrCreate();
        try {
            spark.udf().register("lookup", MoreFunctions.lookupWithinTime(
                    Map.of(1L, Map.of(TimeWindow.between(10, 20), "var"))), DataTypes.StringType);
            List<Row> rows = spark.sql("select id, lookup(id, cast(15 as bigint)) v from range(0, 2) order by id")
                    .collectAsList();
            assertEquals("Unknown", rows.get(0).getString(1));
            assertEquals("var", rows.get(1).getString(1));
        } finally {
            spark.stop();
        }
    }
}
