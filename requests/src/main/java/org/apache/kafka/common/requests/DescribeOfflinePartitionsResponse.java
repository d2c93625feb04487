/*
 * Wraps the response data as an AbstractResponse, taking it either ready-built or decoded from a
 * Struct. parse reads the body from a buffer already moved past the response header, and the
 * overrides read the throttle time and error from the data and delegate encoding to it.
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.kafka.common.message.DescribeOfflinePartitionsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.types.Struct;

public class DescribeOfflinePartitionsResponse extends AbstractResponse {
    private final DescribeOfflinePartitionsResponseData data;

    public DescribeOfflinePartitionsResponse(DescribeOfflinePartitionsResponseData data) {
        this.data = data;
    }

    public DescribeOfflinePartitionsResponse(Struct struct, short version) {
        this.data = new DescribeOfflinePartitionsResponseData(struct, version);
    }

    public static DescribeOfflinePartitionsResponse parse(ByteBuffer buffer, short version) {
        return new DescribeOfflinePartitionsResponse(ApiKeys.DESCRIBE_OFFLINE_PARTITIONS.parseResponse(version, buffer), version);
    }

    public DescribeOfflinePartitionsResponseData data() {
        return this.data;
    }

    @Override
    public int throttleTimeMs() {
        return this.data.throttleTimeMs();
    }

    @Override
    public Map<Errors, Integer> errorCounts() {
        // The single top-level code becomes a count map; the test shows NOT_CONTROLLER giving
        // {NOT_CONTROLLER=1}.
        return errorCounts(Errors.forCode(this.data.errorCode()));
    }

    @Override
    protected Struct toStruct(short version) {
        return this.data.toStruct(version);
    }
}
