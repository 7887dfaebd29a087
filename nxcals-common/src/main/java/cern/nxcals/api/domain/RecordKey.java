package cern.nxcals.api.domain;

import java.nio.ByteBuffer;

import lombok.Builder;
import lombok.Value;

/**
 * This class represents a common format of a key used by NXCALS in HBase/HDFS and record oriented API. It holds a
 * serialization method for use in HBase's RowKey.
 * Its metadata fields represent the following:
 * - "version"
 * - unique SystemSpecs id - long
 * - unique Partition id - long
 * - unique Schema id - long
 * - unique Entity id - long
 * - "timestamp" in a sense of UNIX epoch - long
 * - space for up to 32 bytes (4 longs) for future use
 */
@Value
@Builder
public class RecordKey {
    /**
     * 76 bytes is made of 2 magic bytes, a 2-byte version and 9 longs of 8 bytes each: 2 + 2 + 72
     * = 76.
     */
    private static final int SIZE = 76;
    private static final byte[] MAGIC_BYTES = new byte[] { (byte) 0x80, (byte) 0x80 };
    private static final short PROTOCOL_VERSION = 1;
    
    private final long systemId;
    private final long partitionId;
    private final long schemaId;
    private final long entityId;
    private final long timestamp;
    
    public byte[] serialize() {
        return serialize(systemId, partitionId, schemaId, entityId, timestamp);
    }
    
    public static byte[] serialize(long systemId, long partitionId, long schemaId, long entityId, long timestamp) {
        // This write order is the key layout that deserialize reads back, big-endian by ByteBuffer
        // default. The four zero longs reserve 32 bytes, and reordering breaks stored keys.
        return ByteBuffer.allocate(SIZE).put(MAGIC_BYTES)
                .putShort(PROTOCOL_VERSION)
                .putLong(systemId)
                .putLong(partitionId)
                .putLong(schemaId)
                .putLong(entityId)
                .putLong(timestamp)
                .putLong(0L)
                .putLong(0L)
                .putLong(0L)
                .putLong(0L)
                .array();
    }

    public static RecordKey deserialize(byte[] array) {
        if (!isValid(array)) {
            throw new IllegalArgumentException("Invalid record key array");
        }

        // Reading starts just after the magic bytes.
        ByteBuffer buffer = ByteBuffer.wrap(array, MAGIC_BYTES.length, array.length - MAGIC_BYTES.length);
        // currently unused
        buffer.getShort();
        // Arguments are taken in field order: systemId, partitionId, schemaId, entityId, then
        // timestamp.
        return new RecordKey(buffer.getLong(), buffer.getLong(), buffer.getLong(), buffer.getLong(), buffer.getLong());
    }

    public static boolean isValid(byte[] array) {
        // Only length and magic bytes are checked, so the version short is never validated.
        return array.length == SIZE && array[0] == MAGIC_BYTES[0] && array[1] == MAGIC_BYTES[1];
    }

}
