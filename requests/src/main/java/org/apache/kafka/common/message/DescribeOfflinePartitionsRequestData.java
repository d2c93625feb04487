/*
 * Holds the fieldless body of a request for offline partitions: decoding reads nothing and
 * encoding yields an empty version-0 Struct.
 */
package org.apache.kafka.common.message;

import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Struct;

/**
 * The request has no field of its own: it asks for every offline partition.
 */
public class DescribeOfflinePartitionsRequestData {
    public static final Schema SCHEMA_0 = new Schema();

    public static final Schema[] SCHEMAS = new Schema[] {
        SCHEMA_0
    };

    public DescribeOfflinePartitionsRequestData() {
    }

    public DescribeOfflinePartitionsRequestData(Struct struct, short version) {
    }

    public Struct toStruct(short version) {
        // The version indexes SCHEMAS, so only 0 works; any other version throws
        // ArrayIndexOutOfBoundsException.
        return new Struct(SCHEMAS[version]);
    }

    @Override
    public String toString() {
        return "DescribeOfflinePartitionsRequestData()";
    }
}
