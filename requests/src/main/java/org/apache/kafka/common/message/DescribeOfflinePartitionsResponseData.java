/*
 * Holds the response to a request for offline partitions: a throttle time, one error code and a
 * list of topics, each with the ids of its offline partitions. The Struct constructor decodes a
 * parsed version-0 Struct field by field, handing each topic element to the nested class, and
 * toStruct does the reverse, building one child Struct per topic. The setters return this so calls
 * can be chained, and the getters hand out the stored objects, not copies.
 */
package org.apache.kafka.common.message;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.protocol.types.ArrayOf;
import org.apache.kafka.common.protocol.types.Field;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Struct;
import org.apache.kafka.common.protocol.types.Type;

public class DescribeOfflinePartitionsResponseData {
    private int throttleTimeMs;
    private short errorCode;
    /**
     * Starts empty, so a response built without setting topics encodes an empty array, and
     * decoding appends into this list.
     */
    private List<OfflineTopicPartitions> offlineTopicPartitions = new ArrayList<>();

    public static final Schema SCHEMA_0 = new Schema(
        new Field("throttle_time_ms", Type.INT32, "The duration in milliseconds for which the request was throttled."),
        new Field("error_code", Type.INT16, "The error code, or 0 if there was no error."),
        new Field("offline_topic_partitions", new ArrayOf(OfflineTopicPartitions.SCHEMA_0), "Each topic with offline partitions.")
    );

    public static final Schema[] SCHEMAS = new Schema[] {
        SCHEMA_0
    };

    public DescribeOfflinePartitionsResponseData() {
    }

    /**
     * Only version 0 exists, so the version is not consulted; the field names read here must match
     * SCHEMA_0.
     */
    public DescribeOfflinePartitionsResponseData(Struct struct, short version) {
        this.throttleTimeMs = struct.getInt("throttle_time_ms");
        this.errorCode = struct.getShort("error_code");
        for (Object element : struct.getArray("offline_topic_partitions")) {
            this.offlineTopicPartitions.add(new OfflineTopicPartitions((Struct) element));
        }
    }

    public Struct toStruct(short version) {
        Struct struct = new Struct(SCHEMAS[version]);
        struct.set("throttle_time_ms", this.throttleTimeMs);
        struct.set("error_code", this.errorCode);
        // Two topics give a two-element array, filled in list order.
        Struct[] topics = new Struct[this.offlineTopicPartitions.size()];
        for (int i = 0; i < topics.length; i++) {
            // instance creates an empty Struct of the array element schema,
            // OfflineTopicPartitions.SCHEMA_0, which the topic then fills.
            topics[i] = this.offlineTopicPartitions.get(i).toStruct(struct.instance("offline_topic_partitions"));
        }
        struct.set("offline_topic_partitions", topics);
        return struct;
    }

    public int throttleTimeMs() {
        return this.throttleTimeMs;
    }

    public short errorCode() {
        return this.errorCode;
    }

    public List<OfflineTopicPartitions> offlineTopicPartitions() {
        return this.offlineTopicPartitions;
    }

    public DescribeOfflinePartitionsResponseData setThrottleTimeMs(int v) {
        this.throttleTimeMs = v;
        return this;
    }

    public DescribeOfflinePartitionsResponseData setErrorCode(short v) {
        this.errorCode = v;
        return this;
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up when the response is
     * encoded.
     */
    public DescribeOfflinePartitionsResponseData setOfflineTopicPartitions(List<OfflineTopicPartitions> v) {
        this.offlineTopicPartitions = v;
        return this;
    }

    @Override
    public String toString() {
        return "DescribeOfflinePartitionsResponseData(throttleTimeMs=" + throttleTimeMs
            + ", errorCode=" + errorCode + ", offlineTopicPartitions=" + offlineTopicPartitions + ")";
    }

    /**
     * One topic name with the ids of its offline partitions.
     */
    public static class OfflineTopicPartitions {
        private final String name;
        private final List<Integer> partitions;

        public static final Schema SCHEMA_0 = new Schema(
            new Field("name", Type.STRING, "The topic name."),
            new Field("partitions", new ArrayOf(Type.INT32), "The ids of the topic's offline partitions.")
        );

        public OfflineTopicPartitions(String name, List<Integer> partitions) {
            this.name = name;
            this.partitions = partitions;
        }

        /**
         * Copies the decoded ids into a new list, so this topic owns a mutable list apart from the
         * Struct.
         */
        OfflineTopicPartitions(Struct struct) {
            this.name = struct.getString("name");
            this.partitions = new ArrayList<>();
            for (Object partition : struct.getArray("partitions")) {
                // An INT32 array reads back as Integer objects, so the cast holds for data decoded
                // with SCHEMA_0.
                this.partitions.add((Integer) partition);
            }
        }

        Struct toStruct(Struct struct) {
            struct.set("name", this.name);
            // toArray gives an Object[] of Integers, the form ArrayOf(INT32) writes.
            struct.set("partitions", this.partitions.toArray());
            return struct;
        }

        public String name() {
            return this.name;
        }

        public List<Integer> partitions() {
            return this.partitions;
        }

        @Override
        public String toString() {
            return "OfflineTopicPartitions(name=" + name + ", partitions=" + partitions + ")";
        }
    }
}
