/*
 * STAND-IN for this distribution's own org.apache.kafka.common.protocol.ApiKeys, whose kafka-clients
 * no registry serves. kafka-clients 2.4.1 has no DESCRIBE_OFFLINE_PARTITIONS key and an enum cannot be
 * extended, so the requests module compiles this file with its own sources and it shadows the real ApiKeys
 * there only. It holds just the members that the requests module and the kafka-clients classes on its paths
 * (AbstractRequest and its Builder, RequestHeader, AbstractResponse.serialize) call; schemas, parsing
 * and writing are kafka-clients' own Schema and Struct. Never put it on another module's classpath.
 */
package org.apache.kafka.common.protocol;

import java.nio.ByteBuffer;

import org.apache.kafka.common.message.DescribeOfflinePartitionsRequestData;
import org.apache.kafka.common.message.DescribeOfflinePartitionsResponseData;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Struct;

public enum ApiKeys {
    // kafka-clients 2.4.1 takes the ids 0 to 47.
    DESCRIBE_OFFLINE_PARTITIONS(1000, DescribeOfflinePartitionsRequestData.SCHEMAS, DescribeOfflinePartitionsResponseData.SCHEMAS);

    public final short id;
    public final Schema[] requestSchemas;
    public final Schema[] responseSchemas;

    ApiKeys(int id, Schema[] requestSchemas, Schema[] responseSchemas) {
        this.id = (short) id;
        this.requestSchemas = requestSchemas;
        this.responseSchemas = responseSchemas;
    }

    public static ApiKeys forId(int id) {
        for (ApiKeys key : values()) {
            if (key.id == id)
                return key;
        }
        throw new IllegalArgumentException("Unexpected ApiKeys id `" + id + "`");
    }

    public short latestVersion() {
        return (short) (requestSchemas.length - 1);
    }

    public short oldestVersion() {
        return 0;
    }

    public boolean isVersionSupported(short apiVersion) {
        return apiVersion >= oldestVersion() && apiVersion <= latestVersion();
    }

    public Struct parseRequest(short version, ByteBuffer buffer) {
        return requestSchemas[version].read(buffer);
    }

    public Struct parseResponse(short version, ByteBuffer buffer) {
        return responseSchemas[version].read(buffer);
    }

    // Header version 1 carries the client id; version 0 of the response header only the correlation id.
    public short requestHeaderVersion(short apiVersion) {
        return 1;
    }

    public short responseHeaderVersion(short apiVersion) {
        return 0;
    }
}
