/*
 * Wraps the generated request data for the describe-offline-partitions API so it can be built,
 * parsed from a buffer, and serialized to a Struct at a chosen version. The Builder holds the data
 * until a version is picked. parse first decodes the buffer into a Struct with this API's schema,
 * and then into request data.
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.apache.kafka.common.message.DescribeOfflinePartitionsRequestData;
import org.apache.kafka.common.message.DescribeOfflinePartitionsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.types.Struct;

public class DescribeOfflinePartitionsRequest extends AbstractRequest {
    /**
     * Schema-generated payload, which toStruct serializes at this request's version.
     */
    private final DescribeOfflinePartitionsRequestData data;

    public DescribeOfflinePartitionsRequest(DescribeOfflinePartitionsRequestData data, short version) {
        super(ApiKeys.DESCRIBE_OFFLINE_PARTITIONS, version);
        this.data = data;
    }

    /**
     * Reads the fields of an already parsed Struct into request data, using the given version.
     */
    public DescribeOfflinePartitionsRequest(Struct struct, short version) {
        super(ApiKeys.DESCRIBE_OFFLINE_PARTITIONS, version);
        this.data = new DescribeOfflinePartitionsRequestData(struct, version);
    }

    @Override
    public DescribeOfflinePartitionsResponse getErrorResponse(int throttleTimeMs, Throwable e) {
        // The error reply carries an empty partition list and the error code mapped from e, so a
        // caller gets no partial result.
        DescribeOfflinePartitionsResponseData responseData = new DescribeOfflinePartitionsResponseData()
                                                                                .setOfflineTopicPartitions(Collections.emptyList())
                                                                                .setErrorCode(Errors.forException(e).code());

        if (version() >= 0) {
            responseData.setThrottleTimeMs(throttleTimeMs);
        }

        return new DescribeOfflinePartitionsResponse(responseData);
    }

    /**
     * The version picks the schema used to read the buffer, and the same version is stored on the
     * request.
     */
    public static DescribeOfflinePartitionsRequest parse(ByteBuffer buffer, short version) {
        return new DescribeOfflinePartitionsRequest(ApiKeys.DESCRIBE_OFFLINE_PARTITIONS.
                parseRequest(version, buffer), version);
    }

    @Override
    protected Struct toStruct() {
        // Serializes at the version fixed when the request was constructed.
        return this.data.toStruct(version());
    }

    /**
     * Each request built here gets this same data object, whatever version build is called with.
     */
    public static class Builder extends AbstractRequest.Builder<DescribeOfflinePartitionsRequest> {
        private final DescribeOfflinePartitionsRequestData data;

        public Builder(DescribeOfflinePartitionsRequestData data) {
            super(ApiKeys.DESCRIBE_OFFLINE_PARTITIONS);
            this.data = data;
        }

        @Override
        public DescribeOfflinePartitionsRequest build(short version) {
            return new DescribeOfflinePartitionsRequest(this.data, version);
        }

        @Override
        public String toString() {
            // Describes the builder by its pending data only, since no version exists yet.
            return this.data.toString();
        }
    }
}
